/*
 * Carries one TOTP result: an error code, the token text and a left count, which default to 0,
 * empty and 30.
 */
package com.garvira.sportal.plugin;

public class SPTOtpTokenInfo {
    public int    errcode;
    public String token;
    public int    left;

    public SPTOtpTokenInfo(){
        errcode = 0;
        token   = "";
        left    = 30;
    }

    @Override
    public String toString() {
        return "token=" + token + ", left=" + left;
    }
}
