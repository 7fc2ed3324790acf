/*
 * Queues service messages and hands them to a worker thread started by start(): push packets whose
 * isHandleByApp is false go to the service's packet processor, and the rest are broadcast to the
 * host package. It also keeps a synchronized list of up to 100 recent message IDs, which
 * isDuplicateMsg uses to drop repeats. The constructor refills that list in the background from
 * the pushdata table through PushListLoader, and stop() writes the list back. The looper and
 * running fields are shared with MessageLoopTask, which runs the loop.
 */
package com.sina.push.service;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import com.sina.push.datacenter.DataBaseHelper;
import com.sina.push.concurrent.TaskExecutor;
import com.sina.push.response.PushDataPacket;
import com.sina.push.service.message.PushServiceMessage;
import com.sina.push.service.message.ServiceMessage;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * PUSH数据分发器 
 *
 */
public class MessageDispatcher {

	private LinkedBlockingQueue<ServiceMessage> messageQueue = new LinkedBlockingQueue<ServiceMessage>();
	private SinaPushService service = null;
	/**
	 * Volatile because the dispatch thread and callers both read and write it; MessageLoopTask
	 * clears it on exit, which lets enqueueMessage start a new thread.
	 */
	volatile boolean running = false;
	private Thread dispatchThread = null;

	/**
	 * PushListLoader adds to this list from another thread, so compound steps lock the list itself
	 * to keep contains-then-add and iteration from interleaving.
	 */
	List<String> pushedMsgIds = Collections.synchronizedList(new ArrayList<String>());
	Looper looper = null;
	DataBaseHelper dbHelper;
	private PreferenceUtil preferences;

	
	/**
	 * Constructor
	 * @param service
	 */
	public MessageDispatcher(SinaPushService service) {
		this.service = service;
		dbHelper = new DataBaseHelper(service);

		preferences = PreferenceUtil.getInstance(this.service);
		
		// The load runs on the executor, so the size logged below may be zero and early duplicate
		// checks may miss stored IDs.
		loadPushListAsync();

		LogUtil.debug("Cached Push list.size=" + pushedMsgIds.size());
	}

	/**
	 * Load Cached Push Msg List
	 * 新开线程加载DB数据，一次性拉取全部
	 */
	private void loadPushListAsync(){
		TaskExecutor.getInstance().execute(new PushListLoader(this));
	}

	public void start() {
		running =true;
		dispatchThread = new Thread(new MessageLoopTask(this));
		dispatchThread.setName("Dispatch-message");
		dispatchThread.start();
	}

	/**
	 * 关闭
	 */
	public void stop() {
		running = false;
		
		if (looper != null) looper.quit();
		
		// Interrupting wakes the thread from messageQueue.take(), which makes handleMessages
		// return; dispatchThread is only set by start().
		dispatchThread.interrupt();
		
		synchronized (pushedMsgIds) {
        for (int i=0; i<pushedMsgIds.size(); i++) {
			ContentValues values = new ContentValues();
			values.put("msgid", pushedMsgIds.get(i));
			dbHelper.getWritableDatabase().insert("pushdata", null, values);
		}
		}
	}
	
	boolean isRunning(){
		return running;
	}
	
	/**
	 * 入队
	 * @param sm
	 */
	void enqueueMessage(ServiceMessage sm) {
		if(messageQueue == null || sm == null) return;
		LogUtil.debug("MessageReceiveHandler->insertMessage:[type=" + sm.getType() + "]");
		messageQueue.add(sm);
		
		if(!isRunning()){
			 start();
		}
	}

	/**
	 * Returns true only for an ID already listed; a new ID is recorded, so two calls with the same
	 * ID give false, then true. Empty or null IDs always count as new.
	 */
	public boolean isDuplicateMsg(String msgid){
		
		if(TextUtils.isEmpty(msgid)) return false;
		
		synchronized (pushedMsgIds) {
		if(pushedMsgIds.contains(msgid)) return true;
		
		addMsgId(msgid);
		}
		
		return false;
	}
	/**
	 * 根据消息ID来添加，最多保留100条
	 * @param msgIdStr 消息ID
	 */
	private synchronized void addMsgId(String msgIdStr){
		if(TextUtils.isEmpty(msgIdStr)) return;
		
		try {
			// Drops the oldest IDs from the front: with 100 stored, a new ID first removes index
			// 0, keeping the list at 100.
			while (pushedMsgIds.size() >= 100) {
				pushedMsgIds.remove(0);
			}
			
			pushedMsgIds.add(msgIdStr);

		} catch (Exception e) {
			
		}
	}
	

	final void handleMessages() {
		LogUtil.debug("MessageReceiverHandler handleMessages...");
		
		while(running && messageQueue != null){
			
			ServiceMessage sm;
			
			LogUtil.debug("--MessageReceiveHandler(" + messageQueue.size() + ")->handleMessages---waiting");
			try{
			   sm = messageQueue.take();
			}catch(InterruptedException e1){
				LogUtil.debug("mMsgQueue take interrupt : "+e1.getMessage());
			   return;
			}
			
			LogUtil.debug("Handler dispatch ServiceMsg:[type=" +sm.getType()+ "]");
			
			// After the service has asked to stop, queued messages are still taken but discarded.
			if(service.isStopRequested()){
				LogUtil.warning("ignore messages when ShutDown");
				continue;
			}
			
			if(handleDownlinkMessage(sm)){
				LogUtil.info("SDK处理 一条下行消息完毕");
				continue;
			}
			
			// SDK未处理的PUSH消息，广播给应用
			if(sm instanceof PushServiceMessage){
				Intent intent = new Intent();
				intent.setPackage(service.getPackageName());
				intent.putExtra("action", 10001);
				intent.putExtra("KEY_MSG_MPS_PUSH_DATA", ((PushServiceMessage)sm).getPacket());
				intent.setAction("com.sina.push.msg.broadcast."+preferences.getAppid());
				service.sendBroadcast(intent);
			}
		}
	}
	
	
	//对下行消息进行处理，SDK处理完毕返回true
	private boolean handleDownlinkMessage(ServiceMessage sm){
		
		boolean handleRet = false;
		
		int type = sm.getType();
		LogUtil.info("onHandle type="+type);
		switch(type){
			case ServiceMessage.TYPE_PUSH:
				PushServiceMessage pdsm = (PushServiceMessage)sm;
				PushDataPacket packet = pdsm.getPacket();
				boolean isHandleByApp = packet.isHandleByApp();
				if(!isHandleByApp){
					packet = pdsm.getPacket();
					service.getPacketProcessor().dispatch(packet);
					handleRet = true;
					LogUtil.debug("SDK onHandle...serviceMsg [type="+type+"]");
				}
				break;
		}
		
		return handleRet;
	}
}
