package com.easemob.chatuidemo.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chatuidemo.activity.ChatAllHistoryFragment;
import com.easemob.chatuidemo.domain.ChatUser;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMNormalFileMessageBody;
import com.hyphenate.chat.EMTextMessageBody;
import com.sina.merp.Entrance;
import com.sina.merp.R;
import com.sina.merp.adapter.MessageAdapter;
import com.sina.merp.helper.CircleTranformHelp;
import com.sina.merp.view.widget.common.SlideView;
import com.sina.merp.view.widget.common.SwipeListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversation tab's rows: the notices first (ChatAllHistoryFragment.noticeCount of them),
 * then one row per conversation, in the order of the conversation list, whether or not
 * chatUserList holds a row for it. Row position - noticeCount is the conversation's index. While a
 * search is on, the rows are the matching conversations alone.
 * A conversation row slides open to delete it or, with unread messages, to mark it read.
 */
public class ChatAllHistoryAdapter extends ArrayAdapter<EMConversation> {
    private static final int NOTICE = 0;
    private static final int CHAT_GROUP = 2;

    private static List<ChatUser> chatUserList;
    private final Context context;
    private final LayoutInflater inflater;
    private final List<EMConversation> conversationList;
    private final List<EMConversation> copyConversationList = new ArrayList<EMConversation>();
    private final List<EMConversation> searchList = new ArrayList<EMConversation>();
    private final SlideView.OnSlideListener slideListener;
    private final onRemoveItemListener removeListener;
    private SwipeListView listView;
    private ConversationFilter conversationFilter;
    private boolean searching;

    public interface onRemoveItemListener {
        /**
         * id: the conversation id; pos: the conversation's index in the adapter.
         */
        void onRemove(String id, int pos);
    }

