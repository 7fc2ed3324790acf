/*
 * Parcelable holder for one downstream packet as a byte array, written and read as a single array.
 */
package com.sina.push.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * wesync下行数据，随广播10005发给应用
 */
public class WesyncData implements Parcelable {

    private byte[] packet;

    public WesyncData() {
    }

    protected WesyncData(Parcel in) {
        // createByteArray is the read side of writeByteArray, and a null packet written there
        // comes back as null.
        packet = in.createByteArray();
    }

    public byte[] getPacket() {
        return packet;
    }

    public void setPacket(byte[] packet) {
        this.packet = packet;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole array is written, length included, so the reader can rebuild it without
        // knowing its size ahead of time.
        dest.writeByteArray(packet);
    }

    public static final Creator<WesyncData> CREATOR = new Creator<WesyncData>() {
        @Override
        public WesyncData createFromParcel(Parcel in) {
            return new WesyncData(in);
        }

        @Override
        public WesyncData[] newArray(int size) {
            return new WesyncData[size];
        }
    };
}
