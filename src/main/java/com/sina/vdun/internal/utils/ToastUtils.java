/*
 * Shows a short custom toast with the given text, inflated from the customer_toast layout of the
 * current top activity and placed near the bottom of the screen. When there is no top activity,
 * nothing is shown. For the exact no-connection message produced by VDunAuthSession.showErrmsg, it
 * also sends BLOCK_GONE to ViewHandler before showing the toast.
 */
package com.sina.vdun.internal.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.merp.AppManager;
import com.sina.merp.R;
import com.sina.merp.view.handler.ViewHandler;

public class ToastUtils {

	public static void show(Context ctx, String text) {
		Activity activity = AppManager.create().topActivity();
		if (activity != null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			View layout = inflater.inflate(R.layout.customer_toast,
					(ViewGroup) activity
							.findViewById(R.id.custom_toast_layout_id));
			TextView toastText = (TextView) layout.findViewById(R.id.toasttext);
			toastText.setText(text);	
			if("操作失败,请检查网络连接".equals(text)){
				ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_GONE).sendToTarget();
			}
			Toast toast = new Toast(activity.getApplicationContext());
			toast.setView(layout);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.BOTTOM, 0, 40);
			toast.show();
		}
	}
}
