/*
 * Lets the user pick colleagues from a paged contact list or a keyword search, then opens a
 * one-to-one chat for one pick or creates a group for two to 199 picks. To create a group it sends
 * a server request, posts a group invite notice, and then opens the group chat. Network callbacks
 * post to mHandle, which handles data results only while the refresh flag is set, and strState
 * decides both which endpoint the next page uses and which parser reads it. The selection is kept
 * three ways at once: userIdList, userNameList, and avatar views in mSelImgLayout tagged with
 * employee ids. checkSelState reads those tags to restore check marks after each reload. The
 * "groupid" intent extra picks add or create mode, which changes the button label and the
 * GROUP_ADD_OR_CREATE_SUCCESS branch.
 */
package com.sina.merp.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.activity.GroupsActivity;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.adapter.SponsorGroupAdapter;
import com.sina.merp.config.Url;
import com.sina.merp.data.DataController;
import com.sina.merp.data.SponsorGroupItem;
import com.sina.merp.helper.CircleTranformHelp;
import com.sina.merp.helper.ConfigHelper;
import com.sina.merp.helper.PixelHelper;
import com.sina.merp.helper.ResourceHelper;
import com.sina.merp.sub_activity.SimpleBackActivity;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.vdun.controller.VDunNetController;
import com.sina.merp.view.widget.common.EmptyLayout;
import com.sina.merp.view.widget.common.SwipeListView;
import com.sina.merp.view.widget.dialog.CommonDialogController;
import com.sina.merp.view.widget.web.logical.HttpController;
import com.sina.merp.view.widget.web.logical.ProxyController;
import com.sina.vdun.internal.utils.ToastUtils;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;

/**
 * Title-bar fragment whose host activity is outsideAty; views marked click = true are bound by the
 * framework and routed to widgetClick.
 */
public class SponsorChatFragment extends TitleBarFragment {

    /**
     * Indeterminate progress dialog shown while a group is created; the parsers and both group
     * handlers dismiss it when it is non-null.
     */
    private MaterialDialog materialDialog;
    private InputMethodManager inputMethodManager;

