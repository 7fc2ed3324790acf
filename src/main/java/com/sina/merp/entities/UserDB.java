/*
 * Saves or updates Hxuser rows and fetches them by id, sharing one DbManager created at class
 * load.
 */
package com.sina.merp.entities;

import com.sina.merp.utils.CommonUtils;

import java.util.List;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

public class UserDB {

	static DbManager dbManager = x.getDb(CommonUtils.initDbUtils());

	public static boolean AddUser(Hxuser user) {
		boolean b = false;

		try {
			dbManager.saveOrUpdate(user);
			b = true;
		} catch (DbException e) {
		}
		return b;
	}

	public static List<Hxuser> getUserById(String user_Id) {
		// Stays null if the query throws, so a null result means the lookup failed.
		List<Hxuser> authority=null;
		try {
			authority=dbManager.selector(Hxuser.class).where("id", "=", user_Id).findAll();
		} catch (DbException e) {
            e.printStackTrace();
        }
		return authority;
	}
}
