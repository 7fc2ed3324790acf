/*
 * JSON auth request that resends an earlier login JSON with Renew set to 1. makeJSONString is
 * overridden, so build sends this stored string as is.
 */
package com.garvira.sportal.gateway.msg;

import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPAuthServerInfo;

import org.json.JSONObject;

public class LoginRenewReq extends GatewayReq {

	public SPAuthServerInfo authsvr;
	public String jsonstr;

	public LoginRenewReq(String orig_jsonstr) {
		super(33554947);
		msgid = "sac_auth";

		JSONObject json;
		try {
			json = new JSONObject(orig_jsonstr);
			SPStringUtil.jsonPut(json, "Renew", 1);

			jsonstr = json.toString();
		} catch (Exception e) {
			// If the input is not valid JSON, it is sent unchanged, without the Renew key.
			jsonstr = orig_jsonstr;
		}
	}

	@Override
	public String makeJSONString() {
		return jsonstr;
	}
}