    @BindView(id = R.id.entrance_root)
    protected RelativeLayout rl_root;
    @BindView(click = true, id = R.id.error_layout)
    protected EmptyLayout mErrorLayout;
    @BindView(click = true, id = R.id.search_error_layout)
    protected EmptyLayout mSearchErrorLayout;
    @BindView(click = true, id = R.id.select_group_layout)
    private LinearLayout mSelGroupLayout;
    @BindView(click = true, id = R.id.layout_selected_img)
    private LinearLayout mSelImgLayout;
    @BindView(click = true, id = R.id.btn_chat)
    private Button mBtnChat;
    @BindView(click = true, id = R.id.query)
    private EditText mEditText;
    @BindView(click = true, id = R.id.search_clear)
    private ImageView mSearchImg;
    @BindView(click = true, id = R.id.rl_search_on)
    private RelativeLayout rl_search_on;
    @BindView(click = true, id = R.id.pageerrLayout)
    private RelativeLayout pagerLayout;
    @BindView(id = R.id.no_result_text)
    private TextView mNoResultText;
    @BindView(id = R.id.select_group_img)
    private ImageView mSelectGroupImg;
    @BindView(id = R.id.swipeRefreshLayout)
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Stays null until the first onResume load; that null is the signal onResume uses to run the
     * first load only once.
     */
    private ArrayList<SponsorGroupItem> mListInfo;
    private SponsorGroupAdapter mAdapter;
    private SwipeListView mSelList;
    /**
     * Keyword of the current search, kept so that loading the next page repeats the same query.
     */
    private String strSearch = "";
    /**
     * OPERATE_ADD when a group id came in the intent, otherwise OPERATE_CREATE; read by updateBtn
     * and the group success branch.
     */
    private int nOperateType = 0;
    /**
     * Last page index that was parsed; a pull-up requests mCurIndex + 1.
     */
    private int mCurIndex = 1;
    /**
     * True makes the next parse clear the list before adding rows (page 1 or a new search); false
     * appends a further page.
     */
    private boolean bReload = true;
    /**
     * Message codes for mHandle; GET_DATA_SUCCESS carries the requested page in arg1 and the
     * response JSON text in obj.
     */
    private static final int GET_DATA_SUCCESS = 1;
    private static final int GET_DATA_FAIL = 2;
    private static final int OPERATE_CREATE = 0;
    private static final int OPERATE_ADD = 1;
    private static final int MSG_VIEW_LOADPREVPAGE = 3;
    private static final int MSG_VIEW_LOADNEXTPAGE = 4;
    private static final int GROUP_ADD_OR_CREATE_SUCCESS = 5;
    private static final int GROUP_ADD_OR_CREATE_FAIL = 6;
    private static final int HTTP_FAIL = 7;
    /**
     * Marks a request in flight; set before each request and cleared by the handler. The lock
     * makes reads and writes of the flag go through one path from any thread.
     */
    private boolean m_bIsRefreshing = false;
    private boolean btn_confirm = false;
    private ReentrantLock m_lockRefreshState = new ReentrantLock();
    /**
     * Page size sent to both endpoints; a parsed page with at least this many rows also makes the
     * load-more footer appear.
     */
    private static final int PAGE_COUNT = 20;
    /**
     * Button label prefixes: "添加" (add) in add mode, "确定" (confirm) in create mode, followed by
     * the selection count.
     */
    private static final String BTN_ADD = "添加";
    private static final String BTN_CHAT = "确定";
    /**
     * STATE_USUAL means the contact list, STATE_SEARCHING means keyword results; getData and the
     * success handler both branch on it.
     */
    private String strState = STATE_USUAL;
    private String mGroupid = "";
    private static final String STATE_USUAL = "usual";
    private static final String STATE_SEARCHING = "searching";
    /**
     * Ids and names in selection order, kept parallel; the names build the group name and the
     * invite text.
     */
    private ArrayList userIdList = new ArrayList();
    private ArrayList userNameList = new ArrayList();
    private ArrayList groupNameList = new ArrayList();
    /**
     * Set 500 ms after the search bar opens the keyboard and cleared by typing or
     * hideSoftKeyboard; while set and the field is empty, a layout pass collapses the search bar.
     */
    private boolean openSoft = false;

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated against the host activity with no parent, so layout params come from the layout
        // file alone.
        return View.inflate(outsideAty, R.layout.layout_sponsor_chat, null);
    }

    @Override
    protected void setActionBarRes(ActionBarRes actionBarRes) {
        super.setActionBarRes(actionBarRes);
        actionBarRes.title = getString(R.string.title_start_chat);
        actionBarRes.backImageId = R.mipmap.lt_button_back;
    }

    @Override
    public void onBackClick() {
        // The keyboard is hidden before finish so it does not stay up over the previous screen;
        // the left-to-right animation mirrors how the screen was entered.
        super.onBackClick();
        hideSoftKeyboard();
        outsideAty.finish();
        outsideAty.overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
    }

    /**
     * A global layout pass runs whenever the window relayouts, including when the soft keyboard
     * shows or hides. If the field is empty and openSoft is set, the search placeholder comes back
     * and the keyboard is hidden.
     */
    private void addKeyboardListener() {
        rl_root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                String searchStr = mEditText.getText().toString().trim();
                boolean isFullscreenMode = inputMethodManager.isFullscreenMode();
                boolean isActive = inputMethodManager.isActive();
                if(mEditText.getText().toString().trim().equals("")) {
                    if(openSoft) {
                        mSearchImg.setVisibility(View.INVISIBLE);
                        rl_search_on.setVisibility(View.VISIBLE);
                        hideSoftKeyboard();
                    }
                }
            }
        });
    }

    @Override
    protected void initWidget(View parentView) {
        super.initWidget(parentView);

        // mErrorLayout is looked up again from the inflated view rather than relying only on the
        // binding.
        mErrorLayout = (EmptyLayout) parentView.findViewById(R.id.error_layout);
        inputMethodManager = (InputMethodManager) MerpApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        addKeyboardListener();
        // The extras must hold a non-null "groupid" string, otherwise the equals call throws; an
        // empty string selects create mode.
        mGroupid = ((SimpleBackActivity) outsideAty).getIntent().getExtras().getString("groupid");
        if (!mGroupid.equals("")) {
            nOperateType = OPERATE_ADD;
        } else {
            nOperateType = OPERATE_CREATE;
        }
        // The keyboard shows a search action; pressing it runs searchDate, and returning false
        // lets the editor keep its default handling.
        mEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (mSearchErrorLayout != null) {
                        // Puts the search error layout into type 2 before the request goes out; a
                        // failed search dismisses it again.
                        mSearchErrorLayout.setErrorType(2);
                    }
                    searchDate();
                }
                return false;
            }
        });

        // rl_search_on covers the field until tapped. openSoft is set only after 500 ms so that
        // the layout pass caused by the keyboard opening does not at once see an empty field with
        // openSoft set and close it again.
        rl_search_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_search_on.setVisibility(View.INVISIBLE);
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
                new Handler().postDelayed(new Runnable() {
                    public void run(){
                        openSoft = true;
                    }
                }, 500);
            }
        });
        // Any text shows the clear icon and clears openSoft, which stops the layout listener from
        // collapsing the bar; empty text restores the placeholder and hides the keyboard.
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    mSearchImg.setVisibility(View.VISIBLE);
                    openSoft = false;
                } else {
                    mSearchImg.setVisibility(View.INVISIBLE);
                    rl_search_on.setVisibility(View.VISIBLE);
                    hideSoftKeyboard();
                }
                mNoResultText.setVisibility(View.INVISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the field leaves search mode and reloads page 1 of the usual list,
                // unless a request is already in flight.
                if (s.toString().equals("")) {
                    strState = STATE_USUAL;
                    if (!IsRefreshing()) {
                        bReload = true;
                        setRefreshState(true);
                        getUsualData(1);
                    }
                    rl_search_on.setVisibility(View.VISIBLE);
                    hideSoftKeyboard();
                }
            }
        });
        // Returning false leaves the touch to the EditText itself, so focus and cursor placement
        // still work.
        mEditText.setOnTouchListener(new View.OnTouchListener() {
                                         @Override
                                         public boolean onTouch(View v, MotionEvent event) {
                                            if( MotionEvent.ACTION_DOWN ==  event.getAction()){
                                                mEditText.setCursorVisible(true);
                                            }
                                             return false;
                                         }
                                     }
        );
        // Clearing the text fires the text watcher, which switches back to the usual list and
        // reloads it.
        mSearchImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditText.getText().clear();
                hideSoftKeyboard();
            }
        });
        // The adapter reports each check change with the row position; the position indexes
        // mListInfo when the selection lists are updated.
        mAdapter = new SponsorGroupAdapter(outsideAty, new SponsorGroupAdapter.SelItemListener() {
            @Override
            public void onCheck(String employeeId, String imgUrl, String loginName, String deptName, ImageView imgHead, boolean bAdd, int position) {
                if (!bAdd) {
                    removeSelImg(employeeId, position);
                } else {
                    addSelImg(employeeId, imgUrl, loginName, imgHead, position);
                }
            }
        });

        // The footer strings are shown while pulling up, after release and while the next page
        // loads.
        mSelList = (SwipeListView) parentView.findViewById(R.id.search_chat_view_list);
        mSelList.setAdapter(mAdapter);
        mSelList.setPullLoadMore(outsideAty.getResources().getString(R.string.str_pull_load_nextpage));
        mSelList.setReleaseLoadMore(outsideAty.getResources().getString(R.string.str_release_load_nextpage));
        mSelList.setLoadingMore(outsideAty.getResources().getString(R.string.str_loading_nextpage));
        mSelList.setonRefreshListener(new SwipeListView.OnRefreshListener() {
            @Override
            public void onPullDownRefresh() {
            }

            @Override
            public void onPullUpRefresh() {
                // Going through mHandle puts the next-page request behind the same refresh-flag
                // check as every other load.
                mHandle.sendEmptyMessage(MSG_VIEW_LOADNEXTPAGE);
            }
        });


        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.blue_600));
        // After a 1500 ms delay page 1 of the current mode is reloaded; the spinner is stopped by
        // the data handler, not here.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                                    @Override
                                                    public void onRefresh() {
                                                        new Handler().postDelayed(new Runnable() {
                                                            public void run() {
                                                                mHandle.sendEmptyMessage(MSG_VIEW_LOADPREVPAGE);
                                                            }
                                                        }, 1500);
                                                    }
                                                }
        );
        // Starts in usual mode on page 1 with the button hidden (count 0) and the placeholder
        // avatar in the selection strip.
        mCurIndex = 1;
        strState = STATE_USUAL;
        updateBtn(0);
        addDefaultView();
        // Retry on the page error view repeats the first load of onResume but without requesting a
        // token first.
        pagerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Picasso.with(outsideAty).load(R.mipmap.chat_select_img).transform(new CircleTranformHelp()).into(mSelectGroupImg);
                mListInfo = new ArrayList<>();

                setRefreshState(true);
                if (mErrorLayout != null) {
                    mErrorLayout.setErrorType(2);
                }
                getUsualData(1);
            }
        });
    }

    /**
     * Does nothing when the window's soft input mode is SOFT_INPUT_STATE_HIDDEN. openSoft is
     * cleared only when a view has focus, and the hide request uses the search field's window
     * token.
     */
    void hideSoftKeyboard() {
        if(getActivity().getWindow().getAttributes().softInputMode !=
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if(getActivity().getCurrentFocus()!=null)
                openSoft = false;
            inputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(),
                    0);
        }
    }

    @Override
    public void onMenuClick() {
        super.onMenuClick();
    }

    @Override
    protected void widgetClick(View v) {
        // The group button opens GroupsActivity; the chat button hands the current selection to
        // beginTalk.
        super.widgetClick(v);
        switch (v.getId()) {
            case R.id.select_group_layout:
                Intent intent = new Intent();
                intent.setClass(outsideAty, GroupsActivity.class);
                outsideAty.startActivity(intent);
                outsideAty.overridePendingTransition(R.anim.in_from_right_normal, R.anim.out_to_left_normal);
                break;
            case R.id.btn_chat:
                if (btn_confirm) {
                    beginTalk();
                } else {
                    beginTalk();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        // The first load needs a proxy token. Url.bRequestToken is a process-wide flag, so the
        // token is requested once and page 1 loads after it arrives. A token failure posts
        // GET_DATA_FAIL while the refresh flag is set, so the handler clears the flag and shows
        // the failure toast.
        super.onResume();
        if (mListInfo == null) {
            Picasso.with(outsideAty).load(R.mipmap.chat_select_img).transform(new CircleTranformHelp()).into(mSelectGroupImg);
            mListInfo = new ArrayList<>();

            setRefreshState(true);
            if (mErrorLayout != null) {
                mErrorLayout.setErrorType(2);
            }
            if (!Url.bRequestToken) {
                ProxyController.requestToken(new ProxyController.Callback() {
                    @Override
                    public void callFailed() {
                        Log.i("info", "tokenfailed");
                        mHandle.obtainMessage(GET_DATA_FAIL, null).sendToTarget();
                    }

                    @Override
                    public void call() {
                        Log.i("info", "tokensucc");
                        Url.bRequestToken = true;
                        getUsualData(1);
                    }
                });
            } else {
                getUsualData(1);
            }
        }
        // Coming back with the search bar opened restores the placeholder and hides the keyboard.
        if(rl_search_on.getVisibility() == View.INVISIBLE) {
            rl_search_on.setVisibility(View.VISIBLE);
            hideSoftKeyboard();
        }
    }

    /**
     * Reacts only to CREATE_GROUP_FAILED: closes the progress dialog and shows "群组创建失败" (group
     * creation failed).
     */
    private Handler createGroupHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case CREATE_GROUP_FAILED:
                    if (materialDialog != null) {
                        materialDialog.dismiss();
                    }
                    ToastUtils.show(MerpApplication.getContext(), "群组创建失败");
                    break;
            }
            return false;
        }
    });
    static final int CREATE_GROUP_SUCCESS = 0;
    static final int CREATE_GROUP_FAILED = 1;
    /**
     * Runs for any message it gets; beginTalk posts one whose bundle holds groupId and nickName.
     * It sends an invite notice into the new group, and the group chat opens only once that send
     * succeeds, after which the host activity finishes.
     */
    private Handler getCreateGroupSuccessHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            if (materialDialog != null) {
                materialDialog.dismiss();
            }
            final String groupId = msg.getData().getString("groupId");
            final String nickName = msg.getData().getString("nickName");
            final String adminNumid = CommonUtils.getShareAdminNumid(MerpApplication.getContext());
            CommonUtils.getShareNumId(MerpApplication.getContext());

            if (!adminNumid.equals("")) {
            }

            // Falls back to "default" when no user name is stored.
            final String currentName = DataController.getSharedPreferences(MerpApplication.getContext()).getString(
                    "userName", "default");
            EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
            message.setChatType(EMMessage.ChatType.GroupChat);
            String noticeName;
            // ArrayList.toString gives "[a, b]", so the brackets are stripped. Above 12 characters
            // the raw list text is cut to 12 and "..." is added, e.g. ["Alexander", "Benjamin"]
            // gives "Alexander, B...".
            noticeName = userNameList.toString().replace("[", "").replace("]", "").replace("，", ",");
            if(noticeName.length() > 12) {
                noticeName = userNameList.toString().replace("[", "").replace("]", "").substring(0, 12) + "...";
            }
            // The text reads as the current user inviting the listed names to join the group chat,
            // each name in quotes.
            EMTextMessageBody txtBody = new EMTextMessageBody("\"" + currentName + "\"邀请\"" + noticeName + "\"加入群聊");
            message.addBody(txtBody);
            // The group nickname and a "notice" type travel with the message as custom attributes.
            message.setAttribute("title", nickName);
            message.setAttribute("msg_type", "notice");
            // Addressed to the new group id and sent as a group chat message, as set above.
            message.setTo(msg.getData().getString("groupId"));
            message.setMessageStatusCallback(new EMCallBack() {
                @Override
                public void onSuccess() {
                    Intent intent = new Intent(outsideAty, ChatActivity.class);
                    intent.putExtra("chatType", ChatActivity.CHATTYPE_GROUP);
                    intent.putExtra("groupId", groupId);
                    intent.putExtra("nickName", nickName);
                    outsideAty.startActivity(intent);
                    outsideAty.finish();
                    outsideAty.overridePendingTransition(R.anim.in_from_right_normal, R.anim.out_to_left_normal);
                }

                @Override
                public void onError(int i, String s) {

                }

                @Override
                public void onProgress(int i, String s) {

                }
            });
            // The send runs asynchronously; the status callback set above reports the result.
            EMClient.getInstance().chatManager().sendMessage(message);


            return false;
        }
    });

    /**
     * The refresh flag is set first so that list results arriving meanwhile are still handled
     * through the flag. At 200 or more ids a dialog appears and the flag is cleared. With exactly
     * one id a one-to-one chat opens. Otherwise a group is created; the button is hidden at zero,
     * so that branch normally sees two or more ids.
     */
    private void beginTalk() {
        setRefreshState(true);
        if (userIdList.size() >= 200) {
            CommonDialogController.titleDialog("温馨提示", "已超过群组成员最大限制200人", "确定");
            setRefreshState(false);
        } else if (userIdList.size() == 1) {
            // The chat is started from the top activity, which is then finished; the peer id is
            // lowercased and no head image URL is passed.
            Activity aty = AppManager.create().topActivity();
            Intent intent = new Intent(aty, ChatActivity.class);
            Bundle bundle = new Bundle();
            intent.putExtra("chatType", 1);
            bundle.putString("userId", userIdList.get(0).toString().toLowerCase());
            bundle.putString("headUrl", "");
            bundle.putString("nickName", userNameList.get(0).toString());
            intent.putExtras(bundle);
            aty.startActivity(intent);
            aty.finish();
            aty.overridePendingTransition(R.anim.in_from_right_normal, R.anim.out_to_left_normal);
        } else {
            materialDialog = new MaterialDialog.Builder(outsideAty)
                    .backgroundColor(getResources().getColor(R.color.white))
                    .contentColor(getResources().getColor(R.color.lt_setting_text_bk_color))
                    .widgetColor(getResources().getColor(R.color.lt_homeview_paint_bk_color))
                    .content("群组创建中...")
                    .progress(true, 0, true)
                    .progressIndeterminateStyle(false)
                    .show();
            // Group name is the selected names with brackets and every space removed, cut to 11
            // characters, e.g. ["Alexander", "Benjamin"] gives "Alexander,Benjamin" and then
            // "Alexander,B".
            String groupName = userNameList.toString().replace("[", "").replace("]", "").replace(" ", "");
            if (groupName.length() > 11) {
                groupName = groupName.substring(0, 11).trim();
            }
            final String finalGroupName = groupName;

            final String currentName = DataController.getSharedPreferences(MerpApplication.getContext()).getString(
                    "userName", "default");
            // The array cast works because only employee id strings are ever added to userIdList.
            final String[] arry = (String[]) userIdList.toArray(new String[userIdList.size()]);
            // Joins ids with commas and no trailing comma, e.g. ["a1", "b2"] becomes "a1,b2".
            final StringBuffer sb = new StringBuffer();
            for (int i = 0; i < arry.length; i++) {
                sb.append(arry[i]);
                if (i < arry.length - 1) {
                    sb.append(",");
                }
            }
            // The name sent to the server puts the creator's name in front of the shortened member
            // list, matching the nickName handed on after success.
            TreeMap<String, String> map = new TreeMap<>();
            map.put("username", VDunController.getEmail(MerpApplication.getContext()));
            map.put("action", "Create");
            map.put("member", String.valueOf(sb));
            map.put("name", currentName + "," + groupName);
            map.put("owner", CommonUtils.getShareNumId(outsideAty));

            new VDunNetController(MerpApplication.getContext()).sendRequest("merp/editGroupInfoForHuanxin", map, new VDunNetController.Callback() {
                @Override
                public void call(final String data) {
                    String info = data.toString();
                    try {
                        // optString yields "" when "groupid" is missing. If the body is not JSON
                        // the exception is printed and neither handler is told, so the progress
                        // dialog stays up.
                        String groupId = new JSONObject(info).optString("groupid");
                        Message message = new Message();
                        final Bundle bundle = new Bundle();
                        bundle.putString("groupId", groupId);
                        bundle.putString("nickName", currentName + "," + finalGroupName);
                        message.setData(bundle);
                        // Posting through the handler moves the notice and activity start onto
                        // that handler's looper.
                        getCreateGroupSuccessHandler.sendMessage(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void callFailed(int nStatus, String msg) {
                    createGroupHandler.obtainMessage(CREATE_GROUP_FAILED).sendToTarget();
                }

                @Override
                public void calFinally() {

                }
            });
        }
    }

    /**
     * Scans the selection strip for an avatar tagged with the id. The placeholder's "default" tag
     * matches no real id, so an empty selection reports false.
     */
    private boolean checkSelState(String employId) {
        if (mSelImgLayout != null) {
            for (int i = 0; i < mSelImgLayout.getChildCount(); i++) {
                final View mimgView = mSelImgLayout.getChildAt(i);
                if (mimgView.getTag().equals(employId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Parses "myContactList" into rows and marks each one selected when its avatar is already in
     * the strip, so check marks survive reloads and paging. On bReload the adapter is detached and
     * the list cleared first; otherwise rows are appended.
     */
    private void jsonUsualData(String strData, int indexPage) {
        if (mListInfo != null) {
            if (bReload) {
                mAdapter.setDate(null);
                mListInfo.clear();
            }
        }
        int nPersonCount = 0;
        try {
            JSONObject object = new JSONObject(strData);
            String strContact = object.optString("myContactList");
            if (strContact != null && !strContact.equals("")) {
                JSONArray jsonArr = new JSONArray(strContact);
                if (jsonArr.length() > 0) {
                    for (int i = 0; i < jsonArr.length(); ++i) {
                        JSONObject jsonObj = (JSONObject) jsonArr.get(i);
                        SponsorGroupItem item = new SponsorGroupItem();
                        item.setEmployName(jsonObj.optString("USERNAME"));
                        item.setEmployDept(jsonObj.optString("deptname"));
                        String employId = jsonObj.optString("EMPLOYEE_ID");
                        item.setEmployId(employId);
                        item.setEmail(jsonObj.optString("EMAIL"));
                        item.setImgUrl(jsonObj.optString("uw_weibo_head_img"));
                        boolean bSel = checkSelState(employId);
                        item.setbSel(bSel);
                        mListInfo.add(item);
                    }
                    nPersonCount += jsonArr.length();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (materialDialog != null) {
            materialDialog.dismiss();
        }
        mAdapter.setDate(mListInfo);
        mAdapter.notifyDataSetChanged();
        mSelList.DoRefreshComplete();
        // Twenty or more rows means another page may exist, so the footer is shown. Its height is
        // the screen height minus the width times a resource ratio; with a 1920 by 1080 screen and
        // a ratio of 0.5, 1920 - 540 + 0.5 truncates to 1380.
        if (nPersonCount >= PAGE_COUNT) {
            float fRatio = ResourceHelper.getFloat(MerpApplication.getContext().getResources(), R.string.float_bottom_height_ratio);
            int nHeight = (int) (PixelHelper.getScreenHeight() - PixelHelper.getScreenWidth() * fRatio + 0.5f);
            mSelList.ShowFooterView(nHeight);
        } else {
            mSelList.HideFooterView();
        }
        // Page 1 scrolls back to the top; later pages keep the scroll position.
        if (indexPage == 1) {
            mSelList.setSelection(0);
        }
        // Recorded only after parsing, so the next pull-up asks for the page after this one.
        mCurIndex = indexPage;
    }

    /**
     * Same flow as jsonUsualData, but the rows come from the "total" array of a search response;
     * an empty array simply adds no rows.
     */
    private void jsonData(String strData, int indexPage) {
        if (mListInfo != null) {
            if (bReload) {
                mAdapter.setDate(null);
                mListInfo.clear();
            }
        }
        int nPersonCount = 0;
        try {
            JSONObject object = new JSONObject(strData);
            String strTotal = object.optString("total");
            if (strTotal != null && !strTotal.equals("")) {
                JSONArray jsonArr = new JSONArray(strTotal);
                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject jsonObj = (JSONObject) jsonArr.get(i);
                    SponsorGroupItem item = new SponsorGroupItem();
                    item.setEmployName(jsonObj.optString("USERNAME"));
                    item.setEmployDept(jsonObj.optString("deptname"));
                    String employId = jsonObj.optString("EMPLOYEE_ID");
                    item.setEmployId(employId);
                    item.setEmail(jsonObj.optString("EMAIL"));
                    item.setImgUrl(jsonObj.optString("uw_weibo_head_img"));
                    boolean bSel = checkSelState(employId);
                    item.setbSel(bSel);
                    mListInfo.add(item);
                }
                nPersonCount += jsonArr.length();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(materialDialog != null)
            materialDialog.dismiss();
        mAdapter.setDate(mListInfo);
        mAdapter.notifyDataSetChanged();
        mSelList.DoRefreshComplete();
        if (nPersonCount >= PAGE_COUNT) {
            float fRatio = ResourceHelper.getFloat(MerpApplication.getContext().getResources(), R.string.float_bottom_height_ratio);
            int nHeight = (int) (PixelHelper.getScreenHeight() - PixelHelper.getScreenWidth() * fRatio + 0.5f);
            mSelList.ShowFooterView(nHeight);
        } else {
            mSelList.HideFooterView();
        }
        if (indexPage == 1) {
            mSelList.setSelection(0);
        }
        mCurIndex = indexPage;
    }

    /**
     * Locked so that threads setting or reading the flag see one consistent value.
     */
    private void setRefreshState(boolean bIsRefreshing) {
        m_lockRefreshState.lock();
        m_bIsRefreshing = bIsRefreshing;
        m_lockRefreshState.unlock();
    }

    private boolean IsRefreshing() {
        m_lockRefreshState.lock();
        boolean result = m_bIsRefreshing;
        m_lockRefreshState.unlock();
        return result;
    }

    Handler mHandle = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // A result is dropped unless a request is marked in flight; clearing the flag
                // first means a duplicate result for the same request is ignored too.
                case GET_DATA_SUCCESS:
                    if (!IsRefreshing()) {
                        return false;
                    }
                    setRefreshState(false);
                    String strData = (String) msg.obj;

                    if (strData == null) {
                        mSelList.DoRefreshFailed();
                        return false;
                    }

                    if (mErrorLayout != null) {
                        mErrorLayout.dismiss();
                    }

                    if (mSearchErrorLayout != null) {
                        mSearchErrorLayout.dismiss();
                    }

                    // An empty body for a page past mCurIndex ends paging by hiding the footer.
                    // For any other page with a non-zero mCurIndex it counts as a failed refresh.
                    if (strData.equals("")) {
                        if (mCurIndex < msg.arg1) {
                            mSelList.DoRefreshComplete();
                            mSelList.HideFooterView();
                            return true;
                        } else {
                            if (mCurIndex != 0) {
                                mSelList.DoRefreshFailed();
                                return false;
                            }
                        }
                    }
                    swipeRefreshLayout.setRefreshing(false);
                    try {
                        JSONObject info = new JSONObject(strData);
                        // A totalNum of "0" shows the no-result text, hides the list and breaks
                        // out before parsing, so the earlier rows stay in the adapter.
                        String sum = info.optString("totalNum");
                        if (sum.equals("0")) {
                            if (materialDialog != null)
                                materialDialog.dismiss();
                            mNoResultText.setVisibility(View.VISIBLE);
                            mSelList.setVisibility(View.INVISIBLE);
                            break;
                        } else {
                            mNoResultText.setVisibility(View.INVISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The list is made visible again, after a zero-result search may have
                    // hidden it.
                    mSelList.setVisibility(View.VISIBLE);
                    // The parser follows strState when the result is handled, not when the request
                    // was made.
                    if (strState.equals(STATE_USUAL)) {
                        jsonUsualData(strData, msg.arg1);
                    } else {
                        jsonData(strData, msg.arg1);
                    }
                    break;
                case GET_DATA_FAIL:
                    if (!IsRefreshing()) {
                        return false;
                    }
                    // Clears the flag and both spinners so a later swipe or pull-up can start a
                    // new request.
                    setRefreshState(false);
                    swipeRefreshLayout.setRefreshing(false);
                    mSelList.DoRefreshFailed();
                    //通过Toast提示用户
                    ToastUtils.show(getActivity(), "获取数据失败");
                    break;
                // Swipe refresh: reloads page 1 of the current mode, replacing the list, only when
                // no request is in flight.
                case MSG_VIEW_LOADPREVPAGE:
                    if (!IsRefreshing()) {
                        setRefreshState(true);
                        bReload = true;
                        getData(1);
                    }
                    break;
                // Pull-up: asks for the page after mCurIndex and appends it, only when no request
                // is in flight.
                case MSG_VIEW_LOADNEXTPAGE:
                    if (!IsRefreshing()) {
                        setRefreshState(true);
                        bReload = false;
                        getData(mCurIndex + 1);
                    }
                    break;
                // In create mode a new SimpleBackActivity starts with an empty data key; in add
                // mode the host finishes with the back animation.
                case GROUP_ADD_OR_CREATE_SUCCESS:
                    if (!IsRefreshing()) {
                        return false;
                    }
                    setRefreshState(false);
                    String String_data = (String) msg.obj;
                    if (nOperateType == OPERATE_CREATE) {
                        String groupid = "";
                        try {
                            JSONObject jO = new JSONObject(String_data);
                            groupid = jO.optString("gid");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent(outsideAty, SimpleBackActivity.class);
                        intent.putExtra("sba_datat_key", "");
                        outsideAty.startActivity(intent);
                        outsideAty.overridePendingTransition(R.anim.in_from_right_normal, R.anim.out_to_left_normal);
                    } else {
                        outsideAty.finish();
                        outsideAty.overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
                    }
                    break;
                case GROUP_ADD_OR_CREATE_FAIL:
                    if (!IsRefreshing()) {
                        return false;
                    }
                    setRefreshState(false);
                    // obj is expected to be the error text to show.
                    ToastUtils.show(getActivity(), (String) msg.obj);
                    Log.i("info", "fail");
                    break;
                case HTTP_FAIL:
                    // Shows "网络请求异常" (network request error) without touching the refresh flag.
                    ToastUtils.show(getActivity(), "网络请求异常");
                    break;
            }

            return false;
        }
    });

    /**
     * Hides the keyboard, then ignores an empty field. Otherwise it switches to search mode before
     * the request goes out, so the success handler parses the reply with jsonData and replaces the
     * list.
     */
    private void searchDate() {
        InputMethodManager imm = (InputMethodManager) MerpApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = outsideAty.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), imm.HIDE_NOT_ALWAYS);
        }
        String txt = mEditText.getText().toString();
        if (!txt.equals("")) {
            setRefreshState(true);
            strState = STATE_SEARCHING;
            strSearch = txt;
            bReload = true;
            getSearchData(1, strSearch);
        }
    }

    /**
     * Requests one page of the usual contact list, e.g. page 2 gives
     * __pageIndex=2&__pageSize=20&type=usual&im=1. Both callback kinds of error post
     * GET_DATA_FAIL, and a success posts the JSON text with the page index in arg1.
     */
    private void getUsualData(int nPageIndex) {
        final int nIndex = nPageIndex;
        String mUrl = String.format("https://proxytest.corp.example/portal.corp.example/my_m4/index.php/se/get_mycontact4app_ajax?" +
                "__pageIndex=%d&__pageSize=%d&type=%s&im=1", nPageIndex, PAGE_COUNT, STATE_USUAL);
        // ConfigHelper may rewrite the URL before it is sent.
        mUrl = ConfigHelper.convertUrl(mUrl);
        HttpController.Callback httpCb = new HttpController.Callback() {
            @Override
            public void getProgress(long current, long total) {

            }

            @Override
            public void callFinally() {

            }

            @Override
            public void callFailed() {
                mHandle.obtainMessage(GET_DATA_FAIL).sendToTarget();
            }

            @Override
            public void callError(String error, String message) {
                callFailed();
            }

            @Override
            public void call(JSONObject response) {
                String info = response.toString();
                mHandle.obtainMessage(GET_DATA_SUCCESS, nIndex, 0, info).sendToTarget();
            }
        };
        HttpController.sendMerpProxyRequest(mUrl, null, httpCb, true);
    }

    /**
     * Requests one page of search results for the keyword. A success posts GET_DATA_SUCCESS like
     * the usual list does. A failure clears the refresh flag, dismisses the search error view and
     * shows a toast on the UI thread.
     */
    private void getSearchData(int nPageIndex, String sKeyWord) {
        // The keyword is URL-encoded as UTF-8 before it goes into the query string, so "a b" is
        // sent as "a+b".
        final int nIndex = nPageIndex;
        String mUrl = String.format("https://proxy.corp.example/portal.corp.example/my_m2/index.php/se/find_someone4app_ajax?__pageIndex=%d&__pageSize=%d&keywords=%s&im=1", nPageIndex, PAGE_COUNT,
                encodeKeyword(sKeyWord));
        mUrl = ConfigHelper.convertUrl(mUrl);
        HttpController.Callback httpCb = new HttpController.Callback() {
            @Override
            public void getProgress(long current, long total) {

            }

            @Override
            public void callFinally() {

            }

            @Override
            public void callFailed() {
                // Runs on the UI thread because it touches views and toasts directly instead of
                // going through mHandle.
                outsideAty.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setRefreshState(false);
                        if (mSearchErrorLayout != null) {
                            mSearchErrorLayout.dismiss();
                        }
                        ToastUtils.show(outsideAty, "搜索数据失败");
                    }
                });
            }

            @Override
            public void callError(String error, String message) {
                callFailed();
            }

            @Override
            public void call(JSONObject response) {
                String info = response.toString();
                mHandle.obtainMessage(GET_DATA_SUCCESS, nIndex, 0, info).sendToTarget();
            }
        };
        HttpController.sendMerpProxyRequest(mUrl, null, httpCb, true);
    }

    /**
     * UTF-8 is always supported on the platform, so the fallback of returning the raw keyword is
     * not reached in practice.
     */
    private static String encodeKeyword(String sKeyWord) {
        try {
            return URLEncoder.encode(sKeyWord, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return sKeyWord;
        }
    }

    /**
     * Page loads from the swipe and pull-up paths go through here, so they follow whichever mode
     * is active.
     */
    private void getData(int nPageIndex) {
        if (strState.equals(STATE_USUAL)) {
            getUsualData(nPageIndex);
        } else {
            getSearchData(nPageIndex, strSearch);
        }
    }

    /**
     * The signed-in user's own id is ignored. The placeholder avatar is removed first when it is
     * the only child, so the child count equals the selection count. Id and name are taken from
     * mListInfo at the row position.
     */
    private void addSelImg(String empolyId, String headUrl, String userName, ImageView imgHead, int position) {
        if (!empolyId.equals(EMClient.getInstance().getCurrentUser())) {         //不能添加自己
            if (mSelImgLayout.getChildCount() == 1) {
                View view = mSelImgLayout.getChildAt(0);
                if (view.getTag().equals("default"))
                    mSelImgLayout.removeView(view);
            }
            userIdList.add(mListInfo.get(position).getEmployId());
            userNameList.add(mListInfo.get(position).getEmployName());

            // The row's head image is copied out of its drawing cache, so the strip avatar keeps
            // its own bitmap after the list row is recycled.
            final ImageView imgView = new ImageView(outsideAty);
            imgView.setTag(empolyId);
            imgHead.setDrawingCacheEnabled(true);
            Bitmap bm = Bitmap.createBitmap(imgHead.getDrawingCache());
            imgHead.setDrawingCacheEnabled(false);
            imgView.setImageBitmap(bm);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.leftMargin = 5;
            imgView.setLayoutParams(params);
            mSelImgLayout.addView(imgView);
            int nCount = mSelImgLayout.getChildCount();
            updateBtn(nCount);
        }
    }

    /**
     * Removes the first avatar tagged with the id along with the matching id and name, since
     * ArrayList.remove(Object) drops the first equal element.
     */
    private void removeSelImg(String empolyId, int position) {
        for (int i = 0; i < mSelImgLayout.getChildCount(); ++i) {
            final View imgView = mSelImgLayout.getChildAt(i);
            if (imgView.getTag().equals(empolyId)) {
                userIdList.remove(mListInfo.get(position).getEmployId());
                userNameList.remove(mListInfo.get(position).getEmployName());
                mSelImgLayout.removeView(imgView);
                // The count is taken before the placeholder is added back, so removing the last
                // pick passes 0 to updateBtn and hides the button.
                int nCount = mSelImgLayout.getChildCount();
                if (nCount == 0) {
                    addDefaultView();
                }
                updateBtn(nCount);
                break;
            }
        }
    }

    /**
     * A 100 by 100 pixel placeholder tagged "default", shown while nothing is selected; addSelImg
     * and checkSelState rely on that tag.
     */
    private void addDefaultView() {
        final ImageView imgView = new ImageView(outsideAty);
        imgView.setTag("default");
        imgView.setBackgroundResource(R.mipmap.chat_head_default);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(100, 100);
        params.leftMargin = 5;
        imgView.setLayoutParams(params);
        mSelImgLayout.addView(imgView);
    }

    /**
     * The label shows the count, e.g. three picks in create mode read "确定(3)". The button is
     * visible only for a positive count, and btn_confirm mirrors that visibility.
     */
    private void updateBtn(int nCount) {
        if (nOperateType == OPERATE_ADD) {
            mBtnChat.setText(BTN_ADD + "(" + nCount + ")");
        } else {
            mBtnChat.setText(BTN_CHAT + "(" + nCount + ")");
        }
        if (nCount > 0) {
            mBtnChat.setVisibility(View.VISIBLE);
            btn_confirm = true;
        } else if (nCount > 200) {
            CommonDialogController.titleDialog("温馨提示", "已超过群组成员最大限制200人", "确定");
        } else {
            mBtnChat.setVisibility(View.GONE);
            btn_confirm = false;
        }
    }

}
