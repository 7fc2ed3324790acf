/*
 * Keeps SearchAll records: adds rows, deletes all of them or those with a given name, lists them
 * in stored or id order, and counts them. Every method uses one DbManager opened at class load,
 * and a DbException yields false, an empty list or zero rather than propagating.
 */
package com.sina.merp.entities;

import com.sina.merp.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

public class SearchAllDB {
	static DbManager dbManager = x.getDb(CommonUtils.initDbUtils());

	public static boolean AddSearchAll(SearchAll user) {
		boolean b = false;

		try {
			dbManager.save(user);
			b = true;
		} catch (DbException e) {
		}
		return b;
	}

	public static boolean DeleteSearchAll() {
		boolean b = false;
		try {
			// With no condition, this removes every SearchAll row.
			dbManager.delete(SearchAll.class);
			b = true;
		} catch (DbException e) {
		}
		return b;
	}

	public static boolean DeleteSearchByName(String Name) {
		boolean b = false;
		try {
			dbManager.delete(SearchAll.class, WhereBuilder.b("name", "=", Name));
			b = true;
		} catch (DbException e) {
		}
		return b;
	}

	public static List<SearchAll> getSearchAllList() {
		List<SearchAll> cb_user = new ArrayList<>();

		try {
			try {
				// No orderBy, so the order is whatever the database returns.
				cb_user = dbManager.selector(SearchAll.class).findAll();
			} catch (DbException e) {
				e.printStackTrace();
			}

		} finally {
		}
		return cb_user;
	}
	public static List<SearchAll> getSearchAllOrderList() {
		List<SearchAll> cb_user = new ArrayList<>();

		try {
			try {
				// orderBy with true sorts by id descending, so the highest id comes first.
				cb_user = dbManager.selector(SearchAll.class).orderBy("id", true).findAll();
			} catch (DbException e) {
				e.printStackTrace();
			}

		} finally {
		}
		return cb_user;
	}

	public static long getCount() {
		long count = 0;
		try {
			count = dbManager.selector(SearchAll.class).count();
		} catch (DbException e) {
		}
		return count;
	}
}
