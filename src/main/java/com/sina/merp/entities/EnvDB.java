/*
 * Saves or updates Env rows and looks them up by id through a DbManager opened at class load.
 */
package com.sina.merp.entities;

import com.sina.merp.utils.CommonUtils;

import java.util.List;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

public class EnvDB {
	static DbManager dbManager = x.getDb(CommonUtils.initDbUtils());

	public static boolean AddEnv(Env authority) {
		boolean b = false;
		try {
			dbManager.saveOrUpdate(authority);
			b = true;
		} catch (DbException e) {
		}
		return b;
	}

	/**
	 * If the query throws, the result stays null, so callers must check for null before use.
	 */
	public static List<Env> getEnvById(String env_id) {
		List<Env> authority=null;
		try {
			authority=dbManager.selector(Env.class).where("id", "=", env_id).findAll();
		} catch (DbException e) {
            e.printStackTrace();
        }
		return authority;
	}
}
