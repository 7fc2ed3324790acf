// Stand-in for the Hyphenate (Easemob) chat SDK: conversations and messages of the signed-in user,
// kept in the local store. Sending stores the message and hands it to the chat server (the
// stand-in backend's chat_send; a file goes up first through chat_file), which queues it for the
// receivers. Messages from other users come in through EMClient.deliver and are passed to the
// message listeners.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMError;
import com.hyphenate.EMMessageListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
    private final EMClient client;
    private final Hashtable<String, EMConversation> conversations = new Hashtable<String, EMConversation>();
    private final List<EMMessageListener> listeners = new CopyOnWriteArrayList<EMMessageListener>();

    EMChatManager(EMClient client) {
        this.client = client;
    }

    public void addMessageListener(EMMessageListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }

    /**
     * The conversations in memory, filled by loadAllConversations; the same table is kept and
     * refilled, so a caller holding it sees a later load.
     */
    public Map<String, EMConversation> getAllConversations() {
        return conversations;
    }

    /**
     * Puts every stored conversation in memory with its latest messages. A conversation already
     * in memory stays as it is, unless its messages there were cleared.
     */
    public void loadAllConversations() {
        EMChatStore store = client.store();
        synchronized (conversations) {
            if (store == null) {
                conversations.clear();
                return;
            }
            for (String[] row : store.loadConversations()) {
                EMConversation conversation = conversations.get(row[0]);
                if (conversation == null) {
                    conversation = new EMConversation(row[0],
                            EMConversation.EMConversationType.valueOf(row[1]), row[2], store);
                    conversations.put(row[0], conversation);
                }
                if (conversation.getAllMessages().isEmpty()) {
                    conversation.loadLatest();
                }
            }
        }
    }

    public EMConversation getConversation(String id) {
        return getConversation(id, null, false);
    }

    public EMConversation getConversation(String id, EMConversation.EMConversationType type, boolean createIfNotExists) {
        EMChatStore store = client.store();
        if (id == null || store == null) {
            return null;
        }
        synchronized (conversations) {
            EMConversation conversation = conversations.get(id);
            if (conversation != null) {
                return conversation;
            }
            for (String[] row : store.loadConversations()) {
                if (row[0].equals(id)) {
                    conversation = new EMConversation(id, EMConversation.EMConversationType.valueOf(row[1]), row[2], store);
                }
            }
            if (conversation == null) {
                if (!createIfNotExists) {
                    return null;
                }
                conversation = new EMConversation(id, type != null ? type : EMConversation.EMConversationType.Chat, "", store);
                store.saveConversation(id, conversation.getType(), "");
            }
            conversation.loadLatest();
            conversations.put(id, conversation);
            return conversation;
        }
    }

    public boolean deleteConversation(String id, boolean deleteMessages) {
        EMChatStore store = client.store();
        if (id == null || store == null) {
            return false;
        }
        EMConversation conversation = conversations.remove(id);
        store.deleteConversation(id);
        if (deleteMessages) {
            store.deleteMessages(id);
        }
        if (conversation != null) {
            conversation.clear();
        }
        return true;
    }

    public EMMessage getMessage(String msgId) {
        EMChatStore store = client.store();
        if (msgId == null || store == null) {
            return null;
        }
        synchronized (conversations) {
            for (EMConversation conversation : conversations.values()) {
                synchronized (conversation.getAllMessages()) {
                    for (EMMessage message : conversation.getAllMessages()) {
                        if (msgId.equals(message.getMsgId())) {
                            return message;
                        }
                    }
                }
            }
        }
        return store.loadMessage(msgId);
    }

    public int getUnreadMsgsCount() {
        int count = 0;
        synchronized (conversations) {
            for (EMConversation conversation : conversations.values()) {
                count += conversation.getUnreadMsgCount();
            }
        }
        return count;
    }

    public void markAllConversationsAsRead() {
        synchronized (conversations) {
            for (EMConversation conversation : conversations.values()) {
                conversation.markAllMessagesAsRead();
            }
        }
    }

    public void saveMessage(EMMessage message) {
        EMConversation conversation = conversationOf(message);
        if (conversation != null) {
            conversation.addMessage(message);
        }
    }

    /**
     * Stores the message in its conversation and hands it to the chat server, which passes it on
     * to the receivers; reports through the message's status callback, on the main thread.
     */
    public void sendMessage(final EMMessage message) {
        if (client.store() == null || !client.isConnected()) {
            fail(message, EMError.USER_NOT_LOGIN, "not logged in");
            return;
        }
        if (message.getTo() == null || message.getTo().length() == 0 || message.getBody() == null) {
            fail(message, EMError.MESSAGE_INVALID, "message has no receiver or body");
            return;
        }
        if (message.from == null) {
            message.from = client.getCurrentUser();
        }
        message.direct = EMMessage.Direct.SEND;
        message.unread = false;
        message.setStatus(EMMessage.Status.INPROGRESS);
        final EMConversation conversation = conversationOf(message);
        conversation.addMessage(message);
        new Thread(new Runnable() {
            @Override
            public void run() {
                
                try {
                    if (message.getBody() instanceof EMFileMessageBody) {
                        EMFileMessageBody body = (EMFileMessageBody) message.getBody();
                        if (body.getRemoteUrl() == null) {
                            upload(body);
                        }
                    }
                    client.call("chat_send", message.toJson().toString().getBytes("UTF-8"));
                } catch (IOException | JSONException | RuntimeException e) {
                    message.setStatus(EMMessage.Status.FAIL);
                    client.post(new Runnable() {
                        @Override
                        public void run() {
                            conversation.addMessage(message);
                        }
                    });
                    fail(message, EMError.SERVER_NOT_REACHABLE, "message not sent: " + e.getMessage());
                    return;
                }
                // The SDK calls status callbacks on its own worker threads, but this stub posts
                // them to the main thread through client.post, so a caller that works here may
                // still need runOnUiThread with the library.
                client.post(new Runnable() {
                    @Override
                    public void run() {
                        message.setStatus(EMMessage.Status.SUCCESS);
                        // In the SDK, acked marks a read receipt from the receiver, but this stub
                        // sets it as soon as the chat server accepts the message.
                        message.acked = true;
                        conversation.addMessage(message);
                        if (message.callback != null) {
                            message.callback.onProgress(100, null);
                            message.callback.onSuccess();
                        }
                    }
                });
            }
        }, "hyphenate-send").start();
    }

    /**
     * Puts the file of a body on the chat server (chat_file); its answer gives the remote URL and
     * the share secret that a download sends.
     */
    private void upload(EMFileMessageBody body) throws IOException, JSONException {
        File source = new File(body.getLocalUrl());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(source);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        JSONObject answer = new JSONObject(client.call("chat_file", bytes.toByteArray()));
        body.setRemoteUrl(answer.getString("url"));
        body.setSecret(answer.getString("secret"));
        if (body instanceof EMNormalFileMessageBody) {
            ((EMNormalFileMessageBody) body).fileSize = source.length();
        }
    }

    /**
     * Fetches a message's file to its local URL and reports through its status callback.
     */
    public void downloadAttachment(final EMMessage message) {
        if (!(message.getBody() instanceof EMFileMessageBody)) {
            fail(message, EMError.FILE_INVALID, "message has no file");
            return;
        }
        final EMFileMessageBody body = (EMFileMessageBody) message.getBody();
        Map<String, String> headers = new Hashtable<String, String>();
        if (body.getSecret() != null) {
            headers.put("share-secret", body.getSecret());
        }
        body.downloadStatus = EMFileMessageBody.EMDownloadStatus.DOWNLOADING;
        downloadFile(body.getRemoteUrl(), body.getLocalUrl(), headers, new EMCallBack() {
            @Override
            public void onSuccess() {
                body.downloadStatus = EMFileMessageBody.EMDownloadStatus.SUCCESSED;
                saveMessage(message);
                if (message.callback != null) {
                    message.callback.onSuccess();
                }
            }

            @Override
            public void onError(int code, String error) {
                body.downloadStatus = EMFileMessageBody.EMDownloadStatus.FAILED;
                if (message.callback != null) {
                    message.callback.onError(code, error);
                }
            }

            @Override
            public void onProgress(int progress, String status) {
                if (message.callback != null) {
                    message.callback.onProgress(progress, status);
                }
            }
        });
    }

    /**
     * Fetches remoteUrl (http, https or file) into localPath on a worker thread, sending the given
     * headers; the callback runs on the main thread.
     */
    public void downloadFile(final String remoteUrl, final String localPath, final Map<String, String> headers,
                             final EMCallBack callback) {
        if (remoteUrl == null || remoteUrl.length() == 0 || localPath == null || localPath.length() == 0) {
            client.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onError(EMError.FILE_INVALID, "no remote url or local path");
                    }
                }
            });
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                File target = new File(localPath);
                File part = new File(localPath + ".part");
                try {
                    if (target.getParentFile() != null) {
                        target.getParentFile().mkdirs();
                    }
                    URL url = new URL(remoteUrl);
                    InputStream in;
                    if ("file".equals(url.getProtocol())) {
                        in = new FileInputStream(new File(url.toURI()));
                    } else {
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        if (headers != null) {
                            for (Map.Entry<String, String> header : headers.entrySet()) {
                                connection.setRequestProperty(header.getKey(), header.getValue());
                            }
                        }
                        int code = connection.getResponseCode();
                        if (code != HttpURLConnection.HTTP_OK) {
                            connection.disconnect();
                            throw new IOException("HTTP " + code);
                        }
                        in = connection.getInputStream();
                    }
                    copy(in, part);
                    if (target.exists()) {
                        target.delete();
                    }
                    if (!part.renameTo(target)) {
                        throw new IOException("cannot write " + localPath);
                    }
                    client.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onProgress(100, null);
                                callback.onSuccess();
                            }
                        }
                    });
                } catch (final Exception e) {
                    part.delete();
                    client.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onError(EMError.FILE_DOWNLOAD_FAILED, String.valueOf(e.getMessage()));
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * A message from the server: on the main thread, stored as unread in its conversation, then
     * passed to the listeners.
     */
    void onMessageFromServer(final EMMessage message) {
        // The SDK calls message listeners on its own worker threads, but this stub runs receive,
        // and so every listener, on the main thread.
        client.post(new Runnable() {
            @Override
            public void run() {
                receive(message);
            }
        });
    }

    private void receive(EMMessage message) {
        String user = client.getCurrentUser();
        if (user == null) {
            return;
        }
        if (message.getBody() instanceof EMFileMessageBody && ((EMFileMessageBody) message.getBody()).getLocalUrl() == null) {
            EMFileMessageBody body = (EMFileMessageBody) message.getBody();
            body.setLocalUrl(new File(client.context().getFilesDir(), "hyphenate/chatfiles/" + message.getMsgId()
                    + "_" + body.getFileName()).getPath());
        }
        if (user.equals(message.getFrom())) {
            message.direct = EMMessage.Direct.SEND;
            message.unread = false;
        } else {
            message.direct = EMMessage.Direct.RECEIVE;
            message.unread = true;
        }
        message.setStatus(EMMessage.Status.SUCCESS);
        // The SDK keeps command messages out of the local store, but this stub saves CMD messages
        // into their conversation like any other message before passing them to
        // onCmdMessageReceived.
        saveMessage(message);
        for (EMMessageListener listener : listeners) {
            List<EMMessage> received = new ArrayList<EMMessage>(Collections.singletonList(message));
            if (message.getType() == EMMessage.Type.CMD) {
                listener.onCmdMessageReceived(received);
            } else {
                listener.onMessageReceived(received);
            }
        }
    }

    void resetListeners() {
        listeners.clear();
        reset();
    }

    void reset() {
        synchronized (conversations) {
            conversations.clear();
        }
    }

    private EMConversation conversationOf(EMMessage message) {
        EMConversation.EMConversationType type;
        switch (message.getChatType()) {
            case GroupChat:
                type = EMConversation.EMConversationType.GroupChat;
                break;
            case ChatRoom:
                type = EMConversation.EMConversationType.ChatRoom;
                break;
            default:
                type = EMConversation.EMConversationType.Chat;
        }
        return getConversation(message.conversationId(), type, true);
    }

    private void fail(final EMMessage message, final int code, final String error) {
        message.setStatus(EMMessage.Status.FAIL);
        client.post(new Runnable() {
            @Override
            public void run() {
                if (message.callback != null) {
                    message.callback.onError(code, error);
                }
            }
        });
    }

    private static void copy(InputStream in, File target) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
