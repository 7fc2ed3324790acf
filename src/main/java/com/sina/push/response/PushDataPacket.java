/*
 * Bundles one parsed push message: the source JSON, message id, app id, display data, action list
 * and string extras. It implements Parcelable so it can travel in an Intent. writeToParcel and the
 * Parcel constructor must keep the same field order, and CREATOR links the two. isHandleByApp
 * decides from the display data whether the app or the SDK shows the message.
 */
package com.sina.push.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 解析后的推送数据，通过广播交给应用
 */
public class PushDataPacket implements Parcelable {

    private String srcJson;
    private String msgID;
    private int appID;
    private MPS mps;
    /**
     * Declared as ArrayList and HashMap rather than interfaces, because writeSerializable takes
     * Serializable values and the Parcel constructor casts back to exactly these classes.
     */
    private ArrayList<ACTS> acts = new ArrayList<ACTS>();
    private HashMap<String, String> extras = new HashMap<String, String>();

    public PushDataPacket() {
    }

    @SuppressWarnings("unchecked")
    protected PushDataPacket(Parcel in) {
        srcJson = in.readString();
        msgID = in.readString();
        appID = in.readInt();
        mps = (MPS) in.readSerializable();
        acts = (ArrayList<ACTS>) in.readSerializable();
        extras = (HashMap<String, String>) in.readSerializable();
    }

    public String getSrcJson() {
        return srcJson;
    }

    public void setSrcJson(String srcJson) {
        this.srcJson = srcJson;
    }

    public String getMsgID() {
        return msgID;
    }

    public void setMsgID(String msgID) {
        this.msgID = msgID;
    }

    public int getAppID() {
        return appID;
    }

    public void setAppID(int appID) {
        this.appID = appID;
    }

    public MPS getMPS() {
        return mps;
    }

    public void setMPS(MPS mps) {
        this.mps = mps;
    }

    /**
     * Returns the live list, so changes made by callers alter this packet.
     */
    public List<ACTS> getActs() {
        return acts;
    }

    public void addActs(ACTS act) {
        acts.add(act);
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public void putExtra(String key, String value) {
        extras.put(key, value);
    }

    /**
     * mps的display为"1"时由SDK自己弹出通知，其余情况交给应用处理
     */
    public boolean isHandleByApp() {
        // True when there is no display data or display is anything but "1", e.g. null, "0" or
        // "2".
        return mps == null || !"1".equals(mps.getDisplay());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are zero.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(srcJson);
        dest.writeString(msgID);
        dest.writeInt(appID);
        dest.writeSerializable(mps);
        dest.writeSerializable(acts);
        dest.writeSerializable(extras);
    }

    public static final Creator<PushDataPacket> CREATOR = new Creator<PushDataPacket>() {
        @Override
        public PushDataPacket createFromParcel(Parcel in) {
            return new PushDataPacket(in);
        }

        @Override
        public PushDataPacket[] newArray(int size) {
            return new PushDataPacket[size];
        }
    };

    @Override
    public String toString() {
        return "PushDataPacket[msgID=" + msgID + ",appID=" + appID + "," + mps + ",acts=" + acts + ",extras=" + extras + "]";
    }
}
