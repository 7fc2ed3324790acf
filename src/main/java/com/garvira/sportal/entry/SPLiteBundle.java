/*
 * Keeps a string-keyed map of int or string values that can be written into a JSONObject or read
 * back from one. Values read from JSON are all stored as strings, so getInt has to parse them, and
 * getStr turns any stored value into text.
 */
package com.garvira.sportal.entry;

import com.garvira.comm.utils.SPStringUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class SPLiteBundle implements Serializable
{
	private static final long serialVersionUID = -3626767150347754818L;
	private Map<String, Object> mData = new HashMap<String, Object>();

	public SPLiteBundle() {
	}
	public void clear() {
		mData.clear();;
	}
	public Set<String> keySet() {
		return mData.keySet();
	}

	public void toJSON(JSONObject json) {
		for(String key : mData.keySet()) {
			SPStringUtil.jsonPut(json, key, mData.get(key));
		}
	}

	public void fromJSON(JSONObject json) {
		mData.clear();
		Iterator<String> iter = json.keys();
		while(iter.hasNext()) {
			String key = iter.next();
			Object value = json.opt(key);
			// A missing value becomes an empty string, and every other value, even a number or a
			// nested object, is stored as its toString text.
			mData.put(key, (value != null ? value.toString() : ""));
		}
	}

	public SPLiteBundle put(String name, int value) {
		mData.put(name, value); return this;
	}
	public SPLiteBundle put(String name, String value) {
		mData.put(name, value != null ? value : ""); return this;
	}
	/**
	 * The other bundle's values are copied as strings, overwriting keys that already exist here.
	 */
	public void put(SPLiteBundle other) {
		if (other != null && other.mData != null) {
			Set<String> keys = other.mData.keySet();
			for (String key : keys) {
				mData.put(key, other.getStr(key));
			}
		}
	}
	public void remove(String name) {
		mData.remove(name);
	}

	public String getStr(String name) { 
		return getStr(name, "");
	}
	public String getStr(String name, String defv) {
		Object value = mData.get(name);
		return (value != null ? value.toString() : defv);
	}

	public int getInt(String name) {
		return getInt(name, 0);
	}

	/**
	 * Numbers are truncated by intValue. Other values are trimmed and parsed, e.g. " 42 " gives
	 * 42, and a failed parse leaves defv.
	 */
	public int getInt(String name, int defv) {
		Object value = mData.get(name);
		if (value != null)
		{
			if (value instanceof Number)
				defv = ((Number)value).intValue();
			else
			{
				try {
					defv = Integer.parseInt(value.toString().trim());
				}
				catch(Exception e) {
				}
			}
		}
		return defv;
	}

	@Override public String toString() {
		return mData.toString();
	}
}
