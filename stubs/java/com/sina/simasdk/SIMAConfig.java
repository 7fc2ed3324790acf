// Stand-in for the Sina SIMA analytics SDK's SIMAConfig: the keys, user and device the events are reported under.
package com.sina.simasdk;

public class SIMAConfig {

    String pk;
    String uk;
    String appKey;
    boolean debug;
    String uid;
    String ext;
    String deviceid;

    public SIMAConfig setPk(String pk) {
        this.pk = pk;
        return this;
    }

    public SIMAConfig setUk(String uk) {
        this.uk = uk;
        return this;
    }

    public SIMAConfig setAppKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public SIMAConfig setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public SIMAConfig setUid(String uid) {
        this.uid = uid;
        return this;
    }

    public SIMAConfig setExt(String ext) {
        this.ext = ext;
        return this;
    }

    public SIMAConfig setDeviceid(String deviceid) {
        this.deviceid = deviceid;
        return this;
    }
}
