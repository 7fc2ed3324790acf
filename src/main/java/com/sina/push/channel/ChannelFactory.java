/*
 * Creates a new Channel on each call for any type that PushSettings supports. An unsupported type
 * is logged and gives null, so callers must check for null.
 */
package com.sina.push.channel;

import com.sina.push.datacenter.PushSettings;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.LogUtil;

/**
 * 按通道类型（0为1004，1为1104）创建通道，不支持的类型返回null
 */
public class ChannelFactory {

    public static Channel createChannel(SinaPushService service, int type) {
        if (!PushSettings.isSupportedType(type)) {
            LogUtil.error("ChannelFactory: unsupported channel type " + type);
            return null;
        }
        return new Channel(service, type);
    }
}
