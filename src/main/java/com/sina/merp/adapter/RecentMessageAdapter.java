/*
 * Binds chat conversations to swipeable rows for a list view and filters them by typed text. Each
 * row wraps the inflated layout in a SlideView whose hidden actions are a delete panel and, when
 * the conversation has unread messages, a mark-as-read panel. Names and avatars come from the
 * group manager for group chats, otherwise from UserUtils or the static chatUserList matched by
 * conversation id. conversationList is the list the adapter reads, while copyConversationList
 * keeps a snapshot that an empty search restores. setChatUserList must be called before rows can
 * appear, since getCount returns zero while chatUserList is null.
 */
package com.sina.merp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.chatuidemo.domain.ChatUser;
import com.easemob.chatuidemo.domain.User;
import com.easemob.chatuidemo.utils.UserUtils;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMConversation.EMConversationType;
import com.hyphenate.chat.EMGroup;
import com.sina.merp.Entrance;
import com.sina.merp.R;
import com.sina.merp.helper.CircleTranformHelp;
import com.sina.merp.sub_activity.RecentMessageActivity;
import com.sina.merp.view.widget.common.SlideView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * 会话记录的adapter
 */
public class RecentMessageAdapter extends ArrayAdapter<EMConversation> {

	private static final String TAG = "ChatAllHistoryAdapter";
	private LayoutInflater inflater;
	private Context context;
	private ConversationFilter conversationFilter;
	/**
	 * Static, so every instance shares it; it is the same list object passed to the constructor
	 * and read by getItem, so the filter's clear and addAll change the shown rows in place.
	 */
	private static List<EMConversation> conversationList;
	/**
	 * Snapshot of the full list, refreshed by notifyDataSetChanged unless the change came from the
	 * filter.
	 */
	private static List<EMConversation> copyConversationList;
	/**
	 * Static list read by getCount, getView, nickNameFor and the filter, and exposed through
	 * getChatUserList.
	 */
	private static List<ChatUser> chatUserList;
	/**
	 * Set by publishResults just before notifyDataSetChanged so that filtered results do not
	 * overwrite the snapshot; reset after every such call.
	 */
	private boolean notiyfyByFilter;
	private String headurl;
	private int noticeCount=0;
	private boolean showNotice=true;
	/**
	 * True while a non-empty search text is applied; set by performFiltering and cleared by
	 * setChatUserList.
	 */
	private boolean hasprefix = false;
	/**
	 * Becomes true on the first filter run and is not reset here; from then on the last row's
	 * divider is left as the recycled view had it.
	 */
	private boolean search = false;
	/**
	 * holder and conversation are fields, overwritten on each getView call rather than kept per
	 * row.
	 */
	private ViewHolder holder;
	private EMConversation conversation;

	public RecentMessageAdapter(Context context, int textViewResourceId, List<EMConversation> objects) {
		super(context, textViewResourceId, objects);
		conversationList = objects;
		this.context=context;
		// The constructor copies the rows into the snapshot so that an empty search can bring back
		// the whole list.
		copyConversationList = new ArrayList<EMConversation>();
		copyConversationList.addAll(objects);
		inflater = LayoutInflater.from(context);
		noticeCount=0;
	}

	public void setChatUserList(List<ChatUser> chatUserList){
		RecentMessageAdapter.chatUserList = chatUserList;
		// Clearing hasprefix makes getView take the unfiltered branch until a non-empty filter
		// runs again.
		hasprefix = false;
	}
	public static List<ChatUser> getChatUserList(){
		return chatUserList;
	}

	/**
	 * Linear search by ssn; returns the id unchanged when the list is null or nothing matches, so
	 * an id "abc" with no entry stays "abc".
	 */
	private static String nickNameFor(String ssn) {
		if (chatUserList == null) {
			return ssn;
		}
		for (ChatUser chatUser : chatUserList) {
			if (chatUser.getSsn().equals(ssn)) {
				return chatUser.getNickName();
			}
		}
		return ssn;
	}

