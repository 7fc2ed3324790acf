// Stand-in for the Hyphenate (Easemob) chat SDK: the body of a plain file message.
package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class EMNormalFileMessageBody extends EMFileMessageBody {
    long fileSize;

    EMNormalFileMessageBody() {
    }

    public EMNormalFileMessageBody(File file) {
        super(file);
        fileSize = file.length();
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileLength(long length) {
        fileSize = length;
    }

    @Override
    JSONObject toJson() throws JSONException {
        return super.toJson().put("fileSize", fileSize);
    }

    @Override
    public String toString() {
        return "normal file:" + fileName + ",localUrl:" + localUrl + ",remoteUrl:" + remoteUrl + ",file size:" + fileSize;
    }
}
