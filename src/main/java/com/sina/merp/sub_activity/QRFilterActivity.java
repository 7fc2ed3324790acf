/*
 * Asks the user to confirm a login requested by a scanned QR code. On confirm, it sends the scan's
 * sid together with the stored email, PIN and current passcode to app/ck_user. The request
 * callbacks become MSG_SUCCESS, MSG_FAIL or MSG_EXCEPTION messages on mHandler, which closes the
 * progress dialog and shows the matching toast on the main thread. The back key never leaves the
 * screen, because onKeyDown swallows every key.
 */
package com.sina.merp.sub_activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.basicactivity.MerpActivity;
import com.sina.merp.vdun.controller.PasscodeRefresher;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.vdun.controller.VDunNetController;
import com.sina.merp.view.widget.qrcode.CrossLoginLayout;
import com.sina.vdun.internal.bean.BindInfo;
import com.sina.vdun.internal.utils.ToastUtils;

import java.util.TreeMap;

public class QRFilterActivity extends MerpActivity{
	/**
	 * sid comes from the scanned code and is echoed in the request. msg is the prompt that
	 * CrossLoginLayout shows.
	 */
	private String sid;
	private String msg;
	private ProgressDialog progressBar;
	private static final int MSG_FAIL = 1;
	private static final int MSG_EXCEPTION = 2;
	private static final int MSG_SUCCESS = 3;
	
	@Override
	public void setRootView() {
		super.setRootView();
		Intent intent=this.getIntent();  
		sid=intent.getStringExtra("sid");
		msg=intent.getStringExtra("msg");	// 二维码扫描的提示信息
		CrossLoginLayout view = new CrossLoginLayout(this, msg);
		setContentView(view);
		
		view.getConfirmBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ConnectivityManager cm =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	            NetworkInfo info =cm.getActiveNetworkInfo();
	            // Without an active, available network no request is sent. Instead MSG_EXCEPTION
	            // is posted without text, and the handler shows the generic retry toast for it.
	            if(info!=null&&info.isAvailable()){
	            	// The dialog is shown as cancelable and then locked with setCancelable(false),
	            	// so only mHandler closes it.
	            	progressBar = ProgressDialog.show(QRFilterActivity.this, "","登录中..请稍后....", true, true);
				    progressBar.setContentView(R.layout.progress);
				    progressBar.setCancelable(false);
				    // TreeMap keeps the parameters ordered by key: pin, sid, token, username.
				    TreeMap<String, String> params = new TreeMap<String, String>();
				    params.put("sid", sid);
				    params.put("username", VDunController.getEmail(MerpApplication.getContext()));
				    params.put("pin", BindInfo.getPin(MerpApplication.getContext()));
				    params.put("token", PasscodeRefresher.getPasscode());
				    VDunNetController controller = new VDunNetController(MerpApplication.getContext());
					controller.sendRequest("app/ck_user", params, new VDunNetController.Callback() {
	        			@Override
	        			public void call(String rest) {
	        				mHandler.obtainMessage(MSG_SUCCESS).sendToTarget();
	        			}

	        			@Override
	        			public void callFailed(int result_code,String result_msg) {
	        				// Code 7 with "" becomes MSG_FAIL. Code 7 with "expired" becomes
	        				// MSG_EXCEPTION and shows "expired". Code 0 with "" becomes
	        				// MSG_EXCEPTION and shows the generic retry text.
	        				if(result_code!=0 && result_msg.equals("")) {//Failed
	        					mHandler.obtainMessage(MSG_FAIL).sendToTarget();

	        				} else {//Exception
	        					mHandler.obtainMessage(MSG_EXCEPTION,result_msg).sendToTarget();

	        				}
	        			}

						@Override
						public void calFinally() {
						}
	        		});
	            }else {
	            	mHandler.obtainMessage(MSG_EXCEPTION).sendToTarget();
	            }
				
			}
		});
		
		view.getCancelBtn().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
	}
	/**
	 * Built during construction on the main thread, so messages from the network callbacks are
	 * handled there and can dismiss dialogs and finish the activity. Returning true marks each
	 * message as handled.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		

		@Override
		public boolean handleMessage(Message msg) {
			// When AppManager does not list this activity, a scan-error toast is shown and the
			// screen is finished. The switch below still runs afterwards.
			if (AppManager.create().findActivity(QRFilterActivity.class) == null) {
				ToastUtils.show(MerpApplication.getContext(), "扫码异常");
				QRFilterActivity.this.finish();
			}
			if (AppManager.create().findActivity(QRFilterActivity.class) != null && progressBar != null) {
				progressBar.dismiss();
			}
			
				switch (msg.what) {
				case MSG_FAIL:
					ToastUtils.show(MerpApplication.getContext(),"扫码失败，请重试");
					break;

				case MSG_EXCEPTION:
					// A null obj, as in the no-network case, makes the equals call throw. The
					// catch then shows the generic retry toast.
					try{
					String exception_msg=(String) msg.obj;
					if(exception_msg.equals(""))	
					ToastUtils.show(MerpApplication.getContext(),"扫码失败，请重试");
					else ToastUtils.show(MerpApplication.getContext(),exception_msg);
					}catch(Exception e){
						ToastUtils.show(MerpApplication.getContext(),"扫码失败，请重试");
					}
					break;
				case MSG_SUCCESS:
					finish();
					ToastUtils.show(MerpApplication.getContext(),"操作成功");
					break;
					}
			return true;
		}
	});

	@Override
	protected void onResume() {
		super.onResume();
	}

	

	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Every key, back included, is consumed and does nothing.
		return true;
	}
	
}
