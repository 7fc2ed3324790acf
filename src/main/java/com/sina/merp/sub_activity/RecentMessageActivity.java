/*
 * Shows the user's recent chat conversations, newest first, so a message, file or link carried in
 * the launching intent can be forwarded or shared into one of them. Each time the activity
 * resumes, refresh reloads the conversations, sends their ids to the server, and hands the JSON
 * reply to the handler. The handler turns the reply into ChatUser names and avatars, saves them in
 * UserDB and gives them to the adapter. Tapping a row asks for confirmation and then opens
 * ChatActivity with the forward extras, while the create row opens ForwardMessageActivity instead.
 * Much of the state is static, so it is shared by every instance and outlives the activity.
 */
package com.sina.merp.sub_activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.domain.ChatUser;
import com.easemob.chatuidemo.domain.User;
import com.easemob.chatuidemo.utils.UserUtils;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.adapter.RecentMessageAdapter;
import com.sina.merp.basicactivity.TitleBarActivity;
import com.sina.merp.entities.Hxuser;
import com.sina.merp.entities.UserDB;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.vdun.controller.VDunNetController;
import com.sina.merp.view.widget.common.EmptyLayout;
import com.sina.merp.view.widget.common.SlideView;
import com.sina.merp.view.widget.common.SwipeListView;
import com.sina.merp.view.widget.lock.LockController;
import com.sina.vdun.internal.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;

/**
 * Forward and share data, the chosen chat type and the two status views are held in static fields,
 * so a second instance overwrites what the first one stored.
 */
