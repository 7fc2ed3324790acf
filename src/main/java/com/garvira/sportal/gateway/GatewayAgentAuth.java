/*
 * Builds the portal login steps on top of GatewayAgent: reading portal and auth-server info,
 * logging in, renewing a login, fetching user data, authorising the network connection, logout,
 * heartbeat and host binding. Each method builds a request, sends it to the given gateway (empty
 * values fall back to PortalSession inside GatewayAgent) and, on error code 0, turns the reply
 * JSON or TLV fields into an entry object attached with setData. Callers read that object back
 * from the returned GatewayRsp. ncAuthorize is the only method that works on a link the caller
 * supplies; the others open their own connections.
 */
package com.garvira.sportal.gateway;

import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.IPHost;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.entry.SPLoadItem;
import com.garvira.sportal.entry.SPNCIFConfigInfo;
import com.garvira.sportal.entry.SPPortalInfo;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.entry.SPUserDataInfo;
import com.garvira.sportal.entry.SPUserInfo;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.gateway.msg.GetUserDataReq;
import com.garvira.sportal.gateway.msg.LoginRenewReq;
import com.garvira.sportal.gateway.msg.LoginReq;
import com.garvira.sportal.gateway.msg.NCConnReq;
import com.garvira.sportal.gateway.msg.PutHostBind;
import com.garvira.sportal.service.PortalSession;

import java.net.InetAddress;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 网关代理用户认证处理
 */
public class GatewayAgentAuth {
	/**
	 * 获取Portal信息
	 */
	public static GatewayRsp getPortal(String vpn_host, int vpn_port, String vpn_sni) {
		GatewayReq req=new GatewayReq(GatewayAgent.VPN_GET_PORTAL);
		// The hostname sent is always the session's VPN host, not the vpn_host argument used for
		// the connection.
		req.data.put("hostname", PortalSession.vpnHost());
		
		GatewayRsp rsp=GatewayAgent.request(req, vpn_host, vpn_port, vpn_sni);
		if (rsp.errcode==0&&rsp.json!=null) {
			SPPortalInfo pi=new SPPortalInfo();
			try {
				pi.terminalTypes=rsp.json.optInt("terminal_line_type");
				pi.showAuthen=rsp.json.optInt("show_authen");
				pi.certFlag=rsp.json.optInt("cert_flag");
				
                pi.antivirus = rsp.json.optInt("antivirus", 0);
				
				// getJSONArray throws when "AuthList" is missing; the exception is swallowed, so
				// pi keeps the fields read before it and is still attached.
				JSONArray auths=rsp.json.getJSONArray("AuthList");
				int ai,as=auths.length();
				for (ai=0; ai<as; ai++) { 
					JSONObject m=auths.getJSONObject(ai); 
					SPAuthServerInfo svr=new SPAuthServerInfo();
					svr.id=m.optInt("AuthID");
					svr.name=m.optString("AuthName");
					svr.sub_id = m.optInt("SubAuthID",0);
					svr.sub_name=m.optString("SubAuthName");
					svr.sub_type=m.optInt("SubAuthType");
					pi.authList.add(svr);
				}
			}
			catch(Exception e) {}
			rsp.setData(pi);
		}
		return rsp;
	}
	
