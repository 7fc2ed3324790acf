/*
 * Turns a gateway JSON service entry into an SPServiceInfo. parseService reads the plain fields,
 * then passes the host name and the "serverip" string to parseServiceIP, which returns a dotted
 * start/end address range. It passes the "typeport" string to parseServicePort, which returns a
 * sorted, merged list of port ranges. portListToString writes such a list back as text. Every
 * method is static and no state is shared between calls.
 */
package com.garvira.sportal.gateway;

import android.text.TextUtils;

import com.garvira.comm.net.SPPortRange;
import com.garvira.comm.utils.SPIPUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPServiceHostInfo;
import com.garvira.sportal.entry.SPServiceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class GatewayMsgParser {

	public static SPServiceInfo parseService(JSONObject json, boolean rdpOptimize) {
		SPServiceInfo svc = new SPServiceInfo();
		svc.id = json.optInt("id");
		svc.name = json.optString("name");
		svc.access =  json.optInt("accesstype");
		svc.access_agent = json.optInt("agent_type");
		// The flag is 2 only when rdpOptimize is set and the access type is 4; in every other case
		// it is 0.
		svc.flag = (rdpOptimize && (4 == svc.access)) ? 2 : 0;
		svc.type = json.optInt("servicetype");
		svc.hostname = json.optString("servername");

		svc.path = json.optString("path");

		// svc.hostname is overwritten with the returned host name, because parseServiceIP may cut
		// off an '@' suffix or swap a '|' list for the chosen IP string.
		final SPServiceHostInfo shost = parseServiceIP(svc.access, svc.hostname, json.optString("serverip", ""));
		svc.hostname = shost.hostname;
		svc.ip_start = shost.ip_start;
		svc.ip_end = shost.ip_end;

		svc.ports = parseServicePort(json.optString("typeport", ""));

		return svc;
	}

	/**
	 * Addresses are handled as unsigned 32-bit values in longs and converted back to dotted
	 * strings only at the end.
	 */
	public static SPServiceHostInfo parseServiceIP(int accessType, String hostname, String iplist) {
		long ip_start;
		long ip_end;

		// "any" spans the whole IPv4 space, from 0 to 0xFFFFFFFF.
		if ("any".equals(hostname)) {
			iplist = "any";
			ip_start = 0;
			ip_end = 0xFFFFFFFFL;
		} else {
			int pos = hostname.indexOf('/');
			if ((pos > 0) && (accessType == 1)) {
				long ip = SPIPUtil.ipToLong(hostname.substring(0, pos));
				long mask = SPIPUtil.ipToLong(hostname.substring(pos + 1).trim());
				ip_start = ip & mask;
				ip_end = ip_start | (mask ^ 0xFFFFFFFFFFFFFFFFL);

			} else {
				// Text from the first '@' onward is dropped, so "web@x" becomes "web".
				pos = hostname.indexOf('@');
				if (pos > 0) {
					hostname = hostname.substring(0, pos);
				}

				String tmp_ip;
				// choose first one if there are more than one ip address
				String[] ips = (iplist).split("[;,|]");
				// If every entry is blank, tmp_ip keeps the whole iplist string.
				tmp_ip = iplist;
				for (int i = 0; (ips != null) && (i < ips.length); i++) {
					if ((ips[i] != null) && !TextUtils.isEmpty(ips[i].trim())) {
						tmp_ip = ips[i].trim();
						break;
					}
				}
				iplist = tmp_ip;

				pos = tmp_ip.indexOf('-');
				if (pos > 0) {
					ip_start = SPIPUtil.ipToLong(tmp_ip.substring(0, pos).trim());
					ip_end = SPIPUtil.ipToLong(tmp_ip.substring(pos + 1).trim());
				} else {
					pos = tmp_ip.indexOf('/');
					if (pos > 0) {
						long ip = SPIPUtil.ipToLong(tmp_ip.substring(0, pos).trim());
						String maskstr = tmp_ip.substring(pos + 1).trim();
						if (TextUtils.isDigitsOnly(maskstr)) {
							maskstr = SPIPUtil.lenToMask(SPStringUtil.parseInt(maskstr));
						}
						long mask = SPIPUtil.ipToLong(maskstr);
						ip_start = SPIPUtil.getStartAddress(ip, mask);
						ip_end = SPIPUtil.getEndAddress(ip, mask);
					} else {
						// A plain address gives a range of one, with start equal to end.
						ip_start = ip_end = SPIPUtil.ipToLong(tmp_ip.trim());
					}
				}

			}
		}

		// a hostname listing several domains separated by '|' is replaced by the ip string
		if (hostname.indexOf('|') != -1) {
			hostname = iplist;
		}

		final SPServiceHostInfo shost = new SPServiceHostInfo();
		shost.hostname = hostname;
		shost.ip_start = SPIPUtil.longToIP(ip_start);
		shost.ip_end = SPIPUtil.longToIP(ip_end);
		return shost;
	}

	/**
	 * Entries are separated by '|'. Each one is "proto:port", "proto:from-to", or a bare port.
	 */
	public static List<SPPortRange> parseServicePort(String str) {
		List<SPPortRange> portList = new ArrayList<>();
		String tmp = str.toUpperCase(Locale.ENGLISH);
		// These are substring checks on the upper-cased text, so "ANY", "ICMP" or "NA" anywhere in
		// the string yields the single range 0-65535 with proto 0, and nothing else is parsed.
		if ((tmp.indexOf("ANY") >= 0) || (tmp.indexOf("ICMP") >= 0) || (tmp.indexOf("NA") >= 0)) {
			portList.add(new SPPortRange(0, 0xFFFF, 0));
			return portList;
		}

		int pos, from, to;
		String[] parr = tmp.split(Pattern.quote("|"));
		for (int i = 0; i < parr.length; i++) {
			pos = parr[i].indexOf(':');
			if (pos > 0) {
				String proto = parr[i].substring(0, pos);
				String port = parr[i].substring(pos + 1);
				pos = port.indexOf('-');
				if (pos > 0) {
					from = SPStringUtil.parseInt(port.substring(0, pos));
					to = SPStringUtil.parseInt(port.substring(pos + 1));
				} else {
					from = to = SPStringUtil.parseInt(port);
				}
				// An entry is dropped when its start is zero or less or its end is below its
				// start; for example, "T:90-80" is skipped.
				if ((from <= 0) || (to < from)) {
					continue;
				}

				// "T" maps to 1 and "U" to 2, which portListToString prints as tcp and udp. Any
				// other prefix gives 0, printed as any.
				int ptype = 0;
				if (proto.equals("T")) {
					ptype = 1;
				} else if (proto.equals("U")) {
					ptype = 2;
				}

				portList.add(new SPPortRange(from, to, ptype));

			} else {
				from = SPStringUtil.parseInt(parr[i]);
				if (from <= 0) {
					continue;
				}
				// A bare port number becomes a single-port range with proto 1.
				portList.add(new SPPortRange(from, from, 1));
			}
		}

		// combine port range
		Collections.sort(portList);
		// After sorting, each live range absorbs later ranges that overlap or touch it. For
		// example, 80-90 followed by 91-100 becomes 80-100. Absorbed entries are zeroed, then
		// removed below. Only ranges with the same proto are merged.
		for (int i = 0; i < portList.size(); i++) {
			SPPortRange right = portList.get(i);
			if (right.to <= 0) {
				continue;
			}
			for (int j = i + 1; j < portList.size(); j++) {
				SPPortRange left = portList.get(j);
				// A later range is skipped when it is already absorbed, has a different proto, or
				// leaves a gap. For example, with 80-90 as right and 92-95 as left, 90 < 91, so
				// they stay apart.
				if ((left.to <= 0) || (left.proto != right.proto) || (right.to < left.from - 1)) {
					continue;
				}
				right.to = Math.max(right.to, left.to);
				// Zeroed entries are skipped in both loops and then removed by the loop below.
				left.from = left.to = 0;
			}
		}

		// remove empty port entry
		Iterator<SPPortRange> it = portList.iterator();
		while (it.hasNext()) {
			SPPortRange port = it.next();
			if (port.to == 0) {
				it.remove();
			}
		}

		return portList;
	}

	/**
	 * Each range is written as, for example, "tcp:80-80;"; an empty list gives "".
	 */
	public static String portListToString(List<SPPortRange> portlist) {
		StringBuilder sb = new StringBuilder();
		for (SPPortRange range : portlist) {
			sb.append((range.proto == 1) ? "tcp" : ((range.proto == 2) ? "udp" : "any"));
			sb.append(":").append(range.from).append("-").append(range.to).append(";");
		}
		return sb.toString();
	}

}
