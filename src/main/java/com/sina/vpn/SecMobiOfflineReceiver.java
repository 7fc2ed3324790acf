/*
 * Handles the VPN SDK's runtime-error broadcast: shows a long toast with the error code and
 * message, stops the NC service and sets the stored state to "2" if that state is "1", then logs
 * the SDK client out.
 */
package com.sina.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.garvira.sportal.sdk.SPSDKClient;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;
import com.sina.merp.MerpApplication;
import com.sina.merp.utils.CommonUtils;

public class SecMobiOfflineReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		if("com.garvira.sdk.runtime_error".equals(intent.getAction())){
			StringBuilder msg = new StringBuilder("用户已下线：\n");
			// The code falls back to 0 when the extra is absent.
			msg.append("error code:").append(intent.getIntExtra("KEY_error.code", 0));
			msg.append("\r\nerror msg:").append(intent.getStringExtra("KEY_error.message"));
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
			if(CommonUtils.getNCState(MerpApplication.getContext()).equals("1")){
				SPNCServiceManagement.startOrStopNC(MerpApplication.getContext(), false, false, true);
				CommonUtils.setNCState(MerpApplication.getContext(), "2");
			}
			SPSDKClient.logout();
		}
	}

}
