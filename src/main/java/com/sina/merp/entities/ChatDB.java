/*
 * Insert-or-update, existence check and delete by id for Chat rows, on a DbManager opened once at
 * class load; a DbException makes each method return false.
 */
package com.sina.merp.entities;

import com.sina.merp.utils.CommonUtils;

import java.util.List;

import org.xutils.DbManager;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

public class ChatDB {
	static DbManager dbManager = x.getDb(CommonUtils.initDbUtils());

	public static boolean AddChat(Chat chat) {
		boolean b = false;

		try {
			dbManager.saveOrUpdate(chat);
			b = true;
		} catch (DbException e) {
		}
		return b;
	}

	public static boolean HasId(String user_id) {
		boolean b = false;
		List<Chat> chat_user = null;
		try {
			chat_user = dbManager.selector(Chat.class).where("id", "=", user_id).findAll();
		} catch (DbException e) {
			e.printStackTrace();
			return b;
		}
	
		if (chat_user != null && chat_user.size() > 0) {
			b = true;
		} else {
			b = false;
		}
		return b;
	}

	/**
	 * Issues the delete without checking HasId first, so an id with no row still returns true.
	 */
	public static boolean deleteId(String user_id) {
		boolean b = false;
		try {
				dbManager.delete(Chat.class, WhereBuilder.b("id", "=", user_id));
				b = true;
		} catch (DbException e) {
		}
		return b;
	}
}
