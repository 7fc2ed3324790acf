/*
 * JSON request "sac_bind_host" that reports hostcheck_result 0 and a one-element hb_list with the
 * session hardware address.
 */
package com.garvira.sportal.gateway.msg;

import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.service.PortalSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class PutHostBind extends GatewayReq {

	public PutHostBind() {
		super(33554950);
		msgid = "sac_bind_host";
	}

	@Override
	protected void buildJSON(JSONObject json) {
		SPStringUtil.jsonPut(json, "hostcheck_result", 0);

		JSONArray json_hw = new JSONArray();
		json_hw.put(PortalSession.hwaddr);
		SPStringUtil.jsonPut(json, "hb_list", json_hw);
	}
}
