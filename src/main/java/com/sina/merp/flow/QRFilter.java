/*
 * Routes a scanned QR string to the action its format calls for. handle() tests the text against
 * patterns in a fixed order: short links are resolved over HTTP to a long link, long VPN links are
 * verified and sent to the login service, merp__ and goto?r= codes open a web view through
 * ViewHandler messages, globalVpn starts VpnActivity, and anything else is shown raw. Failures
 * appear as toasts posted through the static mHandler.
 */
package com.sina.merp.flow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.sub_activity.ScanResultActivity;
import com.sina.merp.utils.MathUtil;
import com.sina.merp.vdun.controller.VDunNetController;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.web.WebController;
import com.sina.merp.view.widget.web.logical.ProxyController;
import com.sina.vdun.internal.utils.ToastUtils;
import com.sina.vdun.utils.encry.MD5;
import com.sina.vpn.VpnActivity;

import java.util.HashMap;
import java.util.TreeMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class QRFilter {

	public static final int QR_TYPE_SCAN = 1;
	public static final int QR_TYPE_PUSHMESSAGE = 2;
	public static final int QR_TYPE_PROTOCOL = 3;

	private static final String QR_SCAN = "scan";
	private static final String QR_PUSHMESSAGE = "pushmessage";
	private static final String QR_PROTOCOL = "protocol";

	/**
	 * Static and shared by all callers; starts as QR_TYPE_SCAN and changes only through setQRType.
	 */
	private static int QR_TYPE = QR_TYPE_SCAN;
	private static HashMap<Integer, String> qr_map = new HashMap<Integer, String>();

	private final static int MSG_QR_FAIL = 1;
	private final static int MSG_QR_EXCEPTION = 2;

	private static void initQRMap() {
		qr_map.put(QR_TYPE_SCAN, QR_SCAN);
		qr_map.put(QR_TYPE_PUSHMESSAGE, QR_PUSHMESSAGE);
		qr_map.put(QR_TYPE_PROTOCOL, QR_PROTOCOL);
	}

	/**
	 * Fills the map on first use; a key other than the three type codes returns null.
	 */
	public static String getQR(int key) {
		if (qr_map == null || qr_map.isEmpty()) {
			initQRMap();
		}
		return qr_map.get(key);
	}

	public static void setQRType(int nType) {
		QR_TYPE = nType;
	}

	public static int getQRType() {
		return QR_TYPE;
	}

	/**
	 * Built with a Callback and no Looper, so it runs on the Looper of the thread that loads this
	 * class; network callbacks post here to show toasts.
	 */
	static Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_QR_FAIL:
				ToastUtils.show(MerpApplication.getContext(), "扫码失败，请重试");
				break;
			case MSG_QR_EXCEPTION:
				String message = (String) msg.obj;
				// An empty server message falls back to the generic retry toast.
				if (message.equals(""))
					ToastUtils.show(MerpApplication.getContext(), "扫码失败，请重试");
				else
					ToastUtils.show(MerpApplication.getContext(), message);
			default:
				break;
			}
			return true;
		}
	});

	/**
	 * Branch order matters: the short-link test runs first, and a code containing qr?d= anywhere
	 * goes to handleVPN before the merp__ and goto?r= prefix checks. Returns true when a known
	 * format was taken, including globalVpn with no top activity, and false after handing the raw
	 * text to ScanResultActivity and finishing the top activity.
	 */
	public static boolean handle(String qrCode) {
		// short link: .../s/<code>
		if (qrCode.indexOf("/s/") != -1
				&& (qrCode.length() == 32 || qrCode.length() == 17)) {
			handleVPNShort(qrCode);
			// .../qr?d=<code>
		} else if (qrCode.indexOf("qr?d=") != -1) {
			handleVPN(qrCode);
			// merp__<code>
		} else if (qrCode.indexOf("merp__") == 0) {
			handleMERP(qrCode);
			// qr?d=<code>
		} else if (qrCode.indexOf("qr?d=") == 0) {
			handleVPN(qrCode);
		}//弱网扫码
		else if (qrCode.indexOf("goto?r=") == 0) {
			handleUrl(qrCode);
		}//对应vpn介绍页面的二维码，启动VPN
		else if(qrCode.equals("globalVpn")){
			Activity aty  = AppManager.create().topActivity();
			if(aty != null){
				Intent intent = new Intent(aty,VpnActivity.class);
				aty.startActivity(intent);
				aty.overridePendingTransition(R.anim.in_from_right_normal, R.anim.out_to_left_normal);
			}
		}
		// anything else: show the raw scan result
		else {
			Activity activity = AppManager.create().topActivity();
			Intent intent = new Intent();
			intent.putExtra("qrCode", qrCode);
			intent.setClass(activity, ScanResultActivity.class);
			activity.startActivity(intent);
			activity.finish();

			return false;
		}
		return true;
	}

	private static void handleUrl(String qrCode) {
		// Drops the 7-character prefix and Base64-decodes the rest into the URL, using the
		// platform charset for the bytes.
		String code = qrCode.substring("goto?r=".length());
		String url = new String(Base64.decode(code, Base64.DEFAULT));
		ViewHandler.getInstance().obtainMessage(ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM, url).sendToTarget();
	}

	private static void handleVPNShort(String qrCode) {
		String sCode = qrCode.substring(qrCode.indexOf("/s/") + 3);
		// Timestamp in seconds; for code abc and t 100 the MD5 is taken over VDUN_surl=abc&t=100.
		String t = System.currentTimeMillis() / 1000 + "";
		String sign = MathUtil.toMD5("VDUN_" + "surl" + "=" + sCode + "&" + "t"
				+ "=" + t);
		String url = "https://vpn.example/staffvdun/link/get_long" + "?t="
				+ t + "&sign=" + sign + "&surl=" + sCode;
		// Status 0 passes data.lurl to handleVPN; any other status, a parse error or an HTTP
		// failure posts MSG_QR_FAIL.
		ProxyController.getHttpClient().get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] res) {
				String result = new String(res);
				try {
					JSONObject obj = new JSONObject(result);
					int code = obj.getInt("status");
					if (code == 0) {
						JSONObject data = obj.getJSONObject("data");
						String lurl = data.getString("lurl");
						handleVPN(lurl);
					} else {
						mHandler.obtainMessage(MSG_QR_FAIL).sendToTarget();
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.obtainMessage(MSG_QR_FAIL).sendToTarget();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				mHandler.obtainMessage(MSG_QR_FAIL).sendToTarget();
			}
		});

	}

	private static void handleMERP(String qrCode) {
		String url = "https://merpproxy.example/my.erp.example/my_m2/index.php/api/scan/todo?msg=";
		// The whole scanned text, merp__ prefix included, is appended unencoded as the msg
		// parameter.
		url += qrCode;
		ViewHandler.getInstance().obtainMessage(ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM, url).sendToTarget();

	}

	private static void handleVPN(String qrCode) {
		// The payload starts after the first ?d=; its first 16 characters must equal what
		// MD5.getMD5 returns for the remainder.
		String codes = qrCode.substring(qrCode.indexOf("?d=") + 3);
		codes = codes.trim();
		if (codes.length() < 16) {
			ToastUtils.show(MerpApplication.getContext(), "二维码错误");
			return;
		}
		String prefix = codes.substring(0, 16);
		final String bsid = codes.substring(16);
		// the session id is every other character of the payload
		String sid = "";
		// Example: a remainder of x0y1z2 gives sid xyz.
		for (int index = 0; index < bsid.length(); index++) {
			if (index % 2 == 0) {
				sid += bsid.charAt(index);
			}
		}
		// Final copy so the anonymous callback can capture it.
		final String fsid = sid;
		String validCode = MD5.getMD5(bsid, 0);
		if (!validCode.equals(prefix)) {
			ToastUtils.show(MerpApplication.getContext(), "二维码错误");
		} else {
			TreeMap<String, String> params = new TreeMap<String, String>();
			params.put("sid", sid);
			Log.e("url", "sid=" + sid);
			Log.e("url", "扫码开始"+sid);
			new VDunNetController(MerpApplication.getContext()).sendRequest(
					"app/get_msg", params, new VDunNetController.Callback() {

						@Override
						public void call(String data) {
							// qrMsg stays empty if parsing fails before msg is read; a url field
							// opens the web view and returns, otherwise sid and message go to
							// ViewHandler as SHOW_QR_LOGIN.
							String qrMsg = "";
							try {
								Log.e("url", "扫码结束");
								JSONObject obj = new JSONObject(data);
								qrMsg = obj.getString("msg");
								if (obj.has("url")) {
									String url = obj.getString("url");
									ViewHandler.getInstance()
											.obtainMessage(
													ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM,
													url).sendToTarget();
									return;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							Message msg = new Message();
							Bundle bundle = new Bundle();
							bundle.putString("sid", fsid);
							bundle.putString("msg", qrMsg);
							msg.setData(bundle);
							msg.what = ViewHandler.SHOW_QR_LOGIN;
							ViewHandler.getInstance().sendMessage(msg);
						}

						@Override
						public void calFinally() {

						}

						@Override
						public void callFailed(int nStatus, String msg) {
							// Nonzero status with an empty message shows the generic retry toast;
							// every other case forwards msg as MSG_QR_EXCEPTION, which also falls
							// back to the generic text when empty.
							if (nStatus != 0 && msg.equals("")) {
								if (msg.equals(""))
									mHandler.obtainMessage(MSG_QR_FAIL)
											.sendToTarget();
							} else {
								mHandler.obtainMessage(MSG_QR_EXCEPTION, msg).sendToTarget();
							}
						}
					});
		}
	}
}