	/**
	 * 认证登录
	 */
	public static GatewayRsp login(String vpn_host, int vpn_port, String vpn_sni, String emark, SPAuthServerInfo authsvr, String username, String passw, int renew, SPLiteBundle extras) {
		
		LoginReq req=new LoginReq();
        String certbase64 = null;
        String certpassw = null;
		req.putExtra(extras);
		req.emark = emark;
		req.authsvr=authsvr;
		req.renew=renew;
		// sub_type 5 is a certificate login: username carries the Base64 certificate and passw its
		// password, both sent to the TLS layer, while req.username and req.password stay unset.
		if (authsvr.sub_type==5) {
			// 证书： base64证书；password 证书密码
		    certbase64 = username;
		    certpassw = passw;
        }
        else if (authsvr.sub_type==13) {
			req.username=username;
			req.password=passw;
		}
		else if (authsvr.sub_type==12) {
			// 仅提交口令
			req.password=passw;
		}
		else   {
		    // Every type other than 5 and 12, including 13, sends both username and password.
		    req.username=username;
		    req.password=passw;
		}
		req.vpn_host = PortalSession.vpnHost();
		
		GatewayRsp rsp=GatewayAgent.request(req, vpn_host, vpn_port, vpn_sni, certbase64, certpassw);
		// A user record is built only for a first login (renew 0); for renewals the caller gets
		// only the error code and raw reply.
		if (renew==0&&rsp.errcode==0&&rsp.json!=null) {
			SPUserInfo user=new SPUserInfo();
			user.ticketstr=rsp.json.optString("Ticket");
			// The ticket is kept both as the server's string and as bytes for requests that need
			// the binary form.
			user.ticket=SPStringUtil.ticketToBytes(user.ticketstr);
			user.username=rsp.json.optString("ThisUserName");
			user.uid=rsp.json.optInt("ThisUserID",0);
			user.eid=rsp.json.optInt("eid",0);
			user.authsvr=req.authsvr;
			user.extra=rsp.json.optJSONObject("extra");
			// Any positive RepeatFlag marks the account as already logged in elsewhere.
			if (rsp.json.optInt("RepeatFlag",0)>0) user.isLoginRepeat=true;
			else user.isLoginRepeat=false;

			rsp.setData(user);
		}
		return rsp;
		
	}
	/**
	 * 免密登录
	 */
	public static boolean loginRenew(String vpn_host, int vpn_port, String vpn_sni, String jsonstr) {
		LoginRenewReq req = new LoginRenewReq(jsonstr);
		// For certificate sessions the stored username and password are used as the certificate
		// and its password, the same mapping login() uses for sub_type 5.
		PortalSession session = PortalSession.instance(null);
		GatewayRsp rsp;
		if (session.authsvr.sub_type == 5)
            rsp = GatewayAgent.request(req, vpn_host, vpn_port, vpn_sni, session.username, session.password);
		else
		    rsp = GatewayAgent.request(req, vpn_host, vpn_port, vpn_sni);

		return rsp.errcode==0;
	}
	/**
	 * 获取基础用户数据
	 */
	public static GatewayRsp getUserdata(String vpn_host, int vpn_port, String vpn_sni, SPLiteBundle extras) {
		// 获取基础用户数据
		GetUserDataReq req=new GetUserDataReq();
		req.putExtra(extras);
		
		GatewayRsp rsp=GatewayAgent.request(req, vpn_host, vpn_port, vpn_sni);
		if (rsp.errcode==0&&rsp.json!=null) {
			SPUserDataInfo ud=new SPUserDataInfo();
			try {
				// Resolves the vpn_host argument; if resolution fails, vpn_ip keeps its default
				// value.
				ud.vpn_ip=InetAddress.getByName(vpn_host).getHostAddress();
			} catch (Exception e) {}
			
			ud.userpass= rsp.json.optString("userpass", "");

			// 需要绑定设备时不解析其余数据
			ud.needsBind=rsp.json.optInt("need_bind", 0);
			// When the server asks for binding (need_bind nonzero), only userpass and needsBind
			// are filled and the device must be bound before the rest is read.
			if (0==ud.needsBind) {
				ud.machineid=rsp.json.optString("machineid");
				ud.compress=rsp.json.optInt("compress",0);
				// A missing devtime falls back to the local clock in epoch seconds.
				ud.deviceTime = rsp.json.optLong("devtime", System.currentTimeMillis()/1000);
				ud.userDomain=rsp.json.optString("domain");
				ud.username=rsp.json.optString("username") ;
				ud.userExpires=rsp.json.optInt("expires") ;

				ud.rdpOptimize=rsp.json.optInt("rdp_optimize");
				ud.noBlockHeaderEnabled = rsp.json.optInt("no_block_header_enabled");
				ud.smxEncryptAlgorithm = rsp.json.optString("sm_enc_algo");

				// 绑定的iphost
				JSONArray iphosts = rsp.json.optJSONArray("iphost_list");
				int i;
				if (null != iphosts) {
					for (i=0; i<iphosts.length(); i++) {
						JSONObject iphost = iphosts.optJSONObject(i);
						if (null != iphost) {
							IPHost ih = new IPHost();
							ih.host = iphost.optString("hostname");
							ih.ip = iphost.optString("realip");
							ud.iphosts.add(ih);
						}
					}
				}
							
				// 应用服务列表
				JSONArray svclist=rsp.json.optJSONArray("servicelist");
				if (svclist!=null) {
					for (i=0; i<svclist.length(); i++) {
						JSONObject jsvc=svclist.optJSONObject(i);
						if (null == jsvc) continue;
						// Services are sorted by access value: 1 goes to the NC list, 0 and 4 go
						// to the proxy list, and any other value is dropped.
						SPServiceInfo s = GatewayMsgParser.parseService(jsvc, ud.rdpOptimize!=0);
						if (s.access==1) {
							ud.ncSvcList.add(s);
						}
						else if (s.access==0||s.access==4)
							ud.proxySvcList.add(s);
					}
				}

				JSONArray ha_line = rsp.json.optJSONArray("ha_line");
				if (null != ha_line) {
					for (i = 0; i < ha_line.length(); ++i) {
						JSONObject item = ha_line.optJSONObject(i);
						if (null != item) {
							SPLoadItem loaditem = new SPLoadItem();
							loaditem.host = item.optString("ip", "");
							loaditem.port = item.optInt("port", 0);
							loaditem.load = item.optInt("load", 0);
							ud.loads.add(loaditem);
						}
					}
				}
				// The policy reads its fields from the whole reply object, not from a sub-object.
				ud.policy.parseFromJSON(rsp.json);
			}
			rsp.setData(ud);
		}
		return rsp;
	}

