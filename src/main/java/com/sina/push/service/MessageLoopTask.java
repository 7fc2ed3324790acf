/*
 * Body of the dispatch thread: it prepares a looper that stop() can quit, then calls
 * handleMessages with 500 ms pauses while running is true.
 */
package com.sina.push.service;

import android.os.Looper;

import com.sina.push.utils.LogUtil;

/**
 * 消息循环线程 
 *
 */
class MessageLoopTask implements Runnable {
	
	final MessageDispatcher dispatcher;
	
	MessageLoopTask(MessageDispatcher dispatcher){
		this.dispatcher = dispatcher;
	}
	 
	@Override
	public void run() {
		
		Looper.prepare();
		
		dispatcher.looper = Looper.myLooper();
		try {
			while (dispatcher.running) { // 消息活动标识
				LogUtil.info("MessageReceiverHandler startHandle mIsRunning=" + dispatcher.running);
		        dispatcher.handleMessages();
		        Thread.sleep(500);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.error("MessageReceiveHandler ex:" + e.toString());
			Looper.myLooper().quit();
			
		}finally{
			 // Clearing running on any exit lets enqueueMessage start a new thread.
			 dispatcher.running = false;
		}
		Looper.loop();
	}
}
