/*
 * Exposes update and install queries under the name AI_UPDATE. open_update_dialog and download
 * post ViewHandler messages; download sends from a thread started by callInThread. The other
 * methods return to the page synchronously: the current version code, package-install checks from
 * CommonUtils, and a joined authentication string.
 */
package com.sina.merp.view.widget.web.interfaces.forward;

import android.os.Bundle;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.sina.merp.MerpApplication;
import com.sina.merp.data.DataController;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.PasscodeRefresher;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.vdun.internal.bean.BindInfo;

public class AI_UPDATE extends BaseInterface {
	public AI_UPDATE(){
		super(name);
	}

	public static final String name = "AI_UPDATE";

	@JavascriptInterface
	public void open_update_dialog(String info, String url, boolean force){
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("download_url", url);
		bundle.putString("info", info);
		// force is passed to the handler as a boolean under the key force, next to download_url
		// and info.
		bundle.putBoolean("force", force);
		msg.setData(bundle);
		msg.what = ViewHandler.OPEN_UPDATE_DIALOG;

		ViewHandler.getInstance().sendMessage(msg);
	}

	@JavascriptInterface
	public void download(final String url){
		callInThread(new Callback() {
			@Override
			public void call() {
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("url", url);
				msg.setData(data);
				// The download URL is stored under the key url, not download_url as in
				// open_update_dialog.
				msg.what = ViewHandler.OPEN_UPDATE_DOWNLOAD;
				ViewHandler.getInstance().sendMessage(msg);
			}
		});
	}

	@JavascriptInterface
	public String current_version(){
		return DataController.getCurrentVersionCode();
	}

	@JavascriptInterface
	public boolean is_installed(){
		return CommonUtils.isPkgInstalled();
	}

	@JavascriptInterface
	public boolean is_Newsinstalled(){
		return CommonUtils.isNewsPkgInstalled();
	}

	@JavascriptInterface
	public boolean is_installed(String packageName){
		// This overload checks any package name the page supplies, while the no-argument forms
		// check packages chosen by CommonUtils.
		return CommonUtils.isBasePkgInstalled(packageName);
	}

	@JavascriptInterface
	public String getWifiAuth(){
		String wfAuth = null;
		try{
			// The three values are joined with ##, so for values a, b and c the page receives
			// a##b##c.
			wfAuth =VDunController.getEmail(MerpApplication.getContext()) 
					+ "##" + BindInfo.getPin(MerpApplication.getContext()) 
					+ "##" + PasscodeRefresher.getPasscode();
		}catch (Exception e) {
			// Any exception is turned into a fixed prefix plus the exception text, so the page
			// always gets a string, and the only sign of an error is its content.
			wfAuth = "\u83b7\u53d6\u6570\u636e\u5f02\u5e38" + e;
		}
		return wfAuth;
	}
}
