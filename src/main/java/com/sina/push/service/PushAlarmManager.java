/*
 * Schedules one-shot broadcast alarms for the service through the system AlarmManager and reacts
 * to them when they fire. Each alarm type gets one cached PendingIntent whose action is a prefix
 * plus the configured app id. Once registered for an action, the private AlarmReceiver turns
 * matching broadcasts into Command objects dispatched on the service's push channel. An alarm
 * repeats only when setAlarm is called again, as the receiver's type-5 branch does. pendingIntents
 * and intervals are changed only under the pendingIntents lock.
 */
package com.sina.push.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import com.sina.push.model.Command;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;

import java.util.HashMap;

/**
 * PushAlarmManager-the Alarm'manager of Push 
 *
 */
public class PushAlarmManager {
	
	private AlarmManager alarmManager;
	private AlarmReceiver receiver;

	private final SinaPushService service;
	private PreferenceUtil preferences = null;
	
	/**
	 * One PendingIntent per alarm type, created on the first setAlarm for that type and reused
	 * until cancelAlarm or cancelAll drops it.
	 */
	private HashMap<Integer, PendingIntent> pendingIntents = new HashMap<Integer, PendingIntent>();
	/**
	 * Interval last passed for each type; scheduling itself uses only triggerAtTime.
	 */
	private SparseArray<Long> intervals = new SparseArray<Long>();
	
	private boolean isRegistered = false;
	
	private static volatile int wakeLockCount = 0;
	
	public PushAlarmManager(SinaPushService mService){
		this.service = mService;
		this.preferences = PreferenceUtil.getInstance(mService);
		alarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
		initReceiver();
	}
	
	private void initReceiver() {
		receiver = new AlarmReceiver();
	}

	/**
	 * An empty or null action registers nothing and leaves isRegistered unchanged.
	 */
	public void register(String action) {
		LogUtil.info("PushAlarmManager.register: action=" + action);
		if (!TextUtils.isEmpty(action)) {
			isRegistered = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction(action);
			service.registerReceiver(receiver, filter);
		}
	}

	public void unregister() {
		LogUtil.info("PushAlarmManager.unregister: isRegister=" + isRegistered);
		// The flag keeps unregisterReceiver from running for a receiver that is not registered,
		// which the platform rejects with an exception.
		if (receiver != null && isRegistered) {
			isRegistered = false;
			service.unregisterReceiver(receiver);
		}
	}

