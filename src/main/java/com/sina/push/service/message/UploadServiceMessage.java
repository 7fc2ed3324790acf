/*
 * Wraps an upload for the send queue; DataHandler matches this class and passes the held message
 * to upload.
 */
package com.sina.push.service.message;

import com.sina.push.message.UploadMessage;

public class UploadServiceMessage extends ServiceMessage {

    private UploadMessage message;

    @Override
    public int getType() {
        return TYPE_UPLOAD;
    }

    public UploadMessage getMessage() {
        return message;
    }

    public void setMessage(UploadMessage message) {
        this.message = message;
    }
}
