/*
 * Reads a scanned URL and takes its query parameter d as the code. The host and port come from
 * configuration when it gives them, and otherwise from the URL itself. Returns null when the text
 * is not in that form.
 */
package com.garvira.sportal.plugin;

import android.text.TextUtils;

import java.net.URL;
import java.net.URLDecoder;

public class SPSecIDQRCode {
    public String host;
    public int    port;
    public String code;

    public SPSecIDQRCode() {
        this.host = "";
        this.port = 443;
        this.code = "";
    }

    /**
     * 二维码识别 得到二维码数据
     *
     * 二维码格式: URL, 查询参数 d=$qrcode_raw
     *
     * @param raw_url   扫码原始值
     * @param host      服务器地址 (配置信息)
     * @param port      服务器端口 (配置信息)
     * @return
     *      SPSecIDQRCode 正常情况返回SecIDQRCode对象
     *      null 不是二维码格式
     */
    public static SPSecIDQRCode recognize(String raw_url, String host, int port) {
        // Any failure returns null through the catch below. Such failures include a malformed URL,
        // a URL without a query (getQuery returns null) and a parameter without '='
        // (substring(0,-1) throws).
        try {
            URL url = new URL( raw_url );
            String query = url.getQuery();
            String[] params = query.split("&");
            for(String p : params) {
                int k = p.indexOf( "=" );
                String key = URLDecoder.decode( p.substring(0,k), "UTF-8");
                if (key.equals("d")) {
                    SPSecIDQRCode qrcode = new SPSecIDQRCode();
                    qrcode.host = TextUtils.isEmpty(host) ? url.getHost() : host;
                    // Port precedence: a configured port above 0 wins, then the URL's explicit
                    // port, then 443. For example, configured port 0 with a URL that names port
                    // 8443 gives 8443, and without a port in the URL it gives 443.
                    if (port <=0 ) {
                        // URL未指定端口时 getPort() 返回 -1
                        port = url.getPort()<=0 ? 443 : url.getPort();
                    }
                    qrcode.port = port;
                    // Everything after the first '=' is kept and URL-decoded, so the code itself
                    // may contain '='.
                    qrcode.code = URLDecoder.decode( p.substring(k+1), "UTF-8");
                    return qrcode;
                }
            }
        }
        catch(Exception ex) {
            // 不是二维码格式
        }
        return null;
    }
}
