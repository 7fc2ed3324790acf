/*
 * Coordinates the gesture lock screen: it decides when the app must lock, opens LockActivity and
 * handles the steps after an unlock. A static needLock flag is set by needLock() and by markResume
 * after more than five minutes away, and cleared by showLock and reShow, so one request shows the
 * lock once. markActivityStop records when activities stop so that markResume can measure time
 * spent away before resetting the marker. doFinishLock stores the unlock time and a "1" finish
 * flag in shared settings, restarts background refreshers, and may ask once about fingerprint
 * unlock before finishing the top activity.
 */
package com.sina.merp.view.widget.lock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sina.merp.AppManager;
import com.sina.merp.AppStart;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.config.Url;
import com.sina.merp.request.request.UpdateCheckRequest;
import com.sina.merp.sub_activity.LockActivity;
import com.sina.merp.sub_activity.notification.NotificationController;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.PasscodeRefresher;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.web.logical.ProxyController;
import com.sina.vdun.internal.bean.BindInfo;

public class LockController {

	/**
	 * Both markers are negative, so the stopTimeMillis > 0 check in markResume never treats them
	 * as a real stop time.
	 */
	private static final long ACTIVITY_FIRST_START = -2l;
	private static final long ACTIVITY_FOREGROUND = -1l;

	static long stopTimeMillis = ACTIVITY_FIRST_START;

	public static boolean needLock = true;
	private static MaterialDialog materialDialog;

	public static void init() {
		LockWidget.init(MerpApplication.getContext());
	}

	/**
	 * Does nothing unless a lock is pending and the user is bound to vdun. It clears the finish
	 * flag to "" so markResume sees an unfinished lock, launches LockActivity, prepares the
	 * widget, and only then clears needLock.
	 */
	public static void showLock() {
		if(!needLock)
			return;
		// 用户是否绑定vdun
		if(!BindInfo.isUserBinded(MerpApplication.getContext())) {
			return;
		}
		
		CommonUtils.setShareLockFinish(MerpApplication.getContext(), "");
				
		Activity aty = AppManager.create().topActivity();
		Intent i = new Intent(aty, LockActivity.class);
		aty.startActivity(i);
		
		startLock();
		needLock = false;
	}

	public static boolean isLocking() {
		return AppManager.create().topActivity() instanceof LockActivity;
	}

	public static void needLock() {
		needLock = true;
	}

	/**
	 * Same guards as showLock, but it posts LOCK_START to ViewHandler instead of launching the
	 * activity here.
	 */
	public static void reShow() {
		if(!needLock)
			return;
		// 用户是否绑定vdun
		if(!BindInfo.isUserBinded(MerpApplication.getContext())) {
			return;
		}
		ViewHandler.getInstance().sendEmptyMessage(ViewHandler.LOCK_START);
		
		needLock = false;
	}

