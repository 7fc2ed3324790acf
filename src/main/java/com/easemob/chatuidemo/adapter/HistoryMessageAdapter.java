/*
 * Every count, item and row reads through shown(), which picks the adapter's own list when set or
 * else asks the conversation each time, so new messages in memory appear on the next refresh
 * without copying. Rows come in two view types by direction, each inflated from its own layout,
 * and the ViewHolder kept in the view's tag lets recycled rows skip the lookups. A long press
 * starts ContextMenuActivity for a result with the row position, so the hosting activity receives
 * the choice under REQUEST_CODE_CONTEXT_MENU. The refresh variants also scroll the list of
 * whichever chat screen hosts the adapter.
 */
package com.easemob.chatuidemo.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.activity.ChatHistoryActivity;
import com.easemob.chatuidemo.activity.ContextMenuActivity;
import com.easemob.chatuidemo.activity.ShowNormalFileActivity;
import com.easemob.chatuidemo.utils.UserUtils;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMNormalFileMessageBody;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.util.FileUtils;
import com.sina.merp.R;
import com.sina.merp.factory.CacheFactory;
import com.sina.merp.sub_activity.PdfPreviewActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The messages of one conversation, oldest first, sent ones on the right. Without a list of its
 * own (setMessages(null)) it shows the conversation's messages in memory; setMessages(list) shows
 * the given messages, and each further call appends its messages after them. A long press opens
 * the message menu (copy, delete, forward); a file message opens its file.
 */
public class HistoryMessageAdapter extends BaseAdapter {
    private static final int TYPE_RECEIVED = 0;
    private static final int TYPE_SENT = 1;
    /**
     * Five minutes in milliseconds (300000); a message gets a time header when it comes more than
     * this after the message above it.
     */
    private static final long TIME_GAP = 5 * 60 * 1000;

    private final Context context;
    private final LayoutInflater inflater;
    private final String headUrl;
    private final EMConversation conversation;
    private final int chatType;
    /**
     * Null means the conversation's own messages are shown.
     */
    private List<EMMessage> messages;

