/*
 * Saves, deletes, lists and counts MoreInfo rows by their Type column, all through one DbManager
 * built at class load from CommonUtils.initDbUtils(). Writes return true once the xUtils call
 * completes without DbException; getApplicationList returns an empty list and getCount zero when
 * the query throws.
 */
package com.sina.merp.entities;

import com.sina.merp.data.MoreInfo;
import com.sina.merp.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

public class ApplicationMoreDB {

	static DbManager dbManager = x.getDb(CommonUtils.initDbUtils());

	public static boolean AddApplication(MoreInfo user) {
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
			// True only means the delete did not throw; matching no rows still returns true.
			dbManager.delete(MoreInfo.class, WhereBuilder.b("Type", "=", user_type));
			b = true;
		} catch (DbException e) {
		}
		return b;
	}

	public static List<MoreInfo> getApplicationList(String user_type) {
		List<MoreInfo> cb_user = new ArrayList<>();

		try {
			try {
				cb_user = dbManager.selector(MoreInfo.class).where("Type", "=", user_type).findAll();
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
			count = dbManager.selector(MoreInfo.class).where("Type", "=", user_type).count();
		} catch (DbException e) {
		}
		return count;
	}
}