    public ChatAllHistoryAdapter(Context context, int textViewResourceId, List<EMConversation> objects,
                                 SlideView.OnSlideListener slideListener, onRemoveItemListener removeListener) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.conversationList = objects;
        this.slideListener = slideListener;
        this.removeListener = removeListener;
        this.inflater = LayoutInflater.from(context);
        copyConversationList.addAll(objects);
    }

    public void setChatUserList(List<ChatUser> list) {
        chatUserList = list == null ? null : new ArrayList<ChatUser>(list);
    }

    public static List<ChatUser> getChatUserList() {
        return chatUserList == null ? new ArrayList<ChatUser>() : chatUserList;
    }

    /**
     * The full list of conversations that a search runs over.
     */
    public void setCopyConversationList(List<EMConversation> list) {
        copyConversationList.clear();
        if (list != null) {
            copyConversationList.addAll(list);
        }
    }

    public void setListView(SwipeListView listView) {
        this.listView = listView;
    }

    @Override
    public int getCount() {
        if (searching) {
            return searchList.size();
        }
        return chatUserList == null ? 0 : ChatAllHistoryFragment.noticeCount + conversationList.size();
    }

    @Override
    public EMConversation getItem(int position) {
        return searching ? searchList.get(position) : super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final SlideView view;
        final ViewHolder holder;
        if (convertView == null) {
            view = new SlideView(context);
            view.setContentView(inflater.inflate(R.layout.row_chat_history, null));
            view.setOnSlideListener(slideListener);
            holder = new ViewHolder();
            holder.avatar = (ImageView) view.findViewById(R.id.avatar);
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.message = (TextView) view.findViewById(R.id.message);
            holder.time = (TextView) view.findViewById(R.id.time);
            holder.unread = (TextView) view.findViewById(R.id.unread_msg_number);
            holder.deleteHolder = (ViewGroup) view.findViewById(R.id.holder);
            holder.sliderTxt = (TextView) view.findViewById(R.id.slider);
            holder.frontHolder = (ViewGroup) view.findViewById(R.id.front_holder);
            holder.frontTxt = (TextView) view.findViewById(R.id.front_slider);
            view.setTag(holder);
        } else {
            view = (SlideView) convertView;
            holder = (ViewHolder) view.getTag();
        }

        ChatUser row = null;
        int index = position;
        List<EMConversation> rows = searching ? searchList : conversationList;
        if (!searching) {
            row = position < chatUserList.size() ? chatUserList.get(position) : null;
            if (row != null) {
                row.setSlideView(view);
            }
            index = position - ChatAllHistoryFragment.noticeCount;
        }
        view.shrink();

        if (row != null && row.getChatType() == NOTICE) {
            bindNotice(view, holder, row);
            return view;
        }
        if (index < 0 || index >= rows.size()) {
            view.setVisibility(View.INVISIBLE);
            return view;
        }
        view.setVisibility(View.VISIBLE);
        final int conversationIndex = index;
        final EMConversation conversation = rows.get(index);
        String id = conversation.conversationId();
        String name = null;
        String headUrl = null;
        if (row != null && id.equals(row.getSsn())) {
            name = row.getNickName();
            headUrl = row.getHeadUrl();
        } else {
            ChatUser user = findUser(id);
            if (user != null) {
                name = user.getNickName();
                headUrl = user.getHeadUrl();
            }
        }
        if (conversation.getType() == EMConversation.EMConversationType.GroupChat) {
            EMGroup group = EMClient.getInstance().groupManager().getGroup(id);
            if (group != null) {
                name = group.getGroupName();
            }
            Picasso.with(context).load(R.mipmap.chat_select_img).transform(new CircleTranformHelp()).into(holder.avatar);
        } else if (!TextUtils.isEmpty(headUrl)) {
            Picasso.with(context).load(headUrl).error(R.drawable.default_avatar)
                    .transform(new CircleTranformHelp()).into(holder.avatar);
        } else {
            Picasso.with(context).load(R.drawable.default_avatar).transform(new CircleTranformHelp()).into(holder.avatar);
        }
        holder.name.setText(TextUtils.isEmpty(name) ? id : name);

        EMMessage last = conversation.getLastMessage();
        holder.message.setText(last == null ? "" : summary(last));
        holder.time.setText(last == null ? "" : DateUtils.getRelativeTimeSpanString(last.getMsgTime()));
        int unread = conversation.getUnreadMsgCount();
        if (unread > 0) {
            holder.unread.setText(unread > 99 ? "99+" : String.valueOf(unread));
            holder.unread.setVisibility(View.VISIBLE);
        } else {
            holder.unread.setVisibility(View.INVISIBLE);
        }

        view.setWidth(1);
        holder.sliderTxt.setText("删除");
        holder.deleteHolder.setBackgroundResource(R.drawable.delete_holder_bg);
        holder.deleteHolder.setVisibility(View.VISIBLE);
        holder.deleteHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.smoothScrollTo(0, 0);
                removeListener.onRemove(conversation.conversationId(), conversationIndex);
            }
        });
        if (unread > 0) {
            holder.frontTxt.setText("标为已读");
            holder.frontHolder.setBackgroundResource(R.drawable.operate_holder_bg);
            holder.frontHolder.setVisibility(View.VISIBLE);
            holder.frontHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    view.smoothScrollTo(0, 0);
                    conversation.markAllMessagesAsRead();
                    new Entrance().refreshUI();
                }
            });
        } else {
            holder.frontHolder.setVisibility(View.GONE);
        }
        return view;
    }

    private void bindNotice(SlideView view, ViewHolder holder, ChatUser notice) {
        view.setVisibility(View.VISIBLE);
        view.setWidth(0);
        holder.deleteHolder.setVisibility(View.GONE);
        holder.frontHolder.setVisibility(View.GONE);
        holder.name.setText(notice.getNickName());
        holder.message.setText(notice.getContent());
        holder.time.setText(MessageAdapter.formatDate(Long.parseLong(notice.getSsn())));
        holder.unread.setText("");
        holder.unread.setVisibility(notice.isHasNewIm() ? View.VISIBLE : View.INVISIBLE);
        if (!TextUtils.isEmpty(notice.getHeadUrl())) {
            Picasso.with(context).load(notice.getHeadUrl()).error(R.drawable.default_avatar)
                    .transform(new CircleTranformHelp()).into(holder.avatar);
        } else {
            Picasso.with(context).load(R.drawable.default_avatar).transform(new CircleTranformHelp()).into(holder.avatar);
        }
    }

    public static ChatUser findUser(String id) {
        if (chatUserList == null) {
            return null;
        }
        for (ChatUser user : chatUserList) {
            if (user.getChatType() != NOTICE && id.equals(user.getSsn())) {
                return user;
            }
        }
        return null;
    }

    /**
     * The text shown for a last message: its text, or the file's name in brackets.
     */
    static String summary(EMMessage message) {
        if (message.getBody() instanceof EMTextMessageBody) {
            return ((EMTextMessageBody) message.getBody()).getMessage();
        }
        if (message.getBody() instanceof EMNormalFileMessageBody) {
            return "[文件]" + ((EMNormalFileMessageBody) message.getBody()).getFileName();
        }
        if (message.getType() == EMMessage.Type.IMAGE) {
            return "[图片]";
        }
        return "";
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // The fragment's list is the whole one, search or not, so it is what a search runs over.
        setCopyConversationList(conversationList);
    }

    @Override
    public Filter getFilter() {
        if (conversationFilter == null) {
            conversationFilter = new ConversationFilter();
        }
        return conversationFilter;
    }

    private static class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView message;
        TextView time;
        TextView unread;
        ViewGroup deleteHolder;
        TextView sliderTxt;
        ViewGroup frontHolder;
        TextView frontTxt;
    }

    /**
     * Matches the text inside the conversation's name: the group name, or the nickname the server
     * gave for the user.
     */
    private class ConversationFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            List<EMConversation> values = new ArrayList<EMConversation>();
            if (prefix == null || prefix.length() == 0) {
                // An empty query ends the search: the rows are the whole list again.
                results.count = -1;
                return results;
            }
            String text = prefix.toString();
            for (EMConversation conversation : copyConversationList) {
                String name = null;
                if (conversation.getType() == EMConversation.EMConversationType.GroupChat) {
                    EMGroup group = EMClient.getInstance().groupManager().getGroup(conversation.conversationId());
                    name = group != null ? group.getGroupName() : null;
                } else {
                    ChatUser user = findUser(conversation.conversationId());
                    name = user != null ? user.getNickName() : null;
                }
                if (name == null) {
                    name = conversation.conversationId();
                }
                if (name.contains(text)) {
                    values.add(conversation);
                }
            }
            results.values = values;
            results.count = values.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            searching = results.count >= 0;
            if (results.values != null) {
                // The matches are kept apart: the fragment's list stays whole.
                searchList.clear();
                searchList.addAll((List<EMConversation>) results.values);
            }
            ChatAllHistoryFragment.hasprefix = searching;
            ChatAllHistoryFragment.noResult(results.count == 0);
            notifyDataSetChanged();
        }
    }
}
