/*
 * Holds the QR-code login data read from a JSON object.
 */
package com.garvira.sportal.entry;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * 扫码登录的二维码信息。
 */
public class SPAuthQRCodeInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String token = "";
    public String sid = "";
    public String qrcode_data = "";
    public String qrcode_url = "";

    /**
     * Missing keys become "", so every field is non-null after parse; a null json throws.
     */
    public void parse(JSONObject json) {
        token = json.optString("token", "");
        sid = json.optString("sid", "");
        qrcode_data = json.optString("qrcode_data", "");
        qrcode_url = json.optString("qrcode_url", "");
    }
}
