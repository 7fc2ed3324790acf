/*
 * Wraps the portal SDK client for one authentication server. login packs the host, credentials and
 * app data into a Properties map and hands it to the SDK along with an adapter listener. That
 * adapter's callback reads the session's current user, logs out on failure, and reports success
 * plus XML decoded from the user's extra data. File encryption, decryption and logout pass
 * straight through to the SDK.
 */
package com.garvira.sportal.special;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.garvira.sportal.entry.SPUserInfo;
import com.garvira.sportal.sdk.SPSDKClient;
import com.garvira.sportal.service.PortalSession;

import java.util.Properties;

public class YaWeiClient {
	
	//client event interface
	static public interface OnLoginListener {
		void onLoginResult(boolean success, String errmsg);
	}
		
	/**
	 * Adapter that turns the SDK's error-code callback into the simpler login result; the caller's
	 * listener it holds may be null, in which case the result is dropped.
	 */
	static private class YWOnSPortalListener
		implements SPSDKClient.OnSPortalListener {
		private OnLoginListener listener;
		
		public YWOnSPortalListener(OnLoginListener l) {
			listener = l;
		}
		
		@Override
		public void onSPortalMessage(int errcode, String errmsg) {
			final SPUserInfo userinfo = PortalSession.instance(null).me();
			// Success needs both a zero error code and a positive user id, so a zero-code reply
			// whose uid is 0 still counts as a failure.
			boolean success = (0 == errcode) && (userinfo.uid>0);
			
			String xmldata = "";
			if(null!=userinfo.extra) {
				String data = userinfo.extra.optString("xmldata");
				// xmldata stays empty unless extra holds a non-empty "xmldata" entry; the Base64
				// bytes are turned into text with the platform default charset.
				if(!TextUtils.isEmpty(data)) 
					xmldata = new String(Base64.decode(data, Base64.NO_WRAP));
			}
			
			// On failure the SDK session is torn down before the listener hears of it.
			if(!success)
				SPSDKClient.logout();
			if(null != listener) {
				listener.onLoginResult(success, xmldata);
			}
		}
	}
	
	static public void login(Context context, String host, int port, 
			String appid, String account, String pwd, String extinfo, 
			OnLoginListener listener) {
		Properties param = new Properties();
		param.put("vpn_host", host);
		param.put("vpn_port", port);
		param.put("auth_server", "亚微认证");
		// The same account and password are stored both under the generic auth keys and under the
		// extra_yawei_ keys.
		param.put("auth_username", account);
		param.put("auth_password", pwd);
		param.put("extra_yawei_appid", appid);
		param.put("extra_yawei_accountname", account);
		param.put("extra_yawei_accountpwd", pwd);
		param.put("extra_yawei_extinfo", extinfo);
		SPSDKClient.login(context, param, new YWOnSPortalListener(listener));
	}
	
	//file encrypt decrypt
	public static boolean encryptFile(String srcfile, String dstfile, String password) {
		return SPSDKClient.encryptFile(srcfile, dstfile, password);
	}
	
	public static boolean decryptFile(String srcfile, String dstfile, String password) {
		return SPSDKClient.decryptFile(srcfile, dstfile, password);
	}
	
	
	static public void logout() {
		SPSDKClient.logout();
	}
}
