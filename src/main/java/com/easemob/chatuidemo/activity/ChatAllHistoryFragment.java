/*
 * Builds a conversation list that puts server-supplied notices above the local Hyphenate chat
 * conversations, and opens a chat or a notice link when a row is clicked. refresh loads the
 * non-empty conversations and sends their ids to the server. It caches the JSON reply in shared
 * preferences, updates groups from the server on a worker thread, and then hands the reply to
 * serverReplyHandler, which rebuilds chatUserList and pushes it into the shared adapter.
 * loadMsgFromSP replays the cached reply through cachedReplyHandler. conversationList,
 * chatUserList and the static noticeCount are shared, and row positions map to conversations
 * through noticeCount. The connection banner views are static, so connecteError, connected and
 * Login can update them; Login signs in again with the stored credentials.
 */
package com.easemob.chatuidemo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chatuidemo.adapter.ChatAllHistoryAdapter;
import com.easemob.chatuidemo.db.InviteMessgeDao;
import com.easemob.chatuidemo.domain.ChatUser;
import com.easemob.chatuidemo.domain.User;
import com.easemob.chatuidemo.utils.UserUtils;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMError;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.exceptions.HyphenateException;
import com.sina.merp.AppManager;
import com.sina.merp.Entrance;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.entities.AtGroupDB;
import com.sina.merp.entities.Hxuser;
import com.sina.merp.entities.UserDB;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.vdun.controller.VDunNetController;
import com.sina.merp.view.fragment.TitleBarFragment;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.common.EmptyLayout;
import com.sina.merp.view.widget.common.SlideView;
import com.sina.merp.view.widget.common.SwipeListView;
import com.sina.vdun.internal.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;

/**
 * Conversation list: notices, single chats and group chats.
 */
