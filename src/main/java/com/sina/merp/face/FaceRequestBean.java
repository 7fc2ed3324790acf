/*
 * Carries a face request's parameters across an Intent as a Parcelable: action, the jsSuccess and
 * jsFail strings, upload URL, button flag and similarity threshold. The capture screen reads its
 * action, upload URL and threshold.
 */
package com.sina.merp.face;

import android.os.Parcel;
import android.os.Parcelable;

public class FaceRequestBean implements Parcelable {

    /**
     * action : check 验证 ，registration 注册
     * jsSuccess : upLoadSuccess
     * jsFail : upLoadFail
     * uploadUrl : 上传地址
     * isHideBtnOther : true隐藏按钮，false显示按钮
     */

    private String action;
    private String jsSuccess;
    private String jsFail;
    private String uploadUrl;
    /**
     * Held as a String rather than a boolean; per the comment above, it carries true or false as
     * text.
     */
    private String isHideBtnOther;
    private int passNum; // 相似度通过阈值

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding or reordering a field
     * means changing both methods together, or values land in the wrong fields.
     */
    protected FaceRequestBean(Parcel in) {
        action = in.readString();
        jsSuccess = in.readString();
        jsFail = in.readString();
        uploadUrl = in.readString();
        isHideBtnOther = in.readString();
        passNum = in.readInt();
    }

    /**
     * Required by the Parcelable contract; Android uses it to rebuild the bean on the receiving
     * side, as when initConfig calls getParcelable.
     */
    public static final Creator<FaceRequestBean> CREATOR = new Creator<FaceRequestBean>() {
        @Override
        public FaceRequestBean createFromParcel(Parcel in) {
            return new FaceRequestBean(in);
        }

        @Override
        public FaceRequestBean[] newArray(int size) {
            return new FaceRequestBean[size];
        }
    };

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getJsSuccess() {
        return jsSuccess;
    }

    public void setJsSuccess(String jsSuccess) {
        this.jsSuccess = jsSuccess;
    }

    public String getJsFail() {
        return jsFail;
    }

    public void setJsFail(String jsFail) {
        this.jsFail = jsFail;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getIsHideBtnOther() {
        return isHideBtnOther;
    }

    public void setIsHideBtnOther(String isHideBtnOther) {
        this.isHideBtnOther = isHideBtnOther;
    }

    public int getPassNum() {
        return passNum;
    }

    public void setPassNum(int passNum) {
        this.passNum = passNum;
    }

    /**
     * Zero because the bean holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(action);
        dest.writeString(jsSuccess);
        dest.writeString(jsFail);
        dest.writeString(uploadUrl);
        dest.writeString(isHideBtnOther);
        dest.writeInt(passNum);
    }
}