    /**
     * The caller owns the link and must have it open; this method neither opens nor closes it.
     */
    public static GatewayRsp ncAuthorize(GatewayLink link, byte[] ticket, String username) {
        NCConnReq ncreq=new NCConnReq(ticket, username);
        GatewayRsp rsp=GatewayAgent.request(link, ncreq);
        if (rsp.errcode==0) {
            int i;
            SPNCIFConfigInfo nccfg=new SPNCIFConfigInfo();
            // Fields are read positionally from the TLV, so this order must match the reply layout
            // exactly. Each list is a count followed by that many strings, so a DNS count of 2
            // reads two strings.
            nccfg.ipaddr=rsp.tlv.getStr();
            nccfg.dns=new String[rsp.tlv.getInt()];
            for (i=0; i<nccfg.dns.length; i++) nccfg.dns[i]=rsp.tlv.getStr();
            nccfg.wins=new String[rsp.tlv.getInt()];
            for (i=0; i<nccfg.wins.length; i++) nccfg.wins[i]=rsp.tlv.getStr();

            // Each route is a pair of strings read back to back.
            nccfg.routes=new String[rsp.tlv.getInt()][];
            for (i=0; i<nccfg.routes.length; i++) {
                nccfg.routes[i]=new String[2];
                nccfg.routes[i][0]=rsp.tlv.getStr();
                nccfg.routes[i][1]=rsp.tlv.getStr();
            }
            nccfg.routeOpt=rsp.tlv.getInt();
            nccfg.routeAuto=(0!=rsp.tlv.getInt());
            nccfg.dns_suffix=rsp.tlv.getStr();
            rsp.setData(nccfg);
        }
        return rsp;
    }

	/**
	 * 注销登录
	 * @param ticket		登录凭证
	 * @param ticketstr	登录凭证
	 */
	public static void logout(String vpn_host, int vpn_port, String vpn_sni, byte[] ticket, String ticketstr) {
		// The result is ignored, so callers get no indication whether the logout reached the
		// gateway.
		GatewayReq req = new GatewayReq(GatewayAgent.VPN_LOGOUT);
		req.ticket=ticket;
		req.ticketstr=ticketstr;
		req.data.put("hostcheck_result", 0);
		GatewayAgent.request(req, vpn_host, vpn_port, vpn_sni);
	}
	
	/**
	 * 心跳
	 * @return	成功返回true，否则返回false
	 */
	public static boolean heartbeat(String vpn_host, int vpn_port, String vpn_sni) {
		GatewayReq req = new GatewayReq(GatewayAgent.VPN_HEARTBEAT);
		// Sends only the tag with no payload; success means error code 0, after GatewayAgent's
		// retries.
		GatewayRsp rsp=GatewayAgent.request(req, vpn_host, vpn_port, vpn_sni);
		return rsp.errcode==0;
	}
	
	/**
	 * 更新客户端信息，绑定信息
	 * @return	成功返回true，否则返回false
	 */
	public static boolean putHostbind(String vpn_host, int vpn_port, String vpn_sni) {
		// Any nonzero error code, including a connection failure reported by GatewayAgent, gives
		// false.
		PutHostBind req = new PutHostBind();
		GatewayRsp rsp=GatewayAgent.request(req, vpn_host, vpn_port, vpn_sni);
		return rsp.errcode==0;
	}
}