public class RecentMessageActivity extends TitleBarActivity implements
        OnClickListener {

    /**消息数量*/
    private static  int noticeCount = 0;
    /**会话非公告类消息列表*/
    private RecentMessageAdapter adapter;
    /**
     * Static so that the static noResult method can reach it; onDestroy sets it back to null.
     */
    @BindView(click = false, id = R.id.error_tv)
    private static TextView error_tv;
    /**
     * Assigned in init and read by noResult; onDestroy clears it only while it still belongs to
     * the closing instance.
     */
    private static TextView tv1;
    private InputMethodManager inputMethodManager;
    private SwipeListView listView;
    private EditText query;
    private ImageView clearSearch;
    private RelativeLayout rl_search_on;
    public RelativeLayout errorItem;
    public TextView errorText;
    public static boolean refreshLayout = true;//刷新公告入口
    public static boolean refreshList = true;//刷新会话列表
    public static boolean hasprefix = false;
    private String headUrl;
    private String nickName;
    @BindView(click = true, id = R.id.select_group_layout)
    private LinearLayout mSelGroupLayout;
    private List<EMGroup> grouplist;
    private String groupid;
    private static int deletePosition;
    private final int MSG_RESETLIST = 20;
    // 最新会话列表
    private List<EMConversation> conversationList = new ArrayList<EMConversation>();
    /**
     * Filled by the handler with one entry per conversation whose name could be resolved. Its
     * indices line up with conversationList positions only when every conversation resolved.
     */
    private List<ChatUser> chatUserList = new ArrayList<ChatUser>();
    private int index;
    private boolean hidden;
    private String t_username = "";
    private String t_groupid = "";
    /**
     * This and the other static forward fields come from the launching intent and are passed
     * unchanged to ChatActivity or ForwardMessageActivity.
     */
    private static String forward_msg_id;
    private static String forward_file_info;
    private final int NOTICE = 0;
    /**
     * CHAT_SINGLE (1) and CHAT_GROUP (2) are stored as the ChatUser type, and CHAT_GROUP is also
     * sent as the chatType extra for group conversations.
     */
    private final int CHAT_SINGLE = 1;
    private final int CHAT_GROUP = 2;
    private static int CHAT_TYPE;
    private SlideView mLastSlideViewWithStatusOn;
    private String username;
    /**
     * Set to true 300 ms after the search placeholder is tapped. While it is true and the query is
     * empty, the global layout listener collapses the search again.
     */
    private boolean openSoft = false;
    private static String file_path;
    private static Uri uploadUri = null;
    /**
     * Decides which set of extras startChat sends; in share mode the forward ids are sent empty.
     */
    private boolean share = false;
    private String shareLink;

    @BindView(click = true, id = R.id.titlebar)
    RelativeLayout titleLayout;

    @BindView(id = R.id.entrance_root)
    protected RelativeLayout rl_root;

    @BindView(click = true, id = R.id.query)
    private EditText mEditText;
    @BindView(click = true,id=R.id.error_layout)
    protected EmptyLayout mErrorLayout;
    /**
     * TitleBarActivity calls this to build the screen. Views are wired first, then any cached
     * share message info is posted to the handler exactly like a server reply, so names can appear
     * before the network answers.
     */
    @Override
    public void setRootView() {
        setContentView(R.layout.recent_msg_activity);
        init();
        
        // 显示返回的信息
        String info = CommonUtils.getShareMessageInfo(MerpApplication.getContext());
        // getShareMessageInfo must not return null here; an empty string means there is nothing
        // cached, and nothing is posted.
        if (!info.equals("")) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("message", info);
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    private void init(){
        // The launching intent must carry an extras bundle, because getExtras is dereferenced
        // without a check.
        Bundle bundle = getIntent().getExtras();
        forward_file_info = bundle.getString("forward_file_info");
        forward_msg_id=bundle.getString("forward_msg_id");
        file_path=bundle.getString("file_path");
        share = bundle.getBoolean("share");
        shareLink = bundle.getString("shareLink");
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        mSelGroupLayout = (LinearLayout) findViewById(R.id.select_group_layout);
        rl_root = (RelativeLayout) findViewById(R.id.entrance_root);
        rl_search_on = (RelativeLayout) findViewById(R.id.rl_search_on);
        errorItem = (RelativeLayout) findViewById(R.id.rl_error_item);
        errorText = (TextView) errorItem.findViewById(R.id.tv_connect_errormsg);
        tv1=(TextView)findViewById(R.id.tv1);

        // Conversations are loaded before the adapter is created, so the first layout already
        // shows them.
        conversationList.addAll(loadConversationsWithRecentChat());
        listView = (SwipeListView) findViewById(R.id.list);

        adapter = new RecentMessageAdapter(RecentMessageActivity.this,1,conversationList);

        listView.setAdapter(adapter);
        listView.setFlingTriggerRefresh(true);

        // Toast text shown when the chosen conversation turns out to be the user's own id.
        final String st2 = getResources().getString(R.string.Cant_chat_with_yourself);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // A tap is handled only while the list reports a click trigger. The last line of
                // this method sets it back to true after every tap.
                if (listView.getTriggerClick()) {
                    // With a search term, position indexes the adapter's filtered items, and the
                    // conversation id is used directly as the chat target.
                    if (query.getText().toString().trim().length() > 0) {
                        EMConversation conversation = adapter.getItem(position);
                        String userName = conversation.conversationId();
                        User user = UserUtils.getUserInfo(userName);
                        if (user == null) {
                            // If UserUtils has no cached user, the name and avatar come from the
                            // adapter's ChatUser list at the same position.
                            nickName = adapter.getChatUserList().get(position).getNickName();
                            headUrl = adapter.getChatUserList().get(position).getHeadUrl();
                        } else {
                            nickName = user.getNick();
                            headUrl = user.getAvatar();
                        }

                        startChat(userName, nickName, conversation);
                    } else {
                        // Without a search term, nothing happens until the handler has filled
                        // chatUserList.
                        int length_user = chatUserList.size();
                        int length = conversationList.size();
                        if (length_user > 0) {
                            refreshLayout = false;

                            // CHAT_TYPE is always single or group and both branches break, so the
                            // loop body runs at most once.
                            for (int i = 0; i < length_user; i++) {
                                //用户类型：单聊/群聊
                                CHAT_TYPE = adapter.getItem(position - noticeCount).isGroup() ? CHAT_GROUP : CHAT_SINGLE;
                                if (CHAT_TYPE == CHAT_SINGLE || CHAT_TYPE == CHAT_GROUP) {
                                    EMConversation conversation = adapter.getItem(position - noticeCount);
                                    String userName = null;
                                    if (CHAT_TYPE == CHAT_SINGLE) {
                                        // A single chat targets the last message's user name,
                                        // while a group chat targets the last message's recipient,
                                        // which is the group.
                                        userName = conversation.getLastMessage()
                                                .getUserName();
                                    }
                                    if (CHAT_TYPE == CHAT_GROUP) {
                                        userName = conversation.getLastMessage().getTo();
                                    }

                                    User user = UserUtils.getUserInfo(userName);
                                    if (user == null) {
                                        nickName = adapter.getChatUserList().get(position).getNickName();
                                        headUrl = adapter.getChatUserList().get(position).getHeadUrl();
                                    } else {
                                        nickName = user.getNick();
                                        headUrl = user.getAvatar();
                                    }

                                    // The user's own id is the admin numid when one is stored and
                                    // the share numid otherwise. For example, if admin_numid is
                                    // "", numid keeps the share value. A match shows the toast
                                    // instead of opening the dialog.
                                    String admin_numid = CommonUtils.getShareAdminNumid(MerpApplication.getContext());
                                    String numid = CommonUtils.getShareNumId(MerpApplication.getContext());
                                    if (!admin_numid.equals("")) {
                                        numid = admin_numid;
                                    }
                                    if(!userName.equals(numid)) {
                                        startChat(userName, nickName, conversation);
                                        break;
                                    }else{
                                        ToastUtils.show(MerpApplication.getContext(),st2);
                                        break;
                                    }
                                }
                            }

                        }
                    }
                }
                listView.setTriggerClick(true);
            }
        });

        // Hides the keyboard on any touch of the list. Returning false leaves scrolling and item
        // clicks to the list itself.
        listView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 隐藏软键盘
                if (RecentMessageActivity.this.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
                    if (getCurrentFocus() != null)
                        inputMethodManager.hideSoftInputFromWindow(
                                getCurrentFocus()
                                        .getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return false;
            }
        });

        query = (EditText) findViewById(R.id.query);
        query.setHint("联系人");
        clearSearch = (ImageView) findViewById(R.id.search_clear);
        TextView querytv_show=(TextView)findViewById(R.id.query_on);
        querytv_show.setText("搜索");
        // Must run after query, clearSearch and rl_search_on are assigned, because the layout
        // listener reads all three.
        addKeyboardListener();

        // Swaps the placeholder for the live query field and opens the keyboard. The 300 ms delay
        // before openSoft is set keeps the layout passes caused by the keyboard opening from
        // collapsing the search right away.
        rl_search_on.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                rl_search_on.setVisibility(View.INVISIBLE);
                query.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(query, InputMethodManager.SHOW_IMPLICIT);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        openSoft = true;
                    }
                }, 300);

            }

        });

        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters the list on every change. Typing clears openSoft so the layout listener
                // leaves the search open; emptying the field restores the placeholder and hides
                // the keyboard.
                adapter.getFilter().filter(s);
                if (s.length() > 0) {
                    clearSearch.setVisibility(View.VISIBLE);
                    openSoft = false;
                } else {
                    clearSearch.setVisibility(View.INVISIBLE);
                    rl_search_on.setVisibility(View.VISIBLE);
                    hideSoftKeyboard();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Repeats the empty-field handling after the edit has been applied.
                if(s.length()==0){
                    rl_search_on.setVisibility(View.VISIBLE);
                    hideSoftKeyboard();
                }
            }
        });

        query.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The cursor becomes visible on touch-down. Returning false lets the EditText
                // still handle focus and selection.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    query.setCursorVisible(true);
                }
                return false;
            }
        });

        clearSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text also fires the TextWatcher's empty branch, which restores the
                // placeholder.
                query.getText().clear();
                hideSoftKeyboard();
            }
        });

        // Opens ForwardMessageActivity with the same extras as the arrow row below. The Uri goes
        // through setUri on a directly constructed instance, not through the intent.
        findViewById(R.id.tv_create).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ForwardMessageActivity forward=new ForwardMessageActivity();
                forward.setUri(uploadUri);
                Intent intent_2 = new Intent(RecentMessageActivity.this, ForwardMessageActivity.class);
                intent_2.putExtra("share", share);
                intent_2.putExtra("forward_msg_id", forward_msg_id);
                intent_2.putExtra("forward_file_info", forward_file_info);
                intent_2.putExtra("shareLink", shareLink);
                intent_2.putExtra("file_path", file_path);
                startActivity(intent_2);
            }
        });

        findViewById(R.id.rl_arrow).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ForwardMessageActivity forward=new ForwardMessageActivity();
                forward.setUri(uploadUri);
                Intent intent_2 = new Intent(RecentMessageActivity.this, ForwardMessageActivity.class);
                intent_2.putExtra("share", share);
                intent_2.putExtra("forward_msg_id", forward_msg_id);
                intent_2.putExtra("forward_file_info", forward_file_info);
                intent_2.putExtra("shareLink", shareLink);
                intent_2.putExtra("file_path", file_path);
                startActivity(intent_2);
            }
        });

        // Clears the static upload Uri before leaving, so a later instance does not reuse it.
        findViewById(R.id.titlebar_img_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setUri(null);
                finish();
                overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
            }
        });
    }

    /**
     * 进入聊天页面
     *
     * @param userName
     */
    private void startChat(final String userName, final String nickName, final EMConversation conversation) {
        //产品--按钮波纹色
        int btn_ripple_color = Color.parseColor("#FFF0F0F0");
        // Asks for confirmation with the target's nickname. On confirm, any open ChatActivity is
        // closed, a new one is started for userName, and this screen finishes. Group conversations
        // also get groupId and chatType 2. If userName is null, nothing is started.
        new MaterialDialog.Builder(RecentMessageActivity.this)
                .backgroundColor(getResources().getColor(R.color.white))
                .contentColor(getResources().getColor(R.color.lt_setting_text_bk_color))
                .buttonRippleColor(btn_ripple_color)
                .content(getString(R.string.confirm_forward_to, nickName))
                 .positiveText("确定")
                .negativeText("取消")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Share mode sends the share flag with empty forward ids. The other
                            // branch passes the stored forward message, file info and share link
                            // on to the chat.
                            if(share) {//分享
                                // When no ChatActivity is open, the exception raised here is
                                // swallowed and the new chat is still started.
                                try {//关闭当前聊天界面
                                    ChatActivity.activityInstance.finish();
                                } catch (Exception e) {
                                }
                                Intent intent = new Intent(RecentMessageActivity.this, ChatActivity.class);
                                if (userName != null) {
                                    ChatActivity chat = new ChatActivity();
                                    // The Uri is handed over on a directly constructed
                                    // ChatActivity, and this activity's copy is then cleared.
                                    chat.setUri(uploadUri);
                                    setUri(null);
                                    if (conversation.getType() == EMConversation.EMConversationType.GroupChat) {
                                        intent.putExtra("groupId", conversation.conversationId());
                                        intent.putExtra("chatType", CHAT_GROUP);
                                    }
                                    intent.putExtra("userId", userName);
                                    intent.putExtra("share", share);
                                    intent.putExtra("forward_msg_id", "");
                                    intent.putExtra("forward_file_info", "");
                                    startActivity(intent);
                                    finish();
                                }
                            }else{
                                // Same close-and-ignore step as in the share branch.
                                try {//关闭当前聊天界面
                                    ChatActivity.activityInstance.finish();
                                } catch (Exception e) {
                                }
                                Intent intent = new Intent(RecentMessageActivity.this, ChatActivity.class);
                                if (userName != null) {
                                    ChatActivity chat = new ChatActivity();
                                    chat.setUri(uploadUri);
                                    setUri(null);
                                    if (conversation.getType() == EMConversation.EMConversationType.GroupChat) {
                                        intent.putExtra("groupId", conversation.conversationId());
                                        intent.putExtra("chatType", CHAT_GROUP);
                                    }
                                    intent.putExtra("userId", userName);
                                    intent.putExtra("share", share);
                                    // Forwarding sends the stored message id and file info so the
                                    // new chat can resend them.
                                    intent.putExtra("forward_msg_id", forward_msg_id);
                                    intent.putExtra("shareLink", shareLink);
                                    intent.putExtra("forward_file_info", forward_file_info);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Cancel only closes the dialog and leaves the list as it is.
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * uploadUri is static, so this changes the value for every instance.
     */
    public void setUri(Uri uri){
        this.uploadUri = uri;
    }
    /**
     * Runs on every layout pass of the root view. Once openSoft is set and the query is still
     * blank, the search collapses back to its placeholder.
     */
    private void addKeyboardListener(){
        rl_root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout() {
                String trim = query.getText().toString().trim();
                boolean fullscreen = inputMethodManager.isFullscreenMode();
                boolean active = inputMethodManager.isActive();
                if(query.getText().toString().trim().equals("") && openSoft){
                    clearSearch.setVisibility(View.INVISIBLE);
                    rl_search_on.setVisibility(View.VISIBLE);
                    hideSoftKeyboard();
                }
            }
        });
    }
    /**
     * Does nothing when the window's soft input mode is SOFT_INPUT_STATE_HIDDEN. Otherwise it
     * clears openSoft only if a view has focus, hides the keyboard using the query's token,
     * restores the placeholder and resets the no-result state.
     */
    void hideSoftKeyboard() {
        if (RecentMessageActivity.this.getWindow().getAttributes()
                .softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
            {openSoft = false;}
            inputMethodManager.hideSoftInputFromWindow(
                    query.getWindowToken(), 0);
            rl_search_on.setVisibility(View.VISIBLE);
            noResult(false);
        }
    }

    /**
     * Static, so it can be called without an instance. For example, noResult(true) with both views
     * alive makes tv1 INVISIBLE, keeping its space, and error_tv VISIBLE; noResult(false) hides
     * error_tv with GONE and shows tv1.
     */
    public static void noResult(boolean hasprefix){
        // The views are cleared when their screen is destroyed; a later filter result has
        // nothing to update.
        if (tv1 == null || error_tv == null) {
            return;
        }
        if(!hasprefix){
            error_tv.setVisibility(View.GONE);
            tv1.setVisibility(View.VISIBLE);
        }else{
            tv1.setVisibility(View.INVISIBLE);
            error_tv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles views bound with click = true. For the back image it finishes with the slide
     * animation but, unlike the listener set in init, leaves uploadUri as it is.
     */
    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);

        switch (v.getId()) {
            case R.id.titlebar_img_back:
                finish();
                overridePendingTransition(R.anim.in_from_left_normal,
                        R.anim.out_to_right_normal);
                break;
            default:
                break;
        }

    }

    /**
     * Clears the upload Uri, hides the keyboard and finishes with the same slide-out animation as
     * the other exits.
     */
    public void back(View view) {
        uploadUri = null;
        hideSoftKeyboard();
        finish();
        overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
    }

    /**
     * Created without a Looper while the activity is being constructed, so its messages run on the
     * main thread. Replies from the network callback are routed through it for that reason.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                // The "message" string must be a JSON object. A JSONException is only logged, and
                // the list keeps its previous names.
                JSONObject jsonData = new JSONObject(msg.getData().getString("message"));
                // Old entries are dropped, and the adapter's copy is set to null, before the list
                // is rebuilt.
                if (chatUserList.size() > 0) {
                    chatUserList.clear();
                    adapter.setChatUserList(null);
                }
                JSONObject chatinfo = jsonData.optJSONObject("chatInfo");
                int length_data = conversationList.size();
                for (int i = 0; i < length_data; i++) {
                    // loadConversationsWithRecentChat keeps only conversations that have messages,
                    // so get(0) has an element. The sender of that first message is the key looked
                    // up in chatInfo.
                    EMMessage conversation = conversationList.get(i).getAllMessages().get(0);
                    String id = conversation.getUserName();
                    boolean isGroup = conversationList.get(i).isGroup();
                    try {
                        // Single chats are named from the server's chatInfo; groups are named from
                        // the locally known group.
                        if (!isGroup) {
                            if (chatinfo != null) {
                                // Looked up by the first message's sender. An id with no entry in
                                // chatInfo yields no ChatUser.
                                JSONObject jsonObject = chatinfo.optJSONObject(id);
                                if (jsonObject != null) {
                                    String ssn = jsonObject.optString("ssn");
                                    String nickName = jsonObject.optString("name");
                                    String headUrl = jsonObject.optString("head_img");

                                    chatUserList.add(new ChatUser(ssn, headUrl, nickName, "", "", "", false, CHAT_SINGLE));
                                }
                            }
                        } else if (isGroup) {
                            // A group's first message is addressed to the group id, and that id is
                            // used to look the group up.
                            String groupUserName = conversation.getTo();
                            EMGroup group = EMClient.getInstance().groupManager().getGroup(groupUserName);
                            if (group != null) {
                                String ssn = group.getGroupId();
                                String nickName = group.getGroupName();
                                String headUrl = "";
                                // Group entries carry an empty avatar URL.
                                chatUserList.add(new ChatUser(ssn, headUrl, nickName, "", "", "", false, CHAT_GROUP));
                            }
                        }
                    } catch (Exception e) {
                        //获取最近消息失败
                        ToastUtils.show(MerpApplication.getContext(),"最近消息获取失败");
                        finish();
                        overridePendingTransition(R.anim.in_from_left_normal,
                                R.anim.out_to_right_normal);
                    }

                }

                // Every resolved ChatUser is stored in UserDB as an Hxuser keyed by its ssn, so
                // names are available to other screens.
                int length = chatUserList.size();
                Map<String, Hxuser> map = new HashMap<String, Hxuser>();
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
                // The rebuilt list is attached and the adapter redrawn; refreshLayout ends up
                // false either way.
                if (adapter != null) {
                    adapter.setChatUserList(chatUserList);
                    adapter.notifyDataSetChanged();
                    if (refreshLayout) {
                        refreshLayout = false;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        }
    });

    /**
     * 刷新页面
     */
    public synchronized void refresh() {
        // Runs on every resume. Clearing the query first resets the adapter filter so the click
        // handler works on unfiltered positions.
        if (query.getText().toString().trim().length() > 0) {
            query.getText().clear();
        }
        listView.setTriggerClick(true);

        // Reloads the conversation list in place, which keeps the list instance shared with the
        // adapter.
        conversationList.clear();
        conversationList.addAll(loadConversationsWithRecentChat());
        t_username = "";
        t_groupid = "";
        // Builds the id strings for the request: last-message senders of single chats,
        // comma-joined, and group ids each prefixed by a comma. For [single a, group g1, single b]
        // this gives "a,b" and ",g1". For [group g1, single b] it gives ",b", because only index 0
        // skips the comma.
        final int length = conversationList.size();
        if (length == 0) {
            // An empty list still sends the request, with empty ssn_id and group_id values.
            refreshLayout = false;
        }
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                username = conversationList.get(i).getLastMessage().getUserName();
                boolean isGroup = conversationList.get(i).isGroup();
                if (isGroup) {
                    t_groupid += "," + conversationList.get(i).conversationId();
                }

                if (i == 0 && isGroup != true) {
                    t_username = username;
                }
                else if (i < length && isGroup != true) {
                    t_username = t_username + "," + username;
                }
            }
        }
        // TreeMap keeps the parameters sorted by key: group_id, ssn_id, username.
        TreeMap<String, String> map = new TreeMap<>();
        map.put("username", VDunController.getEmail(MerpApplication.getContext()));
        map.put("ssn_id", t_username);
        map.put("group_id", t_groupid);

        // The reply is wrapped in a Message and sent to the handler, so parsing and adapter
        // updates happen on the main thread whatever thread this callback runs on.
        new VDunNetController(MerpApplication.getContext()).sendRequest("merp/getChatInfoForHuanxin", map, new VDunNetController.Callback() {
            @Override
            public void call(String s) {
                try {
                    // The id strings are also cleared here, on success. Each refresh starts them
                    // empty as well.
                    t_username = "";
                    t_groupid = "";
                    // Reset on every successful reply; see the field for how it is used.
                    noticeCount = 0;
                    String info = s.toString();
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("message",info);
                    message.setData(bundle);
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void callFailed(final int nStatus, String message) {
                // On failure only a toast is shown, on the UI thread, and the conversations remain
                // listed with whatever names they had before.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(MerpApplication.getContext(),"获取数据失败");
                    }
                });
            }

            @Override
            public void calFinally() {

            }
        });
    }

    /**
     * 获取所有会话
     */
    private List<EMConversation> loadConversationsWithRecentChat() {
        // 获取所有会话，包括陌生人
        Map<String, EMConversation> conversations = EMClient.getInstance().chatManager().getAllConversations();
        // Each kept conversation is paired with its last message's time, which is the sort key.
        List<Pair<Long, EMConversation>> sortList = new ArrayList<Pair<Long, EMConversation>>();
        // 过滤掉messages size为0的conversation和聊天室
        synchronized (conversations) {
            // The loop holds the map's monitor while it iterates. It skips conversations with no
            // loaded messages and chat rooms.
            for (EMConversation conversation : conversations.values()) {
                if (conversation.getAllMessages().size() != 0) {
                    if (!(conversation.getType() == EMConversation.EMConversationType.ChatRoom)) {
                        sortList.add(new Pair<Long, EMConversation>(conversation.getLastMessage().getMsgTime(), conversation));
                    }
                }
            }
        }
        // If sorting throws, the exception is logged and the unsorted order is returned.
        try {
            sortConversationByLastChatTime(sortList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<EMConversation> list = new ArrayList<EMConversation>();
        for (Pair<Long, EMConversation> sortItem : sortList) {
            list.add(sortItem.second);
        }
        return list;
    }

    /**
     * 根据最后一条消息的时间排序
     *
     * @param conversationList
     */
    private void sortConversationByLastChatTime(List<Pair<Long, EMConversation>> conversationList) {
        // Orders pairs newest first. Equal times compare as 0, so for times 100, 300 and 200 the
        // result is 300, 200, 100.
        Collections.sort(conversationList, new Comparator<Pair<Long, EMConversation>>() {
            @Override
            public int compare(final Pair<Long, EMConversation> con1, final Pair<Long, EMConversation> con2) {
                return con1.first.equals(con2.first) ? 0 : (con2.first > con1.first ? 1 : -1);
            }

        });
    }

    /**
     * refresh runs on each resume, including right after the first setRootView, so the list and
     * names are reloaded every time the screen returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        refresh();
        LockController.markResume();
        // The lock screen is requested only when LockController does not report it is already
        // locking.
        if (!LockController.isLocking()) {
            LockController.showLock();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Static views are cleared only if tv1 is still this activity's own view. A newer instance
     * that has already stored its own views keeps them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tv1 != null && tv1 == findViewById(R.id.tv1)) {
            tv1 = null;
            error_tv = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Required by OnClickListener; clicks are handled by the anonymous listeners and widgetClick
     * instead.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * Back clears the upload Uri, finishes with the slide animation and consumes the event; any
     * other key goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setUri(null);
            finish();
            overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }
}
