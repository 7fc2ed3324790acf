/*
 * Shows a read-only history of one single or group chat, optionally opened at a given message id.
 * onCreate runs initView, which registers a group listener and sets up pull-to-refresh, then
 * setUpView, which reads the intent and calls onGroupViewCreation, onConversationInit (loads
 * messages and builds the adapter) and onListViewCreation (binds the adapter and adds swipe-up
 * paging). The conversation, adapter and peer id are static, so every instance shares them and
 * each new init replaces them. The group and message listeners are added and removed across
 * onResume, onStop, onRestart, onDestroy and back. onActivityResult handles copy, delete and
 * forward results from the context menu.
 */
package com.easemob.chatuidemo.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.easemob.applib.model.HXNotifier;
import com.easemob.chatuidemo.DemoHXSDKHelper;
import com.easemob.chatuidemo.adapter.HistoryMessageAdapter;
import com.easemob.chatuidemo.widget.PasteEditText;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMNormalFileMessageBody;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.util.VoiceRecorder;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.basicactivity.TitleBarActivity;
import com.sina.merp.data.DataController;
import com.sina.merp.entities.AtGroupDB;
import com.sina.merp.factory.CacheFactory;
import com.sina.merp.helper.PixelHelper;
import com.sina.merp.helper.ResourceHelper;
import com.sina.merp.sub_activity.ForwardMessageActivity;
import com.sina.merp.sub_activity.RecentMessageActivity;
import com.sina.merp.view.widget.common.SwipeListView;
import com.sina.merp.view.widget.lock.LockController;
import com.sina.vdun.internal.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 聊天记录界面
 *
 */
public class ChatHistoryActivity extends TitleBarActivity  implements View.OnClickListener {
	private static final String TAG = "ChatActivity";
	/**
	 * Request codes; onActivityResult here only compares against REQUEST_CODE_CONTEXT_MENU and
	 * REQUEST_CODE_GROUP_DETAIL.
	 */
	private static final int REQUEST_CODE_EMPTY_HISTORY = 2;
	public static final int REQUEST_CODE_CONTEXT_MENU = 3;
	private static final int REQUEST_CODE_MAP = 4;
	public static final int REQUEST_CODE_TEXT = 5;
	public static final int REQUEST_CODE_VOICE = 6;
	public static final int REQUEST_CODE_PICTURE = 7;
	public static final int REQUEST_CODE_LOCATION = 8;
	public static final int REQUEST_CODE_NET_DISK = 9;
	public static final int REQUEST_CODE_FILE = 10;
	public static final int REQUEST_CODE_COPY_AND_PASTE = 11;
	public static final int REQUEST_CODE_PICK_VIDEO = 12;
	public static final int REQUEST_CODE_DOWNLOAD_VIDEO = 13;
	public static final int REQUEST_CODE_VIDEO = 14;
	public static final int REQUEST_CODE_DOWNLOAD_VOICE = 15;
	public static final int REQUEST_CODE_SELECT_USER_CARD = 16;
	public static final int REQUEST_CODE_SEND_USER_CARD = 17;
	public static final int REQUEST_CODE_CAMERA = 18;
	public static final int REQUEST_CODE_LOCAL = 19;
	public static final int REQUEST_CODE_CLICK_DESTORY_IMG = 20;
	public static final int REQUEST_CODE_GROUP_DETAIL = 21;
	public static final int REQUEST_CODE_SELECT_VIDEO = 23;
	public static final int REQUEST_CODE_SELECT_FILE = 24;
	public static final int REQUEST_CODE_ADD_TO_BLACKLIST = 25;
	public static final int REQUEST_CODE_CHAT_DETAIL = 26;
	public static final int BUSINESS_CARD = 27;
	public static final int REQUEST_CODE_CONFILE_MENU = 28;
	private static final int REQUEST_CODE_SELECT_AT_USER = 29;