public class ChatAllHistoryFragment extends TitleBarFragment implements View.OnClickListener,
		SlideView.OnSlideListener {
	/**
	 * The connection banner views are static so that the static methods connecteError and
	 * connected can change them without an instance.
	 */
	@BindView(id = R.id.progress_bar)
	private static ProgressBar progressBar;
	@BindView(id = R.id.img_connect)
	private static ImageView img_connect;
	/**
	 * Bound with click enabled, so a tap reaches onClick, which calls Login to reconnect.
	 */
	@BindView(click = true, id = R.id.ll_service)
	private static LinearLayout ll_service;
	@BindView(id = R.id.tv_connect_msg)
	private static TextView tv_connect_msg;
	@BindView(click = true, id = R.id.error_layout)
	protected EmptyLayout mErrorLayout;
	@BindView(click = true, id = R.id.pageerrLayout)
	private RelativeLayout pagerLayout;
	@BindView(id = R.id.error_notice_layout)
	protected EmptyLayout mNoticeErrorLayout;
	/**
	 * When an employee id is stored, onResume and onHiddenChanged write it into txt1 and clear
	 * txt2 inside mNoticeErrorLayout.
	 */
	@BindView(id = R.id.txt1_error_layout)
	static TextView txt1;
	@BindView(id = R.id.txt2_error_layout)
	static TextView txt2;
	@BindView(id = R.id.entrance_root)
	protected LinearLayout rl_root;
	@BindView(click = true, id = R.id.query)
	private EditText mEditText;
	/**
	 * This is the search box the code reads and watches. init looks it up by id, and the same id
	 * is also bound to mEditText.
	 */
	private EditText query;
	private ImageView clearSearch;
	private RelativeLayout rl_search_on;
	public RelativeLayout errorItem;
	public TextView errorText;
	private InputMethodManager inputMethodManager;
	private static View mStatusBar;
	private static RelativeLayout tilebar;

	@BindView(click = true, id = R.id.search_clear)
	private ImageView mSearchImg;

	/**
	 * Created in init. Both reply handlers feed it rows, the click listener reads it, and the
	 * removal callback reads it to find the conversation at a position.
	 */
	private static ChatAllHistoryAdapter adapter;
	private List<EMConversation> conversationList = new ArrayList<EMConversation>();
	/**
	 * Counts the notice rows at the top of the list. Each reply handler resets it and counts
	 * again. Click handling and deleteMessage subtract it from a list position to get the
	 * adapter's conversation index: with 3 notices, position 5 is conversation 2.
	 */
	public static int noticeCount = 0;
	private SwipeListView listView;
	/**
	 * Holds the notice rows first, then one row per matched conversation. It is rebuilt from
	 * scratch on every parsed reply.
	 */
	private List<ChatUser> chatUserList = new ArrayList<ChatUser>();
	@BindView(id = R.id.error_tv)
	private static TextView error_tv;
	private List<EMGroup> grouplist;
	/**
	 * The swiped row that onSlide remembers, so it can be shrunk when a different row slides.
	 */
	private SlideView mLastSlideViewWithStatusOn;
	private int index;
	/**
	 * While true, the next successful parse dismisses mErrorLayout once and sets it to false.
	 * Clicking a row and an empty refresh also set it to false.
	 */
	public static boolean refreshLayout = true;
	/**
	 * onResume reloads only while this is true. startChat sets it before launching ChatActivity,
	 * so the list reloads when the user comes back.
	 */
	public static boolean refreshList = true;
	private final int MSG_RESETLIST = 20;
	private String nickName;
	private String headUrl;
	private String username;
	/**
	 * Row type of the last clicked row, worked out from its position and compared against NOTICE,
	 * CHAT_SINGLE and CHAT_GROUP.
	 */
	private static int CHAT_TYPE;
	/**
	 * Comma-joined id lists that refresh builds for the chat-info request. Both are reset before
	 * each build and again when a reply arrives.
	 */
	private String t_username = "";
	private String t_groupid = "";
	private String groupid;
	/**
	 * Row type codes. They are stored in each ChatUser and compared in the click handler.
	 */
	private final int NOTICE = 0;
	private final int CHAT_SINGLE = 1;
	private final int CHAT_GROUP = 2;
	/**
	 * A list position that includes the notice offset. deleteMessage acts only when it isn't -1
	 * and sets it back to -1 afterwards.
	 */
	private static int deletePosition;
	private boolean hidden;
	public static boolean hasprefix =false;
	/**
	 * Becomes true 400 ms after the search bar is tapped. While it is true and the query is empty,
	 * the global layout listener collapses the search and hides the keyboard. Typing sets it back
	 * to false.
	 */
	private boolean openSoft=false;

	@Override
	protected View inflaterView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_conversation_history, container, false);
	}

	@Override
	protected void setActionBarRes(ActionBarRes actionBarRes) {
		// When a shared admin numid is stored, the title becomes a fixed duty-account string
		// instead of the title_message resource.
		String str2=CommonUtils.getShareAdminNumid(MerpApplication.getContext());
		if(!str2.equals("")){
			actionBarRes.title = "消息(值班账号)";
		}else{
			actionBarRes.title = getString(R.string.title_message);
		}


		String numid=CommonUtils.getEmpId(MerpApplication.getContext());
		String password=CommonUtils.getSharePassword(MerpApplication.getContext());
		if((numid.equals("") || numid == null) && (password == null || password.equals(""))){
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// init has to run before loadMsgFromSP because it creates the adapter and the search box
		// that cachedReplyHandler reads. The cached reply is sent as a message, so it is parsed
		// after this method returns.
		super.onActivityCreated(savedInstanceState);
		init();
		// show the cached server data first
		loadMsgFromSP();
	}
	/**
	 * Bound to the thread that creates the fragment, so the parsing below runs there even though
	 * the message is sent from a worker thread after a server reply. It parses the fresh reply;
	 * cachedReplyHandler runs the same steps on the cached copy.
	 */
	private Handler serverReplyHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Drops the rows from the previous parse and detaches them from the adapter before the
			// list is rebuilt.
			if (chatUserList.size() > 0) {
				chatUserList.clear();
				adapter.setChatUserList(null);
			}

			try {
				// The bundle key "message" holds the raw reply. Malformed JSON throws
				// JSONException, which lands in the catch below.
				JSONObject jsonData = new JSONObject(msg.getData().getString("message"));
				JSONObject chatinfo = jsonData.optJSONObject("chatInfo");
				JSONArray noticeArray = jsonData.optJSONArray("messageInfo");

				// A missing messageInfo array means zero notices. With 2 entries, noticeCount ends
				// at 2 and rows 0 and 1 are notices.
				int length_notice = noticeArray == null ? 0 : noticeArray.length();
				noticeCount = 0;
				for (int j = 0; j < length_notice; j++) {
					// notices come first in the list
					JSONObject jsonObject1 = noticeArray.getJSONObject(j);
					// Notice rows reuse the ChatUser slots: the date goes where a user row keeps
					// its ssn, the image URL goes in the head slot and the title goes in the nick
					// slot.
					String date = String.valueOf(jsonObject1.optLong("date"));
					String title = jsonObject1.optString("title");
					String content = jsonObject1.optString("content");
					String imgUrl = jsonObject1.optString("imgUrl");
					String directUrl = jsonObject1.optString("directUrl");
					boolean hasNewIm = jsonObject1.optBoolean("hasNewIm");
					chatUserList.add(new ChatUser(date, imgUrl, title, directUrl, content, "", hasNewIm, NOTICE));
					noticeCount++;
				}


				// Rows are all notices first, then one per conversation in conversationList
				// order. A single chat gets a user row here only when chatInfo has an entry keyed
				// by its conversation id; a group gets one only when the local group manager knows
				// it. The list and the click handler find a conversation's row by its id.
				int length_data = conversationList.size();
				for (int i = 0; i < length_data; i++) {
					String id = conversationList.get(i).conversationId();

					boolean isGroup = conversationList.get(i).isGroup();
					if (isGroup == false) {
						// When chatInfo is missing or empty, no single-chat rows are added. The
						// conversation still appears in the adapter, which takes conversationList
						// separately.
						if (chatinfo != null && chatinfo.length() > 0) {
							JSONObject jsonObject = chatinfo.optJSONObject(id);
							if (jsonObject != null) {
								String ssn = jsonObject.optString("ssn");
								String nickName = jsonObject.optString("name");
								String headUrl = jsonObject.optString("head_img");
								chatUserList.add(new ChatUser(ssn, headUrl, nickName, "", "", "", false, CHAT_SINGLE));
							}
						}
					} else if (isGroup == true) {
						String groupUserName = conversationList.get(i).conversationId();
						// Reads the group manager's local copy, which refresh's worker thread
						// tried to update from the server just before posting this message.
						EMGroup group = EMClient.getInstance().groupManager().getGroup(groupUserName);
						if (group != null) {
							String ssn = group.getGroupId();
							String nickName = group.getGroupName();
							String headUrl = "";
							chatUserList.add(new ChatUser(ssn, headUrl, nickName, "", "", "", false, CHAT_GROUP));
						}
					}
				}

				// store the user info locally
				int length = chatUserList.size();
				Map<String, ChatUser> map = new HashMap<String, ChatUser>();
				for (int i = 0; i < length; i++) {
					String ssn = chatUserList.get(i).getSsn();
					String nickName = chatUserList.get(i).getNickName();
					String headUrl = chatUserList.get(i).getHeadUrl();
					// Every row, notices included, is written through UserDB.AddUser with its ssn
					// slot as the id. For a notice, that id is its date string.
					Hxuser hxuser = new Hxuser();
					hxuser.setId(ssn);
					hxuser.setNickName(nickName);
					hxuser.setUrl(headUrl);
					UserDB.AddUser(hxuser);
				}
					
				// The adapter gets the conversation copy before the user rows and is notified only
				// after both are set.
				if (adapter != null) {
					adapter.setCopyConversationList(conversationList);
					adapter.setChatUserList(chatUserList);
					adapter.notifyDataSetChanged();
					// a typed search applies to the new list too
					adapter.getFilter().filter(query.getText());
					if (refreshLayout && mErrorLayout != null) {
						refreshLayout = false;
						mErrorLayout.dismiss();
					}

				}
			} catch (JSONException e) {
				// A parse failure shows a toast and dismisses the error layout. The adapter calls
				// further down are skipped, so it keeps its previous conversation copy.
				outsideAty.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtils.show(getActivity(), "获取数据失败");
						if (mErrorLayout != null) {
							mErrorLayout.dismiss();
						}
					}
				});
			}
			// Returning true marks the message as fully handled by this callback.
			return true;
		}
	});
	/**
	 * Same steps as serverReplyHandler, used for the copy of the last reply kept in shared preferences.
	 */
	private Handler cachedReplyHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (chatUserList.size() > 0) {
				chatUserList.clear();
				adapter.setChatUserList(null);
			}

			try {
				// The "cache" flag that loadMsgFromSP adds to the bundle isn't read. Only
				// "message" is parsed.
				JSONObject jsonData = new JSONObject(msg.getData().getString("message"));
				JSONObject chatinfo = jsonData.optJSONObject("chatInfo");
				JSONArray noticeArray = jsonData.optJSONArray("messageInfo");

				int length_notice = noticeArray == null ? 0 : noticeArray.length();
				noticeCount = 0;
				for (int j = 0; j < length_notice; j++) {
					// notices come first in the list
					JSONObject jsonObject1 = noticeArray.getJSONObject(j);
					String date = String.valueOf(jsonObject1.optLong("date"));
					String title = jsonObject1.optString("title");
					String content = jsonObject1.optString("content");
					String imgUrl = jsonObject1.optString("imgUrl");
					String directUrl = jsonObject1.optString("directUrl");
					boolean hasNewIm = jsonObject1.optBoolean("hasNewIm");
					chatUserList.add(new ChatUser(date, imgUrl, title, directUrl, content, "", hasNewIm, NOTICE));
					noticeCount++;
				}


				// Same row rules as serverReplyHandler: a single chat needs a chatInfo entry keyed
				// by its id, and a group needs a locally known EMGroup.
				int length_data = conversationList.size();
				for (int i = 0; i < length_data; i++) {
					String id = conversationList.get(i).conversationId();

					boolean isGroup = conversationList.get(i).isGroup();
					if (isGroup == false) {
						if (chatinfo != null && chatinfo.length() > 0) {
							JSONObject jsonObject = chatinfo.optJSONObject(id);
							if (jsonObject != null) {
								String ssn = jsonObject.optString("ssn");
								String nickName = jsonObject.optString("name");
								String headUrl = jsonObject.optString("head_img");
								chatUserList.add(new ChatUser(ssn, headUrl, nickName, "", "", "", false, CHAT_SINGLE));
							}
						}
					} else if (isGroup == true) {
						String groupUserName = conversationList.get(i).conversationId();
						EMGroup group = EMClient.getInstance().groupManager().getGroup(groupUserName);
						if (group != null) {
							String ssn = group.getGroupId();
							String nickName = group.getGroupName();
							String headUrl = "";
							chatUserList.add(new ChatUser(ssn, headUrl, nickName, "", "", "", false, CHAT_GROUP));
						}
					}
				}

				// store the user info locally
				int length = chatUserList.size();
				Map<String, ChatUser> map = new HashMap<String, ChatUser>();
				for (int i = 0; i < length; i++) {
					String ssn = chatUserList.get(i).getSsn();
					String nickName = chatUserList.get(i).getNickName();
					String headUrl = chatUserList.get(i).getHeadUrl();
					Hxuser hxuser = new Hxuser();
					hxuser.setId(ssn);
					hxuser.setNickName(nickName);
					hxuser.setUrl(headUrl);
					UserDB.AddUser(hxuser);
				}

				// Pushes the cached rows into the adapter exactly as a fresh reply would.
				if (adapter != null) {
					adapter.setCopyConversationList(conversationList);
					adapter.setChatUserList(chatUserList);
					adapter.notifyDataSetChanged();
					// a typed search applies to the new list too
					adapter.getFilter().filter(query.getText());
					if (refreshLayout && mErrorLayout != null) {
						refreshLayout = false;
						mErrorLayout.dismiss();
					}

				}
			} catch (JSONException e) {
				outsideAty.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtils.show(getActivity(), "获取数据失败");
						if (mErrorLayout != null) {
							mErrorLayout.dismiss();
						}
					}
				});
			}
			return true;
		}
	});

	/**
	 * Sets up the views, the list listeners and the search box.
	 */
	private void init() {
		// Stores the status bar and title bar in the static fields that changeBg colours, so they
		// must be set before that call.
		mStatusBar = getView().findViewById(R.id.fillStatusBarView);
		tilebar = (RelativeLayout) getView().findViewById(R.id.titlebar);
		changeBg();
		TextView tv1 = (TextView) getView().findViewById(R.id.titlebar_text_title);
		tv1.setText("消息");
		ImageView img = (ImageView) getView().findViewById(
				R.id.titlebar_img_menu);
		img.setBackgroundResource(R.mipmap.chat_more);
		// The menu posts ADD_CHAT_PEOPLE to ViewHandler only while the Hyphenate client is
		// connected. Otherwise it shows a toast.
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!EMClient.getInstance().isConnected()) {
					ToastUtils.show(MerpApplication.getContext(), "服务器连接异常");
				} else {
					ViewHandler.getInstance().obtainMessage(ViewHandler.ADD_CHAT_PEOPLE, null).sendToTarget();
				}
			}
		});
		// Kept for the global layout listener and hideSoftKeyboard, which call it on every layout
		// pass and every collapse.
		inputMethodManager=(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		rl_search_on = (RelativeLayout) getView().findViewById(R.id.rl_search_on);
		errorItem = (RelativeLayout) getView().findViewById(R.id.rl_error_item);
		errorText = (TextView) errorItem.findViewById(R.id.tv_connect_errormsg);
		
		// Fills the list from local conversations so rows show before any server or cached reply
		// is parsed.
		conversationList.addAll(loadConversationsWithRecentChat());
		listView = (SwipeListView) getView().findViewById(R.id.list);

		// Removal callback where pos is an adapter index. A group also has its records cleared
		// from AtGroupDB. The conversation is deleted together with its messages, and invite
		// messages are deleted under the upper-cased id. If the conversation had unread messages,
		// Entrance.refreshUI is called; otherwise only this list is refreshed.
		adapter = new ChatAllHistoryAdapter(getActivity(), 1,
				conversationList, this, new ChatAllHistoryAdapter.onRemoveItemListener() {
			@Override
			public void onRemove(String id, int pos) {
				String userName = null;
				EMConversation tobeDeleteCons = adapter.getItem(pos);
				if (tobeDeleteCons.getType() == EMConversation.EMConversationType.Chat) {
					userName = tobeDeleteCons.conversationId();
				}
				if (tobeDeleteCons.getType() == EMConversation.EMConversationType.GroupChat) {
					userName = tobeDeleteCons.conversationId();
					AtGroupDB.deleteId(userName);//clear at database
				}
				if (tobeDeleteCons.getUnreadMsgCount() > 0) {
					tobeDeleteCons.markAllMessagesAsRead();
					EMClient.getInstance().chatManager().deleteConversation(userName, true);
					InviteMessgeDao dao = new InviteMessgeDao(getActivity());
					dao.deleteMessage(userName.toUpperCase());
					new Entrance().refreshUI();
				} else {
					EMClient.getInstance().chatManager().deleteConversation(userName, true);
					InviteMessgeDao dao = new InviteMessgeDao(getActivity());
					dao.deleteMessage(userName.toUpperCase());
					refresh();
				}

			}
	});
		listView.setAdapter(adapter);
		// Gives the adapter a reference to the list it fills.
		adapter.setListView(listView);
		
		listView.setFlingTriggerRefresh(true);
		// The page-error view sets error type 2 before calling refresh. onClick also handles this
		// id with a plain refresh.
		pagerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mErrorLayout != null) {
					mErrorLayout.setErrorType(2);
				}
				refresh();
			}
		});

		// open the chat or the notice for the clicked item
		final String st2 = getResources().getString(R.string.Cant_chat_with_yourself);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            // Clicks take effect only when the list reports getTriggerClick as true, and the
	            // flag is set back to true after every click.
	            if (listView.getTriggerClick()) {
					// With a search typed, the position indexes the filtered adapter directly,
					// without the notice offset.
					if (query.getText().toString().trim().length() > 0) {
						// clicked in the filtered search result
						EMConversation conversation1 = adapter.getItem(position);
						String username1 = conversation1.conversationId();
						// Name and avatar come from the contact store first. Otherwise they come
						// from the adapter's findUser row, and both become null if there is none.
						User user = UserUtils.getUserInfo(username1);
						if (user == null) {
							ChatUser row = ChatAllHistoryAdapter.findUser(username1);
							nickName = row == null ? null : row.getNickName();
							headUrl = row == null ? null : row.getHeadUrl();
						} else {
							nickName = user.getNick();
							headUrl = user.getAvatar();
						}
						startChat(username1, headUrl, nickName, conversation1);
					} else {
						// Without a search, notice rows come first, so a conversation's adapter
						// index is its position minus noticeCount.
						int length_user = chatUserList.size();
						int length_convers = conversationList.size();
						if (length_user > 0) {
							refreshLayout = false;
							for (int i = 0; i < length_user; i++) {
								// Always reads the clicked row; the loop ends early once a chat
								// starts or a notice with a URL is sent. A conversation row takes
								// its type from the conversation shown there.
								CHAT_TYPE = position < noticeCount ? NOTICE
										: adapter.getItem(position - noticeCount).isGroup() ? CHAT_GROUP : CHAT_SINGLE;

								if (CHAT_TYPE == NOTICE) {
									String url = chatUserList.get(position).getDirectUrl();
									// A notice with a URL opens it in the web view without the
									// bottom bar. A notice without a URL does nothing.
									if (url != null) {
										ViewHandler.getInstance().obtainMessage(ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM, url).sendToTarget();
										break;
									}
								} else if (CHAT_TYPE == CHAT_SINGLE || CHAT_TYPE == CHAT_GROUP) {
									// conversations follow the notices in the list
									EMConversation conversation = adapter.getItem(position - noticeCount);
									// Marks the conversation as read before it opens, so its
									// unread count is cleared even if the self-chat check below
									// blocks the chat.
									conversation.markAllMessagesAsRead();

									String userName = null;
									if (CHAT_TYPE == CHAT_SINGLE) {
										userName = conversation.conversationId();
										User user = UserUtils.getUserInfo(userName);
										if (user == null) {
											ChatUser row = ChatAllHistoryAdapter.findUser(userName);
											nickName = row == null ? null : row.getNickName();
											headUrl = row == null ? null : row.getHeadUrl();
										} else {
											nickName = user.getNick();
											headUrl = user.getAvatar();
										}
									}
									if (CHAT_TYPE == CHAT_GROUP) {
										userName = conversation.conversationId();
										EMGroup group = EMClient.getInstance().groupManager().getGroup(userName);
										if (group != null) {
											nickName = group.getGroupName();
											headUrl = "";
										}
									}
									// The self-chat check compares against the admin numid when
									// one is stored, and otherwise against the current numid. With
									// admin "100" stored, a conversation with "100" only shows the
									// st2 toast.
									String adminNumid = CommonUtils.getShareAdminNumid(MerpApplication.getContext());
									String currentNumid = CommonUtils.getShareNumId(MerpApplication.getContext());
									String numId;
									if (!adminNumid.equals("")) {
										numId = adminNumid;
									} else {
										numId = currentNumid;
									}
									if (!userName.equals(numId)) {
										startChat(userName, headUrl, nickName, conversation);
										break;
									} else {
										ToastUtils.show(getActivity(), st2);
										break;
									}
								}

							}
						}
					}
	            }
	            // Re-enables clicks for the next tap whether or not this click was acted on.
	            listView.setTriggerClick(true);
	        }
	    });

		// search box
		query = (EditText) getView().findViewById(R.id.query);
		String strSearch = getResources().getString(R.string.search);
		query.setHint("联系人");
		clearSearch = (ImageView) getView().findViewById(R.id.search_clear);
		TextView tv2 = (TextView) getView().findViewById(R.id.query_on);
		tv2.setText("搜索");
		addKeyboardListener();
		rl_search_on.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the placeholder hides it, focuses the query and asks for the keyboard.
				// openSoft turns on after 400 ms, so layout passes while the keyboard opens don't
				// collapse the search at once.
				rl_search_on.setVisibility(View.INVISIBLE);
				query.requestFocus();
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(query, InputMethodManager.SHOW_IMPLICIT);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						openSoft=true;
					}
				}, 400);
			}
		});

		query.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every change refilters the adapter; emptying the text restores the search bar and
				// hides the keyboard.
				adapter.getFilter().filter(s);
				// Typed text shows the clear button and switches openSoft off, so the layout
				// listener leaves the search open.
				if (s.length() > 0) {
					clearSearch.setVisibility(View.VISIBLE);
					openSoft=false;
				} else {
					clearSearch.setVisibility(View.INVISIBLE);
					rl_search_on.setVisibility(View.VISIBLE);
					hideSoftKeyboard();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Repeats the empty-text handling after the edit, which covers changes that end
				// with empty text.
				if (s.length() == 0) {
					rl_search_on.setVisibility(View.VISIBLE);
					hideSoftKeyboard();
				}
			}
		});
		query.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Shows the cursor on touch. Returning false lets the EditText handle the touch
				// normally.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					query.setCursorVisible(true);
				}
				return false;
			}
		});
		clearSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text makes the watcher take its empty path, which restores the
				// search bar.
				query.getText().clear();
				hideSoftKeyboard();
			}
		});
	}
	/**
	 * Colours the status bar and title bar from CommonUtils.ThemeChange: "1" gives red, "2" gives
	 * green and any other value gives lt_title_bg. It needs mStatusBar and tilebar to have been
	 * set by init. If getThemeCode throws, the default colour is used.
	 */
	public static void changeBg(){
		String bg = CommonUtils.ThemeChange();
		if (bg.equals("1") || bg.equals("2")) {
			try {
				CommonUtils.getThemeCode();
				if (bg != null) {
					if (bg.equals("1")){
						mStatusBar.setBackgroundResource(R.color.theme_red);
						tilebar.setBackgroundResource(R.color.theme_red);
					}else if (bg.equals("2")){
						mStatusBar.setBackgroundResource(R.color.theme_green);
						tilebar.setBackgroundResource(R.color.theme_green);
					}else {
						mStatusBar.setBackgroundResource(R.color.lt_title_bg);
						tilebar.setBackgroundResource(R.color.lt_title_bg);
					}
				} else {
					mStatusBar.setBackgroundResource(R.color.lt_title_bg);
					tilebar.setBackgroundResource(R.color.lt_title_bg);
				}
			} catch (Exception e) {
				mStatusBar.setBackgroundResource(R.color.lt_title_bg);
				tilebar.setBackgroundResource(R.color.lt_title_bg);
			}
		}else{
			mStatusBar.setBackgroundResource(R.color.lt_title_bg);
			tilebar.setBackgroundResource(R.color.lt_title_bg);
		}
	}

	// restores the search bar when the keyboard closes with an empty query
	private void addKeyboardListener(){
		// Runs on every layout pass of the root view. It acts only when the trimmed query is empty
		// and openSoft is true, as after the keyboard is closed without typing.
		rl_root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				String text=query.getText().toString().trim();
					boolean isFullScreen=inputMethodManager.isFullscreenMode();
					boolean active = inputMethodManager.isActive();
					if(query.getText().toString().trim().equals("")){
						if(openSoft){
							mSearchImg.setVisibility(View.INVISIBLE);
							rl_search_on.setVisibility(View.VISIBLE);
							hideSoftKeyboard();

						}
					}
			}
		});
	}
	/**
	 * Does nothing while the window's soft input mode is SOFT_INPUT_STATE_HIDDEN. Otherwise it
	 * hides the keyboard, restores the search bar and hides the no-result text. openSoft is
	 * cleared only when some view has focus.
	 */
	void hideSoftKeyboard() {
		if(getActivity().getWindow().getAttributes().softInputMode!=WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN){
			if(getActivity().getCurrentFocus()!=null) {
				openSoft=false;
			}
			inputMethodManager.hideSoftInputFromWindow(query.getWindowToken(),0);
			rl_search_on.setVisibility(View.VISIBLE);
			noResult(false);
		}
	}


	/**
	 * Shows error_tv when the argument is true and hides it otherwise. The parameter shadows the
	 * static hasprefix field, which stays unchanged.
	 */
	public static void noResult(boolean hasprefix){
		if(!hasprefix){
			error_tv.setVisibility(View.GONE);
		}else {
			error_tv.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Refuses to chat with the application's own user name and requires a live connection. A
	 * GroupChat conversation passes chatType, groupId and nickName. A non-group conversation
	 * passes userId, nickName and headUrl.
	 */
	public void startChat(String userName,String headUrl,String nickName,EMConversation conversation ){		
		if (userName.equals(MerpApplication.getInstance().getUserName())) {
			Toast.makeText(getActivity(), "不能和自己聊天",Toast.LENGTH_SHORT).show();
		} else {
			if(!EMClient.getInstance().isConnected()){
				ToastUtils.show(MerpApplication.getContext(), "服务器连接异常");
			}else{
				refreshList = true;
				Intent intent = new Intent(getActivity(), ChatActivity.class);
				if (conversation.isGroup()) {
					if (conversation.getType() == EMConversation.EMConversationType.GroupChat) {
						// it is group chat
						intent.putExtra("chatType", ChatActivity.CHATTYPE_GROUP);
						intent.putExtra("groupId", userName);
						intent.putExtra("nickName", nickName);
					}
				} else {
					// it is single chat
					intent.putExtra("userId", userName);
					intent.putExtra("nickName", nickName);
					intent.putExtra("headUrl", headUrl);
				}
				startActivity(intent);
			}
		}
	}

	public void deleteMessage(boolean deleteMessage){
		if (deletePosition != -1){
			// Turns the stored list position into an adapter index by subtracting noticeCount:
			// position 4 with 2 notices gives index 2. The id given to deleteConversation and the
			// invite DAO is the user name of a message in that conversation.
			EMConversation tobeDeleteCons = adapter.getItem(deletePosition - noticeCount);
			EMClient.getInstance().chatManager().deleteConversation(tobeDeleteCons.getAllMessages().get(deletePosition - noticeCount).getUserName(), true);
			InviteMessgeDao dao = new InviteMessgeDao(getActivity());
			dao.deleteMessage(tobeDeleteCons.getAllMessages().get(deletePosition - noticeCount).getUserName());
			deletePosition=-1;
		}
	}

	/**
	 * Shows the chat info cached from the last server response.
	 */
	private void loadMsgFromSP() {
		// An empty cache does nothing. Otherwise the cached reply is sent to cachedReplyHandler,
		// so it is parsed on the handler's thread after this returns.
		String info = CommonUtils.getShareMessageInfo(MerpApplication.getContext());
		if (!info.equals("")) {
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("cache","1");
			bundle.putString("message", info);
			message.setData(bundle);
			cachedReplyHandler.sendMessage(message);
		}

	}

	/**
	 * Reloads the conversations and requests their chat info from the server.
	 */
	public synchronized void refresh() {
		// Re-enables row clicks and reloads conversationList from the chat manager before building
		// the request.
		listView.setTriggerClick(true);
		conversationList.clear();
		conversationList.addAll(loadConversationsWithRecentChat());
		int length = conversationList.size();
		// With no conversations the error layout is dismissed, and the request is still sent with
		// empty id lists.
		if (length == 0) {
			refreshLayout = false;
			if (mErrorLayout != null) {
				mErrorLayout.dismiss();
			}
		}
		// Builds comma-separated id lists for the request. Single chats take the last message's
		// sender, groups its recipient, which is the group id. The first single chat starts
		// t_username; later ones are appended with a comma, so if row 0 is a group and row 1 is
		// user a, t_username becomes ",a". Every group is appended as "," plus its id, so groups
		// g1 and g2 give ",g1,g2". Both fields are reset before the lists are built.
		t_username = "";
		t_groupid = "";
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				if (conversationList.get(i).getType()== EMConversation.EMConversationType.Chat) {
					 username = conversationList.get(i).getLastMessage().getUserName();
				}else if(conversationList.get(i).getType()== EMConversation.EMConversationType.GroupChat){
					 username = conversationList.get(i).getLastMessage().getTo();
				}
				boolean isGroup = conversationList.get(i).isGroup();
				if (isGroup == true) {
					t_groupid=t_groupid+","+username;
				}
				if (i ==0 && isGroup == false) {
					t_username = username;
				} else if (i < length && isGroup == false) {
					t_username = t_username + "," + username;
				}
			}
		}

		// A TreeMap sends the parameters in key order: group_id, ssn_id, username.
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("username", VDunController.getEmail(MerpApplication.getContext()));
		map.put("ssn_id",  t_username);
		map.put("group_id",t_groupid);
		// The worker thread iterates this copy, so a later refresh clearing conversationList
		// doesn't change the list being walked.
		final List<EMConversation> requestedList = new ArrayList<EMConversation>(conversationList);
		VDunNetController vDunNetController = new VDunNetController(MerpApplication.getContext());
		vDunNetController.sendRequest("merp/getChatInfoForHuanxin", map,new VDunNetController.Callback() {
			@Override
			public void call(String data) {
				try {
					t_username = "";
					t_groupid = "";
					final String info = data.toString();
					// cache the response for loading when the network fails
					outsideAty.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Stores the reply on the UI thread. loadMsgFromSP reads it back when
							// a later request fails.
							CommonUtils.setShareMessageInfo(MerpApplication.getContext(), info);
						}
					});

					final Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("message", info);
					message.setData(bundle);

					// update the groups from the server, then show the data
					new Thread(new Runnable() {
						@Override
						public void run() {
							// An exception ends the group updates early, but finally still posts
							// the reply, so the list is shown even when a group fetch fails.
							try {
								for (int i = 0; i < requestedList.size(); i++) {
									boolean isGroup = requestedList.get(i).isGroup();
									if (isGroup == true) {
										String groupId = requestedList.get(i).conversationId();
										EMGroup group = EMClient.getInstance().groupManager().getGroupFromServer(groupId);
									}
								}
							} catch (Exception e) {
							} finally {
								serverReplyHandler.sendMessage(message);
							}
						}
					}).start();
				} catch (Exception e) {
					outsideAty.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtils.show(getActivity(), "获取数据失败");
							if (mErrorLayout != null) {
								mErrorLayout.dismiss();
							}
						}
					});
					loadMsgFromSP();
				}
			}
			@Override
			public void callFailed(int nStatus, String msg) {
				outsideAty.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mErrorLayout != null) {
							mErrorLayout.dismiss();
						}
					}
				});
				loadMsgFromSP();
			}

			@Override
			public void calFinally() {
			}
		});
	}

	/**
	 * Gets all non-empty conversations, the ones marked on top first, each part newest first.
	 * @return the ordered conversations
	 */
	private List<EMConversation> loadConversationsWithRecentChat() {
		// The conversations are read as a Hashtable, and the loop below holds its lock while
		// iterating so concurrent changes don't interleave.
		Hashtable<String, EMConversation> conversations = (Hashtable<String, EMConversation>) EMClient.getInstance().chatManager().getAllConversations();
		//load the conversation message from DB
		EMClient.getInstance().chatManager().loadAllConversations();
		List<Pair<Long, EMConversation>> sortList = new ArrayList<Pair<Long, EMConversation>>();
		List<Pair<Long, EMConversation>> topList = new ArrayList<Pair<Long, EMConversation>>();
		synchronized (conversations) {
			for (EMConversation conversation : conversations.values()) {
				// Conversations with no messages are skipped, so getLastMessage below always has a
				// message to time.
				if (conversation.getAllMessages().size() != 0) {
					// Chat rooms and conversations whose ext field is "1" go to topList and are
					// placed first. For top A at 50 and B at 90, and others C at 70 and D at 100,
					// the result is B, A, D, C.
					if (conversation.getType() != EMConversation.EMConversationType.ChatRoom && !conversation.getExtField().equals("1") ) {
						sortList.add(new Pair<Long, EMConversation>(conversation.getLastMessage().getMsgTime(), conversation));
					} else {
						topList.add(new Pair<Long, EMConversation>(conversation.getLastMessage().getMsgTime(), conversation));
					}
				}
			}
		}
		// If sorting fails, a toast shows and the error layout gets type 1. sortList keeps
		// whatever order it has.
		try {
			sortConversationByLastChatTime(sortList);
		} catch (Exception e) {
			outsideAty.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ToastUtils.show(getActivity(), "获取数据失败");
					mErrorLayout.setErrorType(1);
				}
			});
		}
		List<EMConversation> list = new ArrayList<EMConversation>();
		if (topList.size() > 0) {
			// Same newest-first comparison as sortConversationByLastChatTime, applied to the top
			// group.
			Collections.sort(topList, new Comparator<Pair<Long, EMConversation>>() {
				@Override
				public int compare(Pair<Long, EMConversation> con1, Pair<Long, EMConversation> con2) {
					if (con1.first.longValue() == con2.first.longValue()) {
						return 0;
					} else if (con2.first > con1.first) {
						return 1;
					} else {
						return -1;
					}
				}
			});
			for (Pair<Long, EMConversation> sortItem : topList) {
				list.add(sortItem.second);
			}
		}
		for (Pair<Long, EMConversation> sortItem : sortList) {
			list.add(sortItem.second);
		}
		return list;
	}

	/**
	 * Sorts by the time of the last message, newest first.
	 * @param conversationList
	 */
	private void sortConversationByLastChatTime(
			List<Pair<Long, EMConversation>> conversationList) {
		Collections.sort(conversationList,
				new Comparator<Pair<Long, EMConversation>>() {
			@Override
			public int compare(final Pair<Long, EMConversation> con1,
					final Pair<Long, EMConversation> con2) {
				// Compares the times instead of subtracting them, so very far-apart long values
				// can't overflow an int result. Times 100 and 70 give -1, which puts 100 first.
				if (con1.first.longValue() == con2.first.longValue()) {
					return 0;
				} else if (con2.first > con1.first) {
					return 1;
				} else {
					return -1;
				}
			}
		});
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		this.hidden = hidden;

		// On becoming visible with no stored employee id, shows the reconnect banner and calls
		// Login when disconnected, and always calls refresh. With an id, that id is shown in the
		// notice error layout instead.
		if (hidden == false) {
			String info = CommonUtils.getEmpId(MerpApplication.getContext());
			if (info.equals("") || info == null) {
				if (!EMClient.getInstance().isConnected()) {
					img_connect.setVisibility(View.VISIBLE);
					ll_service.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					tv_connect_msg.setText("当前网络状况异常,请确保网络通畅后点击此处重试");
					Login();
				} else {
					ll_service.setVisibility(View.GONE);
				}
				refresh();
			} else {
				if (mNoticeErrorLayout != null) {
					mNoticeErrorLayout.setErrorType(1);
					txt1.setText(info);
					txt1.setGravity(Gravity.LEFT);
					txt2.setText("");
				}
			}
		}
	}
	public static void connecteError(){
		// The null check skips the update when the banner hasn't been bound yet.
		if (ll_service != null){
			img_connect.setVisibility(View.VISIBLE);
			ll_service.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tv_connect_msg.setText("当前网络状况异常,请确保网络通畅后点击此处重试");
		}

	}
	public static void connected(){
		if (ll_service != null) {
			ll_service.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads only while refreshList is true. This method never resets the flag.
		if (refreshList == true) {
			String info = CommonUtils.getEmpId(MerpApplication.getContext());
			if (info.equals("") || info == null) {
				if (!EMClient.getInstance().isConnected()) {
					connecteError();
					Login();
				} else {
					ll_service.setVisibility(View.GONE);
				}
				refresh();
			} else {
				if (mNoticeErrorLayout != null) {
					mNoticeErrorLayout.setErrorType(1);
					txt1.setText(info);
					txt1.setGravity(Gravity.LEFT);
					txt2.setText("");
				}
			}
		}
	}

	private void Login() {
		// Switches the banner to its connecting state before the asynchronous login.
		tv_connect_msg.setText("正在连接中...");
		img_connect.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		// The login callbacks don't run on the main thread here, so view changes are posted
		// through this top activity's runOnUiThread.
		final Activity aty = AppManager.create().topActivity();
		String userId = CommonUtils.getShareNumId(MerpApplication.getContext());
		final String password = CommonUtils.getSharePassword(MerpApplication.getContext());
		// Without a stored numid and password, no login is tried and the banner is hidden.
		if (userId != null && password != null && !userId.equals("") && !password.equals("")) {
			final String finalUserId = userId;
			EMClient.getInstance().login(userId, password, new EMCallBack() {
				@Override
				public void onSuccess() {
					MerpApplication.getInstance().setUserName(finalUserId);
					MerpApplication.getInstance().setPassword(password);
					try {
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// Fetching joined groups throws HyphenateException and runs on
									// its own thread. The local group and conversation loads below
									// don't wait for it.
									EMClient.getInstance().groupManager().getJoinedGroupsFromServer();
								} catch (HyphenateException e) {
									e.printStackTrace();
								}
							}
						}).start();
						EMClient.getInstance().groupManager().loadAllGroups();
						EMClient.getInstance().chatManager().loadAllConversations();
						// The banner hides only if the client reports a connection after the local
						// loads. Otherwise it returns to the retry state.
						if (EMClient.getInstance().isConnected()) {
							aty.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ll_service.setVisibility(View.GONE);
								}
							});
						} else {
							aty.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ll_service.setVisibility(View.VISIBLE);
									img_connect.setVisibility(View.VISIBLE);
									progressBar.setVisibility(View.GONE);
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onProgress(int progress, String status) {

				}

				@Override
				public void onError(final int code, final String message) {
					// The stored password is cleared only when the server rejects the credentials.
					if (code == EMError.INVALID_PASSWORD) {
						CommonUtils.setSharePassword(MerpApplication.getContext(), "");
					}
					// Error code 200 goes through the same steps as onSuccess. Any other code puts
					// the banner back into its retry state.
					if (code == 200) {
						MerpApplication.getInstance().setUserName(finalUserId);
						MerpApplication.getInstance().setPassword(password);
						try {
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										EMClient.getInstance().groupManager().getJoinedGroupsFromServer();
									} catch (HyphenateException e) {
										e.printStackTrace();
									}
								}
							}).start();
							EMClient.getInstance().groupManager().loadAllGroups();
							EMClient.getInstance().chatManager().loadAllConversations();
							aty.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ll_service.setVisibility(View.GONE);
								}
							});
						} catch(Exception e){
							e.printStackTrace();
						}
					} else{
						aty.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ll_service.setVisibility(View.VISIBLE);
								img_connect.setVisibility(View.VISIBLE);
								progressBar.setVisibility(View.GONE);
							}
						});
					}
				}
			});
		}else{
			ll_service.setVisibility(View.GONE);
		}
	}

@Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

	@Override
	public void onClick(View v) {
		// widgetClick runs first, then the clicked id is routed: the error views refresh and the
		// service banner logs in again.
		super.widgetClick(v);
		switch (v.getId()) {
			case R.id.error_layout:
				refresh();
				break;
			case R.id.pageerrLayout:
				refresh();
				break;
			case R.id.ll_service:
				// log in again
				Login();
				break;
			default:
				break;
		}
	}

	@Override
	public void onSlide(View view, int status) {
		// Keeps at most one row slid open by shrinking the previously remembered row when a
		// different one slides.
		if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
			mLastSlideViewWithStatusOn.shrink();
		}
		// Only status 2 replaces the remembered view. Any other status leaves the current one in
		// place.
		if (status == 2) {
			mLastSlideViewWithStatusOn = (SlideView) view;
		}
	}
}
