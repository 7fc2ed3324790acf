/*
 * Tracks whether gesture verification is on for a user and shows a verifying gesture screen when
 * the app comes back to the foreground after staying away longer than the expiry. startVerify
 * stores the uid and expiry, registers the shared GestureTrigger with the lifecycle handler, and
 * may pop up a check at once. The trigger forwards foreground and background events to onAppActive
 * and onAppDeactive, which read and write the last-time stamp kept in SPGestureData. stopVerify
 * zeroes uid and expiry so later foreground checks do nothing, but it leaves the trigger
 * registered.
 */
package com.garvira.sportal.sdk.gesture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.garvira.PLog;
import com.garvira.comm.app.SPAppLifecycleHandler;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPRunnable;
import com.garvira.sportal.sdk.app.SPGestureActivity;

public class SPGestureControl {
	/** 手势点状态-正常未选中 */
	public final static int POINT_STATE_NORMAL = 0;
	/** 手势点状态-选中 */
	public final static int POINT_STATE_SELECTED = 1;
	/** 手势点状态-错误 */
	public final static int POINT_STATE_WRONG = 2;
	
	private static int uid = 0;
	private static long expireMills = 0;
	
	/** 进入手势配置流程 */
	public static void configGesture(Context context) {
		try {
			Intent intent = new Intent(context, SPGestureActivity.class);
			context.startActivity(intent);
		} catch (Exception e) {
			PLog.e("Failed to start gesture setup activity", e);
		}
	}
	
	/**
	 * 启动校验
	 * @param activity 当前Activity
	 * @param uid 用户ID，<=0时不弹出手势
	 * @param expires 失效时间（秒），<=0为不使用手势密码
	 * @param restore 若传入true且uid有效，立刻弹出手势or指纹
	 * @param listener 手势校验完成后的回调，可为null
	 * */
	public static void startVerify(Activity activity, int uid, int expires, boolean restore, SPGestureHolder.OnGestureListener listener) {
		SPGestureControl.uid = uid;
		// Multiplying by 1000L keeps the product in long, so large second counts cannot overflow
		// int, and a negative expiry becomes 0; for example, 300 seconds gives 300000.
		expireMills = Math.max(0, expires * 1000L);
		if(expireMills > 0) {
			SPAppLifecycleHandler.addActivateListener(GestureTrigger.instance());
			if(uid > 0 && restore) {
				// Backdating the stamp by the full expiry makes it count as expired on the next
				// foreground check, even one that comes right away.
				SPGestureData.setLastTime(System.currentTimeMillis() - expireMills);
				SPGestureHolder.build(activity, true, listener).popup(activity);
			}
			else {
				// Without restore or a positive uid, the listener is told at once that the check
				// passed.
				if(listener != null)listener.OnGestureClose(true);
			}
		}
		else {
			// A zero stamp together with a zero expiry makes onAppActive skip every check.
			SPGestureData.setLastTime(0);
			SPAppLifecycleHandler.removeActivateListener(GestureTrigger.instance());
			// clear gesture password 
			SPGestureData.setPassword(activity, null);
		}
	}
	
	public static void stopVerify() {
		SPGestureControl.uid = 0;
		SPGestureControl.expireMills = 0;
	}

	/** 获取是否使用手势确认 */
	public static boolean isEnabled() { return (uid > 0 && expireMills > 0); }
	
	/** 获取失效的超时时间(毫秒) */
	public static long getExpireMills() {
		return expireMills;
	}
	
	/** 清除手势密码 */
	public static void clear(Context context) {
		SPGestureData.setLastTime(0);
		SPGestureData.setPassword(context, null);
	}
	
	private static void onAppActive(Activity activity) {
		// A zero stamp means no background time has been recorded, or it was cleared after a pass.
		// With expiry 60000 and a background stamp T, a return at T+61000 gives 61000 > 60000, so
		// the popup shows.
		if(uid > 0 && expireMills > 0 && 
				SPGestureData.getLastTime() > 0 && 
				System.currentTimeMillis() - SPGestureData.getLastTime() > expireMills) {
			
			// The popup is posted to the main thread with a 100 ms delay, and the activity passed
			// to SPRunnable is read back as mUserObject.
			SPIntentUtil.runOnMainThread(new SPRunnable<Activity>(activity) {
				public void run() {
					SPGestureHolder.build(mUserObject, true, null).popup(mUserObject);
				}
			}, 100);
		}
	}
	
	private static void onAppDeactive(Context context) {
		SPGestureHolder.clearPopup();
		// The stamp is set only when it is 0, so while a check is still unpassed the time keeps
		// counting from the first departure.
		if(SPGestureData.getLastTime() == 0)
			SPGestureData.setLastTime((uid > 0 && expireMills > 0) ? System.currentTimeMillis() : 0);
	}

	public static class GestureTrigger implements SPAppLifecycleHandler.OnAppActivateListener {
		
		@Override
		public void onAppEnterForeround(Activity activity) {
			SPGestureControl.onAppActive(activity);
		}
		
		@Override
		public void onAppEnterBackground(Context context) {
			SPGestureControl.onAppDeactive(context);
		}
		
		private static GestureTrigger _instance = null;
		/**
		 * The instance is created lazily and shared, so the add in startVerify and the later
		 * remove refer to the same listener object.
		 */
		private static synchronized GestureTrigger instance() { return (_instance == null ? (_instance = new GestureTrigger()) : _instance);}
		private GestureTrigger() { }
	}
}
