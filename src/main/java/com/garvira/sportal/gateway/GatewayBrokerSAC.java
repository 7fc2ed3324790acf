/*
 * Wraps two QR-code gateway messages into typed SPMsgRsp results. Each method builds a request
 * with id 0 so that GatewayBroker assigns one, sends it and copies the errcode across. It fills in
 * an SPAuthQRCodeInfo only when errcode is 0 and the answer has data.
 */
package com.garvira.sportal.gateway;

import com.garvira.sportal.entry.SPAuthQRCodeInfo;
import com.garvira.sportal.entry.SPMsgRsp;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;

/**
 * SAC网关请求
 */
public class GatewayBrokerSAC {

    /**
     * 获取二维码数据
     */
    public static SPMsgRsp<SPAuthQRCodeInfo> qrcodeGet(String vpn_host, int vpn_port) {
        SPMsgRsp<SPAuthQRCodeInfo> rsp = new SPMsgRsp<>();
        GatewayReq msgreq = new GatewayReq(0);
        msgreq.msgid = GatewayBroker.SP_MSG_VPN_SAC_QRCODE_GET;
        GatewayRsp msgrsp = GatewayBroker.request(msgreq, vpn_host, vpn_port);
        // On any error only errcode is set; setData is never called, so this method leaves the
        // data unset.
        rsp.errcode = msgrsp.errcode;
        if(0 == msgrsp.errcode) {
            if(null != msgrsp.json) {
                SPAuthQRCodeInfo qrcode = new SPAuthQRCodeInfo();
                qrcode.parse(msgrsp.json);
                rsp.setData(qrcode);
            }
        }
        return rsp;
    }

    /**
     * 校验二维码扫描状态
     */
    public static SPMsgRsp<SPAuthQRCodeInfo> qrcodeCheck(String vpn_host, int vpn_port, SPAuthQRCodeInfo qrcode) {
        SPMsgRsp<SPAuthQRCodeInfo> rsp = new SPMsgRsp<>();
        GatewayReq msgreq = new GatewayReq(0);
        msgreq.msgid = GatewayBroker.SP_MSG_VPN_SAC_QRCODE_CHECK;
        // qrcode must not be null; its token names the code whose state is checked.
        msgreq.data.put("token", qrcode.token);
        GatewayRsp msgrsp = GatewayBroker.request(msgreq, vpn_host, vpn_port);
        rsp.errcode = msgrsp.errcode;
        if(0 == msgrsp.errcode) {
            // 二维码扫描校验
            if(null != msgrsp.json) {
                SPAuthQRCodeInfo data = new SPAuthQRCodeInfo();
                data.parse(msgrsp.json);
                // Whatever parse set for these four fields is overwritten with the caller's
                // values, so the result keeps the original sid, data, URL and token next to the
                // freshly parsed fields.
                data.sid = qrcode.sid;
                data.qrcode_data = qrcode.qrcode_data;
                data.qrcode_url = qrcode.qrcode_url;
                data.token = qrcode.token;
                rsp.setData(data);
            }
        }
        return rsp;
    }
}
