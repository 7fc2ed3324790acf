/*
 * Describes one published service: its access mode, protocol type, host, path, IP range and port
 * ranges. It offers a debug string and a JSON form in which the numeric fields are written as
 * strings.
 */
package com.garvira.sportal.entry;

import com.garvira.comm.net.SPPortRange;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.gateway.GatewayMsgParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SPServiceInfo implements Serializable
{
	private static final long serialVersionUID = 283393694616026951L;

	public static final int ACCESS_PROXY = 0;
	public static final int ACCESS_NC    = 1;
	public static final int ACCESS_RDP   = 4;

	public static final int TYPE_HTTP	= 1;
	public static final int TYPE_HTTPS	= 2;
	public static final int TYPE_FTP	= 3;

	public int id = 0;
	public int groupid = 0;
	public String name = "";
	public int type = SPServiceInfo.TYPE_HTTP;
	public int access = SPServiceInfo.ACCESS_PROXY;
	public int access_agent = 0;
	public int flag = 0;
	public String hostname = "";
	public String path = "";
	public String ip_start = "";
	public String ip_end = "";
	public List<SPPortRange> ports = new ArrayList<SPPortRange>();

	public SPServiceInfo()
	{
	}

	/**
	 * Only the start of the IP range is used as the address.
	 */
	public String getIP()
	{
		return ip_start;
	}

	public int getPort()
	{
		// The port is the lower bound of the first range, or 0 when there are no ranges.
		return ports.size() > 0 ? ports.get(0).from : 0;
	}

	/**
	 * groupid and flag are left out of this debug text.
	 */
	@Override public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ServiceInfo[id=").append(id);
		builder.append(",name=").append(name);
		builder.append(",type=").append(type);
		builder.append(",access=").append(access);
		builder.append(",access_agent=").append(access_agent);
		builder.append(",hostname='").append(hostname);
		builder.append("',path='").append(path);
		builder.append("',ip=").append(ip_start).append("-").append(ip_end);
		builder.append(",port=").append(ports).append("]");
		return builder.toString();
	}

	/**
	 * groupid, name and path are not written. The IP range is joined as start-end, so two empty
	 * ends give a lone "-", and the port ranges are turned into one string by GatewayMsgParser.
	 */
	public JSONObject toJSON()
	{
		JSONObject json_svc = new JSONObject();

		SPStringUtil.jsonPut(json_svc, "id", String.valueOf(id));
		SPStringUtil.jsonPut(json_svc, "type", String.valueOf(type));
		SPStringUtil.jsonPut(json_svc, "access", String.valueOf(access));
		SPStringUtil.jsonPut(json_svc, "access_agent", String.valueOf(access_agent));
		SPStringUtil.jsonPut(json_svc, "flag", String.valueOf(flag));
		SPStringUtil.jsonPut(json_svc, "hostname", hostname);
		SPStringUtil.jsonPut(json_svc, "ip", ip_start + "-" + ip_end);
		SPStringUtil.jsonPut(json_svc, "port", GatewayMsgParser.portListToString(ports));

		return json_svc;
	}
}
