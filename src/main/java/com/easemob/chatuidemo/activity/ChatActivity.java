/*
 * Runs one chat with a user or a group through the messaging client. onCreate resolves the target
 * into the static toChatUsername, loads its conversation into a HistoryMessageAdapter, wires the
 * send buttons and then sends whatever the intent or the static uploadUri handed over. Every
 * outgoing message passes through send, which stamps the target, copies extra attributes, marks
 * group messages and refreshes the list when the client reports back. Picker and long-press
 * results return through onActivityResult as sends, inserted mentions or history reloads. The
 * message listener lives from onResume to onStop, the group listener from onCreate to onDestroy.
 */
package com.easemob.chatuidemo.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chatuidemo.DemoHXSDKHelper;
import com.easemob.chatuidemo.adapter.HistoryMessageAdapter;
import com.easemob.chatuidemo.domain.MediaBean;
import com.easemob.chatuidemo.widget.PasteEditText;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMNormalFileMessageBody;
import com.hyphenate.chat.EMTextMessageBody;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.basicactivity.TitleBarActivity;
import com.sina.merp.config.Url;
import com.sina.merp.factory.CacheFactory;
import com.sina.merp.sub_activity.ChatDetailsActivity;
import com.sina.merp.sub_activity.ForwardMessageActivity;
import com.sina.merp.sub_activity.GroupMembersActivity;
import com.sina.merp.sub_activity.RecentMessageActivity;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.vdun.internal.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 聊天界面: a single chat (extra "userId", chatType 1) or a group chat ("groupId", chatType 2).
 * It sends text, images from the gallery, files picked from the cloud share (handed back
 * through setUri) and a contact's card ("msg_type" card); "@" in a group chat picks the member to
 * name. On opening it sends what it was given to forward ("forward_msg_id"), to share
 * ("share" with the file set by setUri) or the link ("shareLink"). The title bar's menu opens the
 * chat's details, or the group's members.
 */
public class ChatActivity extends TitleBarActivity {
    /**
     * Values of the "chatType" extra; any value other than 2 is handled as a single chat, and a
     * missing extra defaults to 1.
     */
    public static final int CHATTYPE_SINGLE = 1;
    public static final int CHATTYPE_GROUP = 2;
    /**
     * Request codes for startActivityForResult; each selects its branch in onActivityResult.
     */
    private static final int REQUEST_CODE_PICTURE = 7;
    private static final int REQUEST_CODE_CARD = 8;
    private static final int REQUEST_CODE_AT = 9;
    private static final int REQUEST_CODE_GROUP_DETAIL = 21;
    private static final int REQUEST_CODE_CHAT_DETAIL = 26;
    /**
     * Messages read from the local database per page of history.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * The open chat screen, null when none is open.
     */
    public static Activity activityInstance = null;
    /**
     * The file to send, handed over by the screen that picked or shared it.
     */
    private static Uri uploadUri = null;
    /**
     * Static, so it outlives this screen and is exposed through the public getter; each onCreate
     * overwrites it with the chat being opened.
     */
    private static String toChatUsername;
    /**
     * Filled from a file message's body when that message is forwarded from the long-press menu.
     */
    public static String fileLocalUrl;
    public static String fileRemoteUrl;
    public static String fileSecret;

    private int chatType;
    private String toChatUserNickName;
    private String headUrl;
    private EMConversation conversation;
    private HistoryMessageAdapter adapter;
    private ListView listView;
    private TextView titleView;
    private PasteEditText editText;
    /**
     * isLoading guards loadOlderMessages against reentry; haveMoreData turns false once a page
     * comes back short.
     */
    private boolean isLoading;
    private boolean haveMoreData = true;
    private EMMessageListener messageListener;
    private EMGroupChangeListener groupListener;

    /**
     * An instance method writing a static field, so any instance hands the file to the next chat
     * screen that opens or resumes.
     */
    public void setUri(Uri uri) {
        uploadUri = uri;
    }

    public static void setToChatUserName(String un) {
        toChatUsername = un;
    }

    /**
     * The user or group of the open chat, null when the chat target was cleared.
     */
    public static String getToChatUsername() {
        return toChatUsername;
    }

