/*
 * Stores, deletes, lists and counts HomeInfo rows through the shared xUtils DbManager, filtering
 * by the Type column. Each write returns false only when DbException is thrown, and reads fall
 * back to an empty list or zero.
 */
package com.sina.merp.entities;

import com.sina.merp.data.HomeInfo;
import com.sina.merp.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

public class ApplicationDB {

	/**
	 * Built once at class load from CommonUtils.initDbUtils().
	 */
	static DbManager dbManager = x.getDb(CommonUtils.initDbUtils());

	public static boolean AddApplication(HomeInfo user) {
		boolean b = false;

		try {
			dbManager.save(user);
			b = true;
		} catch (DbException e) {
		}
		return b;
	}

	public static boolean DeleteApplication(String user_type) {
		boolean b = false;
		try {
			// Removes every row whose Type equals user_type; true only means the call did not
			// throw, not that any row matched.
			dbManager.delete(HomeInfo.class, WhereBuilder.b("Type", "=", user_type));
			b = true;
		} catch (DbException e) {
		}
		return b;
	}

	public static List<HomeInfo> getApplicationList(String user_type) {
		List<HomeInfo> cb_user = new ArrayList<>();

		try {
			try {
				cb_user = dbManager.selector(HomeInfo.class).where("Type", "=", user_type).findAll();
			} catch (DbException e) {
				e.printStackTrace();
			}

		} finally {
		}
		return cb_user;
	}

	public static long getCount(String user_type) {
		long count = 0;
		try {
			count = dbManager.selector(HomeInfo.class).where("Type", "=", user_type).count();
		} catch (DbException e) {
		}
		return count;
	}
}
