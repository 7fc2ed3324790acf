/*
 * Binary "auth_nc" request. After the given ticket, it writes the username, version and compress
 * in that order.
 */
package com.garvira.sportal.gateway.msg;

public class NCConnReq extends GatewayReq {
	
	public int version = 0;
	public int compress = 0;
	public String username;
	
	public NCConnReq(byte[] ticket, String username) {
		super(16777218, false);
		this.ticket = ticket;
		this.username = username;
		msgid = "auth_nc";
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("NCConnReq[").append("]");
		return builder.toString();
	}
	
	@Override
	protected void buildTLV(SacMsg tlv) {
		// The order of these puts is the field layout of the message body.
		tlv.putStr(username);
		tlv.putInt(version);
		tlv.putInt(compress);
	}
}
