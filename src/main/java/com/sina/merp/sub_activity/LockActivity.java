/*
 * Shows a full-screen lock screen that hosts the shared LockWidget gesture view and can also offer
 * fingerprint unlock. setRootView builds a screen-sized layout around the widget. If no widget
 * instance exists, it sends the user to AppStart instead. When the fingerprint preference is "1"
 * on API level 23 or higher, Finger checks the sensor, starts authentication through a
 * MyAuthCallback bound to handler, and shows a dialog. The handler turns result messages into an
 * unlock, an error row or a fall-back to gestures. A null cancellationSignal marks that no
 * authentication is in progress, and the lifecycle methods rely on that.
 */
package com.sina.merp.sub_activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sina.merp.AppManager;
import com.sina.merp.AppStart;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.basicactivity.MerpActivity;
import com.sina.merp.finger.CryptoObjectHelper;
import com.sina.merp.finger.MyAuthCallback;
import com.sina.merp.helper.PixelHelper;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.view.widget.lock.LockController;
import com.sina.merp.view.widget.lock.LockWidget;
import com.sina.merp.view.widget.web.logical.NetworkChecker;
import com.sina.vdun.internal.utils.ToastUtils;

/**
 * 锁屏界面
 */
public class LockActivity extends MerpActivity
{
	
