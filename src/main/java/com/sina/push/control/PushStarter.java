/*
 * Turns system events into a delayed service start. Screen, boot and background events each check
 * the push-service-enabled preference and, if it is on, post a DelayedServiceStarter with an
 * event-specific action code to one static Handler after a random delay of 1 to 3 seconds.
 * Charging and background changes also record markers in the MPS log, and background changes store
 * the switch time and the background flag in preferences.
 */
package com.sina.push.control;

import android.content.Context;
import android.os.Handler;

import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;

/**
 * 系统事件触发管理器
 */
public class PushStarter {
	/**
	 * The no-argument Handler binds to the Looper of the thread that first loads this class, so
	 * every delayed start runs on that thread.
	 */
	private static Handler mHandler = new Handler();

	/**
	 * Post Start Delayed
	 *
	 * @param context
	 * @param actionCode
	 *            Action Code
	 * @param flag
	 *            标志位
	 */
	public static void postStartDelayed(Context context, int actionCode, int flag) {
		mHandler.postDelayed(new DelayedServiceStarter(context, actionCode), computeDelay(flag));
	}

	private static long computeDelay(int flag) {
		// The delay falls between 1000 and 3000 ms, e.g. a random value of 0.5 gives 1000 + 1000 =
		// 2000 ms; flag only selects the log text, with 0 for network, 1 for screen and anything
		// else for boot.
		long delay = (long) (1000 + (Math.random() * 2000));
		if (flag == 0) {
			LogUtil.info("Network changed, start service and ckeck socket after: " + delay + "ms,current time"
					+ System.currentTimeMillis());
		} else if (flag == 1) {
			LogUtil.info("Screen changed, start service and ckeck socket after: " + delay + "ms,current time"
					+ System.currentTimeMillis());
		} else {
			LogUtil.info("boot complete, start service and ckeck socket after: " + delay + "ms,current time"
					+ System.currentTimeMillis());
		}
		return delay;
	}

	/**
	 * 屏幕变化
	 *
	 * @param context
	 */
	public static void onScreenChanged(Context context) {
		boolean isServiceEnabled = PreferenceUtil.getInstance(context)
				.isPushServiceEnabled();
		if (isServiceEnabled) {
			// Screen events use action code 605 with flag 1.
			PushStarter.postStartDelayed(context, 605, 1);
		}
	}

	/**
	 * 启动完成运行PushService
	 *
	 * @param context
	 */
	public static void onBootCompleted(Context context) {
		boolean isServiceEnabled = PreferenceUtil.getInstance(context)
				.isPushServiceEnabled();
		if (isServiceEnabled) {
			// Boot uses action code 618 with flag 2, which lands in the boot-complete log branch.
			PushStarter.postStartDelayed(context, 618, 2);
		}
	}

	/**
	 * 充电状态变更
	 *
	 * @param context
	 * @param charging
	 */
	public static void onChargingChanged(Context context, boolean charging) {
		if (charging) {
			PreferenceUtil.getInstance(context).getMPSLog().markLastChargeOn();
		} else {
			PreferenceUtil.getInstance(context).getMPSLog()
					.markLastChargeOff();
		}
	}

	/**
	 * 处于后台的状态变更
	 *
	 * @param context
	 * @param background
	 */
	public static void onBackgroundChanged(Context context, boolean background) {
		if (background) {
			PreferenceUtil.getInstance(context).getMPSLog()
					.markLastToBackground();
			PreferenceUtil.getInstance(context).setLastToBackTime(
					System.currentTimeMillis());
		} else {
			PreferenceUtil.getInstance(context).getMPSLog().markLastToForth();
			PreferenceUtil.getInstance(context).setLastToForthTime(
					System.currentTimeMillis());
		}
		// The background flag is stored whether or not the push service is enabled.
		PreferenceUtil.getInstance(context).setBackground(background);

		boolean isServiceEnabled = PreferenceUtil.getInstance(context)
				.isPushServiceEnabled();
		if (isServiceEnabled) {
			// Background changes send action code 620 with flag 1, so their log line reads as a
			// screen change.
			PushStarter.postStartDelayed(context, 620, 1);
		}
	}
}
