/*
 * Holds a registration reply as three strings, result, connection type and gdid, all null until
 * set and stored without parsing.
 */
package com.sina.push.response;

/**
 * GDID注册结果
 */
public class RegisterResult {

    private String result;
    private String connType;
    private String gdid;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getConnType() {
        return connType;
    }

    public void setConnType(String connType) {
        this.connType = connType;
    }

    public String getGdid() {
        return gdid;
    }

    public void setGdid(String gdid) {
        this.gdid = gdid;
    }
}