	/**
	 * Without an initialized LockWidget it restarts through AppStart and finishes every managed
	 * activity. Otherwise it resets the widget and lets LockLogical pick set or unlock mode, then
	 * hides the soft keyboard.
	 */
	public static void startLock() {
		if (LockWidget.getInstance() == null) {
			
			Activity aty = AppManager.create().topActivity();
			Intent i = new Intent(aty,AppStart.class);
			aty.startActivity(i);
			aty.finish();
			//for close keyboard
			InputMethodManager imm = (InputMethodManager) MerpApplication.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			View view = AppManager.create().topActivity().getCurrentFocus();
			if (view != null)
				imm.hideSoftInputFromWindow(view.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			
			AppManager.create().finishAllActivity();
		} else {
			LockWidget.getInstance().reset();
			LockLogical.start();
			
			InputMethodManager imm = (InputMethodManager) MerpApplication.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			Activity aty = AppManager.create().topActivity();
			View view =null;
			if(aty!=null)
			{
				view = aty.getCurrentFocus();
			}
			if (view != null)
				imm.hideSoftInputFromWindow(view.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public static void threadEndLock() {
		ViewHandler.getInstance().sendEmptyMessage(ViewHandler.LOCK_END);
	}

	public static void finishLock() {
		ViewHandler.getInstance().sendEmptyMessage(ViewHandler.LOCK_END);
	}

	public static void doFinishLock()
	{
		PasscodeRefresher.start();
		NotificationController.init();
		
		CommonUtils.setShareLockTime(MerpApplication.getContext(), System.currentTimeMillis());
		CommonUtils.setShareLockFinish(MerpApplication.getContext(), "1");
		
		
		Activity aty = AppManager.create().topActivity();
		if(CommonUtils.checkNetWork(aty))
		{
			if(!Url.bRequestToken)
			{
				ProxyController.requestToken(new ProxyController.Callback() {
					
					@Override
					public void callFailed() {
						Log.i("info","tokenfailed");
					}
					
					@Override
					public void call() {
						Log.i("info","tokensucc");
						// Set only on success, so a failed token request is tried again on the
						// next unlock.
						Url.bRequestToken = true;
					}
				});
			}
			
			
			
			// The update check runs on its own thread so it does not block this caller.
			new Thread(new Runnable() {
				@Override
				public void run() {
					UpdateCheckRequest.initCheck();
				}
			}).start();
		}
		
		Activity activity = AppManager.create().findActivity(LockActivity.class);
		if(activity != null) {
			// The prompt appears only on SDK 23 or later, and only while both the fingerprint
			// setting and the first-prompt flag are still "". Either button sets the first-prompt
			// flag to "1", so the question is asked once. The "否" button stores "" for fingerprint
			// and "是" stores "1".
			if(CommonUtils.getSDK() > 22 &&
					CommonUtils.getShareFingerTouch(MerpApplication.getContext()).equals("") && 
							CommonUtils.getShareLockFingerFirst(MerpApplication.getContext()).equals("")) {
				
				materialDialog = new MaterialDialog.Builder(aty)
				.backgroundColor(aty.getResources().getColor(R.color.white))
				.contentColor(aty.getResources().getColor(R.color.lt_setting_text_bk_color))
				.widgetColor(aty.getResources().getColor(R.color.lt_homeview_paint_bk_color))
				.titleColor(aty.getResources().getColor(R.color.lt_homeview_paint_bk_color))
				.cancelable(false)
				.title("解锁管理")
				.content("是否开启指纹验证")
				.positiveText("否")
				.negativeText("是").onPositive(new MaterialDialog.SingleButtonCallback() {
					
					@Override
					public void onClick(@NonNull MaterialDialog dialog,
							@NonNull DialogAction which) {
						CommonUtils.setShareFingerTouch(MerpApplication.getContext(), "");
						CommonUtils.setShareLockFingerFirst(MerpApplication.getContext(), "1");
						
						dialog.dismiss();
						
						aty.finish();
					}
				}).onNegative(new MaterialDialog.SingleButtonCallback() {
					
					@Override
					public void onClick(@NonNull MaterialDialog dialog,
							@NonNull DialogAction which) {
						CommonUtils.setShareFingerTouch(MerpApplication.getContext(), "1");
						CommonUtils.setShareLockFingerFirst(MerpApplication.getContext(), "1");
						
						dialog.dismiss();
						
						aty.finish();
					}
				}).show();
			} else {
				aty.finish();
			}
		}
	}
	
	/**
	 * startLock sets the unlock or set-code handler first; LockLogical.reset then replaces it, so
	 * the user must draw the current code before choosing a new one.
	 */
	public void resetLockCode() {
		startLock();
		LockLogical.reset();
	}

	/**
	 * when onStop, mark the object to be stopped
	 */
	public static void markActivityStop() {
		// After forceForeground, stops are ignored until markResume restores the first-start
		// marker. Both branches store the current time and differ only in logging.
		if(stopTimeMillis!=ACTIVITY_FOREGROUND)
		{
			if(!CommonUtils.isAppOnForeground())
			{
				Log.i("info","stopTimeMillis");
				stopTimeMillis=System.currentTimeMillis();
			}
			else
			{
				stopTimeMillis=System.currentTimeMillis();
			}
		}
		
	}

	public static void forceForeground() {
		stopTimeMillis = ACTIVITY_FOREGROUND;
	}

	public static void markResume() {
		
		long lastLockTime=CommonUtils.getShareLockTime(MerpApplication.getContext());
		
		try
		{
			Activity aty = AppManager.create().topActivity();
			
			// A lock that was shown but never finished (flag "") forces a new lock when AppStart
			// is on top and more than 300000 ms have passed since the last unlock. Any exception
			// in this check is ignored.
			if(CommonUtils.getShareLockFinish(MerpApplication.getContext()).equals("") && aty instanceof AppStart
					&& System.currentTimeMillis() - lastLockTime > 5*60*1000)
			{
				LockController.needLock();
			}
		}
		catch(Exception e)
		{
		}
		
		
		 boolean bLock = CommonUtils.getShareLockFinish(MerpApplication.getContext()).equals("1");
		 long now = System.currentTimeMillis();
        // Example: a stop recorded at t and a resume at t + 301000 ms, after a finished unlock,
        // sets needLock.
        if (now - stopTimeMillis > 5 * 60 * 1000 && stopTimeMillis > 0 && bLock)
        {
        	LockController.needLock();
        }
		
		// Resetting the marker keeps an old stop time from causing a lock on a later resume that
		// has no new stop.
		stopTimeMillis = ACTIVITY_FIRST_START;
	}
	

}
