// Stand-in for the Hyphenate (Easemob) chat SDK: one chat message with its body and attributes.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMError;
import com.hyphenate.exceptions.HyphenateException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class EMMessage {
    public enum Type { TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD }

    public enum ChatType { Chat, GroupChat, ChatRoom }

    public enum Direct { SEND, RECEIVE }

    public enum Status { SUCCESS, FAIL, INPROGRESS, CREATE }

    String msgId;
    String from;
    String to;
    long msgTime;
    Type type;
    ChatType chatType = ChatType.Chat;
    Direct direct;
    Status status = Status.CREATE;
    boolean unread;
    boolean acked;
    EMMessageBody body;
    final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
    EMCallBack callback;

    EMMessage(Type type, Direct direct) {
        this.type = type;
        this.direct = direct;
        this.msgId = UUID.randomUUID().toString().replace("-", "");
        this.msgTime = nextTime();
    }

    private static long lastTime;

    // Times of messages made here rise strictly, so they keep their order in the store.
    private static synchronized long nextTime() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    public static EMMessage createSendMessage(Type type) {
        EMMessage message = new EMMessage(type, Direct.SEND);
        message.from = EMClient.getInstance().getCurrentUser();
        return message;
    }

    public static EMMessage createReceiveMessage(Type type) {
        EMMessage message = new EMMessage(type, Direct.RECEIVE);
        message.to = EMClient.getInstance().getCurrentUser();
        message.unread = true;
        return message;
    }

    public static EMMessage createTxtSendMessage(String content, String username) {
        EMMessage message = createSendMessage(Type.TXT);
        message.addBody(new EMTextMessageBody(content));
        message.setTo(username);
        return message;
    }

    public static EMMessage createFileSendMessage(String filePath, String username) {
        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }
        EMMessage message = createSendMessage(Type.FILE);
        message.addBody(new EMNormalFileMessageBody(file));
        message.setTo(username);
        return message;
    }

    /**
     * sendOriginalImage is ignored in this stub, which builds the same body from the file at
     * imagePath either way; the SDK sends a compressed copy of the image when it is false.
     */
    public static EMMessage createImageSendMessage(String imagePath, boolean sendOriginalImage, String username) {
        File file = new File(imagePath);
        if (!file.exists()) {
            return null;
        }
        EMMessage message = createSendMessage(Type.IMAGE);
        message.addBody(new EMImageMessageBody(file));
        message.setTo(username);
        return message;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public Type getType() {
        return type;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public Direct direct() {
        return direct;
    }

    public Status status() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean isAcked() {
        return acked;
    }

    public EMMessageBody getBody() {
        return body;
    }

    public void addBody(EMMessageBody body) {
        this.body = body;
    }

    /**
     * The other side of the chat: the group for a group message, otherwise the peer.
     */
    public String getUserName() {
        if (chatType != ChatType.Chat || direct == Direct.SEND) {
            return to;
        }
        return from;
    }

    public String conversationId() {
        return getUserName();
    }

    public void setMessageStatusCallback(EMCallBack callback) {
        this.callback = callback;
    }

    public Map<String, Object> ext() {
        return attributes;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public void setAttribute(String name, int value) {
        attributes.put(name, value);
    }

    public void setAttribute(String name, long value) {
        attributes.put(name, value);
    }

    public void setAttribute(String name, boolean value) {
        attributes.put(name, value);
    }

    public void setAttribute(String name, JSONObject value) {
        attributes.put(name, value);
    }

    public void setAttribute(String name, JSONArray value) {
        attributes.put(name, value);
    }

    private Object attribute(String name) throws HyphenateException {
        Object value = attributes.get(name);
        if (value == null) {
            throw new HyphenateException(EMError.ATTRIBUTE_NOT_FOUND, "attribute " + name + " not found");
        }
        return value;
    }

    public String getStringAttribute(String name) throws HyphenateException {
        return String.valueOf(attribute(name));
    }

    public String getStringAttribute(String name, String defaultValue) {
        Object value = attributes.get(name);
        return value == null ? defaultValue : String.valueOf(value);
    }

    public int getIntAttribute(String name) throws HyphenateException {
        Object value = attribute(name);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            throw new HyphenateException(EMError.ATTRIBUTE_NOT_FOUND, "attribute " + name + " is not an int");
        }
    }

    public int getIntAttribute(String name, int defaultValue) {
        try {
            return getIntAttribute(name);
        } catch (HyphenateException e) {
            return defaultValue;
        }
    }

    public long getLongAttribute(String name) throws HyphenateException {
        Object value = attribute(name);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(value));
        } catch (NumberFormatException e) {
            throw new HyphenateException(EMError.ATTRIBUTE_NOT_FOUND, "attribute " + name + " is not a long");
        }
    }

    public long getLongAttribute(String name, long defaultValue) {
        try {
            return getLongAttribute(name);
        } catch (HyphenateException e) {
            return defaultValue;
        }
    }

    public boolean getBooleanAttribute(String name) throws HyphenateException {
        Object value = attribute(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return Boolean.parseBoolean(String.valueOf(value));
    }

    public boolean getBooleanAttribute(String name, boolean defaultValue) {
        Object value = attributes.get(name);
        if (value == null) {
            return defaultValue;
        }
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    public JSONObject getJSONObjectAttribute(String name) throws HyphenateException {
        Object value = attribute(name);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        try {
            return new JSONObject(String.valueOf(value));
        } catch (JSONException e) {
            throw new HyphenateException(EMError.ATTRIBUTE_NOT_FOUND, "attribute " + name + " is not a JSON object");
        }
    }

    public JSONArray getJSONArrayAttribute(String name) throws HyphenateException {
        Object value = attribute(name);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        try {
            return new JSONArray(String.valueOf(value));
        } catch (JSONException e) {
            throw new HyphenateException(EMError.ATTRIBUTE_NOT_FOUND, "attribute " + name + " is not a JSON array");
        }
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("msgId", msgId).put("from", from).put("to", to).put("time", msgTime)
                .put("type", type.name()).put("chatType", chatType.name()).put("direct", direct.name())
                .put("status", status.name()).put("unread", unread).put("acked", acked);
        if (body != null) {
            json.put("body", body.toJson());
        }
        JSONObject attrs = new JSONObject();
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            attrs.put(entry.getKey(), entry.getValue());
        }
        json.put("attributes", attrs);
        return json;
    }

    /**
     * Reads a message written by toJson, or one handed in by the server bridge (see EMClient.deliver),
     * where only from, to, type and the body fields are needed.
     */
    static EMMessage fromJson(JSONObject json) {
        Type type = Type.valueOf(json.optString("type", "TXT"));
        Direct direct = Direct.valueOf(json.optString("direct", "RECEIVE"));
        EMMessage message = new EMMessage(type, direct);
        if (json.has("msgId")) {
            message.msgId = json.optString("msgId");
        }
        message.from = json.optString("from", null);
        message.to = json.optString("to", null);
        message.msgTime = json.optLong("time", message.msgTime);
        message.chatType = ChatType.valueOf(json.optString("chatType", "Chat"));
        message.status = Status.valueOf(json.optString("status", "SUCCESS"));
        message.unread = json.optBoolean("unread", direct == Direct.RECEIVE);
        message.acked = json.optBoolean("acked");
        JSONObject body = json.optJSONObject("body");
        message.body = EMMessageBody.fromJson(type, body != null ? body : json);
        JSONObject attrs = json.optJSONObject("attributes");
        if (attrs != null) {
            Iterator<String> keys = attrs.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                message.attributes.put(key, attrs.opt(key));
            }
        }
        return message;
    }

    @Override
    public String toString() {
        return "msg{from:" + from + ", to:" + to + " body:" + body + "}";
    }
}