    public ListView getListView() {
        return listView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The target comes from "groupId" or "userId" according to chatType; with neither present
        // the screen shows a notice and finishes before any conversation or listener is set up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        activityInstance = this;

        chatType = getIntent().getIntExtra("chatType", CHATTYPE_SINGLE);
        toChatUsername = chatType == CHATTYPE_GROUP ? getIntent().getStringExtra("groupId")
                : getIntent().getStringExtra("userId");
        toChatUserNickName = getIntent().getStringExtra("nickName");
        headUrl = getIntent().getStringExtra("headUrl");

        titleView = (TextView) findViewById(R.id.name);
        listView = (ListView) findViewById(R.id.list);
        editText = (PasteEditText) findViewById(R.id.et_sendmessage);
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = editText.getText().toString();
                // Whitespace-only input is ignored, but text with content is sent untrimmed.
                if (text.trim().length() > 0) {
                    sendText(text, null);
                    editText.setText("");
                }
            }
        });
        findViewById(R.id.btn_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GalleryActivity.startActivityForResult(ChatActivity.this, REQUEST_CODE_PICTURE);
            }
        });
        findViewById(R.id.btn_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cloud share page hands the picked file back through setUri; both flags
                // cleared make it send the file to this chat rather than show it.
                ChatDetailsActivity.details = false;
                GroupDetailsActivity.details = false;
                // The open chat's target is appended as the "to" parameter of the file page's
                // address.
                ViewHandler.getInstance().obtainMessage(ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM,
                        Url.IM_FILE + "recent&to=" + toChatUsername).sendToTarget();
            }
        });
        findViewById(R.id.btn_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no file and no link, the contact picker hands back the chosen contact's card.
                new ForwardMessageActivity().setUri(null);
                // "-1" means no message to forward; sendHandedOver ignores that value as well.
                startActivityForResult(new Intent(ChatActivity.this, ForwardMessageActivity.class)
                        .putExtra("forward_msg_id", "-1"), REQUEST_CODE_CARD);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Older history loads only when scrolling stops with the first row visible, that
                // is, at the top of the list.
                if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0) {
                    loadOlderMessages();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Returning here leaves conversation null, which onResume checks before using it.
        if (toChatUsername == null) {
            ToastUtils.show(MerpApplication.getContext(), "服务器连接异常");
            finish();
            return;
        }
        openConversation();
        if (chatType == CHATTYPE_GROUP) {
            EMGroup group = EMClient.getInstance().groupManager().getGroup(toChatUsername);
            // The group's own name is used only when no nickname was passed and the client knows
            // the group.
            if (TextUtils.isEmpty(toChatUserNickName) && group != null) {
                toChatUserNickName = group.getGroupName();
            }
            addGroupListener();
            // "@" typed in a group chat picks the member to name.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Fires when a single inserted character is "@"; an "@" inside a longer pasted
                    // text does not open the picker.
                    if (count == 1 && s.charAt(start) == '@') {
                        startActivityForResult(new Intent(ChatActivity.this, PickContactNoCheckboxActivity.class)
                                .putExtra("groupId", toChatUsername), REQUEST_CODE_AT);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        titleView.setText(TextUtils.isEmpty(toChatUserNickName) ? toChatUsername : toChatUserNickName);
        // Runs last so the adapter and title exist first; send reads the title for group messages.
        sendHandedOver();
    }

    /**
     * The true flag has the client create the conversation when none exists. If fewer than
     * PAGE_SIZE messages are in memory but more are stored, one page before the earliest one is
     * read; e.g. 3 in memory of 50 stored loads the 20 before the first of them. It resets
     * haveMoreData because it also runs again after a details screen returns.
     */
    private void openConversation() {
        conversation = EMClient.getInstance().chatManager().getConversation(toChatUsername,
                chatType == CHATTYPE_GROUP ? EMConversation.EMConversationType.GroupChat
                        : EMConversation.EMConversationType.Chat, true);
        conversation.markAllMessagesAsRead();
        List<EMMessage> messages = conversation.getAllMessages();
        if (messages.size() < conversation.getAllMsgCount() && messages.size() < PAGE_SIZE) {
            conversation.loadMoreMsgFromDB(messages.isEmpty() ? null : messages.get(0).getMsgId(), PAGE_SIZE);
        }
        adapter = new HistoryMessageAdapter(this, toChatUsername, headUrl, conversation, chatType);
        listView.setAdapter(adapter);
        adapter.refreshSelectLast();
        haveMoreData = true;
    }

    /**
     * Reads the PAGE_SIZE messages before the adapter's first row. A full page keeps paging open:
     * 20 of 20 allows another load, while 7 of 20 ends it with a notice. An empty list or a load
     * in progress returns at once.
     */
    private void loadOlderMessages() {
        if (isLoading || !haveMoreData || adapter.getCount() == 0) {
            return;
        }
        isLoading = true;
        List<EMMessage> older = conversation.loadMoreMsgFromDB(adapter.getItem(0).getMsgId(), PAGE_SIZE);
        if (older.size() > 0) {
            // The last loaded message, at index size - 1, is the one just above the previous first
            // row.
            adapter.refreshSeekTo(older.size() - 1);
        }
        haveMoreData = older.size() == PAGE_SIZE;
        if (!haveMoreData) {
            ToastUtils.show(this, "没有更多的消息了");
        }
        isLoading = false;
    }

    /**
     * Sends what the opening screen handed over: the message to forward, else the shared file or
     * link.
     */
    private void sendHandedOver() {
        String forwardMsgId = getIntent().getStringExtra("forward_msg_id");
        String shareLink = getIntent().getStringExtra("shareLink");
        // A forward takes priority and clears uploadUri, so a pending file is not also sent.
        if (!TextUtils.isEmpty(forwardMsgId) && !forwardMsgId.equals("-1")) {
            forward(forwardMsgId);
            uploadUri = null;
        } else if (uploadUri != null) {
            sendUploadUri();
        } else if (!TextUtils.isEmpty(shareLink)) {
            sendText(shareLink, null);
        }
    }

    /**
     * Text messages are re-sent with their extra attributes. File messages become a new file body
     * on the local copy, or on a cache path named after the file when the copy is gone, carrying
     * over the remote URL, secret and size. Other body types are refused with a notice.
     */
    private void forward(String msgId) {
        EMMessage original = EMClient.getInstance().chatManager().getMessage(msgId);
        if (original == null) {
            ToastUtils.show(this, "消息不存在");
            return;
        }
        if (original.getBody() instanceof EMTextMessageBody) {
            sendText(((EMTextMessageBody) original.getBody()).getMessage(), original.ext());
        } else if (original.getBody() instanceof EMNormalFileMessageBody) {
            EMNormalFileMessageBody body = (EMNormalFileMessageBody) original.getBody();
            String local = body.getLocalUrl();
            if (local == null || !new File(local).exists()) {
                // new File(name).getName() drops any directory part of the stored file name before
                // it is placed under the cache root.
                local = new File(CacheFactory.get().getFileCacheRoot(), new File(body.getFileName()).getName()).getPath();
            }
            EMNormalFileMessageBody copy = new EMNormalFileMessageBody(new File(local));
            copy.setFileName(body.getFileName());
            copy.setRemoteUrl(body.getRemoteUrl());
            copy.setSecret(body.getSecret());
            copy.setFileLength(body.getFileSize());
            EMMessage message = EMMessage.createSendMessage(EMMessage.Type.FILE);
            message.addBody(copy);
            send(message, original.ext());
        } else {
            ToastUtils.show(this, "该消息不支持转发");
        }
    }

    private void sendUploadUri() {
        Uri uri = uploadUri;
        // Cleared before the checks, so a URI that fails is not retried on every onResume.
        uploadUri = null;
        // Only a file URI or one without a scheme yields a path; any other scheme is reported as a
        // missing file.
        String path = uri.getScheme() == null || "file".equals(uri.getScheme()) ? uri.getPath() : null;
        if (path == null || !new File(path).isFile()) {
            ToastUtils.show(this, "文件不存在");
            return;
        }
        // The type is guessed from the extension: "photo.JPG" becomes "jpg", maps to "image/jpeg"
        // and goes as an image message, while "report.pdf", or a name with no extension, goes as a
        // file.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
        EMMessage message = mime != null && mime.startsWith("image/")
                ? EMMessage.createImageSendMessage(path, true, toChatUsername)
                : EMMessage.createFileSendMessage(path, toChatUsername);
        send(message, null);
    }

    private void sendText(String text, Map<String, Object> attributes) {
        send(EMMessage.createTxtSendMessage(text, toChatUsername), attributes);
    }

    /**
     * Group messages carry the group's name as "title", which the group's screens show.
     */
    private void send(final EMMessage message, Map<String, Object> attributes) {
        // Set again because forward builds its file message without a recipient.
        message.setTo(toChatUsername);
        if (attributes != null) {
            // Each attribute is copied into ext; a key already present is overwritten.
            for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
                message.ext().put(attribute.getKey(), attribute.getValue());
            }
        }
        if (chatType == CHATTYPE_GROUP) {
            message.setChatType(EMMessage.ChatType.GroupChat);
            message.setAttribute("title", titleView.getText().toString());
        }
        // The callbacks may run off the main thread, so both paths post the refresh to the UI
        // thread.
        message.setMessageStatusCallback(new EMCallBack() {
            @Override
            public void onSuccess() {
                refreshOnUi();
            }

            @Override
            public void onError(int code, String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(ChatActivity.this, "发送失败");
                    }
                });
                refreshOnUi();
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
        EMClient.getInstance().chatManager().sendMessage(message);
        // Refreshes at once so the pending message appears before the client reports back.
        adapter.refreshSelectLast();
    }

    private void refreshOnUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.refreshSelectLast();
            }
        });
    }

    @Override
    protected void onMenuClick() {
        // Group chats open the member list; single chats open the details, with "groupId" carrying
        // the user's name. Either return reloads the conversation in onActivityResult.
        if (chatType == CHATTYPE_GROUP) {
            startActivityForResult(new Intent(this, GroupMembersActivity.class).putExtra("groupId", toChatUsername),
                    REQUEST_CODE_GROUP_DETAIL);
        } else {
            startActivityForResult(new Intent(this, ChatDetailsActivity.class).putExtra("groupId", toChatUsername)
                    .putExtra("nickName", toChatUserNickName).putExtra("headUrl", headUrl), REQUEST_CODE_CHAT_DETAIL);
        }
    }

    @Override
    protected void onBackClick() {
        back(null);
    }

    public void back(View view) {
        // Drops a pending file so it is not sent into the next chat opened.
        uploadUri = null;
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Checked before any request code, so this result closes the chat whichever screen
        // returned it, and passes RESULT_OK to the caller.
        if (resultCode == ChatHistoryActivity.RESULT_CODE_EXIT_GROUP) {
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == ChatHistoryActivity.REQUEST_CODE_CONTEXT_MENU && data != null) {
            // Long-press results carry the chosen action in resultCode and the row in "position";
            // a missing position becomes -1, which onMessageMenu rejects.
            onMessageMenu(resultCode, data.getIntExtra("position", -1));
        } else if (requestCode == REQUEST_CODE_PICTURE && resultCode == RESULT_OK && data != null) {
            ArrayList<MediaBean> images = data.getParcelableArrayListExtra(GalleryActivity.IMG_DATA);
            if (images != null) {
                // Each picked image goes as its own message, in the order it was picked.
                for (MediaBean image : images) {
                    EMMessage message = EMMessage.createImageSendMessage(image.getSavePath(), true, toChatUsername);
                    if (message != null) {
                        send(message, null);
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_CARD && resultCode == RESULT_OK && data != null) {
            // The card is sent as text, the name after a fixed prefix, with the contact's fields
            // in ext under "msg_type" "card".
            Map<String, Object> card = new HashMap<String, Object>();
            card.put("msg_type", "card");
            card.put("id", data.getStringExtra("id"));
            card.put("name", data.getStringExtra("name"));
            card.put("url", data.getStringExtra("url"));
            card.put("dept", data.getStringExtra("dept"));
            sendText("[名片]" + data.getStringExtra("name"), card);
        } else if (requestCode == REQUEST_CODE_AT && resultCode == RESULT_OK && data != null
                && !TextUtils.isEmpty(data.getStringExtra("username"))) {
            // The name is inserted at the cursor, normally just past the "@" that opened the
            // picker, followed by a space.
            editText.getText().insert(editText.getSelectionStart(), data.getStringExtra("username") + " ");
        } else if (requestCode == REQUEST_CODE_CHAT_DETAIL || requestCode == REQUEST_CODE_GROUP_DETAIL) {
            // The details screen may have cleared the history.
            openConversation();
        }
    }

    /**
     * Copy, delete or forward the message at position, as chosen in its long-press menu.
     */
    private void onMessageMenu(int resultCode, int position) {
        // A position that no longer fits the list is ignored. Copy acts only on text messages.
        if (position < 0 || position >= adapter.getCount()) {
            return;
        }
        EMMessage message = adapter.getItem(position);
        if (resultCode == ChatHistoryActivity.RESULT_CODE_COPY && message.getBody() instanceof EMTextMessageBody) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(android.content.ClipData.newPlainText(null,
                    ((EMTextMessageBody) message.getBody()).getMessage()));
        } else if (resultCode == ChatHistoryActivity.RESULT_CODE_DELETE) {
            conversation.removeMessage(message.getMsgId());
            // Seeks to the row above the deleted one, e.g. deleting row 5 seeks to row 4.
            adapter.refreshSeekTo(position - 1);
        } else if (resultCode == ChatHistoryActivity.RESULT_CODE_FORWARD) {
            Uri uri = null;
            if (message.getBody() instanceof EMNormalFileMessageBody) {
                EMNormalFileMessageBody body = (EMNormalFileMessageBody) message.getBody();
                // For a file message the body's URLs and secret go into the static fields, and the
                // URI given to both forwarding screens is the local path or, when none is
                // recorded, the cache path named after the file.
                fileLocalUrl = body.getLocalUrl();
                fileRemoteUrl = body.getRemoteUrl();
                fileSecret = body.getSecret();
                uri = Uri.parse(!TextUtils.isEmpty(fileLocalUrl) ? fileLocalUrl
                        : new File(CacheFactory.get().getFileCacheRoot(), new File(body.getFileName()).getName()).getPath());
            }
            new RecentMessageActivity().setUri(uri);
            new ForwardMessageActivity().setUri(uri);
            Intent intent = new Intent(this, RecentMessageActivity.class);
            intent.putExtra("forward_msg_id", message.getMsgId());
            if (message.getBody() instanceof EMNormalFileMessageBody) {
                // The body's string form travels with the forward under "forward_file_info".
                intent.putExtra("forward_file_info", message.getBody().toString());
            }
            startActivity(intent);
        }
    }

    private void addGroupListener() {
        // Events arrive for any group; leaveIfCurrent closes the screen only when the id is the
        // open chat's.
        groupListener = new EMGroupChangeListener() {
            @Override
            public void onUserRemoved(String groupId, String groupName) {
                leaveIfCurrent(groupId, getResources().getString(R.string.you_are_group));
            }

            @Override
            public void onGroupDestroyed(String groupId, String groupName) {
                leaveIfCurrent(groupId, getResources().getString(R.string.the_current_group));
            }
        };
        EMClient.getInstance().groupManager().addGroupChangeListener(groupListener);
    }

    private void leaveIfCurrent(final String groupId, final String notice) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (groupId.equals(toChatUsername)) {
                    ToastUtils.show(MerpApplication.getContext(), notice);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (conversation == null) {
            return;
        }
        // A listener left from an earlier resume is removed first, so arriving messages are not
        // handled twice.
        if (messageListener != null) {
            EMClient.getInstance().chatManager().removeMessageListener(messageListener);
        }
        messageListener = new EMMessageListener() {
            @Override
            public void onMessageReceived(List<EMMessage> messages) {
                boolean here = false;
                for (EMMessage message : messages) {
                    // Only messages of the open chat count; in a group each also updates the title
                    // from its "title" attribute, keeping the current title when that is absent.
                    if (toChatUsername != null && toChatUsername.equals(message.conversationId())) {
                        here = true;
                        if (chatType == CHATTYPE_GROUP) {
                            final String title = message.getStringAttribute("title", titleView.getText().toString());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    titleView.setText(title);
                                }
                            });
                        }
                    }
                }
                // The whole conversation is marked read only when at least one arrival belonged to
                // it.
                if (here) {
                    conversation.markAllMessagesAsRead();
                    refreshOnUi();
                }
            }

            @Override
            public void onCmdMessageReceived(List<EMMessage> messages) {
            }

            @Override
            public void onMessageRead(List<EMMessage> messages) {
            }

            @Override
            public void onMessageDelivered(List<EMMessage> messages) {
            }

            @Override
            public void onMessageChanged(EMMessage message, Object change) {
                refreshOnUi();
            }
        };
        EMClient.getInstance().chatManager().addMessageListener(messageListener);
        ((DemoHXSDKHelper) DemoHXSDKHelper.getInstance()).pushActivity(this);
        // A file picked from the cloud share comes back here.
        if (uploadUri != null && toChatUsername != null) {
            // Also requires a target, since a finished onCreate may have left it null.
            sendUploadUri();
        }
        adapter.refresh();
    }

    @Override
    protected void onStop() {
        // While stopped no listener is registered; onResume registers a new one and refreshes the
        // list.
        if (messageListener != null) {
            EMClient.getInstance().chatManager().removeMessageListener(messageListener);
            messageListener = null;
        }
        ((DemoHXSDKHelper) DemoHXSDKHelper.getInstance()).popActivity(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (groupListener != null) {
            EMClient.getInstance().groupManager().removeGroupChangeListener(groupListener);
        }
        // Cleared only while it still points here, since a newer chat screen may already have
        // replaced it.
        if (activityInstance == this) {
            activityInstance = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A notice for another chat opens that chat in place of this one.
        String username = intent.getIntExtra("chatType", CHATTYPE_SINGLE) == CHATTYPE_GROUP
                ? intent.getStringExtra("groupId") : intent.getStringExtra("userId");
        // The same chat stays as it is; any other target finishes this screen and starts a new one
        // with the intent, so onCreate runs again for that target.
        if (toChatUsername != null && toChatUsername.equals(username)) {
            super.onNewIntent(intent);
        } else {
            finish();
            startActivity(intent);
        }
    }
}