	/**
	 * Result codes; for REQUEST_CODE_CONTEXT_MENU, COPY, DELETE and FORWARD are handled, while
	 * EXIT_GROUP finishes this screen whatever the request code.
	 */
	public static final int RESULT_CODE_COPY = 1;
	public static final int RESULT_CODE_DELETE = 2;
	public static final int RESULT_CODE_FORWARD = 3;
	public static final int RESULT_CODE_OPEN = 4;
	public static final int RESULT_CODE_DWONLOAD = 5;
	public static final int RESULT_CODE_TO_CLOUD = 6;
	public static final int RESULT_CODE_EXIT_GROUP = 7;
	public static final int RESULT_CODE_CLOUD_SHARE = 8;

	public static final String COPY_IMAGE = "EASEMOBIMG";

	/**
	 * Values of the "chatType" extra; onConversationInit opens a conversation only for single and
	 * group.
	 */
	public static final int CHATTYPE_SINGLE = 1;
	public static final int CHATTYPE_GROUP = 2;
	public static final int CHATTYPE_CHATROOM = 3;
	/**
	 * Set in onCreate and reset to null in onDestroy.
	 */
	public static ChatHistoryActivity activityInstance = null;
	private File cameraFile;
	public EMGroup group;

	public static int resendPos;


	/**
	 * Static; written by setUri and reset to null in back.
	 */
	private static Uri uploadUri = null;
	/**
	 * When true, onResume marks a resume with LockController and shows the lock if it is not
	 * already showing.
	 */
	public static boolean showLock = true;

	/**
	 * Static, so a later instance's onConversationInit replaces the adapter every instance uses.
	 */
	private static HistoryMessageAdapter adapter;

	public String playMsgId;

	/**
	 * Static peer or group id, read from the "groupId" extra and also writable through
	 * setToChatUserName.
	 */
	private static String toChatUsername;
	/**
	 * Set from a forwarded file message's body and copied into ChatActivity's matching static
	 * fields.
	 */
	private static String fileLocalUrl;
	private static String fileRemoteUrl;
	private static String fileSecret;

	private SwipeListView listView ;
	private SwipeRefreshLayout swipeRefreshLayout;



	public boolean isRobot;
	private View more;
	/**
	 * Static; onConversationInit clears whatever conversation it held before loading a new one.
	 */
	private static EMConversation conversation;

	private ClipboardManager clipboard;
	private RelativeLayout titleBar;
	private ImageView iv_emoticons_normal;
	private ImageView iv_emoticons_checked;
	private RelativeLayout edittext_layout;
	private ProgressBar loadmorePB;
	/**
	 * Checked before the refresh handler loads older messages and reset to false after each load.
	 */
	private boolean isloading;
	private boolean fromNotificaion;
	private int position;

	private PasteEditText mEditTextContent;
	private View buttonSetModeKeyboard;
	private View buttonSetModeVoice;
	private View buttonSend;
	private View buttonPressToSpeak;



	/**
	 * Messages the swipe-up handler shows ten at a time; set only when the activity is opened with
	 * an "id" extra.
	 */
	private List<EMMessage> all_messages;

	private View recordingContainer;

	private VoiceRecorder voiceRecorder;
	private ImageView micImage;
	private TextView recordingHint;
	private Drawable[] micImages;

	private InputMethodManager manager;

	private ViewPager expressionViewpager;
	private ViewPager expressionViewpager1;
	private RelativeLayout emojiIconContainer;
	private LinearLayout btnContainer;
	private Button btnMore;
	private TextView tv_titleName;
	private List<String> reslist;
	private int chatType;
	/**
	 * Size of each database page and the count a full page must reach.
	 */
	private final int pagesize = 10; //每页显示的消息条数

	/**
	 * Set false once a load returns fewer than pagesize messages.
	 */
	private boolean haveMoreData = true;
	private String titleName;


	private EMMessageListener messageListener;
	private EMGroupChangeListener groupListener;
	private String fromChatUserName;
	private String fromChatHeadUrl;
	private String toChatUserNickName = "";
	private String toChatHeadUrl = "";
	String forward_file_info = null;

