// Stand-in for the Hyphenate (Easemob) chat SDK: one conversation. It holds the latest messages in
// memory and reads older ones from the local store on request.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EMConversation {
    public enum EMConversationType { Chat, GroupChat, ChatRoom }

    static final int DEFAULT_LOAD = 20;

    private final String id;
    private final EMConversationType type;
    private final EMChatStore store;
    private final List<EMMessage> messages = Collections.synchronizedList(new ArrayList<EMMessage>());
    private String extField;

    EMConversation(String id, EMConversationType type, String extField, EMChatStore store) {
        this.id = id;
        this.type = type;
        this.extField = extField == null ? "" : extField;
        this.store = store;
    }

    public String conversationId() {
        return id;
    }

    public EMConversationType getType() {
        return type;
    }

    public boolean isGroup() {
        return type == EMConversationType.GroupChat || type == EMConversationType.ChatRoom;
    }

    public List<EMMessage> getAllMessages() {
        return messages;
    }

    public int getAllMsgCount() {
        return store.countMessages(id, false);
    }

    public int getUnreadMsgCount() {
        return store.countMessages(id, true);
    }

    public EMMessage getLastMessage() {
        synchronized (messages) {
            if (!messages.isEmpty()) {
                return messages.get(messages.size() - 1);
            }
        }
        List<EMMessage> last = store.loadMessages(id, null, 1);
        return last.isEmpty() ? null : last.get(0);
    }

    public EMMessage getMessage(String msgId, boolean markAsRead) {
        EMMessage found = null;
        synchronized (messages) {
            for (EMMessage message : messages) {
                if (message.getMsgId().equals(msgId)) {
                    found = message;
                }
            }
        }
        if (found == null) {
            found = store.loadMessage(msgId);
        }
        if (found != null && markAsRead && found.isUnread()) {
            found.setUnread(false);
            store.saveMessage(found);
        }
        return found;
    }

    /**
     * Reads up to pageSize messages older than startMsgId (older than the newest stored one when
     * it is null), puts them in front of the messages in memory and returns them, oldest first.
     */
    public List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
        List<EMMessage> older = store.loadMessages(id, startMsgId, pageSize);
        synchronized (messages) {
            List<EMMessage> fresh = new ArrayList<EMMessage>();
            for (EMMessage message : older) {
                if (indexOf(message.getMsgId()) < 0) {
                    fresh.add(message);
                }
            }
            messages.addAll(0, fresh);
        }
        return older;
    }

    public void markAllMessagesAsRead() {
        synchronized (messages) {
            for (EMMessage message : messages) {
                message.setUnread(false);
            }
        }
        store.markAllRead(id);
    }

    public void markMessageAsRead(String msgId) {
        getMessage(msgId, true);
    }

    public void removeMessage(String msgId) {
        synchronized (messages) {
            int index = indexOf(msgId);
            if (index >= 0) {
                messages.remove(index);
            }
        }
        store.deleteMessage(msgId);
    }

    /**
     * Empties the messages held in memory; the stored ones stay.
     */
    public void clear() {
        messages.clear();
    }

    public void clearAllMessages() {
        messages.clear();
        store.deleteMessages(id);
    }

    public String getExtField() {
        return extField;
    }

    public void setExtField(String ext) {
        extField = ext == null ? "" : ext;
        store.saveConversation(id, type, extField);
    }

    void loadLatest() {
        messages.clear();
        messages.addAll(store.loadMessages(id, null, DEFAULT_LOAD));
    }

    void addMessage(EMMessage message) {
        synchronized (messages) {
            int index = indexOf(message.getMsgId());
            if (index >= 0) {
                messages.set(index, message);
            } else {
                messages.add(message);
            }
        }
        store.saveMessage(message);
    }

    private int indexOf(String msgId) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getMsgId().equals(msgId)) {
                return i;
            }
        }
        return -1;
    }
}
