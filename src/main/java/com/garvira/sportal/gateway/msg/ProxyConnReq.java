/*
 * Binary "auth_proxy" request. After the ticket it writes the username, version flags, service id,
 * target server name, IP and port, and the compress and count values.
 */
package com.garvira.sportal.gateway.msg;

public class ProxyConnReq extends GatewayReq {

	public String username;
	public int version = 0;
	public int extflag = 0;
	public int svcid;
	public String svr_name;
	public String svr_ip;
	public int svr_port;
	public int compress = 0;
	public int count = 0;

	public ProxyConnReq() {
		super(16777217, false);
		msgid = "auth_proxy";
	}

	@Override
	protected void buildTLV(SacMsg tlv) {
		tlv.putStr(username);
		tlv.putInt(version);
		tlv.putInt(extflag);
		tlv.putInt(svcid);
		tlv.putStr(svr_name);
		tlv.putStr(svr_ip);
		// The port is sent as text in "proto:port" form; for example, 443 becomes "T:443", the
		// same form parseServicePort reads as TCP.
		tlv.putStr("T:" + svr_port);
		tlv.putInt(compress);
		tlv.putInt(count);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("ProxyConnReq[svcid=").append(svcid);
		sb.append(",svr=").append(svr_name).append("/").append(svr_ip).append(":").append(svr_port);
		sb.append("]");
		return sb.toString();
	}

}
