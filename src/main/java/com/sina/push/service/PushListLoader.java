/*
 * Runs on the task executor, copying every msgid in the pushdata table into the dispatcher's ID
 * list and then deleting all rows; stop() writes the list back.
 */
package com.sina.push.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sina.push.utils.LogUtil;

/**
 * 从数据库加载已缓存的消息ID，加载后清空该表
 * 
 */
class PushListLoader implements Runnable {
	
	final MessageDispatcher dispatcher;

 	PushListLoader(MessageDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	@Override
	public void run() {
		Cursor cursor = null;
		try {
			SQLiteDatabase database = dispatcher.dbHelper.getReadableDatabase();
			cursor = database.query("pushdata", new String[] {"msgid"}, null, null, null, null, null);
			while(cursor.moveToNext()) {
				String msgid = cursor.getString(0);

				LogUtil.info("initPushList msgid="+msgid);

				// Rows are appended directly, without the 100-entry trimming that addMsgId does.
				dispatcher.pushedMsgIds.add(msgid);
			}
			
			dispatcher.dbHelper.getWritableDatabase().delete("pushdata", null, null);
		} catch (Exception e) {
			LogUtil.error("initPushList", e);
		}finally{
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
