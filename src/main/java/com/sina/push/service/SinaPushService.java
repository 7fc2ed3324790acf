/*
 * Android service that builds the push components in onCreate (alarm manager, message dispatcher,
 * data handler, channel manager) and shuts them down in onDestroy after writing a shutdown entry
 * to the usage log. Start intents become Command objects: codes 608 and 613 become upload or
 * business messages for the DataHandler, and other codes go to the ChannelManager. Push packets
 * are parsed, checked against the dispatcher's duplicate list and queued on the dispatcher, while
 * sync packets are broadcast to the host app at once. scheduleStop sets a flag that makes the
 * dispatcher discard messages, then posts a StopServiceRunnable to run one second later.
 */
package com.sina.push.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.sina.push.channel.ChannelManager;
import com.sina.push.message.BusinessMessage;
import com.sina.push.message.UploadMessage;
import com.sina.push.model.Command;
import com.sina.push.model.WesyncData;
import com.sina.push.gdid.NetworkStatus;
import com.sina.push.packetprocess.PushDispatcher;
import com.sina.push.packetprocess.ShowDialogBroadcastReceiver;
import com.sina.push.receiver.LangChangeReceiver;
import com.sina.push.response.PushDataPacket;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.response.SyncMsgPacket;
import com.sina.push.parser.PushDataParser;
import com.sina.push.service.message.BusinessServiceMessage;
import com.sina.push.service.message.PushServiceMessage;
import com.sina.push.service.message.ServiceMessage;
import com.sina.push.service.message.UploadServiceMessage;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.MpsLog;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogger;

import java.util.Random;
import java.util.UUID;

public class SinaPushService extends Service {

	private Context context;
	private PreferenceUtil preferenceUtil = null;
	private PushLogger usageStats;
	private MessageDispatcher messageDispatcher = null;
	private DataHandler dataHandler = null; // 数据处理模块
	PushAlarmManager alarmManager;
	private PushDispatcher packetProcessor;
	private ChannelManager pushChannel = null;
	private BroadcastReceiver langChangeReceiver;
	private BroadcastReceiver showDialogReceiver;

	/**
	 * Set only by scheduleStop and never cleared here; MessageDispatcher reads it through
	 * isStopRequested.
	 */
	private boolean stopRequested = false;
	/**
	 * Created with the service on the main thread, so the delayed stop runs on the main looper.
	 */
	private Handler handler  = new Handler();

	@Override
	public void onCreate() {
		context = getApplicationContext();
		preferenceUtil = PreferenceUtil.getInstance(context);
	  	usageStats = PushLogger.getInstance(context);
		
	  	LogUtil.initTag("1004");
	    LogUtil.info("SinaPushService.onCreate: [push="+preferenceUtil.isPushServiceEnabled()+
	    		",gdid="+preferenceUtil.getGdid()+",appid="+preferenceUtil.getAppid()+
	    		",aid="+preferenceUtil.getAid()+",uid="+preferenceUtil.getUid()+"]");
		
		initService();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Command command = new Command(intent);
		LogUtil.info("SinaPushService onStart: "+ command +",time:"+System.currentTimeMillis());
		
		if ((command != null) && (command.getCmdCode() == 608 || command.getCmdCode() == 613)) { // 业务请求
			// Only app id "1004" with code 608 wraps the payload as an UploadMessage with a fresh
			// id; code 613, or 608 with any other app id, becomes a BusinessMessage.
			if ("1004".equals(preferenceUtil.getAppid()) && command.getCmdCode() == 608){
				
				byte[] data = command.getData();
			    UploadMessage pushUploadMessage = new UploadMessage(data,generateMessageId());
				UploadServiceMessage serMessage = new UploadServiceMessage();
				serMessage.setAppId(preferenceUtil.getAppid());
				serMessage.setMessage(pushUploadMessage);
				if (dataHandler != null) {
			 	dataHandler.enqueue(serMessage);
				}
			}else{
			 	byte[] data = command.getData();
				BusinessMessage businessMessage = new BusinessMessage(data);

				BusinessServiceMessage serMessage = new BusinessServiceMessage();
				serMessage.setAppId(preferenceUtil.getAppid());

				serMessage.setMessage(businessMessage);
				if (dataHandler != null) {
					dataHandler.enqueue(serMessage);
				}
			}
		 } else if (command != null && pushChannel != null) { // 处理其他请求
				pushChannel.dispatch(command);
		 }
		super.onStart(intent, startId);
	}
	