	/**
	 * Message codes handled by handler; MSG_AUTH_ERROR and MSG_AUTH_HELP have no case there, so
	 * messages carrying them cause no action.
	 */
	public static final int MSG_AUTH_SUCCESS = 100;
	public static final int MSG_AUTH_FAILED = 101;
	public static final int MSG_AUTH_ERROR = 102;
	public static final int MSG_AUTH_HELP = 103;
	public static final int MSG_AUTH_ERROR_TIMES = 104;
	/**
	 * Static, so the value is shared across instances. Every fall-back path here sets it to false,
	 * and nothing in this class sets it back to true.
	 */
	public static boolean finger = true;
	private FingerprintManagerCompat fingerprintManager = null;
	private MyAuthCallback myAuthCallback = null;
	private CancellationSignal cancellationSignal = null;
	RelativeLayout lockLayout;
	private MaterialDialog materialDialog;
	private MaterialDialog materialDialog1;
	/**
	 * Static field, assigned from the dialog view inflated in Finger; handler's failure case makes
	 * it visible.
	 */
	private static RelativeLayout error_rl;
	@Override
	public void setRootView()
	{
		super.setRootView();
		
		// Only a portrait lock screen is made fullscreen and allowed to show over, and dismiss,
		// the keyguard.
		if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
		{
			// 竖屏
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
		
		if (lockLayout != null)
		{
			lockLayout = null;
		}
		lockLayout = new RelativeLayout(aty);
		// Sized to the full screen in pixels as reported by PixelHelper, so the widget covers the
		// whole window.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(PixelHelper.getScreenWidth(), PixelHelper.getScreenHeight());
		lockLayout.setLayoutParams(params);
		
		// Without a widget there is nothing to unlock with, so AppStart is launched from the
		// current top activity and this one finishes; the empty layout is still set and the return
		// below skips the listener setup.
		if (null == LockWidget.getInstance())
		{
			Intent intent = new Intent();
			intent.setClass(AppManager.create().topActivity(), AppStart.class);
			startActivity(intent);
			this.finish();
		}
		else
		{
			try
			{
				ViewGroup vg = (ViewGroup) lockLayout.getParent();
				if (null != vg)
				{
					vg.removeAllViews();
				}
			}
			catch (Exception e)
			{
			}
			
			// The widget is one shared view instance. Android refuses to add a child that still
			// has a parent, which is why onDestroy removes it from lockLayout before the next lock
			// screen reuses it.
			lockLayout.addView(LockWidget.getInstance());

			// API level 23 or higher, and only when the preference string is exactly "1", the
			// value ModifyGestureActivity stores when its switch is on.
			if(CommonUtils.getSDK() > 22){
				if (CommonUtils.getShareFingerTouch(MerpApplication.getContext()).equals("1")) {
					Finger();
				}
			}
		}
		
		setContentView(lockLayout);

		if (null == LockWidget.getInstance())
		{
			return;
		}
		LockWidget.getInstance().setClickListener(new LockWidget.lockClickListener()
		{
			@Override
			public void exitListener()
			{
				new MaterialDialog.Builder(LockActivity.this)
						.backgroundColor(getResources().getColor(R.color.white))
                        .contentColor(getResources().getColor(R.color.lt_setting_text_bk_color))
						.buttonRippleColor(Color.parseColor("#FFF0F0F0"))
						.content("确定要退出账号吗？")
						.positiveText("确定")
						.negativeText("取消")
						.onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                CommonUtils.simaEvent("logOut");
                                // User data is cleared only when a network is available. Offline,
                                // the dialog callback just shows a toast and the account stays
                                // logged in.
                                if (NetworkChecker.isNetworkAvaliable()) {
                                    CommonUtils.clearUserInfo();
                                }else {
                                    ToastUtils.show(MerpApplication.getContext(), "操作失败,请检查网络连接");
                                }
                            }
                        })
						.onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
						.show();
			}
		});
	}


	/**
	 * Reuses any signal still held, otherwise creates one. Flags are 0 and the handler argument is
	 * null. Any exception, for example while building the crypto object, switches the screen to
	 * gesture input and tells the user.
	 */
	public void startFinger() {
		try {
			CryptoObjectHelper cryptoObjectHelper = new CryptoObjectHelper();
			if (cancellationSignal == null) {
				cancellationSignal = new CancellationSignal();
			}
			fingerprintManager.authenticate(cryptoObjectHelper.buildCryptoObject(),
					0 /* flags */, cancellationSignal, myAuthCallback, null);
		} catch (Exception e) {
			e.printStackTrace();
			finger = false;
			LockWidget.getInstance().text = "输入手势密码";
			LockWidget.getInstance().invalidate();
			Toast.makeText(this,"指纹验证异常，请使用手势密码",Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Created during activity construction, so it uses the main thread's looper and can touch
	 * views directly. Each handled case sets cancellationSignal to null so onResume knows no
	 * authentication is running.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {  
			super.handleMessage(msg);
			switch(msg.what) {
			case MSG_AUTH_SUCCESS:
				CommonUtils.simaEvent("fingerSuccess");
				cancellationSignal = null;
				// A successful fingerprint unlocks through the same controller path as the gesture
				// widget; the dialog is not dismissed here.
				LockController.doFinishLock();
				break;
			case MSG_AUTH_FAILED:
				CommonUtils.simaEvent("fingerFailed");
				cancellationSignal = null;
				// A failed match only reveals the error row inside the dialog, which stays open.
				error_rl.setVisibility(View.VISIBLE);
				break;
			case MSG_AUTH_ERROR_TIMES:
				if (null != materialDialog)
				{
					materialDialog.dismiss();
				}
				cancellationSignal = null;
				finger = false;
				LockWidget.getInstance().text = "输入手势密码";
				LockWidget.getInstance().invalidate();
	            ToastUtils.show(MerpApplication.getContext(),"请使用手势解锁");
				break;
			}
		}
	}; 
	
	private void handleErrorCode(int code) {
		switch (code) {
		case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
			break;
		case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
			break;
		case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
			break;
		case FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS:
			break;
		}
	}
	
	private void handleHelpCode(int code) {
		switch (code) {
		case FingerprintManager.FINGERPRINT_ACQUIRED_IMAGER_DIRTY:
			break;
		case FingerprintManager.FINGERPRINT_ACQUIRED_INSUFFICIENT:
			break;
		case FingerprintManager.FINGERPRINT_ACQUIRED_PARTIAL:
			break;
		case FingerprintManager.FINGERPRINT_ACQUIRED_TOO_FAST:
			break;
		case FingerprintManager.FINGERPRINT_ACQUIRED_TOO_SLOW:
			break;
		}
	}
	
	public void Finger(){
		// Hardware is checked before enrollment. Either missing ends in the same fall-back: flag
		// false, widget prompt switched to gesture text, and a toast.
		fingerprintManager = FingerprintManagerCompat.from(LockActivity.this);
		if (!fingerprintManager.isHardwareDetected()) {
            finger = false;
            LockWidget.getInstance().text = "输入手势密码";
			LockWidget.getInstance().invalidate();
			ToastUtils.show(MerpApplication.getContext(), "未检测到指纹传感器");
        	
        } else {
	        if (!fingerprintManager.hasEnrolledFingerprints()) {
	            finger = false;
				LockWidget.getInstance().text = "输入手势密码";
				LockWidget.getInstance().invalidate();
				ToastUtils.show(MerpApplication.getContext(), "没有录入指纹");
	        } else {
	        	try {
	        		// The callback receives handler, which is how authentication results come back
	        		// to this activity.
	        		myAuthCallback = new MyAuthCallback(handler);
	        		startFinger();
					LayoutInflater inflater = LockActivity.this.getLayoutInflater();
					// error_rl is taken from this inflated view, so it exists only after a dialog
					// has been built here.
					View dialog = inflater.inflate(R.layout.layout_custom_finger, (ViewGroup) findViewById(R.id.ll_finger));
					error_rl = (RelativeLayout) dialog.findViewById(R.id.error_rl);
					// Non-cancelable, so back or an outside tap cannot close it; the positive
					// button is the user's only way to switch to gestures without a fingerprint
					// result.
					materialDialog = new MaterialDialog.Builder(LockActivity.this)
							.backgroundColor(getResources().getColor(R.color.white))
							.titleColor(getResources().getColor(R.color.lt_homeview_paint_bk_color))
							.cancelable(false)
							.customView(dialog, false)
							.positiveText("手势验证")
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									finger = false;
									LockWidget.getInstance().text = "输入手势密码";
									LockWidget.getInstance().invalidate();
									dialog.dismiss();
								}
							})
							.show();
				}catch (Exception e){
	        		e.printStackTrace();
				}
	        }  
        }
	}
	
	@Override  
	protected void onResume() {
		super.onResume();
		try{
			if (null != materialDialog)
			{
				// Example: the user leaves while the dialog is up, and onPause nulls the signal.
				// On return the dialog is still showing but authentication is not restarted, so
				// the dialog is closed and gesture input is used instead.
				if (cancellationSignal == null && materialDialog.isShowing()) {
					materialDialog.dismiss();
					finger = false;
					LockWidget.getInstance().text = "输入手势密码";
					LockWidget.getInstance().invalidate();
				}
			}
		}catch (Exception e){

		}
	}
	
	@Override  
	protected void onPause() { 
		super.onPause(); 
		if (null != materialDialog1)
		{
			if (materialDialog1.isShowing())
			{
				materialDialog1.dismiss();
			}
		}
		// The signal is dropped without cancel(), only so that onResume sees the null state.
		if (cancellationSignal != null) {
			cancellationSignal = null;
		}

	}
	
	
	@Override
	protected void onDestroy()
	{
		if (cancellationSignal != null) {
			// Stops any authentication still pending before the activity goes away.
			cancellationSignal.cancel();
		}
		if (null != materialDialog)
		{
			materialDialog.dismiss();
		}
		try
		{
			if (null != lockLayout)
			{
				// Detaches the shared LockWidget so a later LockActivity can add it to its own
				// layout.
				lockLayout.removeAllViews();
			}
		}
		catch (Exception e)
		{
		}
		super.onDestroy();
	}
	
	
	
	// 屏蔽所有按键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming every key, including back, means the lock screen cannot be left by key
		// presses.
		return true;
		
	}
}
