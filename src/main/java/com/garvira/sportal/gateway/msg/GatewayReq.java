/*
 * Base for gateway requests. It holds a tag, a msgid, an optional ticket and an SPLiteBundle of
 * extra fields, and build writes them into a SacMsg over the caller's buffer. A JSON request
 * writes the string from makeJSONString as its body. A binary request writes the ticket and then
 * the subclass fields from buildTLV. Subclasses add their fields by overriding buildJSON or
 * buildTLV.
 */
package com.garvira.sportal.gateway.msg;

import android.text.TextUtils;

import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.service.PortalSession;

import java.nio.ByteBuffer;

import org.json.JSONObject;

public class GatewayReq {

	public long reqid;

	public int tag;
	public String msgid;
	public byte[] ticket = null;
	public String ticketstr = "";
	public SPLiteBundle data = new SPLiteBundle();

	public String vpn_host;
	public int vpn_port;
	public String vpn_sni;

	protected boolean _isJSON = true;

	public GatewayReq(int tag) {
		this(tag, true);
	}

	public GatewayReq(int tag, boolean isJSON) {
		this.tag = tag;
		_isJSON = isJSON;
	}

	public GatewayReq(String msgid) {
		this.tag = 0;
		_isJSON = true;
		this.msgid = msgid;
	}

	public void setVPN(String host, int port, String sni) {
		vpn_host = host;
		vpn_port = port;
		vpn_sni = sni;
	}

	public boolean isJSON() {
		return _isJSON;
	}

	public void putExtra(SPLiteBundle data) {
		if (data != null) {
			this.data.put(data);
		}
	}

	public ByteBuffer build(ByteBuffer buf) {

		final SacMsg tlv = SacMsg.wrap(buf);
		// The body is written between beginBuild and finishBuild.
		tlv.setTag(tag).beginBuild();

		PortalSession session = PortalSession.instance(null);
		// If no ticket was set on the request, the session's current ticket is used; only the
		// binary branch sends it.
		byte[] saved_ticket = (ticket == null) ? session.me().ticket : ticket;
		if (_isJSON) {
			final String str = makeJSONString();
			tlv.putStr(str); // json
		} else {
			tlv.putTicket(saved_ticket);
			buildTLV(tlv);
		}

		tlv.finishBuild();

		return tlv.buffer();
	}

	protected void buildTLV(SacMsg tlv) {
	}

	public String makeJSONString(String vpn_host, int vpn_port) {
		// The SNI defaults to the host name.
		return makeJSONString(vpn_host, vpn_port, vpn_host);
	}

	/**
	 * Bundle fields are written first, then the subclass fields from buildJSON, and then the
	 * ticket and VPN keys, so the ticket key is always present, even if empty.
	 */
	public String makeJSONString(String vpn_host, int vpn_port, String vpn_sni) {
		String ticketstr = (!TextUtils.isEmpty(this.ticketstr)) //
				? this.ticketstr
				: PortalSession.instance(null).me().ticketstr;
		final JSONObject json = new JSONObject();
		data.toJSON(json);

		buildJSON(json);

		SPStringUtil.jsonPut(json, "ticket", TextUtils.isEmpty(ticketstr) ? "" : ticketstr);
		// The VPN keys are added only when the host is non-empty and the port is positive; vpn_sni
		// is written as given.
		if (!TextUtils.isEmpty(vpn_host) && (vpn_port > 0)) {
			SPStringUtil.jsonPut(json, "vpn_host", vpn_host.trim());
			SPStringUtil.jsonPut(json, "vpn_port", vpn_port);
			SPStringUtil.jsonPut(json, "vpn_sni", vpn_sni);
		}

		return json.toString();
	}

	public String makeJSONString() {
		return makeJSONString(null, 0);
	}

	protected void buildJSON(JSONObject json) {
	}
	
	@Override
	public String toString() {
		return "SPortalReq[tag=" + tag + "]";
	}

}
