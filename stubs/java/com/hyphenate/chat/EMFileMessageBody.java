// Stand-in for the Hyphenate (Easemob) chat SDK: the body of a message that carries a file. The
// remote URL names the stored copy of the file; the secret is the share secret a download sends.
package com.hyphenate.chat;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public abstract class EMFileMessageBody extends EMMessageBody implements Parcelable {
    public enum EMDownloadStatus { DOWNLOADING, SUCCESSED, FAILED, PENDING }

    String fileName;
    String localUrl;
    String remoteUrl;
    String secret;
    EMDownloadStatus downloadStatus = EMDownloadStatus.PENDING;

    EMFileMessageBody() {
    }

    EMFileMessageBody(File file) {
        fileName = file.getName();
        localUrl = file.getAbsolutePath();
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public EMDownloadStatus downloadStatus() {
        return downloadStatus;
    }

    void readJson(JSONObject json) {
        fileName = json.optString("fileName", null);
        localUrl = json.optString("localUrl", null);
        remoteUrl = json.optString("remoteUrl", null);
        secret = json.optString("secret", null);
    }

    @Override
    JSONObject toJson() throws JSONException {
        return new JSONObject().put("fileName", fileName).put("localUrl", localUrl)
                .put("remoteUrl", remoteUrl).put("secret", secret);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this instanceof EMImageMessageBody ? "IMAGE" : "FILE");
        try {
            dest.writeString(toJson().toString());
        } catch (JSONException e) {
            dest.writeString("{}");
        }
    }

    public static final Parcelable.Creator<EMFileMessageBody> CREATOR = new Parcelable.Creator<EMFileMessageBody>() {
        @Override
        public EMFileMessageBody createFromParcel(Parcel source) {
            EMMessage.Type type = EMMessage.Type.valueOf(source.readString());
            try {
                return (EMFileMessageBody) EMMessageBody.fromJson(type, new JSONObject(source.readString()));
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public EMFileMessageBody[] newArray(int size) {
            return new EMFileMessageBody[size];
        }
    };
}
