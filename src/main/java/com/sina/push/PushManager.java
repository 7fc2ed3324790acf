/*
 * Client-side facade for the push service. A process-wide singleton turns each API call into a
 * command Intent carrying a channel code, an integer command code and string or byte-array
 * parameters, and starts the push service with it. initPushChannel must run first: it records the
 * app id used in the Intent action and the channel code, and it sets the static init flag that
 * several calls check. Some getters and setters read or write PreferenceUtil directly instead of
 * sending commands. The wesync socket manager created here is shut down on the shared
 * TaskExecutor.
 */
package com.sina.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sina.push.concurrent.TaskExecutor;
import com.sina.push.connection.socket.WesyncSocketManager;
import com.sina.push.datacenter.PushSettings;
import com.sina.push.packetprocess.NotificationIdQueue;
import com.sina.push.utils.DebugConfig;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushUtils;

import java.net.Socket;

import javax.net.ssl.TrustManager;

public class PushManager implements IPushMethod {

	/**
	 * Single instance; the Context passed on the first getInstance call is the one kept, and later
	 * contexts are ignored.
	 */
	private static PushManager manager = null;
	private Context mContext;
	/**
	 * Static, so it is shared process-wide; initPushChannel sets it and close clears it.
	 */
	private static boolean isInit = false;
	private String appid;

	/**
	 * Stays -1 until initPushChannel maps a channel id; refreshConnection and reconnectWesync act
	 * only when it is 0.
	 */
	private int channelCode = -1;
	private Socket mSocket = null;
	/**
	 * Package-private so WesyncDisconnectTask can reach it; each getWesyncSocket call replaces it.
	 */
	WesyncSocketManager wesyncSocketManager = null;

	private PushManager(Context context) {
		mContext = context;
	}

	public static synchronized PushManager getInstance(Context context) {
		if (manager == null) {
			manager = new PushManager(context);
		}
		return manager;
	}

	@Override
	public void initPushChannel(String... channelConfParam) {
		// The flag is set before the parameters are validated, so a call with the wrong number of
		// parameters still marks the manager initialized but sends nothing.
		isInit = true;

		// Only 4 or 6 parameters are accepted. Index 0 is the app id, index 1 is the channel id,
		// and the whole array is forwarded as the command parameters.
		if (channelConfParam != null && (channelConfParam.length == 4 || channelConfParam.length == 6)) {
			appid = channelConfParam[0];
			channelCode = PushSettings.channelIdToType(channelConfParam[1]);
			//启动服务
			if (isInit) {
				sendCommand(mContext, channelCode, 500, channelConfParam);
			}
		}
	}

	@Override
	public String getGdid() {
		String gdid = "";
		LogUtil.info("getGdid function is invoked,pid" + android.os.Process.myPid());
		LogUtil.info("getGdid function is invoked,channelCode" + channelCode);
		LogUtil.info("getGdid function is invoked,isInit" + isInit);
		// Returns the empty string until initPushChannel has run.
		if (isInit) {
			gdid = PreferenceUtil.getInstance(mContext).getGdid();
		}
		LogUtil.info("getGdid function is invoked, gdid =" + gdid);
		return gdid;
	}

	@Override
	public void switchUser(String gsid, String uid) {
		if (TextUtils.isEmpty(gsid) || TextUtils.isEmpty(uid)) {
			return;
		}
		if (isInit) {
			LogUtil.info("switchUser startTime:" + System.currentTimeMillis());

			// The shutdown is only queued on the executor, so the command below can reach the
			// service before the old socket is closed.
			shutDownWesyncConnect();
			//切换user时
			sendCommand(mContext, 0, 603, gsid, uid);
		} else {
			LogUtil.warning("NO channel exist! build one via openChannel firstly!");
		}

	}

	@Override
	public void close() {
		LogUtil.info("PushManager.close current channel!");
		if (isInit) {
			// Cleared before sending, so a second close sends nothing.
			isInit = false;
			sendCommand(mContext, channelCode, 501);
		}
	}

	@Override
	public void switchChannelTo(String... channelConfParam) {
		initPushChannel(channelConfParam);
	}//切换channel就是重新初始化

	@Override
	public void setPushLoggable(boolean loggable) {
		LogUtil.info("set push sdk loggable=" + loggable);
		// Unlike setLogEnabled, which flips a local flag, this forwards the setting to the service
		// as the text true or false.
		sendCommand(mContext, channelCode, 604, String.valueOf(loggable));
	}

