/*
 * Keeps AtGroup records keyed by the id column: insert-or-update, an existence check and delete by
 * id, all on one DbManager shared from class load. A DbException becomes a false result.
 */
package com.sina.merp.entities;

import android.util.Log;

import com.sina.merp.utils.CommonUtils;

import java.util.List;

import org.xutils.DbManager;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

public class AtGroupDB {
	static DbManager dbManager = x.getDb(CommonUtils.initDbUtils());

	public static boolean AddAtGroup(AtGroup chat) {
		boolean b = false;

		try {
			//新建
			Log.e("DBERROR","新建数据库");
			dbManager.saveOrUpdate(chat);
			
			b = true;
		} catch (DbException e) {
			//新建
			Log.e("DBERROR","新建数据库异常");
		}
		return b;
	}

	/**
	 * True only when the query succeeds and returns at least one matching row; a failed query
	 * counts as absent.
	 */
	public static boolean HasId(String user_id) {
		boolean b = false;
		List<AtGroup> chat_user = null;
		try {
				//查询
			Log.e("DBERROR","查询数据库");
			chat_user = dbManager.selector(AtGroup.class).where("id", "=", user_id).findAll();
		} catch (DbException e) {
			e.printStackTrace();
			Log.e("DBERROR","查询数据库异常");
			return b;
		}
	
		if (chat_user != null && chat_user.size() > 0) {
			b = true;
		} else {
			b = false;
		}
		return b;
	}

	public static boolean deleteId(String user_id) {
		boolean b = false;
		try {
			// Deletes only after HasId finds the row, so an absent id returns false.
			if(HasId(user_id)){
				dbManager.delete(AtGroup.class, WhereBuilder.b("id", "=", user_id));
				b = true;
			}

		} catch (DbException e) {
		}
		return b;
	}
}
