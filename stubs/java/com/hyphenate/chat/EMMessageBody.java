// Stand-in for the Hyphenate (Easemob) chat SDK: the content part of a message.
package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EMMessageBody {

    abstract JSONObject toJson() throws JSONException;

    static EMMessageBody fromJson(EMMessage.Type type, JSONObject json) {
        if (json == null) {
            return null;
        }
        switch (type) {
            case TXT:
                return new EMTextMessageBody(json.optString("text"));
            case IMAGE:
                EMImageMessageBody image = new EMImageMessageBody();
                image.readJson(json);
                image.thumbnailUrl = json.optString("thumbnailUrl", null);
                return image;
            case FILE:
                EMNormalFileMessageBody file = new EMNormalFileMessageBody();
                file.readJson(json);
                file.fileSize = json.optLong("fileSize");
                return file;
            default:
                return new EMTextMessageBody(json.optString("text"));
        }
    }
}
