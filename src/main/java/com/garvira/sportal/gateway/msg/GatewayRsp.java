/*
 * Holds a gateway reply. parse either decodes the SacMsg body as a JSON string into json or keeps
 * the raw message, and then calls parseJSON or parseTLV. Subclasses override these hooks to fill
 * errcode, errmsg or a typed payload stored through setData.
 */
package com.garvira.sportal.gateway.msg;

import android.text.TextUtils;

import org.json.JSONObject;
import org.json.JSONTokener;

public class GatewayRsp {

	public long reqid;

	public int tag;
	public int len;
	public int errcode;
	public String errmsg;
	public JSONObject json = null;
	public SacMsg tlv = null;
	protected Object _data = null;

	public GatewayRsp(long reqid) {
		this.reqid = reqid;
	}

	/**
	 * Removes one leading U+FEFF byte-order mark; null or empty input returns "".
	 */
	public static final String removeBOM(String strs) {
		if (!TextUtils.isEmpty(strs)) {
			if (strs.startsWith("\uFEFF")) {
				strs = strs.substring(1);
			}
		} else {
			strs = "";
		}
		return strs;
	}

	public void parse(SacMsg tlv, boolean isJSON) {
		if (isJSON) {
			try {
				// A body that parses to something other than an object fails the cast and is
				// handled like a parse error.
				JSONObject rspJSON = (JSONObject) new JSONTokener(tlv.getStr()).nextValue();
				json = rspJSON;
			} catch (Exception e) {
				// On failure json becomes an empty object, so parseJSON never sees null.
				json = new JSONObject();
				e.printStackTrace();
			}
			parseJSON();
		} else {
			this.tlv = tlv;
			parseTLV(tlv);
		}
	}

	protected void parseJSON() {
	}

	protected void parseTLV(SacMsg tlv) {
	}

	public <T> T getData() {

		// The cast is unchecked, so asking for the wrong T fails with a ClassCastException where
		// the caller assigns the result.
		return (_data == null) ? null : (T) _data;
	}

	public <T> void setData(T data) {

		_data = data;
	}

	@Override
	public String toString() {

		StringBuilder builder = new StringBuilder();
		builder.append("GatewayRsp[tag=").append(Long.toHexString(reqid));
		builder.append(", error=").append(errcode).append("/").append(errmsg);
		builder.append(", json=").append(json);
		builder.append("]");

		return builder.toString();
	}

}
