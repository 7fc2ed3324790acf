/*
 * Base for messages passed inside the service: each subclass returns one fixed type code, and all
 * share an optional app id.
 */
package com.sina.push.service.message;

/**
 * 服务内部排队处理的消息
 */
public abstract class ServiceMessage {

    /**
     * The codes run from 1001 to 1009 with no gaps or repeats, so each one identifies one
     * subclass.
     */
    public static final int TYPE_AID = 1001;
    public static final int TYPE_PUSH = 1002;
    public static final int TYPE_GDID = 1003;
    public static final int TYPE_UPLOAD = 1004;
    public static final int TYPE_BUSINESS = 1005;
    public static final int TYPE_CLICK_FEEDBACK = 1006;
    public static final int TYPE_DELETE_FEEDBACK = 1007;
    public static final int TYPE_HEARTBEAT = 1008;
    public static final int TYPE_SMART_HEARTBEAT = 1009;

    private String appId;

    public abstract int getType();

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
