/*
 * Builds the "sac_auth" login JSON. buildJSON writes the auth server ids (1, 1 and 0 when no
 * server is set), the credentials, fixed client fields, and device info from SPDeviceUtil. Device
 * info can be adjusted by BYOD keys taken from the extras bundle. makeLoginJSon fills a fresh
 * request from its arguments and returns the same body with the ticket added.
 */
package com.garvira.sportal.gateway.msg;

import android.text.TextUtils;

import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.entry.SPLiteBundle;

import java.util.Map;

import org.json.JSONObject;

public class LoginReq extends GatewayReq {

	static public final String CLIENT_VERSION = "20160501 sky";
	static public final String BYOD_VERIFY_URL = "extra_byod_complianceurl";
	static public final String BYOD_DEVICE_KEY = "extra_byod_devicekey";

	public SPAuthServerInfo authsvr;

	public String emark = "";
	public String username = "";
	public String password = "";
	public String cert = "";
	/**
	 * This field hides GatewayReq.vpn_host, so "HostName" comes from it and not from setVPN.
	 */
	public String vpn_host;
	public int renew = 0;

	public LoginReq() {
		super(33554947);
		msgid = "sac_auth";
	}

	@Override
	protected void buildJSON(JSONObject json) {
		SPStringUtil.jsonPut(json, "client_version", CLIENT_VERSION);
		if (authsvr != null) {
			SPStringUtil.jsonPut(json, "AuthID", authsvr.id);
			SPStringUtil.jsonPut(json, "SubAuthID", authsvr.sub_id);
			SPStringUtil.jsonPut(json, "SubAuthType", authsvr.sub_type);
		} else {
			SPStringUtil.jsonPut(json, "AuthID", 1);
			SPStringUtil.jsonPut(json, "SubAuthID", 1);
			SPStringUtil.jsonPut(json, "SubAuthType", 0);
		}
		SPStringUtil.jsonPut(json, "emark", emark);
		SPStringUtil.jsonPut(json, "UserType", 2);
		SPStringUtil.jsonPut(json, "UserName", username);
		SPStringUtil.jsonPut(json, "Password", password);
		SPStringUtil.jsonPut(json, "CertPath", cert);
		SPStringUtil.jsonPut(json, "ClientIP", "");
		SPStringUtil.jsonPut(json, "ClientInf", "");
		SPStringUtil.jsonPut(json, "AccessMethod", 20);
		SPStringUtil.jsonPut(json, "AccessType", 2);
		SPStringUtil.jsonPut(json, "ClientDesc", "Android");
		SPStringUtil.jsonPut(json, "HostName", vpn_host);
		SPStringUtil.jsonPut(json, "Renew", renew);

		Map<String, String> devinfo = SPDeviceUtil.getDeviceInfo(null);
		// When the bundle's device key is set and differs from the device's own id, the device id
		// moves to "sslvpn_devid" and the bundle key becomes "devid".
		if (!TextUtils.isEmpty(data.getStr(BYOD_DEVICE_KEY)) && !data.getStr(BYOD_DEVICE_KEY).equals(devinfo.get("devid"))) {
			devinfo.put("sslvpn_devid", devinfo.get("devid"));
			devinfo.put("devid", data.getStr(BYOD_DEVICE_KEY));
		}
		if (!TextUtils.isEmpty(data.getStr(BYOD_VERIFY_URL))) {
			devinfo.put("compliance_url", data.getStr(BYOD_VERIFY_URL));
		}

		SPStringUtil.jsonPut(json, "DeviceInfo", SPStringUtil.mapToJSON(devinfo));
	}

	static public String makeLoginJSon(int as_id, int as_sub_id, int as_sub_type, String username, String password, String vpn_host, boolean renew,
			String ticketstr, SPLiteBundle extra) {

		final LoginReq req = new LoginReq();
		req.putExtra(extra);

		req.authsvr = new SPAuthServerInfo();
		req.authsvr.id = as_id;
		req.authsvr.sub_id = as_sub_id;
		req.authsvr.sub_type = as_sub_type;

		// Sub type 5 sends empty credentials, whatever the caller passed.
		if (as_sub_type == 5) {
			req.username = "";
			req.password = "";
		} else {
			req.username = username;
			req.password = password;
		}
		req.vpn_host = vpn_host;
		req.renew = renew ? 1 : 0;
		final JSONObject jsonObj = new JSONObject();

		// buildJSON is called on a fresh object instead of makeJSONString, so bundle extras appear
		// only through the BYOD device-info keys, not as top-level fields.
		req.buildJSON(jsonObj);
		SPStringUtil.jsonPut(jsonObj, "ticket", TextUtils.isEmpty(ticketstr) ? "" : ticketstr);
		return jsonObj.toString();
	}

}
