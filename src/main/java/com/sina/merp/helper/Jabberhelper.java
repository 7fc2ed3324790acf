/*
 * Decides how a phone link is dialled when a particular calling app is installed. It shows a
 * selector dialog that lets the user pick that app or the normal dialer. dialNumberType stores the
 * link and a derived short number in static fields, and the dialog listener later reads them to
 * start the chosen activity. bExpandDlg is set when the dialog opens and cleared by every
 * callback, so a repeat call while it is open returns JABBER_EXIST_EXPAND and opens no second
 * dialog.
 */
package com.sina.merp.helper;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.view.widget.dialog.JabberSelectorDlg;
import com.sina.merp.view.widget.lock.LockController;

public class Jabberhelper {
	public static Jabberhelper jabberhelper = null;

	public static final int JABBER_NONE = 0;
	public static final int JABBER_EXIST = 1;
	public static final int JABBER_EXIST_EXPAND = 2;

	private static String url = null;
	private static String urlJabber = null;

	// 是否已打开扩展对话框
	private static boolean bExpandDlg = false;

	// 拨号判断电话号码支持的方式
	public int dialNumberType(String Url) {
		int nRet = JABBER_NONE;

		PackageInfo packageInfo = null;
		// 检查安装的应用列表中是否存在对应应用的包名
		try {
			packageInfo = MerpApplication
					.getContext()
					.getPackageManager()
					.getPackageInfo("com.cisco.im",
							0);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;
			e.printStackTrace();
		}

		if (packageInfo != null) {
			nRet = JABBER_EXIST;
			if (bExpandDlg) {
				nRet = JABBER_EXIST_EXPAND;
			} else {
				bExpandDlg = true;
				// 打开拨号对话框
				JabberSelectorDlg dialog = new JabberSelectorDlg(
						AppManager.create().topActivity(), m_selectorListener,
						R.style.PopupDialog);
				dialog.show();

				Log.i("info", "url=" + Url);

				// 区号为010时只取末四位，否则去掉前四个字符
				if (Url.substring(4, 7).equals("010")) {
					urlJabber = Url.substring(Url.length() - 4, Url.length());
				} else {
					urlJabber = Url.substring(4, Url.length());
				}

				url = Url;
			}
		}

		return nRet;
	}

	private JabberSelectorDlg.OnDialSelectorListener m_selectorListener = new JabberSelectorDlg.OnDialSelectorListener() {
		@Override
		public void onInputOK() {
			urlJabber = "ciscotel:" + urlJabber;

			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(urlJabber));

			AppManager.create().topActivity().startActivity(intent);
			bExpandDlg = false;
		}
		@Override
		public void onDialTel() {
			LockController.forceForeground();
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			AppManager.create().topActivity().startActivity(intent);
			bExpandDlg = false;
		}
		@Override
		public void onCancel() {
			bExpandDlg = false;
		}
	};

	private Jabberhelper() {
	}

	public static synchronized Jabberhelper getInstance() {
		if (jabberhelper == null) {
			jabberhelper = new Jabberhelper();
		}
		return jabberhelper;
	}
}
