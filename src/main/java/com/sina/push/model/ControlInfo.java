/*
 * Parcelable pair of a control type and a value. Both ints are written and read back in the same
 * order.
 */
package com.sina.push.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 透传给应用的控制指令（类型大于100），随广播10004发出
 */
public class ControlInfo implements Parcelable {

    private int type;
    private int value;

    public ControlInfo() {
    }

    /**
     * Reads type and then value. This must mirror writeToParcel, which writes the same two ints in
     * that order.
     */
    protected ControlInfo(Parcel in) {
        type = in.readInt();
        value = in.readInt();
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(value);
    }

    /**
     * Android uses this static CREATOR to rebuild ControlInfo objects and arrays from a Parcel.
     */
    public static final Creator<ControlInfo> CREATOR = new Creator<ControlInfo>() {
        @Override
        public ControlInfo createFromParcel(Parcel in) {
            return new ControlInfo(in);
        }

        @Override
        public ControlInfo[] newArray(int size) {
            return new ControlInfo[size];
        }
    };
}
