/*
 * Sends tagged request messages to the VPN gateway and reads back length-prefixed replies as
 * GatewayRsp objects. The synchronous entry point assigns a request id and fills any missing host,
 * port or SNI from PortalSession. It then tries up to three times over a fresh GatewayLink,
 * optionally installing a client certificate first. request(link, req) does the wire exchange: it
 * writes the built request, reads a 12-byte header of tag, length and error code, then reads the
 * body into a buffer that grows as needed. The asynchronous variant runs the same call on a new
 * thread and reports through OnResponser.
 */
package com.garvira.sportal.gateway;

import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.gateway.msg.SacMsg;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.service.PortalSession;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

public class GatewayAgent {
	/**
	 * Request tags; the reply tag must equal the request tag once its top bit is masked off.
	 */
	public static final int VPN_PROXY_ACCESS		= 0x01000001;	// 动态路由
	public static final int VPN_NC_ACCESS			= 0x01000002;	// NC路由
	public static final int VPN_PRD_DATA			= 0x0100000A;	// 专线代理
	
	public static final int VPN_PASSWORD_INIT		= 0x0200041A;	// 初始化口令
	public static final int VPN_PASSWORD_UPDATE     = 0x0200041E;	// 更新用户口令
	public static final int VPN_PASSWORD_WILL_OVERDUE      = 0x02000429;	// 口令到期

	public static final int VPN_APPLY_USER_CERT                    = 	0x13000F;
	public static final int VPN_DOWNLOAD_USER_CERT                =     0x130011;
	public static final int VPN_DOWNLOAD_USER_CERT_STATUS          = 	0x130020;

	public static final int VPN_GET_PORTAL			= 0x02000202;	// 获取Portal
	public static final int VPN_LOGIN				= 0x02000203;	// 认证
	public static final int VPN_LOGIN_CHOICE        = 0x02000204;

	public static final int VPN_PUT_HOSTBIND		= 0x02000206;	// 主机信息绑定
	public static final int VPN_GET_USERDATA		= 0x02000205;	// 获取路由/代理基础数据
	public static final int VPN_LOGOUT				= 0x02000207;	// 注销
	public static final int VPN_APPLY_SERVICE		= 0x02000208;	// 应用服务激活请求
	public static final int VPN_DELETE_SERVICE		= 0x02000209;	// 应用服务删除请求，即去激活
	public static final int VPN_HEARTBEAT			= 0x0200020A;	// 心跳
	public static final int VPN_UPDATE_PASSWD_JSON  = 0x0200020B;   // 系统口令修改请求
    public static final int VPN_SMS_SEND            = 0x0200020C;   // 发送短信验证码
    public static final int VPN_SMS_VALIDATION      = 0x0200020D;   // 短信验证码校验
    public static final int VPN_SUB_AUTH            = 0x0200020E;   //  多种方式的认证
    public static final int VPN_QUERY_APP_LIST      = 0x0200020F;   //  获取应用列表
    public static final int VPN_QUERY_APP_COMMENT   = 0x02000210;   //  获取应用备注列表

	public static final int VPN_WOL                 = 0x0200001B; //  模拟唤醒请求
    /**
     * Shared id source; incrementAndGet starts from 1, so the first id handed out is 2, and 0 is
     * never produced, which request() uses as the "unassigned" marker.
     */
    private static final AtomicLong REQ_SEED=new AtomicLong(1);
    private static class VPNRequestTask implements Runnable {
        GatewayReq req;
        OnResponser responser;

        public VPNRequestTask(GatewayReq req, OnResponser listener) {
            this.req = req; responser = listener;
        }

        @Override
        public void run() {
            // Passes null and 0 so host, port and SNI all come from PortalSession.
            GatewayRsp rsp = request(req, null, 0, null);
            if (null != responser) {
                responser.onAgentResponse(rsp);
            }
        }
    }

	/**
	 * 请求网关单元
	 * @param req		请求信息
	 * @return		网关响应
	 */
	public static GatewayRsp request(GatewayReq req, String vpn_host, int vpn_port, String vpn_sni) {
	    return request(req, vpn_host, vpn_port, vpn_sni, null, null);
    }

	public static GatewayRsp request(GatewayReq req, String vpn_host, int vpn_port, String vpn_sni, String certbase64, String certpassw) {
		// Ids preset by the caller are kept, so a caller can match the response to an id it
		// already holds.
		if (0L==req.reqid) req.reqid=REQ_SEED.incrementAndGet();
        if (TextUtils.isEmpty(vpn_host)) vpn_host = PortalSession.vpnHost();
        if (vpn_port <1) vpn_port = PortalSession.vpnPort();
        if (TextUtils.isEmpty(vpn_sni)) vpn_sni = PortalSession.vpnSNI();

		GatewayRsp rsp=null;
	    GatewayLink link=new GatewayLink();
	    for (int i=0; i<3; i++) {
            if (!TextUtils.isEmpty(certbase64)) {
                // The certificate is installed again before every attempt; a nonzero result ends
                // the loop at once with a fixed error response.
                int code = SPLibBridge.setSSLCertificate(certbase64, certpassw);
                if (0 != code) {
                    rsp=new GatewayRsp(req.reqid);
                    rsp.errcode=33555492;
                    rsp.errmsg=GatewayErrorText.getErrMsg(rsp.errcode);
                    break;
                }
            }
            // An attempt whose open fails leaves rsp untouched and simply moves on to the next
            // attempt. A response ends the loop unless it still carries the default error code
            // that request(link, req) uses when nothing valid was read.
            if (link.open(vpn_host, vpn_port, vpn_sni, !TextUtils.isEmpty(certbase64))) {
    			rsp=request(link,req);
    			link.close();
    			if (rsp.errcode!=268435455) break;
    		}
	    }
	    // Reached only when no attempt produced a response, for example all three opens failed.
	    if (rsp==null) {
	        rsp=new GatewayRsp(req.reqid);
	        rsp.errcode=268435443;
	        rsp.errmsg=GatewayErrorText.getErrMsg(rsp.errcode);
	    }
		return rsp;
	}