	/**
	 * msg.what is used directly as an index into micImages, so it must lie within that array.
	 */
	private Handler micImageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			micImage.setImageDrawable(micImages[msg.what]);
		}
	};
	/**
	 * 1-based page of all_messages that the next swipe up shows; incremented after each page shown
	 * and decremented when pull-to-refresh loads older messages.
	 */
	private int pageIndex = 1;
	private List<String> atMembers = new ArrayList<String>();
	private List<String> atNames = new ArrayList<String>();
	/**
	 * Y position from ACTION_DOWN, compared with the ACTION_UP position to detect a swipe up.
	 */
	private int lastY = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before initView, which looks up its views.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_history);
		activityInstance = this;

		initView();
		setUpView();

	}

	/**
	 * initView
	 */
	protected void initView() {
		titleBar = (RelativeLayout) findViewById(R.id.titlebar);
		titleBar.setVisibility(View.GONE);
		listView = (SwipeListView) findViewById(R.id.list);
		tv_titleName = (TextView)findViewById(R.id.name);
		clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// Registering here makes the group listener active from creation; onStop removes it and
		// onRestart adds it back.
		GroupChangeListener();
		//找到SwipeRefreshLayout控件
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.chat_swipe_layout);
		swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.blue_600));
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// After a one-second delay, loads up to ten messages older than the adapter's
				// first item, but only when the list is scrolled to its top.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (listView.getFirstVisiblePosition() == 0
								&& !isloading) {
							List<EMMessage> messages;
							try {
								// Uses the oldest shown message as the anchor; any failure,
								// including an empty adapter, just stops the spinner.
								messages = conversation
										.loadMoreMsgFromDB(adapter.getItem(0).getMsgId(),
												10);
							} catch (Exception e1) {
								swipeRefreshLayout.setRefreshing(false);
								return;
							}
							// Example: a full page of 10 seeks to index 9, the last of the newly
							// loaded block, and keeps haveMoreData; a page of 7 seeks to 6 and
							// clears haveMoreData.
							if (messages.size() > 0) {
								pageIndex--;
								adapter.setMessages(null);
								int position = adapter.getCount();
								adapter.notifyDataSetChanged();
								if (position == all_messages.size()){
								}
								adapter.refreshSeekTo(messages.size() - 1);
								if (messages.size() != pagesize) {
									haveMoreData = false;
								}
							} else {
								ToastUtils.show(ChatHistoryActivity.this,
										"没有更多的消息了");
								haveMoreData = false;
							}
							isloading = false;

						} else {
							ToastUtils.show(ChatHistoryActivity.this,
									"没有更多的消息了");
						}
						// Both the found and not-found paths end by stopping the refresh spinner.
						swipeRefreshLayout.setRefreshing(false);
					}
				},1000);
			}
		});
	}


	private void setUpView() {
		fromNotificaion = false;
		//初始化启动传入数据
		HXNotifier.notificationNum = 0;
		new HXNotifier().cancelNotificaton();
		SharedPreferences preferences = DataController.getSharedPreferences(MerpApplication.getContext());
		// Sender name and avatar fall back to the string "default" when not yet stored.
		fromChatUserName = preferences.getString("userName", "default");
		fromChatHeadUrl = preferences.getString("userImg", "default");

		//键盘默认不显示
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// 获取传过来的参数chatType和toChatUsername

		chatType = getIntent().getIntExtra("chatType", CHATTYPE_SINGLE);
		// The "groupId" extra is the conversation id for both single and group chats.
		toChatUsername = getIntent().getStringExtra("groupId");
		toChatUserNickName = getIntent().getStringExtra("nickName");
		tv_titleName.setText(toChatUserNickName);
		// Group setup runs first, and the conversation must be loaded before the list view so the
		// adapter exists when it is bound.
		if (chatType == CHATTYPE_GROUP) {
			onGroupViewCreation();
		}
		onConversationInit();
		onListViewCreation();
	}

	/**
	 * onConversationInit
	 */
	protected void onConversationInit() {

		Bundle extras = getIntent().getExtras();
		String escapeId = extras.getString("id");

		// conversation is static, so messages held for an earlier chat are dropped before the new
		// one is fetched.
		if (conversation != null)
			conversation.clear();

		// getConversation is called with true, so a missing conversation is created rather than
		// returned as null.
		if (chatType == CHATTYPE_SINGLE)
			conversation = EMClient.getInstance().chatManager()
					.getConversation(toChatUsername,
							EMConversation.EMConversationType.Chat, true);
		else if (chatType == CHATTYPE_GROUP)
			conversation = EMClient.getInstance().chatManager().getConversation(toChatUsername,
					EMConversation.EMConversationType.GroupChat, true);
		conversation.markAllMessagesAsRead();
		if (conversation.getLastMessage() != null)
			conversation.getLastMessage().getMsgId();
		// With an "id" extra, the view opens at that message, searching memory first and then the
		// database.
		if (escapeId != null) {
			boolean isLatest = false;
			boolean isReload = false;
			String msgId = "";
			all_messages = new ArrayList<EMMessage>();
			List<EMMessage> t_messages = new ArrayList<EMMessage>();
			t_messages.clear();
			List<EMMessage> conversation_messages = new ArrayList<EMMessage>();
			List<EMMessage> messages = conversation.getAllMessages();
			// Example: in-memory [a,b,c,d] with target b gives t_messages [a,b] and
			// conversation_messages [c,d]; msgId keeps the oldest in-memory id as the database
			// anchor.
			for (int i = 0; i < messages.size(); i++) {
				msgId = messages.get(0).getMsgId();
				if (escapeId.equals(messages.get(i).getMsgId())) {
					isLatest = true;
					t_messages.add(messages.get(i));
					all_messages.add(messages.get(i));
				} else {
					if (isLatest) {
						all_messages.add(messages.get(i));
						conversation_messages.add(messages.get(i));
					}
				}
				if (!isLatest) {
					t_messages.add(messages.get(i));
					all_messages.add(messages.get(i));
				}
			}
			if (all_messages.size() == 1)
				if (!isLatest)
					isReload = true;
			// Target found in memory: the adapter shows up to and including the target, and the
			// newer messages become the swipe-up backlog.
			if (isLatest) {
				all_messages.clear();
				all_messages = conversation_messages;
				adapter = new HistoryMessageAdapter(ChatHistoryActivity.this,
						toChatUsername, toChatHeadUrl, conversation, chatType);
				adapter.setMessages(t_messages);
			}
			// Target not in memory: up to 50 database pages of pagesize (10) each are read, which
			// is the 500-message limit named in the dialog.
			if (!isLatest) {
				for (int k = 0; k < 50; k++) {
					if (!isLatest) {
						// t_messages is rebuilt each round, so it ends up holding only the page
						// that contains the target.
						t_messages.clear();
						List<String> msgList = new ArrayList<String>();
						messages = conversation.loadMoreMsgFromDB(msgId, pagesize);
						int j = 0;
						msgList.clear();
						for (int i = 0; i < messages.size(); i++) {
							msgList.add(messages.get(i).getMsgId());
						}
						// Tests whether the target id appears anywhere in this page's joined id
						// list; a page without it sets isReload so all its messages join the
						// backlog.
						if (msgList.toString().contains(escapeId)) {
							isLatest = false;
							isReload = false;
						} else {
							isReload = true;
						}
						// Each page is older than the one before, and inserting at j from 0 keeps
						// all_messages in time order. Example: page [p,q,r] with target q puts p
						// and q in t_messages and r at the front of all_messages.
						for (int i = 0; i < messages.size(); i++) {
							// msgId moves to this page's oldest message so the next round reads
							// further back.
							msgId = messages.get(0).getMsgId();
							if (escapeId.equals(messages.get(i).getMsgId())) {
								isLatest = true;
								isReload = false;
								t_messages.add(messages.get(i));
							} else {
								if (isLatest || isReload) {
									all_messages.add(j, messages.get(i));
									j++;
								}
							}
							if (!isLatest) {
								t_messages.add(messages.get(i));
							}
						}
						if (isLatest) {
							adapter = new HistoryMessageAdapter(
									ChatHistoryActivity.this, toChatUsername,
									toChatHeadUrl, conversation, chatType);
							adapter.setMessages(t_messages);
							break;
						}
					}
				}
				// After 50 pages without the target, the adapter shows the whole collected backlog
				// and a dialog explains the limit.
				if (!isLatest) {
					adapter = new HistoryMessageAdapter(ChatHistoryActivity.this, toChatUsername, toChatHeadUrl, conversation, chatType);
					adapter.setMessages(all_messages);
					new MaterialDialog.Builder(this)
							.backgroundColor(getResources().getColor(R.color.white))
							.contentColor(getResources().getColor(R.color.lt_setting_text_bk_color))
							.buttonRippleColor(Color.parseColor("#FFF0F0F0"))
							.content("抱歉，您查询的消息无法显示，消息记录显示最近500条")
							.positiveText("确定")
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									dialog.dismiss();
								}
							})
							.show();
				}
			}

		} else {
			// Example: 3 messages in memory and 40 stored loads 10 more older than the oldest in
			// memory; msgid stays null when memory is empty.
			List<EMMessage> msgs = conversation.getAllMessages();
			int msgCount = msgs != null ? msgs.size() : 0;
			if (msgCount < conversation.getAllMsgCount() && msgCount < pagesize) {
				String msgid = null;
				if (msgs != null && msgs.size() > 0) {
					msgid = msgs.get(0).getMsgId();
				}
				conversation.loadMoreMsgFromDB(msgid, pagesize);
			}
			adapter = new HistoryMessageAdapter(ChatHistoryActivity.this, toChatUsername, toChatHeadUrl, conversation, chatType);
		}

	}

	/**
	 * onListViewCreation
	 */
	protected void onListViewCreation() {
		listView.setAdapter(adapter);
		listView.setPullLoadMore(getResources().getString(R.string.str_pull_load_nextpage));
		listView.setReleaseLoadMore(getResources().getString(R.string.str_release_load_nextpage));
		listView.setLoadingMore(getResources().getString(R.string.str_loading_nextpage));
		listView.setFlingTriggerRefresh(true);
		// Both pull callbacks are empty; paging is done by the touch listener below.
		listView.setonRefreshListener(new SwipeListView.OnRefreshListener() {
			@Override
			public void onPullDownRefresh() {
			}

			@Override
			public void onPullUpRefresh() {
			}
		});
		// A footer the height of the screen is shown only when there is a backlog to page through.
		if (all_messages != null && all_messages.size() > 0) {
			//初始化的高度设置
			float sh = ResourceHelper.getFloat(MerpApplication.getContext().getResources(), R.string.float_bottom_height_ratio);
			listView.ShowFooterView(PixelHelper.getScreenHeight());
		} else {
			listView.HideFooterView();
		}
		Bundle extras = getIntent().getExtras();
		String escapeId = extras.getString("id");
		if (escapeId != null) {
			// Both branches select the last item.
			adapter.refreshSelectLast();
		} else {
			adapter.refreshSelectLast();
		}
		listView.DoRefreshComplete();
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int curY;
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						lastY = (int) event.getY();
						break;
					case MotionEvent.ACTION_UP:
						curY = (int) event.getY();
						// A swipe up of more than 200 pixels shows the next page of all_messages.
						if (lastY - curY > 200 && all_messages != null) {
							List<EMMessage> messages = new ArrayList<EMMessage>();
							int length = all_messages.size();
							// Example with 25 messages: pageIndex 1 and 2 give items 0-9 and
							// 10-19, pageIndex 3 gives the last 5 (items 20-24), and pageIndex 4
							// shows the no-more toast. With exactly 20 messages, pageIndex 3 gives
							// length_t 10, so the toast is shown.
							int t_length = length / 10;
							if (t_length >= pageIndex && pageIndex > 0) {
								if (messages == null)
									messages = new ArrayList<EMMessage>();
								for (int i = 0; i < 10; i++) {
									messages.add(all_messages.get((pageIndex - 1) * 10 + i));
								}
							} else if ((t_length == (pageIndex - 1))) {
								if (messages == null)
									messages = new ArrayList<EMMessage>();
								int length_t = length - (pageIndex) * 10;
								if (length_t > 0) {
									for (int i = 0; i < length_t; i++) {
										messages.add(all_messages.get((pageIndex) * 10 + i));
									}
								}else{
									length_t = (pageIndex) * 10 - length;
									if ((length_t > 0) && length_t < 10) {
										for (int i = 0; i < length - (pageIndex - 1) * 10; i++) {
											messages.add(all_messages.get((pageIndex - 1) * 10 + i));
										}
									} else {
										messages = null;
										ToastUtils.show(MerpApplication.getContext(), "没有更多的消息了");
										adapter.notifyDataSetChanged();
									}
								}
							}else{
								messages = null;
								ToastUtils.show(MerpApplication.getContext(), "没有更多的消息了");
								adapter.notifyDataSetChanged();
							}
							if (messages != null) {
								adapter.setMessages(messages);
								adapter.refresh();
								//初始化的高度设置
								float sh = ResourceHelper.getFloat(MerpApplication.getContext().getResources(), R.string.float_bottom_height_ratio);
								listView.ShowFooterView(PixelHelper.getScreenHeight());
								// Moves on to the next page only when one was actually shown.
								pageIndex++;
								messages.clear();
							}
						}
						break;
				}
				// Returning false leaves the event to the list so normal scrolling still works.
				return false;
			}

		});
	}


	public void setUri(Uri uri) {
		uploadUri = uri;
	}

	public static void setToChatUserName(String un) {
		toChatUsername = un;
	}

	public static String getUserId_2() {
		return toChatUsername;
	}

	protected void onGroupViewCreation() {
		// Looks the group up in the local group manager; onResume replaces the nickname title with
		// the group name when the group is found.
		group = EMClient.getInstance().groupManager().getGroup(toChatUsername);
		if (group != null) {
			((TextView) findViewById(R.id.name)).setText(toChatUserNickName);
		} else {
			((TextView) findViewById(R.id.name)).setText(toChatUserNickName);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Leaving the group closes this screen and reports RESULT_OK, whatever the request code.
		if (resultCode == RESULT_CODE_EXIT_GROUP) {
			setResult(RESULT_OK);
			finish();
		} else
		if (requestCode == REQUEST_CODE_CONTEXT_MENU) {
			switch (resultCode) {
			case RESULT_CODE_COPY:// 复制消息
				EMMessage copyMsg = adapter.getItem(data.getIntExtra(
								"position", -1));
				// Casts the body to a text body, so this path expects a text message at the
				// returned position.
				clipboard.setText(((EMTextMessageBody) copyMsg.getBody()).getMessage());

				break;
			case RESULT_CODE_DELETE: // 删除消息
				EMMessage deleteMsg = adapter.getItem(data.getIntExtra(
								"position", -1));
				// Removes the message from the conversation, then seeks to the entry before its
				// position.
				conversation.removeMessage(deleteMsg.getMsgId());
				adapter.refreshSeekTo(data.getIntExtra("position", adapter
						.getCount()) - 1);
				break;

			case RESULT_CODE_FORWARD: // 转发消息
				EMMessage forwardMsg = adapter.getItem(data.getIntExtra(
								"position", 0));
				// A file message is forwarded with its local path when that is non-empty, or else
				// with a path under the file cache root named after the file.
				if(forwardMsg.getType().toString().equals("FILE")) {
					EMNormalFileMessageBody fileMessageBody = (EMNormalFileMessageBody) forwardMsg.getBody();
					fileLocalUrl = fileMessageBody.getLocalUrl();
					fileRemoteUrl = fileMessageBody.getRemoteUrl();
					fileSecret = fileMessageBody.getSecret();
					ChatActivity.fileLocalUrl = fileLocalUrl;
					ChatActivity.fileRemoteUrl = fileRemoteUrl;
					ChatActivity.fileSecret = fileSecret;
					String data1 = "";
					String message = fileMessageBody.getFileName();
					CacheFactory cacheFactory = CacheFactory.get();
					File file = new File(cacheFactory.getFileCacheRoot(), message);
					data1 = file.getPath();
					if (!(fileLocalUrl == null) && ! fileLocalUrl.equals("")) {
						new RecentMessageActivity().setUri(Uri.parse(fileLocalUrl));
						new ForwardMessageActivity().setUri(Uri.parse(fileLocalUrl));
					} else {
						new RecentMessageActivity().setUri(Uri.parse(data1));
						new ForwardMessageActivity().setUri(Uri.parse(data1));
					}
					Intent sendIntent = new Intent(this, RecentMessageActivity.class);
					sendIntent.putExtra("forward_msg_id", forwardMsg.getMsgId());
					sendIntent.putExtra("forward_file_info", fileMessageBody.toString());
					startActivity(sendIntent);
				}
				else if(forwardMsg.getStringAttribute("msg_type", "-1").equals( "fw")) {
					String data1 = "";
					String message = ((EMTextMessageBody) forwardMsg.getBody()).getMessage();
					CacheFactory cacheFactory = CacheFactory.get();
					File file = new File(cacheFactory.getFileCacheRoot(), message);
					data1 = file.getPath();
					new RecentMessageActivity().setUri(Uri.parse(data1));
					new ForwardMessageActivity().setUri(Uri.parse(data1));
					Intent sendIntent = new Intent(this, RecentMessageActivity.class);
					sendIntent.putExtra("forward_msg_id", forwardMsg.getMsgId());
					startActivity(sendIntent);
				} else if(forwardMsg.getStringAttribute("msg_type", "-1").equals( "card")) {
					new RecentMessageActivity().setUri(null);
					new ForwardMessageActivity().setUri(null);
					Intent sendIntent = new Intent(this, RecentMessageActivity.class);
					sendIntent.putExtra("forward_msg_id", forwardMsg.getMsgId());
					startActivity(sendIntent);
				}
				else{
					new RecentMessageActivity().setUri(null);
					new ForwardMessageActivity().setUri(null);
					Intent sendIntent = new Intent(this, RecentMessageActivity.class);
					sendIntent.putExtra("forward_msg_id", forwardMsg.getMsgId());
					startActivity(sendIntent);
				}
				break;
			default:
				break;
			}
		}


		// RESULT_OK refreshes the list and passes RESULT_OK back when the conversation has
		// messages; from group details it refreshes even when the conversation is empty.
		if (resultCode == RESULT_OK) {
			if (conversation.getAllMessages().size() >0){
				adapter.refresh();
				setResult(RESULT_OK);
			}else if(requestCode == REQUEST_CODE_GROUP_DETAIL){
				adapter.refresh();
			}
		}
	}
	private void GroupChangeListener() {
		// Only removal from a group and group destruction act; both move to the UI thread and
		// finish only when the event's group is the one shown.
		groupListener = new EMGroupChangeListener() {

			@Override
			public void onInvitationReceived(String groupId, String groupName, String inviter, String reason) {

			}

			@Override
			public void onRequestToJoinReceived(String groupId, String groupName, String applyer, String reason) {

			}

			@Override
			public void onRequestToJoinAccepted(String groupId, String groupName, String accepter) {

			}

			@Override
			public void onRequestToJoinDeclined(String groupId, String groupName, String decliner, String reason) {

			}

			@Override
			public void onInvitationAccepted(String groupId, String invitee, String reason) {

			}

			@Override
			public void onInvitationDeclined(String groupId, String invitee, String reason) {

			}

			@Override
			public void onUserRemoved(final String groupId, String groupName) {
				runOnUiThread(new Runnable() {
					String st13 = getResources().getString(R.string.you_are_group);
					@Override
					public void run() {

						  if (ChatHistoryActivity.this.getToChatUsername().equals(groupId)){
							  finish();
						  }


					}
				});
			}

			@Override
			public void onGroupDestroyed(final String groupId, String groupName) {
				// 群组解散正好在此页面，提示群组被解散，并finish此页面
				runOnUiThread(new Runnable() {
					String st14 = getResources().getString(R.string.the_current_group);
					@Override
					public void run() {
						if (ChatHistoryActivity.this.getToChatUsername().equals(groupId)){
							ToastUtils.show(MerpApplication.getContext(), st14);
							finish();
						}
					}
				});

			}

			@Override
			public void onAutoAcceptInvitationFromGroup(String groupId, String inviter, String inviteMessage) {

			}
		};
		EMClient.getInstance().groupManager().addGroupChangeListener(groupListener);
	}
	/**
	 * 刷新页面
	 */
	private void refreshUIWithNewMessage() {
		// Does nothing before the adapter exists; otherwise reselects the last item on the UI
		// thread.
		if (adapter == null) {
			return;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
                    adapter.refreshSelectLast();
			}
		});
	}

	private void refreshUI() {
		// Same guard as refreshUIWithNewMessage, but redraws without moving the selection.
		if (adapter == null) {
			return;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.refresh();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		activityInstance = null;

		// The group listener is also removed in onStop and back; this covers finishing without
		// those calls.
		if (groupListener != null) {
			EMClient.getInstance().groupManager().removeGroupChangeListener(groupListener);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Replaces the intent's nickname with the group's stored name when the group is known.
		if (group != null) {
			((TextView) findViewById(R.id.name)).setText(group.getGroupName());
		}
		// Adds the message listener on every resume; onStop removes it.
		MessageListener();
		DemoHXSDKHelper sdkHelper = (DemoHXSDKHelper) DemoHXSDKHelper.getInstance();
		// Paired with popActivity in onStop.
		sdkHelper.pushActivity(this);

		if (chatType == CHATTYPE_GROUP && group != null) {
			// Opening the group chat deletes its stored entry in AtGroupDB.
			AtGroupDB.deleteId(group.getGroupId());
		}
		if(showLock){
			LockController.markResume();
			if (!LockController.isLocking())
				LockController.showLock();
		}

	}

	private void MessageListener() {
		// Removes any earlier listener first, so repeated resumes never leave two registered.
		if (messageListener != null) {
			EMClient.getInstance().chatManager().removeMessageListener(messageListener);
		}
		messageListener = new EMMessageListener() {

			@Override
			public void onMessageReceived(List<EMMessage> messages) {
				for (EMMessage message : messages) {
					if (message.getChatType() == EMMessage.ChatType.GroupChat) {
						String userName = message.getTo();
						if (userName.equals(toChatUsername)) {
							// The current title is the default, so a group message with no "title"
							// attribute leaves the title unchanged; only messages to this group
							// are checked.
							final String title = message.getStringAttribute("title", tv_titleName.getText().toString().trim());
							if (!title.equals(tv_titleName.getText().toString().trim())) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										tv_titleName.setText(title);
									}
								});

							}
						}

					} else {
						message.getFrom();
					}
				}
			}

			@Override
			public void onCmdMessageReceived(List<EMMessage> list) {
			}

			@Override
			public void onMessageRead(List<EMMessage> list) {
			}

			@Override
			public void onMessageDelivered(List<EMMessage> list) {
			}

			@Override
			public void onMessageChanged(EMMessage emMessage, Object o) {
			}
		};
		EMClient.getInstance().chatManager().addMessageListener(messageListener);
	}

	@Override
	protected void onStop() {
		// The group listener is added in initView, during onCreate. Once it is removed here,
		// it is registered again in onRestart.
		if (groupListener != null) {
			EMClient.getInstance().groupManager().removeGroupChangeListener(groupListener);
		}
		// Removed here, matching its registration in onResume.
		if (messageListener != null) {
			EMClient.getInstance().chatManager().removeMessageListener(messageListener);
		}

		DemoHXSDKHelper sdkHelper = (DemoHXSDKHelper) DemoHXSDKHelper.getInstance();
		sdkHelper.popActivity(this);
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (groupListener != null) {
			EMClient.getInstance().groupManager().addGroupChangeListener(groupListener);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 返回结束当前Activity
	 *
	 * @param view
	 */
	public void back(View view) {
		// Clears the shared Uri and unregisters the group listener before closing.
		uploadUri = null;
		if (groupListener != null) {
			EMClient.getInstance().groupManager().removeGroupChangeListener(groupListener);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// 点击notification bar进入聊天页面，保证只有一个聊天页面
		fromNotificaion = true;
		// Compares the new intent's "userId" with the current static id; the same chat keeps this
		// screen, and a different one finishes it and starts afresh with the new intent.
		String username = intent.getStringExtra("userId");
		if (toChatUsername.equals(username)) {
			super.onNewIntent(intent);
		} else {
			finish();
			startActivity(intent);
		}

	}

	/**
	 * Returns the static id, which the group listener compares with each event's group id.
	 */
	public String getToChatUsername() {
		return toChatUsername;
	}

	public ListView getListView() {
		return listView;
	}

}