	@Override
	public void sendUploadData(byte[] uploadData) {
		LogUtil.info("Client request to send upload data!");
		LogUtil.info("Client request to send upload data, data:" + uploadData);
		// Null or empty data is dropped without any message.
		if (uploadData != null && uploadData.length > 0) {
			sendCommand(mContext, 0, 608, uploadData);
		}
	}

	public void sendBusinessData(byte[] uploadData) {
		LogUtil.info("Client request to send Business data, data:" + uploadData);
		if (uploadData != null && uploadData.length > 0) {
			sendCommand(mContext, 0, 613, uploadData);
		}
	}

	@Override
	public void refreshConnection() {
		LogUtil.info("refresh Socket Connection channelCode=" + channelCode + ",isInit=" + isInit);
		if (channelCode == 0 && isInit) {
			sendCommand(mContext, 0, 602);
		} else {
			LogUtil.warning("Don't support this function");
		}
	}

	public void reconnectWesync() {
		LogUtil.info("reconnect wesync channelCode=" + channelCode + ",isInit =" + isInit);
		if (channelCode == 0 && isInit) {
			sendCommand(mContext, 0, 614);
		} else {
			LogUtil.warning("Don't support this function");
		}
	}

	public void sendClickFeedBack(Intent intent) {
		try {
			// Both extra keys end with the app id configured as sinapush_appid. Only a
			// notification flagged under that key produces a feedback command carrying its message
			// id. Any exception, such as one from a null intent, is caught and printed.
			boolean notification_fromMSP = intent.getBooleanExtra("key.notification.from.sina.mps." +
					PushUtils.AppConfig.getValue(mContext, "sinapush_appid"), false);
			if (notification_fromMSP) {
				String msgid = intent.getExtras().getString("key.notification.data.from.sina.mps." +
						PushUtils.AppConfig.getValue(mContext, "sinapush_appid"));
				sendCommand(mContext, 0, 606, msgid);
			}


		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The action name is a fixed prefix plus the app id stored by initPushChannel. One parameter
	 * goes under key.command.param, two or more go as an array under key.command.params, and none
	 * adds neither extra. A failure to start the service is logged, not thrown.
	 */
	private void sendCommand(Context context, int code, int command, String... params) {
		LogUtil.info("sendCmd--->[channel=" + code + ",cmdcode=" + command + "]");
		String actionName = "sina.push.action.service." + appid;
		Intent serviceIntent = new Intent(actionName);
		serviceIntent.putExtra("key.command.channel", code);
		serviceIntent.putExtra("key.command", command);
		if (params != null && params.length > 0) {
			if (params.length == 1) {
				serviceIntent.putExtra("key.command.param", params[0]);
			} else {
				serviceIntent.putExtra("key.command.params", params);
			}
		}
		try {
			context.startService(PushUtils.prepareServiceIntent(context, serviceIntent));
		} catch (Throwable t) {
			LogUtil.error("Exception when startService, detail = ", t);
		}
	}

	private void sendCommand(Context context, int code, int command, byte[] params) {
		// Byte-array commands use a fixed action suffix instead of appid, and any exception from
		// startService reaches the caller.
		String actionName = "sina.push.action.service.1004";
		Intent serviceIntent = new Intent(actionName);
		serviceIntent.putExtra("key.command.channel", code);
		serviceIntent.putExtra("key.command", command);
		if (params != null && params.length > 0) {
			serviceIntent.putExtra("key.command.byteArray", params);
		}
		context.startService(PushUtils.prepareServiceIntent(context, serviceIntent));

	}

	@Override
	public String getGwid() {
		PreferenceUtil preUtil = PreferenceUtil.getInstance(mContext);
		return preUtil.getGwid();
	}

	/**
	 * Creates a new WesyncSocketManager and keeps it so it can be shut down later. It logs how
	 * long socket creation took, in milliseconds.
	 */
	public Socket getWesyncSocket(String host, int port, TrustManager[] trustArray, Context context, int connectTimeout) throws Exception {
		long startTime = System.currentTimeMillis();
		wesyncSocketManager = new WesyncSocketManager(context, host, port, trustArray, connectTimeout);
		mSocket = wesyncSocketManager.createSocket();
		long duration = System.currentTimeMillis() - startTime;
		LogUtil.info("WesyncSocketManager duration:" + duration);
		return mSocket;
	}

	public void shutDownWesyncConnect() {
		TaskExecutor.getInstance().execute(new WesyncDisconnectTask(this));
	}

	public void setStartHB(boolean flag) {
		LogUtil.info("set push sdk HBThread start" + flag);
		sendCommand(mContext, channelCode, 612, String.valueOf(flag));
	}

	public int getPushState() {//0 未调用initPushChannel 1 calinited ，2 started
		int state = 0;
		// Gives 1 when the stored init flag is 1, raised to 2 only if the push service is also
		// running; otherwise the result stays 0.
		if (PreferenceUtil.getInstance(mContext).getPushInit() == 1) {
			state = 1;
			if (PushUtils.isServiceRunning(mContext)) {
				state = 2;
			}
		}
		return state;
	}

	public String getAid() {
		return PreferenceUtil.getInstance(mContext).getAid();
	}

	public String getGdidForPlugin() {
		String gdid = "";
		LogUtil.info("getGdid function is invoked,pid" + android.os.Process.myPid());
		try {
			// Unlike getGdid, this reads the value regardless of the init flag and returns the
			// empty string if the read throws.
			gdid = PreferenceUtil.getInstance(mContext).getGdid();
			LogUtil.info("getGdidForPlugin function is invoked,gdid =" + gdid);
		} catch (Exception e) {
			LogUtil.error(e.getMessage());
		}
		return gdid;
	}

	@Override
	public void setLogEnabled(boolean enabled) {
		PushSettings.debugEnabled = enabled;
	}


	public void setProxyEnabled(boolean enable) {
		// Acts only when the requested value differs from the stored one. It then drops the socket
		// and sends the stored proxy flag and the new enabled flag as 1 or 0; for example, a
		// stored proxy of true with enable false sends 1, 0.
		if (Boolean.compare(PreferenceUtil.getInstance(mContext).isProxyEnabled(), enable) != 0) {
			shutDownWesyncConnect();
			boolean isProxyOld = PreferenceUtil.getInstance(mContext).getIsProxy();
			String isProxy = isProxyOld ? "1" : "0";
			String isProxyEnabledNew = enable ? "1" : "0";
			sendCommand(mContext, 0, 607, isProxy, isProxyEnabledNew);
		}

	}

	public boolean isProxyEnabled() {
		boolean isProxy = PreferenceUtil.getInstance(mContext).getIsProxy();
		boolean isProxyEnabled = PreferenceUtil.getInstance(mContext).isProxyEnabled();
		// True only when both the proxy flag and the enabled flag are stored as true.
		return isProxy && isProxyEnabled;
	}

	public void setMaxNotificationCount(int number) {
		NotificationIdQueue.getInstance(mContext).setMaxSize(number);
	}

	public void setIPDebuggable(boolean ifDebug) {
		PushSettings.verboseEnabled = ifDebug;
	}

	public void setDebugIP(String host) {
		if (host != null) {
			DebugConfig.ip = host;
		}
	}

	public void setDebugPort(int port) {
		// Zero, negative values and Integer.MAX_VALUE are ignored, which keeps the previous port.
		if (port > 0 && port < Integer.MAX_VALUE) {
			DebugConfig.port = port;
		}
	}

	public void updateBatteryOpt(boolean isAlarmWakeup, boolean isAutoReconnect, long backgroundInActiveTimeout, long screenOffInActiveTimeout, long HBInterval) {
		String s_isAlarmWakeup = isAlarmWakeup ? "1" : "0";
		String s_isAutoReconnect = isAutoReconnect ? "1" : "0";
		String s_backgroundInActiveTimeout = String.valueOf(backgroundInActiveTimeout);
		String s_screenOffInActiveTimeout = String.valueOf(screenOffInActiveTimeout);
		String s_HBInterval = String.valueOf(HBInterval);
		// The parameter order is fixed: wakeup, auto-reconnect, background timeout, screen-off
		// timeout, heartbeat interval. Booleans are sent as 1 or 0.
		sendCommand(mContext
			, 0
			, 619
			, s_isAlarmWakeup, s_isAutoReconnect, s_backgroundInActiveTimeout, s_screenOffInActiveTimeout, s_HBInterval);
	}

	/**
	 * This setter and the three after it write preferences only and send no command to the
	 * service.
	 */
	public void setAlarmWakeup(boolean isAlarmWakeup) {
		PreferenceUtil.getInstance(mContext)
			.setAlarmWakeup(isAlarmWakeup);
	}

	public void setAutoReconnect(boolean isAutoReconnect) {
		PreferenceUtil.getInstance(mContext)
			.setAutoReconnect(isAutoReconnect);
	}

	public void setBackgroundInActiveTimeout(long timeout) {
		PreferenceUtil.getInstance(mContext)
			.setBackgroundInActiveTimeout(timeout);
	}

	public void setCustomHeartbeatInterval(long interval) {
		PreferenceUtil.getInstance(mContext)
			.setCustomHeartbeatInterval(interval);
	}
}
