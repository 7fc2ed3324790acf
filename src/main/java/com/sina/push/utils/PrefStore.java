package com.sina.push.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * 按名称共享的SharedPreferences封装
 */
public class PrefStore {

    private static final Map<String, PrefStore> stores = new HashMap<String, PrefStore>();

    private final SharedPreferences prefs;

    private PrefStore(Context context, String name, int mode) {
        prefs = context.getApplicationContext().getSharedPreferences(name, mode);
    }

    public static synchronized PrefStore getInstance(Context context, String name, int mode) {
        PrefStore store = stores.get(name);
        if (store == null) {
            store = new PrefStore(context, name, mode);
            stores.put(name, store);
        }
        return store;
    }

    public String get(String key, String def) {
        return prefs.getString(key, def);
    }

    public int get(String key, int def) {
        return prefs.getInt(key, def);
    }

    public long get(String key, long def) {
        return prefs.getLong(key, def);
    }

    public boolean get(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void put(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void put(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
