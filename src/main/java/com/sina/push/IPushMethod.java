/*
 * Declares what an app can call on the push SDK: channel setup and switching, user switching, data
 * upload, logging switches and identifier reads.
 */
package com.sina.push;

/**
 * 推送SDK对应用开放的接口
 */
public interface IPushMethod {

    void initPushChannel(String... channelConfParam);

    String getGdid();

    void switchUser(String gsid, String uid);

    void close();

    void switchChannelTo(String... channelConfParam);

    void setPushLoggable(boolean loggable);

    void sendUploadData(byte[] uploadData);

    void refreshConnection();

    String getGwid();

    void setLogEnabled(boolean enabled);
}
