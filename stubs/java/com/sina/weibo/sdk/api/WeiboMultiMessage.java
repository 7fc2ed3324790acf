// Stand-in for the Weibo SDK's api.WeiboMultiMessage: what one share carries.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

    public ImageObject imageObject;
    public BaseMediaObject mediaObject;
}
