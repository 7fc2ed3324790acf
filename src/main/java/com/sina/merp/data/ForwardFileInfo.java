/*
 * Carries the details of a file message (body, id, name, secret, local and remote locations) as a
 * Parcelable, so it can be passed between Android components in an Intent or Bundle. writeToParcel
 * and CREATOR must handle the six strings in the same order.
 */
package com.sina.merp.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ForwardFileInfo implements Parcelable {
	private String msgBody;						/* 文件消息body */
	private String fileId;
	private String fileName;
	private String fileSecret;					/* 文件secret */
	private String fileLocalUrl;
	private String fileRemoteUrl;
	
	public String getMsgBody() {
		return msgBody;
	}
	public void setMsgBody(String msgBody) {
		this.msgBody = msgBody;
	}
	public String getFileId() {
		return fileId;
	}
	public void setFileId(String fileId) {
		this.fileId = fileId;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getFileSecret() {
		return fileSecret;
	}
	public void setFileSecret(String fileSecret) {
		this.fileSecret = fileSecret;
	}
	public String getFileLocalUrl() {
		return fileLocalUrl;
	}
	public void setFileLocalUrl(String fileLocalUrl) {
		this.fileLocalUrl = fileLocalUrl;
	}
	public String getFileRemoteUrl() {
		return fileRemoteUrl;
	}
	public void setFileRemoteUrl(String fileRemoteUrl) {
		this.fileRemoteUrl = fileRemoteUrl;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(msgBody);
        parcel.writeString(fileId);
        parcel.writeString(fileName);
        parcel.writeString(fileSecret);
        parcel.writeString(fileLocalUrl);
        parcel.writeString(fileRemoteUrl);
		
	}
	
	/**
	 * Android finds this through a static field that must be named CREATOR; it rebuilds the object
	 * by filling a new instance's private fields.
	 */
	public static final Parcelable.Creator<ForwardFileInfo> CREATOR  
    = new Parcelable.Creator<ForwardFileInfo>() {  
 @Override  
 public ForwardFileInfo createFromParcel(Parcel in) {  
	 ForwardFileInfo mForwardFileInfo = new ForwardFileInfo(); 
	 mForwardFileInfo.msgBody = in.readString();
	 mForwardFileInfo.fileId = in.readString();
	 mForwardFileInfo.fileName = in.readString();
	 mForwardFileInfo.fileSecret = in.readString();
	 mForwardFileInfo.fileLocalUrl = in.readString();
	 mForwardFileInfo.fileRemoteUrl = in.readString();
  return mForwardFileInfo;  
 }  
  
 @Override  
 public ForwardFileInfo[] newArray(int size) {  
  return new ForwardFileInfo[size];  
 }  
};  

}