    public static interface OnResponser {
         void onAgentResponse(GatewayRsp rsp);
    }
    public static long request(GatewayReq req, OnResponser responser) {
        // Always overwrites any existing id, unlike the synchronous path, and returns it so the
        // caller can pair it with the later callback.
        req.reqid=REQ_SEED.incrementAndGet();
        new Thread(new VPNRequestTask(req, responser)).start();
        return req.reqid;
    }
	/**
	 * 请求网关单元
	 * @param link	网关链路
	 * @param req		请求信息
	 * @return		网关响应
	 */
	public static GatewayRsp request(GatewayLink link, GatewayReq req) {
        SPNetUtil.networkOnMainThread();

        // Starts from the default error code, so any early exit that sets nothing else makes the
        // outer loop retry.
        GatewayRsp rsp=new GatewayRsp(req.reqid);
		rsp.reqid=req.reqid;
		//默认错误码
		rsp.errcode=268435455;
		int rblen;
		int offset;
		try {
			ByteBuffer rawbuf=req.build(null);
			link.write(rawbuf.array(), 0, rawbuf.limit());

			((Buffer) rawbuf).clear();
			// 响应头：tag、len、errcode 共12字节
			rblen=link.read(rawbuf.array(),0,12);
			SacMsg tlv = null;
			// A short first read is not retried; fewer than 12 bytes is reported as an error.
			if (rblen==12) {
				tlv = SacMsg.wrap(rawbuf);
				rsp.tag=tlv.getInt();
				rsp.len=tlv.getInt();
				rsp.errcode=tlv.getInt();
				// Masking ignores the top bit of the reply tag, so a reply tag 0x82000203 matches
				// request tag 0x02000203.
				if ((rsp.tag & 0x7fffffff) !=req.tag ) {
					rsp.errcode= 268435441;
					rsp.errmsg=GatewayErrorText.getErrMsg(rsp.errcode);
				}
				else if ( 0!=rsp.errcode ) {
					rsp.errmsg=GatewayErrorText.getErrMsg(rsp.errcode);
				}
				else if (rsp.len<0 || rsp.len>Integer.MAX_VALUE-16) {
					rsp.errcode=268435442;
					rsp.errmsg=GatewayErrorText.getErrMsg(rsp.errcode);
				}
				else {
					// len counts everything after the tag and length fields, and the 4-byte error
					// code is already read, so len 100 leaves 96 bytes and the message ends at
					// byte 108 (len+8). fullsize adds 8 more and is only the cap passed to
					// growBuffer.
					int fullsize=rsp.len+8+8;
					int leftlen=rsp.len-4;
					offset=12;
					// Stops on end of stream (-1); a read of 0 bytes just loops again.
					while (leftlen>0&&rblen!=-1) {
						// The buffer is replaced when full, and tlv is rewrapped so parsing sees
						// the new array.
						if (offset>=rawbuf.capacity()) {
							rawbuf=growBuffer(rawbuf, offset, fullsize);
							tlv = SacMsg.wrap(rawbuf);
						}
						// Each read is capped by the bytes still missing and by the room left in
						// the buffer.
						rblen=link.read(rawbuf.array(), offset, Math.min(leftlen, rawbuf.capacity()-offset));
						if (rblen!=-1) {
							leftlen-=rblen;
							offset+=rblen;
						}
					}
					
					// A stream that ended early, or a buffer smaller than the whole message, is
					// reported as an error instead of being parsed.
					if (leftlen>0 || rawbuf.capacity()<rsp.len+8) {
						rsp.errcode=268435442;
						rsp.errmsg=GatewayErrorText.getErrMsg(rsp.errcode);
					}
					else {
						((Buffer) rawbuf).limit(rsp.len+8);
						// The limit set just above makes the parser stop at the message end,
						// len+8.
						rsp.parse(tlv, req.isJSON());
					}
				}
			}
			else {
				rsp.errcode=268435442;
				rsp.errmsg=GatewayErrorText.getErrMsg(rsp.errcode);
			}			
		} 
		catch (Exception e) {
		    PLog.i(e.getLocalizedMessage());
		    PLog.v(e);
			// Keeps any tag and error code already read from the header; a header that said
			// success is turned back into the default code so the outer loop retries.
			if (rsp.tag==0) rsp.tag=req.tag;
			if (rsp.errcode==0) rsp.errcode=268435455;
			rsp.errmsg=e.getMessage();
		}
		return rsp;
	}

	private static ByteBuffer growBuffer(ByteBuffer buf, int used, int fullsize) {
		// Doubles the capacity but never exceeds fullsize; long math keeps 2*capacity from
		// overflowing. For capacity 4096 and fullsize 10016, the first growth gives 8192 and the
		// next gives 10016.
		int size=(int) Math.min((long) fullsize, Math.max(2L*buf.capacity(), 12L));
		ByteBuffer nb=ByteBuffer.allocate(size);
		System.arraycopy(buf.array(), 0, nb.array(), 0, used);
		((Buffer) nb).position(12);
		return nb;
	}
}
