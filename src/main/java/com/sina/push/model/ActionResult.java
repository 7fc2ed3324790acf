/*
 * Parcelable pair of an action name and an integer result code. It is written to and read back
 * from a Parcel in the same fixed order: the string first, then the int.
 */
package com.sina.push.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 通道操作（openChannel/SwitchUser）的结果，随广播10008发给应用
 */
public class ActionResult implements Parcelable {

    private String action;
    private int resultCode;

    public ActionResult() {
    }

    /**
     * The read order must match writeToParcel exactly. Swapping the two reads would misread every
     * field.
     */
    protected ActionResult(Parcel in) {
        action = in.readString();
        resultCode = in.readInt();
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null action is written as a null string and comes back as null on the other side.
        dest.writeString(action);
        dest.writeInt(resultCode);
    }

    /**
     * Android rebuilds ActionResult objects from a Parcel through this static field; the name
     * CREATOR is required.
     */
    public static final Creator<ActionResult> CREATOR = new Creator<ActionResult>() {
        @Override
        public ActionResult createFromParcel(Parcel in) {
            return new ActionResult(in);
        }

        @Override
        public ActionResult[] newArray(int size) {
            return new ActionResult[size];
        }
    };

    @Override
    public String toString() {
        return "ActionResult[action=" + action + ",resultCode=" + resultCode + "]";
    }
}
