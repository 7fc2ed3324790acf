/*
 * Keeps one long-lived socket session to a push gateway running and lets the rest of the service
 * use it. A background runner thread runs the current PushState once per pass. The states move
 * between the offline, login and data states held here, and each pass's result code decides
 * whether the loop goes on, backs off and reconnects, or stops. In the data state, feedback,
 * heartbeats and uploads either go straight out on the shared SocketConnection or are queued on
 * the DataHandler, and heartbeat replies retune the interval and re-arm the repeating alarms.
 * Settings, activity times and the proxy flag live in a static PreferenceUtil that init assigns,
 * and app-facing results leave as broadcasts limited to the service's own package.
 */
package com.sina.push.control;

import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.sina.push.control.state.ConnectionState;
import com.sina.push.control.state.DataState;
import com.sina.push.control.state.LoginState;
import com.sina.push.control.state.PushState;
import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.message.DeleteFeedBackMessage;
import com.sina.push.message.HeartBeatMessage;
import com.sina.push.message.SmartHeartBeatMessage;
import com.sina.push.model.ActionResult;
import com.sina.push.gdid.GdidRegistrar;
import com.sina.push.net.transport.BinMessage;
import com.sina.push.net.transport.SocketConnection;
import com.sina.push.response.AuthResultPacket;
import com.sina.push.response.HeartBeatPacket;
import com.sina.push.response.ReverseHeartbeatPacket;
import com.sina.push.response.SmartHeartbeatPacket;
import com.sina.push.service.DataHandler;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.service.SinaPushService;
import com.sina.push.service.message.AidServiceMsg;
import com.sina.push.service.message.ClickFeedBackServiceMsg;
import com.sina.push.service.message.DeleteFeedBackServiceMsg;
import com.sina.push.service.message.GdidServiceMsg;
import com.sina.push.service.message.HeartBeatServiceMsg;
import com.sina.push.service.message.SmartHeartBeatServiceMsg;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.MpsLog;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogger;
import com.sina.push.utils.PushUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

	/**
	 * The runner thread, the heartbeat probe thread, timer threads and outside callers all touch
	 * this object, which is why currentState is volatile and readers copy it once before use.
	 */
	public class SocketPushTask{
	
	private SinaPushService pushService;
	private PushController pushManager;
	/**
	 * Handed in through setSocketManager and never cleared here; resetToOffline closes it and
	 * empties the data handler only when it is non-null.
	 */
	private SocketConnection socketManager = null;
	/**
	 * Filled from a successful login response and read by the heartbeat probe thread, which opens
	 * its own socket to the same host and port.
	 */
	private String gateway;
	private int gatewayPort;
	private PushLogger messageSender;
	private PushAlarmManager alarmManager;
	/**
	 * Keyed by message id; insertClickFeedBack stores only the first message seen for an id, and
	 * the getter hands out this same live map.
	 */
	private HashMap<String, ClickFeedBackMessage> clickFeedBackMessages;
	/**
	 * Static so the static proxy methods can reach it; each instance's init assigns it, so the
	 * most recently constructed task's preferences win.
	 */
	private static PreferenceUtil preferenceUtil;
	private MpsLog mpsLog;
	private boolean switchUser;
	private HeartBeatThread heartBeatThread;
	private DataHandler messageDispatcher;
	/**
	 * Both use elapsedRealtime, which keeps counting through device sleep, and are only compared
	 * with elapsedRealtime; starting at construction means the first heartbeat check counts from
	 * creation.
	 */
	private long createdTime = SystemClock.elapsedRealtime();
	private long lastHeartBeatTime = SystemClock.elapsedRealtime();
	private PushTaskRunner taskRunner;
	/**
	 * The three state objects are built once in init and reused; currentState always points at one
	 * of them, and transitions just swap the reference.
	 */
	PushState offlineState;
	PushState connectedState;
	PushState dataState;
	volatile PushState currentState;
	/**
	 * Wall-clock time, unlike the heartbeat fields, because it is subtracted from wall-clock
	 * activity times in resetToOffline and dealHeartBeat.
	 */
	private long dataStateAnchor = System.currentTimeMillis();
	
	/**
	 * Milliseconds, 270000 being 4.5 minutes, until a heartbeat reply replaces it with the
	 * server's value or the custom interval.
	 */
	private long heartBeatInterval = 270000;

	/**
	 * Replaced rather than reused in startHeartBeatTimeout, because a java.util.Timer cannot
	 * schedule again once cancelled.
	 */
	private Timer timeoutTimer;
	private HeartBeatMessage heartBeatMessage;
	private static boolean isProxy;
	private boolean heartBeatEnabled = true;
	
	/**
	 * Starts at 0 and moves only between 1 and 3 through increase and decrease; both 0 and 3 map
	 * to the 240000 ms interval.
	 */
	private int smartHeartBeatLevel = 0;

	private final long level1Interval = 120000L;
	private final long level2Interval = 180000L;
	private final long level3Interval = 240000L;
	/**
	 * A cached gdid is reused after login only if its last successful registration is no older
	 * than this many milliseconds, 24 hours.
	 */
	private final long oneDayMillis = 86400000L;
	
	public SocketPushTask(PushController manager) {
		this.clickFeedBackMessages = new HashMap<String, ClickFeedBackMessage>();
		this.pushService = manager.getPushService();
		this.pushManager = manager;
		// init pulls every collaborator from the service, so the service must already be able to
		// return its preferences, logger, alarm manager and data handler.
		init();
	}

	private void init() {
		preferenceUtil = pushService.getPreferenceUtil();
		mpsLog = preferenceUtil.getMPSLog();
		messageSender = pushService.getUsageStats();
        alarmManager = pushService.getAlarmManager();
        messageDispatcher = pushService.getDataHandler();
		// The states receive this task while it is still being built; currentState starts offline
		// so the first runner pass begins with connecting.
		this.offlineState = new ConnectionState(this);
		this.connectedState = new LoginState(this);
		this.dataState = new DataState(this);
		this.currentState = this.offlineState;
		this.taskRunner = new PushTaskRunner(this);
		this.timeoutTimer = new Timer();
	}

	public int getState(){
	    // Copied to a local so a concurrent state change cannot swap the object between the read
	    // and the call.
	    PushState perState = currentState;
	    return perState.getStateId();
	}
	
	public synchronized void setState(PushState state){
		currentState = state;
	}

	/**
	 * Records how long the data session lasted, closes the connection, falls back to offline and
	 * stops the matching repeating heartbeat alarm.
	 */
	public void resetToOffline() {
		// Written first so the duration below is measured up to the moment of going offline.
		preferenceUtil.setPushLastActiveTime(System.currentTimeMillis());
		preferenceUtil.setMPSLastActiveTime(System.currentTimeMillis());        
		if (null != socketManager) {
			// Example: anchor 1,000,000 and active time 1,300,000 give 300,000 ms, which lies
			// between 3 s and 1 h and is stored; sessions of 3 s or less, or of an hour or more,
			// are only closed, not recorded.
			long duration = preferenceUtil.getMPSLastActiveTime() - getDataStateAnchor();
			if(duration > 3000L
					&& duration < 3600000L){
				LogUtil.info("socket offline, duration =" + String.valueOf(duration));
				preferenceUtil.setMPSDuration(duration);
			}
			socketManager.close();
			messageDispatcher.clear();
		}
		// Set even when no connection was ever handed in, so the next runner pass starts again
		// from connecting.
		currentState = offlineState;

		// alarm 3 is the smart heartbeat alarm, alarm 2 the plain heartbeat alarm
		if(preferenceUtil.isSmartHeartbeatEnable()){
            if(pushService.getAlarmManager() != null){
                alarmManager.cancelAlarm(3);
            }
		}else{
		    if(pushService.getAlarmManager() != null){
                alarmManager.cancelAlarm(2);
            }
		}
	}
	
	/**
	 * Resets the backoff counter even when the runner is already going, so its next reconnect
	 * waits only the shortest delay.
	 */
	public void startPushTaskRunner() {
		if(taskRunner != null) {
			taskRunner.resetAttempts();
			if (!taskRunner.isRunning()) {
				LogUtil.info("PushTaskRunner isnot running: start");
				taskRunner.startThread();
			}
		}
	}

	/**
	 * Does nothing when the runner is not running, so a stopped runner keeps its attempt count
	 * until restarted.
	 */
	public void interruptPushTask() {
		if(taskRunner != null && taskRunner.isRunning()) {
			taskRunner.resetAttempts();
			taskRunner.stopThread();
		}
	}
	
	/**
	 * A running loop is restarted in place through restartThread; otherwise a fresh runner thread
	 * is started.
	 */
	public void restartSocketPush() {
		if(taskRunner != null) {
			taskRunner.resetAttempts();
			LogUtil.debug("restartSocketPush setSwitchUser xy");
			if(taskRunner.isRunning()) {
				LogUtil.debug("restartSocketPush. status: running. action: restart");
				taskRunner.restartThread();
			}
			else {
				LogUtil.debug("restartSocketPush. status: not running. action: start");
				taskRunner.startThread();
			}
		}
	}

	/**
	 * Check SocketPush State
	 * and Notify DataState (switchChannel)
	 */
	public void checkSocketPush(boolean resetFlag, boolean isNotify, boolean isIgnoreInActive) {
		LogUtil.info("start checkSocketPush");

        if(preferenceUtil.isTriggerInActive()&& !isIgnoreInActive){
            return;
        }
		
		mpsLog.addCheckTime();
		if(taskRunner != null) {
			if(resetFlag) {
				taskRunner.resetAttempts();
			}
			if(taskRunner.isRunning()) {
				// reconnecting is true only while sleepToReconnect sleeps, so the interrupt cuts
				// the backoff short and the loop reconnects at once; the attempt is still counted.
				if(taskRunner != null && taskRunner.isReconnecting()) {
					LogUtil.info("Check PushTaskRunner. status: running. action: interrupt");
					if(isNotify){
						if(currentState != null) {
							LogUtil.info("Check PushTaskRunner. status: running. state" + currentState);
							if(currentState.canEnterFrom(dataState)) {
								sendSwitchChannelBroadcast();
								LogUtil.info("Check PushTaskRunner. status: running. action: interrupt in datastate");
							}
							else {
								LogUtil.info("Check PushTaskRunner. status: running. action: interrupt in non-datastate");
							}
						}
					}
					taskRunner.interruptThread();
					
				}
				else {
					if(currentState.canEnterFrom(dataState)){
						LogUtil.info("checkSocketPush in DataState");
						long interval = getHeartBeatInterval();
						final long curTime = SystemClock.elapsedRealtime();
						// Example: with the default 270000 ms interval and the last reply 300000
						// ms ago, a heartbeat is queued now instead of waiting for the alarm.
						if(curTime-getLastHeartBeatTime() > interval){
							LogUtil.info("Need to Send Heartbeat while checkSocketPush");
							if(preferenceUtil.isSmartHeartbeatEnable()){
							    insertSmartHeartBeat();
							}else{						    
							    insertHeartBeat();
							}
						}	
					}
					if(isNotify){
						if(currentState.canEnterFrom(dataState)) {
							sendSwitchChannelBroadcast();
							LogUtil.info("Check PushTaskRunner. status: running. action: nothing in datastate");
						}
						else {
							LogUtil.info("Check PushTaskRunner. status: running. action: nothing in non-datastate");
						}
					}
				}
			}
			else {
				LogUtil.info("BatteryOpt: Check PushTaskRunner. status: not running. action: start");
				taskRunner.startThread();
			}
		}
		
	}

	/**
	 * Broadcast the channel switch result to the app
	 */
	private void sendSwitchChannelBroadcast() {
		// The switch-user flag is consumed here, so each setSwitchUser(true) yields exactly one
		// SwitchUser result before later calls report openChannel.
		ActionResult actResult = new ActionResult();

		if(isSwitchUser()) {
			actResult.setAction("SwitchUser");
			setSwitchUser(false);
		}
		else {
			actResult.setAction("openChannel");
		}
		actResult.setResultCode(1);
				
		Intent intent = new Intent();
		// setPackage limits delivery to the service's own package, and the action is suffixed with
		// the app id so only that app's receiver matches.
		intent.setPackage(getPushService().getPackageName());
		intent.putExtra("action", 10008);
		intent.putExtra("KEY_MSG_ACTION_SWITCH_CHANNEL", actResult);
		intent.setAction("com.sina.push.msg.broadcast."
				+ preferenceUtil.getAppid());
		getPushService().sendBroadcast(intent);
	}

	public void restartSocketPushByProxy(boolean isProxy, boolean isProxyEnabled) {
		// The parameter hides the static field, so isProxy() here is the static method that
		// reloads the stored preference, not the new value.
		LogUtil.info("SocketPushTask restartSocketPushByProxy old:" + isProxy());
		LogUtil.info("SocketPushTask restartSocketPushByProxy new:" + isProxy);
		
		final boolean oldIsProxy = isProxy();
		final boolean oldIsProxyEnabled = isProxyEnabled();
		// The runner restarts only when either the proxy flag or the proxy switch actually
		// changed; identical values leave the connection alone.
		if(oldIsProxy != isProxy || oldIsProxyEnabled != isProxyEnabled) {
			setProxy(isProxy);
			setProxyEnabled(isProxyEnabled);

			restartSocketPush();
		}
	}

	public boolean isPushTaskRunning() {
		return (taskRunner != null) ? taskRunner.isRunning() : false;
	}

	/**
	 * @return 0 when the runner is not running, 1 in data state, 2 otherwise
	 */
	public int getConnectionState() {
		int state;
		if(taskRunner != null && taskRunner.isRunning()) {
			LogUtil.info("getConnectionState: TaskRunner != null");
			if(currentState.canEnterFrom(dataState)) {
				LogUtil.info("getConnectionState: DataState, return 1");
				state = 1;
			}
			else {
				LogUtil.info("getConnectionState: not in DataState, return 2");
				state = 2;
			}
		}
		else {
			LogUtil.info("getConnectionState: TaskRunner == null, return 0");
			state = 0;
		}
		return state;
	}
	
	/**
	 * Owns the single runner thread; running, reconnecting and thread are volatile because outside
	 * callers read and change them while the thread runs.
	 */
	private class PushTaskRunner {
		private volatile boolean running = false;
		private volatile boolean reconnecting = false;
		private volatile Thread thread = null;
		/**
		 * Counts backoff sleeps; it is changed by the runner thread and reset from callers without
		 * locking.
		 */
		private long attempts = 0;
		
		private SocketPushTask task;

		public PushTaskRunner(SocketPushTask t) {
			this.task = t;
		}

		/**
		 * Does not stop an earlier thread; that thread sees thread != itself at its next loop
		 * check and exits, while the state is forced back to offline for the new one.
		 */
		public void startThread() {
			running = true;
			task.currentState = task.offlineState;
			thread = new RunnerThread("SocketPushTask-Runner");
			thread.start();
		}
		
		public void stopThread() {
			running = false;
			// Read once: closing the socket lets the runner end at once, and its finally block
			// clears the field.
			Thread runner = thread;
			if (null != runner) {
				if(null != task){
					task.resetToOffline();
				}
				runner.interrupt();
			}
			this.thread = null;
		}
		
		/**
		 * In the offline or login state, interrupting the thread aborts its current step or sleep;
		 * in the data state the connection is closed instead, and the loop then picks up the
		 * resulting state.
		 */
		public void restartThread() {
			if(thread != null) {
				if(currentState.canEnterFrom(offlineState) || currentState.canEnterFrom(connectedState)) {
					LogUtil.info("ConnectionState when restartPush，just interrupt");
					if (null != thread) {
						thread.interrupt();
					}else{
						startThread();
					}	
				} else {
					if(null != task){
						task.resetToOffline();
					}
				}
			}
			else {
				startThread();
			}
		}
		
		public void interruptThread() {
			if (null != thread) {
				thread.interrupt();
			}
		}

		boolean isRunning() {
			return running;
		}
		
		boolean isReconnecting() {
			return reconnecting;
		}
		
		public void resetAttempts() {
			attempts = 0;
		}
		
		private void resetThreadStatus() {
			LogUtil.info("BatteryOpt: resetSocketThreadStatus start!");
			running = false;
			reconnecting = false;
			thread = null;
			attempts = 0;
		}

		/**
		 * Example by attempt count: 0 waits 0 to 4999 ms, 1 or 2 wait 10000 to 19999 ms, 3 to 6
		 * wait 120000 to 149999 ms, and 7 or more wait 600000 to 659999 ms.
		 */
		private long computeRetryDelay() {
			long waitTime = 0;
			if (attempts == 0) {
				waitTime = new Random().nextInt(5000);
			} else if (attempts <= 2) {
				waitTime = (10000 + new Random().nextInt(10000));
			} else if (attempts <= 6) {
				waitTime = (2 * 60000 + new Random().nextInt(30000));
			} else {
				waitTime = (10 * 60000 + new Random().nextInt(60000));
			}
			LogUtil.debug("socket will retry after " + waitTime + "ms");
			return waitTime;
		}

		private class RunnerThread extends Thread {
			private String threadName;

			public RunnerThread(String threadName) {
				this.threadName = threadName;
			}

			@Override
			public void run() {
				try{
					// Checking thread == this lets stopThread, or a newer startThread, retire this
					// thread without waiting for it to be stopped explicitly.
					while (running && thread == this) {
						LogUtil.debug("SocketPushTaskThread mIsRunning"
								+ running);
						if (null == task) {
							continue;
						}
	
						// The current state runs once per pass. State 0 resets attempts while in data
						// state, so a later drop starts again from the shortest delay. States 33,
						// 49 and 64, state 17 and, under the inactive trigger without auto
						// reconnect, state 48 all end the loop.
						int result = task.currentState.run();
						// Active time is refreshed after every pass, whatever the result, before
						// the result is examined.
						preferenceUtil
								.setPushLastActiveTime(System.currentTimeMillis());
						if (result == 0) {
							if(currentState != null) {
								LogUtil.info("SocketPushTaskThread status: running. state" + currentState);
								if(currentState.canEnterFrom(dataState)){
									LogUtil.info("SocketPushTaskThread status: running. state is Datastate set attempts=0");
									attempts=0;
								}
							}
							continue;
						} else if (result == 48) {
							final boolean isAutoReconnect = preferenceUtil
									.isAutoReconnect();
							final boolean isTriggerInActive = preferenceUtil.isTriggerInActive();

							// With auto reconnect off and the inactive trigger on, a dropped
							// connection is not retried at all.
							if (!isAutoReconnect && isTriggerInActive) {
								LogUtil.debug("BatteryOpt: isAutoReconnect = false, and trigger inactive operation, break socket loop");
								break;
							}

							LogUtil.debug("attempts ===" + attempts);
							// sleepToReconnect increments attempts after each sleep, so the loop
							// gives up after ten sleeps; a reset from outside restarts the
							// schedule.
							if (attempts >= 10) {
								LogUtil.info("attempts>=10次 attempts="
										+ attempts);
								break;
							}
							
							sleepToReconnect();
						} else if (result == 33 
								|| result == 49
								|| result == 64) {
							LogUtil.warning("PushTaskRunner.stop result:"
									+ result);
							break;
						} else if (result == 1) {
							LogUtil.info("因线程中断切换状态");
							notifyManagerAttempts();
							continue;
						} else if (result == 17) {
							// The old aid and gdid are read before the gdid is cleared so the
							// registrar still receives the previous values.
							String oaid = preferenceUtil.getAid();
							String ogdid = preferenceUtil.getGdid();
							LogUtil.debug("oaid = " + oaid + ",ogdid = " + ogdid);
							
							preferenceUtil.setGdid("");
							new GdidRegistrar(pushService, preferenceUtil.getAid(),
								preferenceUtil.getChannelId(), oaid, ogdid).register();

						break;
						} else if (result == 80) {
							LogUtil.info("数据解析错误状态");
							continue;
						}
					}
				}catch (Exception e) {
					LogUtil.error("PushTaskRunner ex: "
							+ LogUtil.parseException(e));
				} finally {
					LogUtil.debug("resetThreadStatus");
					messageSender.writeLog(mpsLog);
					// A retired thread must not reset status that now belongs to its replacement,
					// so only the current thread clears it.
					if (thread == this) {
						resetThreadStatus();
					}
				}
			}
			
			/**
			 * Reports the attempt count before it grows. From the fifth sleep on, with attempts at
			 * 4 or more, it also starts the heartbeat probe, which interrupts this sleep once the
			 * gateway answers.
			 */
			private void sleepToReconnect() {
				try {					
					notifyManagerAttempts();

					reconnecting = true;
					if(attempts >= 4) {
						startHeartBeatThread();
					}
					
					Thread.sleep(computeRetryDelay());
				} catch (InterruptedException e) {
					LogUtil.info("SocketPushTaskThread Wake up ");
				} finally {
					reconnecting = false;
					attempts++;
					LogUtil.info("sleepSometimeToConnect attempts=" + attempts);
				}
			}

			private void notifyManagerAttempts() {
				if(pushManager != null) {
					pushManager.broadcastConnectionStatus(attempts);
				}
			}
		}
	}

	public void setHeartBeatEnabled(boolean hBFlag){
		heartBeatEnabled = hBFlag;
	}
	
	/**
	 * At most one probe thread exists at a time; the field is cleared by the thread itself when it
	 * ends, and nothing starts unless heartbeats and auto reconnect are both enabled.
	 */
	private void startHeartBeatThread(){
		if(heartBeatEnabled && preferenceUtil.isAutoReconnect()){
			if(heartBeatThread == null){
				LogUtil.info("心跳线程为空 启动一个新线程");
				heartBeatThread = new HeartBeatThread();
				heartBeatThread.start();
			}else{
				LogUtil.info("心跳线程不为空 不需要启动一个新线程");
			}
			
		}
	}
	
	/**
	 * Probes whether the gateway is reachable with a plain socket and one urgent byte, retrying
	 * every 30 s. On success it broadcasts 0 and wakes the runner so it reconnects at once.
	 */
	private class HeartBeatThread extends Thread {
		private Socket socket;
		private long retryInterval = 30000L;
		
		@Override
		public void run() {			
			try{
			// One counter covers connect and send failures, and a successful connect does not
			// reset it, so both kinds add up toward the limit.
			int errorCount = 0;
			while (true) {
				LogUtil.debug("HBThread 死循环");
                if (socket == null) {

                    try {
						socket = new Socket();
						socket.setKeepAlive(true);
						// Reads time out after 20 s and the connect after 5 s, so a dead network
						// fails a pass quickly.
						socket.setSoTimeout(20000);
						InetSocketAddress inet = new InetSocketAddress(getGateway(), getGatewayPort());
						socket.connect(inet, 5000);
                    } catch (UnknownHostException e) {
                        LogUtil.error("create socket failed");
                        break;
                    } catch (IOException e) {
                        LogUtil.info("establish socket failed");
                        try {
                            socket.close();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                        socket = null;

						errorCount++;
						// At the 72nd connect failure, about 72 × 30 s, roughly 36 minutes of
						// sleeping, the probe gives up.
						if (errorCount
								>= 72) {
							LogUtil.info("bad network and break");
							break;
						}

						sendHeartBeatBroadcast(-2);
						sleepBeforeRetry();
                        continue;
                    }
                }
				try {
					// Writes one byte of TCP urgent data; success shows the path to the gateway is
					// writable, and no reply is awaited.
					socket.sendUrgentData(0xFF);
                    errorCount = 0;

                    LogUtil.info("send HB sussess");
                    sendHeartBeatBroadcast(0);
					taskRunner.interruptThread();
					break;
				} catch (IOException e) {
					errorCount++;
                    if (errorCount > 72) {
                        LogUtil.info("not retry send HB");
                        break;
                    }
                    LogUtil.info("bad network---->send HB failed");
                    sendHeartBeatBroadcast(-1);
                    sleepBeforeRetry();
				} finally {
					// The socket is closed after every pass, so each retry connects anew rather
					// than reusing a broken socket.
					if (socket != null) {
						try {
	                        socket.close();
	                    } catch (IOException e) {
	                        e.printStackTrace();
	                    }
	                    socket = null;
					}
				}
			}
			// Cleared so that startHeartBeatThread may start a new thread next time. This runs
			// however the loop ends.
			}catch (Exception e) {
				LogUtil.info("HB Thread error",e);
			} finally {
				heartBeatThread = null;
			}
		}

		/**
		 * An interrupt only shortens the wait; the loop then tries again.
		 */
		private void sleepBeforeRetry() {
			try {
				Thread.sleep(retryInterval);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
				LogUtil.error("HBThread", e2);
			}
		}
    }
	
	/**
	 * The value sent is 0 on a probe success, -1 when the probe byte could not be sent and -2 when
	 * the connection could not be opened.
	 */
	protected void sendHeartBeatBroadcast(int i) {
        Intent intent = new Intent("com.sina.push.hb");
        intent.setPackage(getPushService().getPackageName());
        intent.putExtra("sussess", i);
        getPushService().sendBroadcast(intent);
    }

    /**
     * A result of 0 refreshes the aid or gdid, stores the gateway and moves to the login state; 17
     * returns 17, and any other result returns 33, both moving back to offline.
     */
    public int handleLoginResponse(AuthResultPacket jsonLogin){
		int result = jsonLogin.getResult();
		if(result == 0){
			String aid = jsonLogin.getAid();
			if(PushUtils.isAidMode(getPushService())){
					if (isAidChanged(aid)) {//update AID
						preferenceUtil.setAid(aid);
						AidServiceMsg aidServiceMsg = new AidServiceMsg(aid);
						aidServiceMsg.setAppId(preferenceUtil.getAppid());
						LogUtil.info("ServiceReceiver GET_AID: " + preferenceUtil.getAid());

						Intent mIntent = new Intent();
						mIntent.setPackage(getPushService().getPackageName());
						mIntent.putExtra("action",10006);
						mIntent.putExtra("KEY_MSG_SAE_DATA", preferenceUtil.getAid());
						mIntent.setAction("com.sina.push.msg.broadcast." + preferenceUtil.getAppid());
						getPushService().sendBroadcast(mIntent);
					}
			}else{
				// Read before setAid below so the registrar is given the previous aid and gdid.
				String oaid = preferenceUtil.getAid();
				String ogdid = preferenceUtil.getGdid();
				LogUtil.debug("oaid = " + oaid + ",ogdid = " + ogdid);
				
				long curTime = System.currentTimeMillis();

				// Example: a last success 72,000,000 ms ago, 20 hours, is within the day, so the
				// cached gdid is just broadcast; at 90,000,000 ms a new registration starts.
				if(!isGdidChanged(aid) && preferenceUtil.isGdidRegisterSuccess() && curTime - preferenceUtil.getLastGdidSuccessTime()<=oneDayMillis){

					GdidServiceMsg msg = new GdidServiceMsg();
					msg.setAppId(preferenceUtil.getAppid());
					msg.setGdid(preferenceUtil.getGdid());

					Intent intent = new Intent("com.sina.push.msg.broadcast."
							+ preferenceUtil.getAppid());
					intent.setPackage(getPushService().getPackageName());
					intent.putExtra("action", 10003);
					intent.putExtra("KEY_MSG_GDID", msg.getParams());
					getPushService().sendBroadcast(intent);

					LogUtil.debug("gdid has not changed~"+preferenceUtil.getGdid());
				}else{
					preferenceUtil.setAid(aid);
					LogUtil.debug("gdid has changed~"+preferenceUtil.getGdid());
					new GdidRegistrar(pushService, aid,
						preferenceUtil.getChannelId(), oaid, ogdid).register();
				}

			}

				// Stored for the heartbeat probe thread, which connects to this host and port.
				this.setGateway(jsonLogin.getGateway());
				this.setGatewayPort(jsonLogin.getPort());
				currentState = connectedState;
				return 0;
		}else if(result == 17){ 
				currentState = offlineState;
			return 17;
		}else{
				currentState = offlineState;
			return 33;
		}
	}

	/**
	 * True when no aid is stored or the stored one differs; only an unchanged aid returns false,
	 * after writing the same value back.
	 */
	private boolean isAidChanged(String newAid) {
		boolean ret = true;

		if (TextUtils.isEmpty(preferenceUtil.getAid())) {
			LogUtil.debug("Aid is empty, need Transfer");
		} else if (!preferenceUtil.getAid().equals(newAid)) {
			LogUtil.debug("aid is update, need Transfer");
		} else {
				preferenceUtil.setAid(newAid);
			ret = false;
		}

		return ret;
	}

	/**
	 * Compares the new aid with the stored aid, not the gdid, so a changed aid or a missing gdid
	 * both force registration.
	 */
	private boolean isGdidChanged(String newAid) {
		boolean ret = true;

		if (TextUtils.isEmpty(preferenceUtil.getGdid())) {
			LogUtil.debug("Gdid is empty, need Register");
		} else if (!newAid.equals(preferenceUtil.getAid())) {
			LogUtil.debug("aid is update, need Register");
		} else {
			preferenceUtil.setAid(newAid);
			ret = false;
		}

		return ret;
	}
	
	/**
	 * Outside the data state nothing is stored or queued. Inside it the message is queued every
	 * time, even when its id is already in the map.
	 */
	public void insertClickFeedBack(ClickFeedBackMessage feedBackMsg){
			if(currentState.canEnterFrom(dataState)){
				LogUtil.verbose("PushTask.DataState.insertClickFeedBack");
					if(!clickFeedBackMessages.containsKey(feedBackMsg.getMessageId())){
						clickFeedBackMessages.put(feedBackMsg.getMessageId(), feedBackMsg);
					}
				final ClickFeedBackServiceMsg msg = new ClickFeedBackServiceMsg();
                msg.setMessage(feedBackMsg);                
                if(messageDispatcher != null){
                	messageDispatcher.enqueue(msg);
				}
			}


	}

	public void insertHeartBeat(){
		if(currentState.canEnterFrom(dataState)){
			LogUtil.info("PushTask.DataState.insertHeartBeat");
			// The app id must parse as an int, or Integer.parseInt throws NumberFormatException to
			// the caller.
			heartBeatMessage = new HeartBeatMessage(preferenceUtil.getAid(),Integer.parseInt(preferenceUtil.getAppid()));
			HeartBeatServiceMsg serviceMsg = new HeartBeatServiceMsg();
            serviceMsg.setMessage(heartBeatMessage);
            if(messageDispatcher != null){
                messageDispatcher.enqueue(serviceMsg);
            }
		}
	}

	/**
	 * Cancelling the timeout first keeps the connection from being closed by the 15 s no-reply
	 * timer.
	 */
	public void dealHeartBeat(HeartBeatPacket packet){
		cancelHeartBeatTimeout();
		mpsLog.addRevHbTime();
		setLastHeartBeatTime(SystemClock.elapsedRealtime());
        
        boolean flag= preferenceUtil.isTriggerInActive();
		if(!flag){
            long customHBInterval = preferenceUtil.getCustomHeartbeatInterval();

            long interval;
            // -1 means no custom interval, so the server's value in seconds is used; example: 300
            // becomes 300000 ms, differs from 270000 and re-arms alarm 2 to repeat every 300000 ms
            // starting 300000 ms from now.
            if(customHBInterval == -1){
                interval = packet.getInterval()*1000;       
            }else{
                interval = customHBInterval;
            }
            LogUtil.info("BatteryOpt: dealHeartBeat: customInterval = " + customHBInterval + ", server interval = " + interval);
            
            if(heartBeatInterval != interval){
                LogUtil.info("previous="+heartBeatInterval+",server set HB inteval= "+interval);
                heartBeatInterval = interval;
                
                alarmManager.cancelAlarm(2);
                final long startTime = SystemClock.elapsedRealtime()+ heartBeatInterval;
                alarmManager.setAlarm(2, heartBeatInterval, startTime);
            }
        }else{
            LogUtil.info("BatteryOpt: trigger inactive operation when dealHeatBeat");
            if(alarmManager.hasAlarm(2)){
                alarmManager.cancelAlarm(2);
            }
        }		
		
		preferenceUtil.setMPSLastActiveTime(System.currentTimeMillis());	
		preferenceUtil.setPushLastActiveTime(System.currentTimeMillis());
		
		long dataAnchor = getDataStateAnchor();
		long curAnchor = System.currentTimeMillis();
		long duration = curAnchor - dataAnchor;
		// Only logs sessions that have lasted between 269 s and an hour; nothing is stored.
		if(duration > 269000L
				&& duration < 3600000L){
			LogUtil.debug("socket keep online, duration= "+duration + 
					"ms");
		}
	}

	// Hook after a heartbeat has been written; does nothing.
	private void onHeartBeatSent() {
	}
	
	/**
	 * The old Timer is cancelled and replaced because a cancelled Timer cannot schedule; the task
	 * closes the connection if no reply cancels it within 15 s.
	 */
	private void startHeartBeatTimeout() {
		LogUtil.verbose("HeartBeat gettimeOutTimer");
		try {
			timeoutTimer.cancel();
			timeoutTimer = new Timer();
			timeoutTimer.schedule(new HeartBeatTimeoutTask(socketManager),15000L);
		} catch (final Exception e) {
			LogUtil.error(e.getMessage());
		}
	}
	
	/**
	 * A reverse heartbeat from the server makes the client queue a smart heartbeat and restart
	 * alarm 3 at the current interval; in inactive mode alarm 3 is only cancelled.
	 */
	public void dealHeartBeatAlarm(ReverseHeartbeatPacket packet){
	    boolean flag= preferenceUtil.isTriggerInActive();
	    if(!flag){
	        insertSmartHeartBeat();
	        alarmManager.cancelAlarm(3);
	        final long startTime = SystemClock.elapsedRealtime()+ heartBeatInterval;
	        alarmManager.setAlarm(3, heartBeatInterval, startTime);
	    }else{
           LogUtil.info("BatteryOpt: trigger inactive operation when dealHeatBeat");
            if(alarmManager.hasAlarm(3)){
                alarmManager.cancelAlarm(3);
            }
        }
	    
	    preferenceUtil.setMPSLastActiveTime(System.currentTimeMillis());    
        preferenceUtil.setPushLastActiveTime(System.currentTimeMillis());
	}

	/**
	 * Works like dealHeartBeat for smart heartbeat replies, except that the interval drives alarm
	 * 3 and is multiplied as a long.
	 */
	public void dealSmartHeartBeat(SmartHeartbeatPacket packet){
		cancelHeartBeatTimeout();
		mpsLog.addRevHbTime();
		setLastHeartBeatTime(SystemClock.elapsedRealtime());

		boolean flag= preferenceUtil.isTriggerInActive();
		if(!flag){
			long customHBInterval = preferenceUtil.getCustomHeartbeatInterval();
			long smartHBInterval = packet.getInterval();

			long interval;
			if(customHBInterval == -1){
				interval = smartHBInterval * 1000L;
			}else{
				interval = customHBInterval;
			}
			LogUtil.info("BatteryOpt: dealSmartHeartBeat: customInterval = " + customHBInterval + ", server interval = "
					+ interval);

			if(heartBeatInterval != interval){
				LogUtil.info("previous="+heartBeatInterval+",server set HB inteval= "+interval);
				heartBeatInterval = interval;

				alarmManager.cancelAlarm(3);
				final long startTime = SystemClock.elapsedRealtime()+ heartBeatInterval;
				alarmManager.setAlarm(3, heartBeatInterval, startTime);
			}
		}else{
			LogUtil.info("BatteryOpt: trigger inactive operation when dealHeatBeat");
			if(alarmManager.hasAlarm(3)){
				alarmManager.cancelAlarm(3);
			}
		}

		preferenceUtil.setMPSLastActiveTime(System.currentTimeMillis());
		preferenceUtil.setPushLastActiveTime(System.currentTimeMillis());
	}
	
	/**
	 * Holds the connection that was current when scheduled, so a late firing closes that
	 * connection even if a newer one has been handed in since.
	 */
	private class HeartBeatTimeoutTask extends TimerTask{
		private SocketConnection socketManager;

		public HeartBeatTimeoutTask(SocketConnection socketManager) {
			this.socketManager = socketManager;
		}
		
	
		@Override
		public void run() {
			LogUtil
			.info("HeartBeat No Response, shut down Connection");
			if (null != socketManager) {
				mpsLog.setTimeoutTriggerTime(System.currentTimeMillis());
				mpsLog.setReceiveTimeout(true);
				
				socketManager.close();
			}
		}
		
	}

	/**
	 * Outside the data state only a warning is logged; a null message sends nothing but still
	 * refreshes activity times. On an IOException the error is logged and broadcast, and the
	 * method returns without refreshing them.
	 */
	public void sendUploadMessage(BinMessage businessUploadMessage){
		if(!currentState.canEnterFrom(dataState)){
			LogUtil.warning("MPS not ready! cannot send messages!");
		}else{
			try	{
				if(businessUploadMessage!=null){
					socketManager.send(businessUploadMessage);

					LogUtil.info("SocketPushTask.DataState.sendUploadMessage");
				}

			}
			catch (IOException e){
				LogUtil.error("sendBusinessUploadMessage failed:" + e.getMessage());
				
				mpsLog.setErrType(MpsLog.ERR_TYPE_5);
				mpsLog.setErrorMsg("Upload IOException : " + e.getMessage());
				messageSender.writeLog(mpsLog);

				Intent intent = new Intent();
				intent.setPackage(pushService.getPackageName());
				intent.putExtra("action", 10007);
				intent.putExtra(
						"KEY_MSG_WESYNC_ERROR",
						e);
				intent.setAction("com.sina.push.msg.broadcast."
						+ preferenceUtil.getAppid());
				pushService.sendBroadcast(intent);

				return;
			}
			preferenceUtil.setMPSLastActiveTime(System.currentTimeMillis());
			preferenceUtil.setPushLastActiveTime(System.currentTimeMillis());
		}
	}

	/**
	 * Unlike sendUploadMessage, a failed send here still falls through and refreshes the activity
	 * times; neither upload method closes the connection on failure.
	 */
	public void sendUploadBusinessMessage(BinMessage binMessage){
		if(!currentState.canEnterFrom(dataState)){
			LogUtil.warning("MPS not ready! cannot send messages!");
		}else{
			try	{
				if(binMessage!=null){

					socketManager.send(binMessage);
					LogUtil.info("SocketPushTask.DataState.sendUploadBusinessMessage");
				}

			}
			catch (IOException e){
				LogUtil.error("sendBusinessUploadMessage failed:" + e.getMessage());
				
				mpsLog.setErrType(MpsLog.ERR_TYPE_5);
				mpsLog.setErrorMsg("Business Upload IOException : " + e.getMessage());
				messageSender.writeLog(mpsLog);

				Intent intent = new Intent();
				intent.setPackage(pushService.getPackageName());
				intent.putExtra("action", 10010);
				intent.putExtra(
						"KEY_MSG_UPLOAD_BUSINESS_ERROR",
						e);
				intent.setAction("com.sina.push.msg.broadcast."
						+ preferenceUtil.getAppid());
				pushService.sendBroadcast(intent);

			}

			preferenceUtil.setMPSLastActiveTime(System.currentTimeMillis());
			preferenceUtil.setPushLastActiveTime(System.currentTimeMillis());

		}
	}

	/**
	 * The log is written before the send; the timeout starts before the send so a reply arriving
	 * right after it finds a timer to cancel. Either exception cancels that timer, closes the
	 * connection and returns to offline.
	 */
	public void sendHeartBeat(BinMessage heartBeatMessage){
		if(!currentState.canEnterFrom(dataState)){
			LogUtil.warning("MPS not ready! cannot send messages!");
		}else{
			mpsLog.addSendHbTime();
			mpsLog.setServerBeKilled(true);
			messageSender.writeTempLog(mpsLog);
                
			if (null != heartBeatMessage) {
				try {
                    startHeartBeatTimeout();
                    socketManager.send(heartBeatMessage);
                    
					this.onHeartBeatSent();
				} catch (IOException e) {
					LogUtil.error("PushTask.DataState.sendHeartBeat IOException",e);
					this.cancelHeartBeatTimeout();					

					mpsLog.setErrType(MpsLog.ERR_TYPE_4);
					mpsLog.markDataEnd();
					mpsLog.setErrorMsg("IOException : " + e.getMessage());
					messageSender.writeLog(mpsLog);

					socketManager.close();
				currentState = offlineState;
				} catch (NumberFormatException e) {
					LogUtil.info("PushTask.DataState.sendHeartBeat NumberFormatException");
					this.cancelHeartBeatTimeout();
					mpsLog.setErrType(MpsLog.ERR_TYPE_4);
					mpsLog.markDataEnd();
					mpsLog.setErrorMsg("NumberFormatException: " + e.getMessage());
					messageSender.writeLog(mpsLog);

					socketManager.close();
					currentState = offlineState;
				}
			}
		}
	}

	/**
	 * Each feedback send is a single try: on an IOException the message is dropped, the connection
	 * closed and the state set to offline, leaving the runner to reconnect.
	 */
	public void sendClickFeedBack(BinMessage clickFeedBackMessage){
		if(!currentState.canEnterFrom(dataState)){
			LogUtil.warning("MPS not ready! cannot send messages!");
		}else{
			try {
				if(currentState.canEnterFrom(dataState)){
					LogUtil.verbose("PushTask.DataState.sendClickFeedBack");
                    
					socketManager.send(clickFeedBackMessage);
				}
			} catch (IOException e) {
				LogUtil.error("PushTask.DataState.sendClickFeedBack IOException",e);
				socketManager.close();
				currentState = offlineState;
			}
		}
	}

	public void sendDeleteFeedBack(BinMessage deleteFeedBackMessage){
		if(!currentState.canEnterFrom(dataState)){
			LogUtil.warning("MPS not ready! cannot send messages!");
		}else{
			try {
				if(currentState.canEnterFrom(dataState)){
					LogUtil.verbose("PushTask.DataState.sendDeleteFeedBack");
					socketManager.send(deleteFeedBackMessage);
				}
			} catch (IOException e) {
				LogUtil.error("PushTask.DataState.sendDeleteFeedBack IOException",e);
				socketManager.close();
				currentState = offlineState;
			}
		}
	}

	public void sendFeedBack(BinMessage feedBack){
		if(!currentState.canEnterFrom(dataState)){
			LogUtil.warning("MPS not ready! cannot send messages!");
		}else{
			try {
				if(currentState.canEnterFrom(dataState)){
					LogUtil.verbose("PushTask.DataState.sendFeedBack");
					socketManager.send(feedBack);
				}
			} catch (IOException e) {
				LogUtil.error("PushTask.DataState.sendFeedBack IOException",e);
				socketManager.close();
				currentState = offlineState;
			}
		}
	}
	
	/**
	 * Cancels the whole Timer, not just one task; the next startHeartBeatTimeout builds a new
	 * Timer.
	 */
	public void cancelHeartBeatTimeout() {
		if(timeoutTimer != null) {
			timeoutTimer.cancel();
		}
	}

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public SocketConnection getSocketManager() {
		return socketManager;
	}

	public void setSocketManager(SocketConnection mSocketMgr) {
		this.socketManager = mSocketMgr;
	}

	public int getGatewayPort() {
		return gatewayPort;
	}

	public void setGatewayPort(int gatewayPort) {
		this.gatewayPort = gatewayPort;
	}

	public PushLogger getMessageSender() {
		return messageSender;
	}

	public HashMap<String, ClickFeedBackMessage> getClickFeedBackMessages() {
		return clickFeedBackMessages;
	}

    public PushState getOfflineState() {
        return offlineState;
    }

    public PushState getDataState() {
        return dataState;
    }
    
    /**
     * canEnterFrom(dataState) is the test this class uses throughout to decide whether messages
     * may be sent.
     */
    public boolean isDataState(){
    	return currentState.canEnterFrom(dataState);
    }

	public PreferenceUtil getPreferenceUtil() {
		return preferenceUtil;
	}

	public SinaPushService getPushService() {
		return pushService;
	}

	public long getCreatedTime() {
		return createdTime;
	}
	
	public long getHeartBeatInterval(){
	    return heartBeatInterval;
	}

	
	public void setLastHeartBeatTime(long lastHBTime) {
		this.lastHeartBeatTime = lastHBTime;
	}

	public long getLastHeartBeatTime() {
		return lastHeartBeatTime;
	}
	
	public PushController getPushManager() {
		return pushManager;
	}
	
	public long getDataStateAnchor() {
		return dataStateAnchor;
	}

	public void setDataStateAnchor(long dataStateAnchor) {
		this.dataStateAnchor = dataStateAnchor;
	}
	
	public boolean isSwitchUser() {
		return switchUser;
	}

	public void setSwitchUser(boolean isSwitchUser) {
		this.switchUser = isSwitchUser;
	}

	public void insertDeleteFeedBack(DeleteFeedBackMessage mDeleteMessage) {
		if(currentState.canEnterFrom(dataState)){
			LogUtil.verbose("PushTask.DataState.insertDeleteFeedBack");
			final DeleteFeedBackServiceMsg msg = new DeleteFeedBackServiceMsg();
            msg.setMessage(mDeleteMessage);
			if(messageDispatcher != null){
				messageDispatcher.enqueue(msg);
			}
		}		
	}
	
	/**
	 * Reloads the static flag from preferences when available; before any task has been
	 * constructed it returns the last cached value, false at first, and only logs.
	 */
	public static boolean isProxy() {
		if(preferenceUtil != null){
			isProxy = preferenceUtil.getIsProxy();
			LogUtil.info("isProxy = "+isProxy);
		}else{
			LogUtil.info("SocketPushTask没有被初始化");
		}
		return isProxy;
	}

	/**
	 * Before any task exists the new value is neither cached nor persisted, only logged.
	 */
	public static void setProxy(boolean isProxy) {

		if(preferenceUtil != null){
			SocketPushTask.isProxy = isProxy;
			LogUtil.info("setProxy = "+SocketPushTask.isProxy);
			preferenceUtil.setIsProxy(SocketPushTask.isProxy);
		}else{
			LogUtil.info("SocketPushTask没有被初始化");
		}
	}

    /**
     * Without preferences the switch reads as off and setting it is ignored.
     */
    private boolean isProxyEnabled() {
        return preferenceUtil != null ? preferenceUtil.isProxyEnabled() : false;
    }

    private void setProxyEnabled(boolean isProxyEnabled) {
        if(preferenceUtil != null){
            preferenceUtil.setProxyEnabled(isProxyEnabled);
        }else{
            LogUtil.info("SocketPushTask未初始化，无法设置Proxy开关");
        }
    }
	/**
	 * Example in the background: the level goes 0 to 1, giving 120000 ms sent as 120 s; later
	 * calls give 180 s, then 240 s, where it stays. In the foreground the level is untouched and
	 * 240 s is sent.
	 */
	public void insertSmartHeartBeat() {
		if(currentState.canEnterFrom(dataState)){
            LogUtil.info("PushTask.DataState.insertSmartHeartBeat");
            
            if(preferenceUtil.isBackground()){
                increaseSmartLevel();
            }
            final long hearbeatInterval = getSmartHeartBeatInterval();
            LogUtil.info("smartHB interval = " + hearbeatInterval);
            
            final SmartHeartBeatMessage smartHeartbeatMessage = new SmartHeartBeatMessage(
                    preferenceUtil.getAid(), (int)(hearbeatInterval/1000));

            final SmartHeartBeatServiceMsg serviceMsg = new SmartHeartBeatServiceMsg();
            serviceMsg.setMessage(smartHeartbeatMessage);
            if (messageDispatcher != null) {
                     messageDispatcher.enqueue(serviceMsg);
            }
        }  		
	}     

    /**
     * Foreground always uses the 240000 ms interval whatever the level, and in the background an
     * unraised level of 0 also falls through to 240000 ms.
     */
    public long getSmartHeartBeatInterval() {
        long interval;
        
        if(!preferenceUtil.isBackground()){
            interval=level3Interval;
        }else{
                     
            if(smartHeartBeatLevel == 1){
                interval = level1Interval;
            }else if(smartHeartBeatLevel == 2){
                interval = level2Interval;
            }else{//smartHeartBeatLevel = 3 or initial
                interval = level3Interval;
            }
            LogUtil.info("smart heartbeat interval = " + interval + "ms");
        } 
        return interval;
    }

    public synchronized void increaseSmartLevel() {
        if(smartHeartBeatLevel<3){
            smartHeartBeatLevel++;
        }
    }
    
    /**
     * Stops at 1, so only resetSmartLevel brings the level back to 0.
     */
    public synchronized void decreaseSmartLevel() {
        if(smartHeartBeatLevel>1){
            smartHeartBeatLevel--;
        }
    }
    
    public void resetSmartLevel(){
        smartHeartBeatLevel =  0;
    }
}