	@Override
	public int getCount() {
		// The row count is bounded by chatUserList and by the conversation list that getItem reads.
		// Both lists must have equal length and matching order, or rows show the wrong conversation.
		return chatUserList==null ? 0 : Math.min(chatUserList.size(), conversationList.size());
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so ids are not stable across filtering.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final SlideView view;
		// Inflates once, wraps the layout in a SlideView and caches the child views in a
		// ViewHolder stored as the tag; recycled rows reuse that tag.
		if(convertView == null){
			View v = inflater.inflate(R.layout.row_recent_message, null);
			view=new SlideView(context);

			view.setContentView(v);
			holder = new ViewHolder();

			holder.name = (TextView) view.findViewById(R.id.name);
			holder.avatar = (ImageView) view.findViewById(R.id.avatar);
			holder.message = (TextView)view.findViewById(R.id.message);
			holder.list_item_layout = (LinearLayout) view.findViewById(R.id.list_item_layout);
			holder.nline = (ImageView)view.findViewById(R.id.nline);
			holder.deleteHolder = (ViewGroup) view.findViewById(R.id.holder);
			holder.sliderTxt = (TextView) view.findViewById(R.id.slider);
			holder.frontHolder = (ViewGroup) view.findViewById(R.id.front_holder);
			holder.frontTxt = (TextView) view.findViewById(R.id.front_slider);
			view.setTag(holder);
		}else{
			view = (SlideView) convertView;
			holder = (ViewHolder) view.getTag();
		}

		// Ties the row's SlideView to the ChatUser at the same position and collapses it, so a
		// recycled row never shows as swiped open; getCount keeps position below chatUserList's
		// size.
		chatUserList.get(position).setSlideView(view);
		chatUserList.get(position).getSlideView().shrink();
		// Any exception while binding hides the row instead of ending the list drawing.
		try {
			if(conversationFilter!=null && hasprefix) {
				conversation = getItem(position);
				holder.sliderTxt.setText("删除");
				holder.deleteHolder.setBackgroundResource(R.drawable.delete_holder_bg);
				// Unread messages add the mark-as-read panel next to the delete panel.
				if(conversation.getUnreadMsgCount()>0){
					view.setWidth(0);
					holder.deleteHolder.setVisibility(View.VISIBLE);
					holder.frontHolder.setVisibility(View.VISIBLE);
					holder.frontTxt.setText("标为已读");
					holder.frontHolder.setBackgroundResource(R.drawable.operate_holder_bg);
					// Closes the row, marks the conversation read, then calls refreshUI on a new
					// Entrance.
					holder.frontHolder.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							view.smoothScrollTo(0, 0);
							getItem(position).markAllMessagesAsRead();
							Entrance entrance=new Entrance();
							entrance.refreshUI();
						}
					});
				}else{
					view.setWidth(0);
					holder.deleteHolder.setVisibility(View.VISIBLE);
					holder.frontHolder.setVisibility(View.GONE);
				}
				// Tapping the delete panel only scrolls the row closed; both branches do the same.
				holder.deleteHolder.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (hasprefix){
							view.smoothScrollTo(0, 0);
						}else{
							view.smoothScrollTo(0,0);
						}
					}
				});
			} else {
				conversation = getItem(position);
				holder.sliderTxt.setText("删除");
				holder.deleteHolder.setBackgroundResource(R.drawable.delete_holder_bg);
				if(conversation.getUnreadMsgCount()>0){
					view.setWidth(0);
					holder.deleteHolder.setVisibility(View.VISIBLE);
					holder.frontHolder.setVisibility(View.VISIBLE);
					holder.frontTxt.setText("标为已读");
					holder.frontHolder.setBackgroundResource(R.drawable.operate_holder_bg);
					holder.frontHolder.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							view.smoothScrollTo(0, 0);
							getItem(position).markAllMessagesAsRead();
							Entrance entrance=new Entrance();
							entrance.refreshUI();
						}
					});
				}else{
					// The two branches differ only here: setWidth gets 1 in this branch and 0 in
					// the filtered one.
					view.setWidth(1);
					holder.deleteHolder.setVisibility(View.VISIBLE);
					holder.frontHolder.setVisibility(View.GONE);
				}
				holder.deleteHolder.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (hasprefix){
							view.smoothScrollTo(0, 0);
						}else{
							view.smoothScrollTo(0,0);
						}
					}
				});
			}
			// The conversation id is the key for the group lookup, UserUtils and the chatUserList
			// scan.
			String username = conversation.conversationId();
			if(conversation.getType() == EMConversationType.GroupChat){
				Picasso.with(context).load(R.mipmap.chat_select_img).transform(new CircleTranformHelp())
						.into(holder.avatar);
				// 群聊消息，显示群聊头像
				EMGroup group = EMClient.getInstance().groupManager().getGroup(username);
				// Falls back to the raw id when the group is not known locally.
				holder.name.setText(group != null ? group.getGroupName() : username);
			}else {
				holder.message.setVisibility(View.INVISIBLE);
				User user = UserUtils.getUserInfo(username);
				if (user != null) {
					user.setNick(user.getNick());
					user.setAvatar(user.getAvatar());
				} else if (conversationFilter != null){
					for(int i = 0; i < chatUserList.size(); i++){
						if(chatUserList.get(i).getSsn().equals(username)) {
							username = chatUserList.get(i).getNickName();
							headurl = chatUserList.get(i).getHeadUrl();
							user = new User(username);
							user.setNick(username);
							user.setAvatar(headurl);
						}
					}
					// Clearing the filter makes later rows skip this scan and take the unfiltered
					// branch, and makes getFilter build a fresh filter on its next call.
					conversationFilter = null;
				}else {
					// No local user and no filter: the conversation id stays as the name.
					headurl = "";
				}
				// A non-empty avatar URL is loaded; otherwise the default drawable is used, with
				// the default also as the error image.
				if (user != null && user.getAvatar() != null && ! user.getAvatar().equals("")) {
					Picasso.with(context).load(user.getAvatar()).transform(new CircleTranformHelp())
							.error(R.drawable.default_avatar).into(holder.avatar);
				}else if(user != null && headurl != null && !headurl.equals("") && user.getAvatar() != null && !user.getAvatar().equals("")){
					Picasso.with(context).load(headurl).transform(new CircleTranformHelp())
							.error(R.drawable.default_avatar).into(holder.avatar);
				} else {
					Picasso.with(context).load(R.drawable.default_avatar).transform(new CircleTranformHelp())
							.error(R.drawable.default_avatar).into(holder.avatar);
				}
				// The name shown comes from UserUtils for username, which may already be the
				// nickname from the scan.
				UserUtils.setUserNick(username, holder.name);
			}
			view.setVisibility(View.VISIBLE);
		}catch(Exception e){
			view.setVisibility(View.INVISIBLE);
		}

		// The divider is hidden on the last row only until the first search.
		if(conversationList.size() - 1 == position){
			if(!search){
				holder.nline.setVisibility(View.GONE);
			}
		}else{
			holder.nline.setVisibility(View.VISIBLE);
		}
		return view;
	}
	@Override
	public Filter getFilter() {
		// The filter is built lazily over the same list object that publishResults rewrites, so
		// each search matches against the rows currently shown.
		if (this.conversationFilter==null) {
			this.conversationFilter=new ConversationFilter(conversationList);
		}
		return this.conversationFilter;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Only changes not caused by the filter refresh the snapshot.
		if(!notiyfyByFilter){
			copyConversationList.clear();
			copyConversationList.addAll(conversationList);
		}
		notiyfyByFilter = false;
	}

	private static class ViewHolder {
		ImageView avatar;
		TextView name;
		TextView message;
		ImageView nline;
		LinearLayout list_item_layout;
		ViewGroup deleteHolder;
		ViewGroup frontHolder;
		TextView sliderTxt;
		TextView frontTxt;

	}

	/**
	 * 搜索关键字
	 */
	private class ConversationFilter extends Filter {
		/**
		 * Holds the reference to conversationList, not a copy.
		 */
		List<EMConversation> mOriginalValues = null;

		public ConversationFilter(List<EMConversation> mList) {
			mOriginalValues = mList;
		}

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();
			// Search matching is case-sensitive; for the prefix "an" the name "Zhang Wei" matches,
			// because contains looks anywhere in the name, but "zh" does not.
			search = true;
			if (mOriginalValues == null) {
				mOriginalValues = new ArrayList<EMConversation>();
			}
			// A null or empty prefix returns the snapshot itself as the result.
			if (prefix == null || prefix.length() == 0) {
				hasprefix = false;
				results.values = copyConversationList;
				results.count = copyConversationList.size();
			}else{
				hasprefix = true;
				String prefixString = prefix.toString();
				final int count = mOriginalValues.size();
				final ArrayList<EMConversation> newValues = new ArrayList<EMConversation>();

				for (int i = 0; i < count; i++) {
					final EMConversation value = mOriginalValues.get(i);
					EMGroup group = null;
					if(value.getType() == EMConversationType.GroupChat){
						String groupId = value.conversationId();
						group = EMClient.getInstance().groupManager().getGroup(groupId);
					}
					// Looks up the nickname in chatUserList by the conversation id.
					// Group chats use the group name instead.
					String username = group != null ? group.getGroupName() : nickNameFor(value.conversationId());
					// First match against the whole, non-splitted value
					if (username.contains(prefixString)) {  
						newValues.add(value);
					} else {
						final String[] words = username.split(" ");
						final int wordCount = words.length;
						
						// Start at index 0, in case valueText starts with space(s)
						for (int k = 0; k < wordCount; k++) {
							if (words[k].startsWith(prefixString)) {
								newValues.add(value);
								break;
							}
						}
					}
				}
				results.values = newValues;
				results.count = newValues.size();
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			conversationList.clear();
			conversationList.addAll((List<EMConversation>)results.values);
			// When there are matches, the activity is told results exist and notiyfyByFilter
			// protects the snapshot. With no matches, notifyDataSetInvalidated does not go through
			// the override, so the snapshot stays unchanged and getCount drops to zero.
			if(results.count>0){
				RecentMessageActivity.noResult(false);
				notiyfyByFilter = true;
				showNotice=true;
				notifyDataSetChanged();
			}else{
				RecentMessageActivity.noResult(true);
				showNotice=false;
				notifyDataSetInvalidated();
			}
		}
	}
}
