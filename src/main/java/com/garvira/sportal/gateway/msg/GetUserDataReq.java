/*
 * JSON request "sac_get_userdata" that sends the client version, an OS code, the session's VPN
 * host and port, an antivirus flag, and the session hardware address.
 */
package com.garvira.sportal.gateway.msg;

import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.service.PortalSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUserDataReq extends GatewayReq {

	public GetUserDataReq() {
		super(33554949);
		msgid = "sac_get_userdata";
	}

	@Override
	protected void buildJSON(JSONObject json) {

		SPStringUtil.jsonPut(json, "client_version", LoginReq.CLIENT_VERSION);
		SPStringUtil.jsonPut(json, "clientos", 0x5b);
		SPStringUtil.jsonPut(json, "serverip", PortalSession.vpnHost());
		SPStringUtil.jsonPut(json, "server_port", PortalSession.vpnPort());
		SPStringUtil.jsonPut(json, "antivirus", "1");

		// hb_list is always a JSON array, here holding one address.
		JSONArray json_hw = new JSONArray();
		json_hw.put(PortalSession.hwaddr);
		SPStringUtil.jsonPut(json, "hb_list", json_hw);
	}

}
