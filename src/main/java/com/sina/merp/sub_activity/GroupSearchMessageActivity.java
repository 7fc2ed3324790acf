/*
 * Searches one conversation's stored text messages as the user types. initData copies the
 * conversation's messages into messages once, first loading from the local database any that are
 * not yet in memory. Every change in the query box calls search, which rebuilds results from that
 * copy and refreshes the adapter bound to results. Each row keeps its message id, and a tap passes
 * that id to ChatHistoryActivity together with the conversation id, nickname and chat type. search
 * also shows or hides the list and the error text, depending on whether a keyword was typed and
 * whether anything matched.
 */
package com.sina.merp.sub_activity;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.easemob.chatuidemo.activity.ChatHistoryActivity;
import com.easemob.chatuidemo.utils.UserUtils;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.sina.merp.R;
import com.sina.merp.basicactivity.MerpActivity;
import com.sina.merp.view.widget.common.SwipeListView;

import org.kymjs.kjframe.ui.BindView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 搜索一个会话里的聊天记录。Extras: groupId (the conversation id), nickName, and chatType, an
 * EMMessage.ChatType. Every text message of the conversation whose text holds the query is listed,
 * newest first, with its sender and time; a tap opens the history (ChatHistoryActivity) at that
 * message.
 */
public class GroupSearchMessageActivity extends MerpActivity {

	@BindView(id = R.id.query)
	private EditText query;
	/**
	 * click = true sends taps on this view to widgetClick, which empties the query.
	 */
	@BindView(id = R.id.search_clear, click = true)
	private ImageView clearSearch;
	/**
	 * click = true sends taps here to widgetClick, which closes the screen.
	 */
	@BindView(id = R.id.titlebar_text_cancel, click = true)
	private TextView cancel;
	/**
	 * Shown only when a non-empty keyword matches nothing.
	 */
	@BindView(id = R.id.error_tv)
	private TextView errorTv;
	@BindView(id = R.id.list)
	private SwipeListView listView;

	private String nickName;
	private String groupId;
	private EMMessage.ChatType chatType;
	/**
	 * Filled once in initData and not changed afterwards; search reads it back to front.
	 */
	private final List<EMMessage> messages = new ArrayList<EMMessage>();
	/**
	 * Rows with the keys "title", "text" and "id". The adapter shows the first two and reads this
	 * list directly, so a row's index here is its position in the list view.
	 */
	private final List<Map<String, String>> results = new ArrayList<Map<String, String>>();
	/**
	 * Created in initWidget; search calls notifyDataSetChanged on it after each rebuild of
	 * results.
	 */
	private SimpleAdapter adapter;

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_group_search_members);
	}

	@Override
	public void initData() {
		super.initData();
		groupId = getIntent().getStringExtra("groupId");
		nickName = getIntent().getStringExtra("nickName");
		chatType = (EMMessage.ChatType) getIntent().getSerializableExtra("chatType");
		// Any chat type other than GroupChat, including a missing extra, opens the one-to-one
		// conversation type.
		EMConversation conversation = EMClient.getInstance().chatManager().getConversation(groupId,
				chatType == EMMessage.ChatType.GroupChat ? EMConversation.EMConversationType.GroupChat
						: EMConversation.EMConversationType.Chat, true);
		if (conversation != null) {
			// 把本地存的消息全部读进来再搜
			List<EMMessage> loaded = conversation.getAllMessages();
			// Messages stored but not yet in memory. For example, 120 stored with 20 loaded gives
			// 100 to load.
			int missing = conversation.getAllMsgCount() - loaded.size();
			if (missing > 0) {
				// Starts from the earliest message in memory, or from null when none is loaded.
				// The copy below is taken only after this call.
				conversation.loadMoreMsgFromDB(loaded.isEmpty() ? null : loaded.get(0).getMsgId(), missing);
			}
			// Copies under the lock of the SDK's own list, so the copy is not taken while another
			// holder of that lock changes it.
			synchronized (loaded) {
				messages.addAll(loaded);
			}
		}
	}

	@Override
	public void initWidget() {
		super.initWidget();
		query.setHint("搜索聊天记录");
		// INVISIBLE keeps the button's space in the layout; onTextChanged toggles it.
		clearSearch.setVisibility(View.INVISIBLE);
		// Maps "title" and "text" onto the two lines of the built-in row.
		adapter = new SimpleAdapter(this, results, android.R.layout.simple_list_item_2,
				new String[] { "title", "text" }, new int[] { android.R.id.text1, android.R.id.text2 });
		listView.setAdapter(adapter);
		listView.setVisibility(View.GONE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(GroupSearchMessageActivity.this, ChatHistoryActivity.class);
				intent.putExtra("groupId", groupId);
				intent.putExtra("nickName", nickName);
				// Maps the chat type onto ChatHistoryActivity's constants; anything but GroupChat
				// opens as a single chat.
				intent.putExtra("chatType", chatType == EMMessage.ChatType.GroupChat
						? ChatHistoryActivity.CHATTYPE_GROUP : ChatHistoryActivity.CHATTYPE_SINGLE);
				// The message id that ChatHistoryActivity is given for the tapped row.
				intent.putExtra("id", results.get(position).get("id"));
				startActivity(intent);
			}
		});
		query.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Follows the raw text, so typing only spaces shows the button while search gets
				// "" and lists nothing.
				clearSearch.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
				search(s.toString().trim());
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void search(String keyword) {
		results.clear();
		if (!TextUtils.isEmpty(keyword)) {
			// Walks from the end, so later entries of messages are listed first.
			for (int i = messages.size() - 1; i >= 0; i--) {
				EMMessage message = messages.get(i);
				// Only text messages pass, so the cast below only ever meets text bodies.
				if (message.getType() != EMMessage.Type.TXT) {
					continue;
				}
				String text = ((EMTextMessageBody) message.getBody()).getMessage();
				// A plain, case-sensitive substring match: "ab" does not find "AB".
				if (text == null || !text.contains(keyword)) {
					continue;
				}
				Map<String, String> row = new HashMap<String, String>();
				// The title is the sender, two spaces, then the date and time in the device's
				// format.
				row.put("title", senderName(message) + "  "
						+ DateUtils.formatDateTime(this, message.getMsgTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
				row.put("text", text);
				row.put("id", message.getMsgId());
				results.add(row);
			}
		}
		adapter.notifyDataSetChanged();
		listView.setVisibility(results.isEmpty() ? View.GONE : View.VISIBLE);
		// A query that is empty or only spaces hides both the list and the error text.
		errorTv.setVisibility(!TextUtils.isEmpty(keyword) && results.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private String senderName(EMMessage message) {
		if (message.direct() == EMMessage.Direct.SEND) {
			return "我";
		}
		// In a one-to-one chat, the nickname passed in is used when it is not empty. Group
		// messages, and an empty nickName, fall through to the sender's nick from UserUtils.
		if (message.getChatType() == EMMessage.ChatType.Chat && !TextUtils.isEmpty(nickName)) {
			return nickName;
		}
		return UserUtils.getUserInfo(message.getFrom()).getNick();
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {
		case R.id.search_clear:
			// Emptying the text fires onTextChanged, which hides the button and runs search with
			// "".
			query.getText().clear();
			break;
		case R.id.titlebar_text_cancel:
			finish();
			// Called right after finish, so the slide to the right replaces the default closing
			// animation.
			overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
			break;
		default:
			break;
		}
	}
}