    public HistoryMessageAdapter(Context context, String username, String headUrl, EMConversation conversation, int chatType) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.headUrl = headUrl;
        this.conversation = conversation;
        this.chatType = chatType;
    }

    public void setMessages(List<EMMessage> list) {
        if (list == null) {
            messages = null;
        } else if (messages == null) {
            // The first list is copied, so later appends here do not change the caller's list.
            messages = new ArrayList<EMMessage>(list);
        } else {
            messages.addAll(list);
        }
    }

    private List<EMMessage> shown() {
        return messages != null ? messages : conversation.getAllMessages();
    }

    @Override
    public int getCount() {
        return shown().size();
    }

    @Override
    public EMMessage getItem(int position) {
        return shown().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns, so the list never hands a sent layout
        // to a received row or the reverse.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).direct() == EMMessage.Direct.SEND ? TYPE_SENT : TYPE_RECEIVED;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Scrolls to the last row after the refresh, e.g. with 12 messages it selects row 11; nothing
     * moves when the list is empty or the host is neither chat screen.
     */
    public void refreshSelectLast() {
        notifyDataSetChanged();
        ListView listView = listView();
        if (listView != null && getCount() > 0) {
            listView.setSelection(getCount() - 1);
        }
    }

    public void refreshSeekTo(int position) {
        notifyDataSetChanged();
        ListView listView = listView();
        // A negative position only refreshes, without scrolling.
        if (listView != null && position >= 0) {
            listView.setSelection(position);
        }
    }

    /**
     * Finds the list view through the hosting activity; any other context gives null.
     */
    private ListView listView() {
        if (context instanceof ChatHistoryActivity) {
            return ((ChatHistoryActivity) context).getListView();
        }
        if (context instanceof ChatActivity) {
            return ((ChatActivity) context).getListView();
        }
        return null;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final EMMessage message = getItem(position);
        final boolean sent = message.direct() == EMMessage.Direct.SEND;
        ViewHolder holder;
        if (convertView == null) {
            // The layout is chosen only when a new view is inflated; a recycled view already has
            // the right one because getItemViewType keeps the two directions apart.
            convertView = inflater.inflate(sent ? R.layout.row_sent_message : R.layout.row_received_message, parent, false);
            holder = new ViewHolder();
            holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
            holder.avatar = (ImageView) convertView.findViewById(R.id.iv_userhead);
            holder.nick = (TextView) convertView.findViewById(R.id.tv_userid);
            holder.content = (TextView) convertView.findViewById(R.id.tv_chatcontent);
            holder.picture = (ImageView) convertView.findViewById(R.id.iv_picture);
            holder.fileContainer = convertView.findViewById(R.id.ll_file_container);
            holder.fileName = (TextView) convertView.findViewById(R.id.tv_file_name);
            holder.fileSize = (TextView) convertView.findViewById(R.id.tv_file_size);
            holder.sending = convertView.findViewById(R.id.pb_sending);
            holder.failed = convertView.findViewById(R.id.msg_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The first row always shows the time; e.g. messages at 10:00, 10:04 and 10:10 get headers
        // on the first and third only, since a 4-minute step is within the gap and a 6-minute step
        // is not.
        if (position == 0 || message.getMsgTime() - getItem(position - 1).getMsgTime() > TIME_GAP) {
            holder.timestamp.setText(DateUtils.formatDateTime(context, message.getMsgTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
            holder.timestamp.setVisibility(View.VISIBLE);
        } else {
            holder.timestamp.setVisibility(View.GONE);
        }

        // Sent rows show the user's own avatar and no nick; the spinner and failure mark follow
        // the message status at bind time, so they change only on a later refresh.
        if (sent) {
            UserUtils.setCurrentUserAvatar(context, holder.avatar);
            holder.nick.setVisibility(View.GONE);
            holder.sending.setVisibility(message.status() == EMMessage.Status.INPROGRESS ? View.VISIBLE : View.GONE);
            holder.failed.setVisibility(message.status() == EMMessage.Status.FAIL ? View.VISIBLE : View.GONE);
        } else {
            // In a single chat a given head URL wins over the sender's stored avatar; otherwise,
            // and always in group chats, the avatar is looked up by the sender's name.
            if (chatType == ChatHistoryActivity.CHATTYPE_SINGLE && !TextUtils.isEmpty(headUrl)) {
                Picasso.with(context).load(headUrl).error(R.drawable.default_avatar).into(holder.avatar);
            } else {
                UserUtils.setUserAvatar(context, message.getFrom(), holder.avatar);
            }
            if (chatType == ChatHistoryActivity.CHATTYPE_GROUP) {
                UserUtils.setUserNick(message.getFrom(), holder.nick);
            } else {
                holder.nick.setVisibility(View.GONE);
            }
            holder.sending.setVisibility(View.GONE);
            holder.failed.setVisibility(View.GONE);
        }

        // All three content views are hidden first because a recycled row may still show the
        // content of another message type.
        holder.content.setVisibility(View.GONE);
        holder.picture.setVisibility(View.GONE);
        holder.fileContainer.setVisibility(View.GONE);
        View bubble;
        if (message.getBody() instanceof EMTextMessageBody) {
            holder.content.setText(((EMTextMessageBody) message.getBody()).getMessage());
            holder.content.setVisibility(View.VISIBLE);
            bubble = holder.content;
        } else if (message.getType() == EMMessage.Type.IMAGE) {
            EMFileMessageBody body = (EMFileMessageBody) message.getBody();
            File local = body.getLocalUrl() == null ? null : new File(body.getLocalUrl());
            if (local != null && local.exists()) {
                Picasso.with(context).load(local).resize(240, 240).centerInside().into(holder.picture);
            } else {
                Picasso.with(context).load(body.getRemoteUrl()).resize(240, 240).centerInside().into(holder.picture);
            }
            holder.picture.setVisibility(View.VISIBLE);
            bubble = holder.picture;
        } else {
            // Any other body is shown as a file; a body that is not a file body shows an empty
            // name, and a size appears only for normal file bodies.
            EMFileMessageBody body = message.getBody() instanceof EMFileMessageBody
                    ? (EMFileMessageBody) message.getBody() : null;
            holder.fileName.setText(body == null ? "" : body.getFileName());
            holder.fileSize.setText(body instanceof EMNormalFileMessageBody
                    ? Formatter.formatFileSize(context, ((EMNormalFileMessageBody) body).getFileSize()) : "");
            holder.fileContainer.setVisibility(View.VISIBLE);
            bubble = holder.fileContainer;
        }
        if (message.getBody() instanceof EMFileMessageBody) {
            bubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFile((EMFileMessageBody) message.getBody());
                }
            });
        } else {
            // Clears a click listener that a recycled row may still carry from a file message.
            bubble.setOnClickListener(null);
        }
        bubble.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((Activity) context).startActivityForResult(new Intent(context, ContextMenuActivity.class)
                                .putExtra("position", position)
                                .putExtra("text", message.getBody() instanceof EMTextMessageBody),
                        ChatHistoryActivity.REQUEST_CODE_CONTEXT_MENU);
                // Returning true consumes the long press, so no click fires after it.
                return true;
            }
        });
        return convertView;
    }

    /**
     * Opens a file that is here; otherwise fetches it first, into the file cache under its name: a
     * pdf in the pdf viewer, any other file through ShowNormalFileActivity.
     */
    private void openFile(EMFileMessageBody body) {
        // When the recorded local file is missing, the target becomes the cache root plus the bare
        // file name, with any directory part dropped, and the body is updated so later opens look
        // there first.
        File local = body.getLocalUrl() == null ? null : new File(body.getLocalUrl());
        if (local == null || !local.exists()) {
            local = new File(CacheFactory.get().getFileCacheRoot(), new File(body.getFileName()).getName());
            body.setLocalUrl(local.getPath());
        }
        // A file already in the cache opens directly; otherwise a pdf goes to the preview screen
        // with the whole body, and any other file is downloaded to the cache path.
        if (local.exists()) {
            FileUtils.openFile(local, (Activity) context);
        } else if (body.getFileName() != null && body.getFileName().toLowerCase(Locale.ROOT).endsWith(".pdf")) {
            context.startActivity(new Intent(context, PdfPreviewActivity.class).putExtra("msgbody", body));
        } else {
            context.startActivity(new Intent(context, ShowNormalFileActivity.class)
                    .putExtra("fileSecret", body.getSecret())
                    .putExtra("fileRemoteUrl", body.getRemoteUrl())
                    .putExtra("fileLocalUrl", local.getPath()));
        }
    }

    private static class ViewHolder {
        TextView timestamp;
        ImageView avatar;
        TextView nick;
        TextView content;
        ImageView picture;
        View fileContainer;
        TextView fileName;
        TextView fileSize;
        View sending;
        View failed;
    }
}
