package com.sina.vdun.internal.bean;

import android.text.TextUtils;

/**
 * 认证信息的储存类
 */
public class AccessToken {
    private String mAccessToken = "";// Oauth2AccessToken 令牌
    private long mExpiresIn;// 过期时间

    /**
     * 默认构造
     */
    public AccessToken() {
    }

    /**
     * 构造
     * 
     * @param accessToken
     */
    public AccessToken(String accessToken) {
        this.mAccessToken = accessToken;
    }

    /**
     * 构造
     * 
     * @param accessToken
     * @param expriesIn
     */
    public AccessToken(String accessToken, long expriesIn) {
        this.mAccessToken = accessToken;
        setExpiresIn(expriesIn);
    }

    /**
     * 设置 Access Token
     * 
     * @param token
     *            Oauth2AccessToken 令牌
     */
    public void setAccessToken(String token) {
        this.mAccessToken = token;
    }

    /**
     * 拿到Access Token
     * 
     * @return 返回Access Token
     */
    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * 设置超时时间
     * 
     * @param expiresIn
     *            过期时间
     */
    public void setExpiresIn(long expiresIn) {
        // Zero is ignored, so a zero expiry never overwrites an earlier nonzero one.
        // isSessionValid treats an expiry of 0 as never expiring.
        if (expiresIn != 0) {
            this.mExpiresIn = expiresIn;
        }
    }

    /**
     * 拿到超时时间
     * 
     * @return 返回超时时间
     */
    public long getExpiresIn() {
        return mExpiresIn;
    }

    /**
     * 验证是否过期
     * 
     * @return false：过期；true：没过期
     */
    public boolean isSessionValid() {
        // mExpiresIn is in seconds and is scaled to milliseconds before the clock comparison:
        // 1700000000 becomes 1700000000000. An empty token is always invalid.
        return (!TextUtils.isEmpty(mAccessToken))
                && (mExpiresIn == 0
                        || (System.currentTimeMillis() < mExpiresIn * 1000));
    }
}
