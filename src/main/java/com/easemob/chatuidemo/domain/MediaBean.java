/*
 * Holds one media resource (a type code, save path, size and name) plus two UI flags, clickable
 * and chosen, and lets it pass between Android components as a Parcelable. writeToParcel and the
 * Parcel constructor must keep the same field order, because CREATOR rebuilds each instance
 * through that constructor.
 */
package com.easemob.chatuidemo.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaBean implements Parcelable {

    /**
     * Meant to hold one of the Type constants, but nothing here checks the value.
     */
    private int mResType;
    private String mSavePath;
    private int mResSize;
    private String mResName;

    /**
     * Starts true for a newly built instance; a copy rebuilt from a parcel takes whatever value
     * was written.
     */
    private boolean isClickable = true;
    private boolean isChoiced;

    public MediaBean(int resType, String savePath, int resSize, String resName) {
        mResType = resType;
        mSavePath = savePath;
        mResSize = resSize;
        mResName = resName;
    }

    /**
     * Reads in exactly the order writeToParcel writes: int, string, int, string, byte, byte.
     * Reordering one side without the other shifts every later field.
     */
    protected MediaBean(Parcel in) {
        mResType = in.readInt();
        mSavePath = in.readString();
        mResSize = in.readInt();
        mResName = in.readString();
        // Booleans cross the parcel as single bytes, and any nonzero byte reads back as true.
        isClickable = in.readByte() != 0;
        isChoiced = in.readByte() != 0;
    }

    public static final Creator<MediaBean> CREATOR = new Creator<MediaBean>() {
        @Override
        public MediaBean createFromParcel(Parcel in) {
            return new MediaBean(in);
        }

        @Override
        public MediaBean[] newArray(int size) {
            return new MediaBean[size];
        }
    };

    public String getSavePath() {
        return mSavePath;
    }

    public void setSavePath(String savePath) {
        mSavePath = savePath;
    }

    public int getResSize() {
        return mResSize;
    }

    public void setResSize(int resSize) {
        mResSize = resSize;
    }

    public String getResName() {
        return mResName;
    }

    public void setResName(String resName) {
        mResName = resName;
    }

    public int getResType() {
        return mResType;
    }

    public void setResType(int resType) {
        mResType = resType;
    }

    public boolean isClickable() {
        return isClickable;
    }

    public void setClickable(boolean clickable) {
        isClickable = clickable;
    }

    public boolean isChoiced() {
        return isChoiced;
    }

    public void setChoiced(boolean choiced) {
        isChoiced = choiced;
    }

    @Override
    public String toString() {
        return "MediaBean{" +
                "mResType=" + mResType +
                ", mSavePath='" + mSavePath + '\'' +
                ", mResSize=" + mResSize +
                ", mResName='" + mResName + '\'' +
                ", isClickable=" + isClickable +
                ", isChoiced=" + isChoiced +
                '}';
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mResType);
        dest.writeString(mSavePath);
        dest.writeInt(mResSize);
        dest.writeString(mResName);
        dest.writeByte((byte) (isClickable ? 1 : 0));
        dest.writeByte((byte) (isChoiced ? 1 : 0));
    }

    /**
     * Integer codes for mResType. UNKNOW (-1) lies outside the 0–3 range used by the known kinds.
     */
    public static class Type {
        public static final int FILE = 0;
        public static final int AUDIO = 1;
        public static final int IMAGE = 2;
        public static final int VIDEO = 3;

        public static final int UNKNOW = -1;
    }
}