	/**
	 * triggerAtTime is on the SystemClock.elapsedRealtime clock, because only ELAPSED_REALTIME
	 * alarm types are used. Only types 2, 3 and 5 have an action; any other type records its
	 * interval and returns without scheduling.
	 */
	public void setAlarm(int type, long interval, long triggerAtTime) {
		synchronized(pendingIntents) {
			intervals.put(type, interval);
			PendingIntent pi = pendingIntents.get(type);
			// An existing PendingIntent is reused, so a repeat call for the same type reschedules
			// it: the system replaces an earlier alarm set with the same PendingIntent.
			if (pi == null) {
				String action = null;
				Intent intent = null;
				switch (type) {
				case 2:
					intent = new Intent("com.sina.heartbeat.action." + preferences.getAppid());
					break;
				case 3:
					// This prefix must match the receiver's string exactly, and it has no dot
					// before the app id.
					intent = new Intent("com.sina.smart.heartbeat.action" + preferences.getAppid());
					break;
				case 5:
					action = "com.sina.pushtask.isruning.action.";
				    intent = new Intent(action + preferences.getAppid());
					break;
				}
			
				if (intent == null) return;
				
				pi = PendingIntent.getBroadcast(service, 0, intent, 0);
				pendingIntents.put(type, pi);
				
				LogUtil.info("regisiter alarm = " + type + ", inteval=" + interval + ", triggerAtTime=" + triggerAtTime);
				logAlarms();
			}
			
			// The wake-up variant fires even while the device sleeps; the plain one waits until
			// the device is next awake.
			final boolean isWakeupAlarm = preferences.isAlarmWakeup();
			// 关于闹钟的精准性，设计如下：
			// 1.如果SDK >= 19，则使用精准闹钟；
			// 2.如果SDK < 19，则使用普通闹钟。
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// 1.如果SDK >= 19，则使用精准闹钟
				LogUtil.debug("API >= 19, Use Exact Alarm");
				if (isWakeupAlarm) {
					LogUtil.info("BatteryOpt: Use Wakeup Alarm");
					alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pi);
				} else {
					LogUtil.info("BatteryOpt: Use No-Wakeup Alarm");
					alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, triggerAtTime, pi);
				}
			} else {
				// 2.如果SDK < 19，则使用普通闹钟。
				LogUtil.debug("API < 19, Use Normal Alarm");
				if (isWakeupAlarm) {
					LogUtil.info("BatteryOpt: Use Wakeup Alarm");
					alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pi);
				} else {
					LogUtil.info("BatteryOpt: Use No-Wakeup Alarm");
					alarmManager.set(AlarmManager.ELAPSED_REALTIME, triggerAtTime, pi);
				}
			}
		}
	}
	
	/**
	 * After this every type is forgotten, so the next setAlarm for any type builds a new
	 * PendingIntent.
	 */
	public void cancelAll() {
		synchronized(pendingIntents) {
			for (PendingIntent pi : pendingIntents.values()) {
				alarmManager.cancel(pi);
			}
			logAlarms();
			pendingIntents.clear();
			intervals.clear();
		}
	}
	
	/**
	 * The interval is removed either way; for a type with no cached PendingIntent, the call only
	 * logs.
	 */
	public void cancelAlarm(int type) {
		synchronized(pendingIntents) {
			if (intervals.get(type) != null) {
				intervals.remove(type);
			}
			
			PendingIntent pi = pendingIntents.get(type);
			if (pi != null) {
				pendingIntents.remove(type);
				alarmManager.cancel(pi);
				LogUtil.info("cancelAlarm type=" + type);
			} else {
				LogUtil.info("cancelAlarm[type=" + type + "] not get PendingIntent");
			}
			logAlarms();
		}
	}
	
	/**
	 * Lists the cached types in map order, for example Alarm:[all=2;type=2,5,] for types 2 and 5,
	 * and also logs the text.
	 */
	@Override
	public String toString() {
		synchronized(pendingIntents) {
			StringBuffer buffer = new StringBuffer("Alarm:[");
			buffer.append("all=").append(pendingIntents.size()).append(";");
			buffer.append("type=");
			Object[] keys = pendingIntents.keySet().toArray();
			for (int i = 0; i < pendingIntents.size(); i++) {
				buffer.append(keys[i] + ",");
			}
			buffer.append("]");
			LogUtil.info(buffer.toString());
			return buffer.toString();
		}
	}
	
	/**
	 * 记录当前Alarm信息 
	 */
	private void logAlarms() {
		// Unlike toString, this appends each PendingIntent after its type and takes no lock; every
		// caller in this class already holds the pendingIntents lock.
		StringBuffer buffer = new StringBuffer("Alarm:[");
		buffer.append("all=").append(pendingIntents.size()).append(";");
		buffer.append("type=");
		Object[] keys = pendingIntents.keySet().toArray();
		for (int i = 0; i < pendingIntents.size(); i++) {
			buffer.append(keys[i] + ",").append(pendingIntents.get(keys[i]));
		}
		buffer.append("]");
		LogUtil.info(buffer.toString());
	}
	
	/***
	 * 外部查询闹钟是否存在
	 */
	public boolean hasAlarm(int key)
	{
		// True while the PendingIntent from setAlarm for the type is cached, even after the system
		// alarm has already fired.
		synchronized(pendingIntents)
		{
			logAlarms();
			boolean result = false;
			if(pendingIntents!=null)
			{
				result = pendingIntents.containsKey(key);
				LogUtil.info("containAlarm function is invoked! result:"+result);
			}
			else
			{
				result = false;
				LogUtil.info("containAlarm function is invoked! result:"+result);
			}
			return result;
		}
	}
	
	
	/**
	 * AlarmReceiver
	 */
	private class AlarmReceiver extends BroadcastReceiver {

		/**
		 * Compares the action with each prefix plus the app id. The state-check and log-check
		 * actions only log; the others dispatch a Command with channel code 0 and code 600, 621,
		 * 602 or 601. Exceptions are caught and logged.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				LogUtil.info("AlarmReceiver onReceive firstly, mWakeLockCount: "+wakeLockCount);
				if (intent != null) {
					String action = intent.getAction();
					if (("com.sina.check.state.action." + preferences.getAppid()).equals(action)) {
						
					} else if (("com.sina.heartbeat.action." + preferences.getAppid()).equals(action)) {
						LogUtil.info("AlarmReceiver onReceive, HEART_BEAT_ACTION_PREFIX");
						Command command = new Command();
						command.setChannelCode(0);
						command.setCmdCode(600);
						service.getPushChannel().dispatch(command);
					} else if (("com.sina.smart.heartbeat.action" + preferences.getAppid()).equals(action)) { // 智能心跳
						LogUtil.info("AlarmReceiver onReceive, SMART_HEARTBEAT_ACTION_PREFIX");
						Command command = new Command();
						command.setChannelCode(0);
						command.setCmdCode(621);
						service.getPushChannel().dispatch(command);
					} else if (("com.sina.log.event.check.action." + preferences.getAppid()).equals(action)) {
						LogUtil.debug("检测Log设置接口");
					} else if (("com.sina.pushtask.isruning.action." + preferences.getAppid()).equals(action)) {
						LogUtil.info("AlarmReceiver onReceive, PUSHTASK_ISRUNING_ACTION_PREFIX");
						// When isTriggerInActive is false, code 602 is sent and type 5 is re-armed
						// 600000 ms after now; otherwise the type-5 alarm is cancelled and the
						// cycle ends.
						if(!preferences.isTriggerInActive()){
							Command command = new Command();
							command.setChannelCode(0);
							command.setCmdCode(602);
							service.getPushChannel().dispatch(command);
							// Cancelling first drops the cached PendingIntent, so setAlarm below
							// creates and caches a new one.
							cancelAlarm(5);// 每10分钟检测一次PushTask是否运行, 10min = 600 * 1000L
							long checkAlarmFirstStartTime = SystemClock.elapsedRealtime() + 600000L;
							setAlarm(5, 600000L, checkAlarmFirstStartTime);
						}else{
							LogUtil.info("BatteryOpt: PushTaskRunning Alarm Cancel");
							if (hasAlarm(5)) {
								cancelAlarm(5);
							}
							
						}
					} else if (("com.sina.httppushtask.action." + preferences.getAppid()).equals(action)) {
						Command command = new Command();
						command.setChannelCode(0);
						command.setCmdCode(601);
						service.getPushChannel().dispatch(command);
					}
					
					LogUtil.info("AlarmReceiver onReceive , action: "+intent.getAction());
				}
			} catch (Exception e) {
				LogUtil.error("AlarmReceiver onReceive err:" + e.toString() + "action: "+intent.getAction());
			} finally {
				LogUtil.info("AlarmReceiver onReceive finally, mWakeLockCount: "+wakeLockCount);
			}
		}
	}

}