	/**
	 * Produces "mpc", then seconds since the epoch, then a random number from 1000000 to 9999998
	 * (nextInt(8999999) yields 0 to 8999998); a draw of 5 appends 1000005.
	 */
	private static String generateMessageId() {
		int timestamp = ((int) (System.currentTimeMillis() / 1000));
		int rNumber = 1000000 + new Random().nextInt(8999999);
		return new StringBuilder("mpc").append(timestamp).append(rNumber).toString();
	}
	

	/**
	 * The flag is set first, so messages arriving during the one-second delay are already
	 * discarded by the dispatcher.
	 */
	public void scheduleStop() {
		this.stopRequested = true;
	
		LogUtil.info("SinaPushService::delay 1S,  stopSelf()");
		handler.postDelayed(new StopServiceRunnable(this), 1000);
	}

	@Override
	public void onDestroy() {
		
		LogUtil.info("onDestroy! appid="+preferenceUtil.getAppid());
		
		preferenceUtil.getMPSLog().reset();
		preferenceUtil.getMPSLog().setErrType(MpsLog.ERR_TYPE_6);
		preferenceUtil.getMPSLog().setErrorMsg("Service onDestroy");
		usageStats.writeLog(preferenceUtil.getMPSLog());
		
		// On the next start, initService compares this last-active time with the start anchor to
		// log how long the service ran.
		preferenceUtil.setPushLastActiveTime(System.currentTimeMillis());
		
		if (langChangeReceiver != null) {
			unregisterReceiver(langChangeReceiver);
		}
		if (showDialogReceiver != null) {
			unregisterReceiver(showDialogReceiver);
		}
		// A failure in alarm teardown is caught, so the channel, dispatcher and data handler are
		// still shut down.
		try{
			if(alarmManager!=null){
				alarmManager.unregister();
				alarmManager.cancelAll();
				
			}
		}catch(Exception e){
			LogUtil.error("SinaPushService PushAlarmManager error", e);
			e.printStackTrace();
		}
		
	    if(pushChannel!=null)
		{
			Command command = new Command();
			command.setCmdCode(501);
			pushChannel.dispatch(command);
			// Dropping the reference makes getPushChannel return null and keeps onStart from
			// dispatching to the channel.
			pushChannel = null;
		}
		if(messageDispatcher != null){
			// Besides ending the dispatch thread, stop() saves the recent message IDs for the next
			// PushListLoader run.
			messageDispatcher.stop();
		}
		if(dataHandler != null){
			dataHandler.stop();
			
		}
		
		preferenceUtil.setPushServiceEnabled(false);
		preferenceUtil.setCanPushFlag(0);
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * packetProcessor is created before the dispatcher starts, because the dispatch thread reads
	 * it through getPacketProcessor.
	 */
	private void initService() {

		LogUtil.info("初始化SinaPushService....");

		usageStats.flushTempLog();
	    preferenceUtil.getMPSLog().markServiceStart();
		preferenceUtil.setPushServiceEnabled(true);
		preferenceUtil.setCanPushFlag(1);
		// A new UUID is stored on every service start.
		preferenceUtil.setUUID(UUID.randomUUID().toString());

		packetProcessor = new PushDispatcher(this);
		langChangeReceiver = new LangChangeReceiver();
		registerReceiver(langChangeReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
		showDialogReceiver = new ShowDialogBroadcastReceiver();
		registerReceiver(showDialogReceiver, new IntentFilter("com.sina.showdialog.action."+ preferenceUtil.getAppid()));
		
		alarmManager = new PushAlarmManager(this);
		messageDispatcher = new MessageDispatcher(this);
		messageDispatcher.start();

		dataHandler = new DataHandler(this);
		dataHandler.start();
		
		NetworkStatus.refreshNetStatus(getApplicationContext());
		
		pushChannel = new ChannelManager(this);
		
    	// Any failure of startForeground is caught and printed, so startup continues without it.
    	try {
			this.startForeground(0, new Notification());
		} catch (Throwable t) {
			t.printStackTrace();
		}
	    
      	// 记录在线时长日志
		if((preferenceUtil.getPushLastActiveTime() - preferenceUtil.getPushStartAnchor()) > 3000){
			usageStats.recordPushDurationLog(context, preferenceUtil.getOrgType(),preferenceUtil.getPushStartAnchor(), (preferenceUtil.getPushLastActiveTime() - preferenceUtil.getPushStartAnchor()));
		}
		
      	// 记录启动Push的时间锚点，下次的时间差由此计算得出
		preferenceUtil.setPushStartAnchor(System.currentTimeMillis());
		preferenceUtil.setPushLastActiveTime(System.currentTimeMillis());

		preferenceUtil.setOrgType(0);
		
	}
	
	/**
	 * The unique-ID check also records a new ID, and the early return for a duplicate skips the
	 * last-active update. Parse or queue exceptions are printed and swallowed, and the last-active
	 * time is still updated after them.
	 */
	public void handlePushPacket(PushMsgPacket pushMsgPacket) {
		LogUtil.info("---RECV A　PUSH　MSG---");
		try {
			
		  	PushDataPacket pushDataPacket = PushDataParser.parseDataPacket(pushMsgPacket.getMsgId(), pushMsgPacket.getContent());
		  	LogUtil.verbose(pushDataPacket.getSrcJson()+"==="+pushDataPacket.toString());
			
		String uniqID = pushDataPacket.getMPS().getUniqID();
		   	
		   	if(messageDispatcher.isDuplicateMsg(uniqID)){
		   		LogUtil.info("Message [id="+uniqID+"] exists, No need to insert!");
		   		return;
		   	}
		   	
			PushServiceMessage serMessage = new PushServiceMessage();
			serMessage.setAppId(String.valueOf(pushDataPacket.getAppID()));
			serMessage.setPacket(pushDataPacket);
			insertMessage(serMessage);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		preferenceUtil.setPushLastActiveTime(System.currentTimeMillis());
	}
	
	private void insertMessage(ServiceMessage serMsg){
		LogUtil.verbose("--SinaPushService-insertMessage---");
		try{
			if( (messageDispatcher == null) ||
	           (serMsg == null) ){
	          return;
			}
			messageDispatcher.enqueueMessage(serMsg);
	       }catch(Exception e){
	        e.printStackTrace();
	       }
	}

	public ChannelManager getPushChannel() {
		return pushChannel;
	}
	
	public PushDispatcher getPacketProcessor() {
		return packetProcessor;
	}
	
	public PushAlarmManager getAlarmManager() {
		return alarmManager;
	}
	
	public PreferenceUtil getPreferenceUtil() {
		return preferenceUtil;
	}
	
	public PushLogger getUsageStats() {
		return usageStats;
	}
	
	public DataHandler getDataHandler() {
		return dataHandler;
	}
	
	
	public boolean isStopRequested() {
		return stopRequested;
	}
	
	/**
	 * Sync packets skip the dispatcher queue and the duplicate check. They go straight to this
	 * app's package on the same broadcast action as unhandled push messages, with action extra
	 * 10005 instead of 10001.
	 */
	public void handleWesyncPacket(SyncMsgPacket syncMsgPacket){
		LogUtil.debug("PUSH SERVICE---RECV A WESYNC PACKET---");
		  
		WesyncData sd = new WesyncData();
		sd.setPacket(syncMsgPacket.getPayload());//PACKET PAYLOAD

		Intent intent = new Intent();
		intent.setPackage(getPackageName());
		intent.putExtra("action", 10005);
		intent.putExtra("KEY_MSG_WESYNC_DATA", sd);
		intent.setAction("com.sina.push.msg.broadcast."+preferenceUtil.getAppid());
		sendBroadcast(intent);
		
		LogUtil.debug("Wesync packet: data="+sd.getPacket()+", logid="+syncMsgPacket.getLogId());
		preferenceUtil.setPushLastActiveTime(System.currentTimeMillis());
	}
}
