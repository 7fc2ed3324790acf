/*
 * Lets the user pick contacts, either to add them to an existing chat group or to start a new
 * group chat. Pages of contacts are fetched from the MERP proxy, either the usual contacts or a
 * keyword search. They are parsed into mListInfo and shown through GroupSelectContactsAdapter in a
 * RefreshListView. Each checked contact gets a head thumbnail in mSelImgLayout, and its id and
 * name are added to userIdList and userNameList. Network callbacks post to mHandle. There a
 * lock-guarded in-flight flag and a request number decide which replies are applied. The chat
 * button either returns the picks as the activity result or, when owenUser is given, creates a
 * group on the server, sends a group notice and opens ChatActivity.
 */
package com.sina.merp.sub_activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.adapter.GroupSelectContactsAdapter;
import com.sina.merp.basicactivity.TitleBarActivity;
import com.sina.merp.config.Url;
import com.sina.merp.data.DataController;
import com.sina.merp.data.SponsorGroupItem;
import com.sina.merp.helper.CircleTranformHelp;
import com.sina.merp.helper.PixelHelper;
import com.sina.merp.helper.ResourceHelper;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.vdun.controller.VDunNetController;
import com.sina.merp.view.widget.common.EmptyLayout;
import com.sina.merp.view.widget.common.RefreshListView;
import com.sina.merp.view.widget.web.logical.HttpController;
import com.sina.merp.view.widget.web.logical.ProxyController;
import com.sina.vdun.internal.utils.ToastUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;

public class GroupPickContactsActivity extends TitleBarActivity
{
    /**
     * nOperateType sets the button label in updateBtn and picks the branch taken on
     * GROUP_ADD_OR_CREATE_SUCCESS.
     */
    private static final int OPERATE_CREATE = 0;
    private static final int OPERATE_ADD = 1;
    private static final String BTN_CHAT = "聊天";
    /**
     * Sent as __pageSize with every request. A parsed page with fewer rows than this is taken as
     * the last one, so the load-more footer is hidden.
     */
    private static final int PAGE_COUNT = 20;
    /**
     * Message codes handled by mHandle. GET_DATA_SUCCESS and GET_DATA_FAIL share that handler with
     * the page-load and group-result codes, so the values must stay distinct.
     */
    private static final int MSG_VIEW_LOADPREVPAGE = 3;
    private static final int MSG_VIEW_LOADNEXTPAGE = 4;
    private static final int GROUP_ADD_OR_CREATE_SUCCESS = 5;
    private static final int GROUP_ADD_OR_CREATE_FAIL = 6;
    private static final int HTTP_FAIL = 7;
    private static final int GET_DATA_FAIL = 2;
    private static final int GET_DATA_SUCCESS = 1;
    private static final String BTN_ADD = "添加";
    /**
     * strState chooses both the fetch in getData and the parser in the handler: jsonUsualData for
     * the usual list, jsonData for search results.
     */
    private static final String STATE_USUAL = "usual";
    private static final String STATE_SEARCHING = "searching";
    private String groupName;

    @BindView(id = R.id.titlebar_text_title, click = true)
    private TextView textTitle;
    @BindView(id = R.id.select_group_img, click = false)
    private ImageView mSelectGroupImg;

    @BindView(id = R.id.swipeRefreshLayout)
    private SwipeRefreshLayout swipeRefreshLayout;

    @BindView(id = R.id.titlebar_img_back, click = true)
    private ImageView imgBack;
    @BindView(id = R.id.titlebar_img_menu, click = false)
    private ImageView imgMenu;

    @BindView(id = R.id.error_layout, click = true)
    protected EmptyLayout mErrorLayout;

    @BindView(id = R.id.layout_selected_img, click = true)
    private LinearLayout mSelImgLayout;
    @BindView(id = R.id.btn_chat, click = true)
    private Button mBtnChat;

    private RefreshListView mSelList;
    @BindView(id = R.id.select_group_layout, click = true)
    private LinearLayout mSelGroupLayout;

    /**
     * Holds the last submitted keyword, so getData can fetch later pages of the same search.
     */
    private String strSearch = "";
    private int nOperateType = OPERATE_CREATE;
    /**
     * Last page that was parsed. A pull-up asks for mCurIndex + 1, and an empty reply is compared
     * against it.
     */
    private int mCurIndex = 1;
    /**
     * True makes the next parsed page replace mListInfo; false makes it append. Pull-down, search,
     * clearing the search and the error layout set it to true; only pull-up sets it to false.
     */
    private boolean bReload = true;
    /**
     * Set before a request goes out and cleared when its reply is handled. While it is set, new
     * page loads and text-clear reloads are skipped.
     */
    private boolean m_bIsRefreshing = false;
    /**
     * Incremented by each getUsualData or getSearchData call. The number travels in arg2 so the
     * handler can drop replies from earlier requests.
     */
    private int mRequestSeq = 0;
    private boolean btn_confirm = false;
    private ReentrantLock m_lockRefreshState = new ReentrantLock();
    private GroupSelectContactsAdapter mAdapter;
    /**
     * Null means nothing has been loaded yet; showDataInfo loads only in that case. Adapter
     * positions index into this list in addSelImg and removeSelImg.
     */
    private ArrayList<SponsorGroupItem> mListInfo;
    private String strState = STATE_USUAL;
    private String mGroupid = "";
    /**
     * Ids handed to the adapter with every page. In chat-create mode they are the peer and
     * owenUser; in add mode, the group's current members.
     */
    private List<String> exitingMembers;
    private String toChatName;
    /**
     * userIdList and userNameList are filled in pick order and also hold the pre-added peer in
     * chat-create mode. beginTalk turns them into the member list and the group name.
     */
    private ArrayList userIdList = new ArrayList();
    private ArrayList userNameList = new ArrayList();
    private ArrayList groupNameList = new ArrayList();
    /**
     * Handled only by createGroupHandler, so it may share the value 1 with GET_DATA_SUCCESS
     * without clashing.
     */
    static final int CREATE_GROUP_FAILED = 1;
    /**
     * Taken from the intent extras. When non-null, the chat button creates a server group instead
     * of returning a result.
     */
    private String owenUser;
    private String owenName;
    @BindView(id = R.id.query, click = true)
    private EditText mEditText;
    @BindView(id = R.id.search_clear, click = true)
    private ImageButton imageButtonClear;
    private InputMethodManager inputMethodManager;
    /**
     * Built in a field initializer, so the handler is bound to the thread that constructs the
     * activity. Network callbacks post here so list and view updates run on that thread.
     */
    Handler mHandle = new Handler(new Handler.Callback() {

        @SuppressWarnings("unchecked")
        @Override
        public boolean handleMessage(Message msg) {

            // Done before the switch, so it happens for every message code, including those the
            // switch ignores.
            if (mErrorLayout != null) {
                mErrorLayout.setErrorType(2);
            }
            switch (msg.what) {
                case GET_DATA_SUCCESS:
                    // A reply only counts while a load is in flight. The flag is cleared before
                    // parsing so the next page request is not blocked. A reply that arrives with
                    // the flag already cleared, or that answers an earlier request, is dropped.
                    if (!IsRefreshing() || msg.arg2 != mRequestSeq) {
                        return false;
                    }
                    setRefreshState(false);

                    // A null body marks the load failed. An empty body asking for a page beyond
                    // mCurIndex ends paging without touching the list. For example, with mCurIndex
                    // 2, an empty reply for page 3 completes the refresh and hides the footer. An
                    // empty reply for a page not past mCurIndex is a failure while mCurIndex is
                    // non-zero.
                    String info = (String) msg.obj;
                    if (info == null) {
                        mSelList.DoRefreshFailed();
                        return false;
                    }else if(info.equals("")){
                    	if(mCurIndex < msg.arg1){
                    		mSelList.DoRefreshComplete();
                            mSelList.HideFooterView();
                            return true;
                    	}else if(!(mCurIndex==0)) {
                    		mSelList.DoRefreshFailed();
                    		return false;
						}
                        
                    }

                    // Redrawn on every accepted page: the group icon in mSelectGroupImg is loaded
                    // through Picasso with a circular transform.
                    Picasso.with(GroupPickContactsActivity.this)
                            .load(R.mipmap.chat_select_img)
                            .transform(new CircleTranformHelp())
                            .into(mSelectGroupImg);
                    if (strState.equals(STATE_USUAL))
                        jsonUsualData(info, msg.arg1);
                    else
                        jsonData(info, msg.arg1);
                    // Stops the spinner that a swipe-down started.
                    swipeRefreshLayout.setRefreshing(false);

                    break;
                case GET_DATA_FAIL:
                    // Unlike the success branch, this has no request-number check, so any failure
                    // ends whatever load is in flight.
                    if (!IsRefreshing()) {
                        return false;
                    }
                    setRefreshState(false);
                    swipeRefreshLayout.setRefreshing(false);
                    mSelList.DoRefreshFailed();
                    ToastUtils.show(MerpApplication.getContext(), "获取数据失败");
                    break;
                // Sent by the swipe-down refresh. It reloads page 1 so the result replaces the
                // list, and is skipped while another load is running.
                case MSG_VIEW_LOADPREVPAGE:
                    if (!IsRefreshing()) {
                        setRefreshState(true);
                        bReload = true;
                        getData(1);
                    }

                    break;
                // Sent by the list's pull-up. It fetches the page after mCurIndex and appends it,
                // and is skipped while another load is running.
                case MSG_VIEW_LOADNEXTPAGE:
                    if (!IsRefreshing()) {
                        setRefreshState(true);
                        bReload = false;
                        getData(mCurIndex + 1);
                    }
                    break;

                case GROUP_ADD_OR_CREATE_SUCCESS:
                    if (!IsRefreshing()) {
                        return false;
                    }
                    setRefreshState(false);
                    String infomessage = (String) msg.obj;

                    // In create mode this opens SimpleBackActivity with an empty "sba_datat_key"
                    // extra. Otherwise it closes this screen with a slide-out.
                    if (nOperateType == OPERATE_CREATE) {
                        try {
                            JSONObject object = new JSONObject(infomessage);
                            object.optString("gid");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent(GroupPickContactsActivity.this, SimpleBackActivity.class);
                        intent.putExtra("sba_datat_key", "");
                        startActivity(intent);
                        overridePendingTransition(R.anim.in_from_right_normal, R.anim.out_to_left_normal);
                    } else {
                        finish();
                        overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
                    }
                    break;
                case GROUP_ADD_OR_CREATE_FAIL:
                    if (!IsRefreshing()) {
                        return false;
                    }
                    setRefreshState(false);
                    ToastUtils.show(MerpApplication.getContext(), (String) msg.obj);
                    Log.i("info","fail");
                    break;
                // Only shows a toast. It leaves the in-flight flag and the list unchanged.
                case HTTP_FAIL:
                    ToastUtils.show(MerpApplication.getContext(), "网络请求异常");
                    break;
                default:
                    break;
            }
            return false;
        }
    });
    /**
     * Receives the groupId and nickName that beginTalk reads from the server reply. It dismisses
     * the progress dialog and sends a text notice to the new group through the Hyphenate chat
     * manager. Once the send succeeds, it opens ChatActivity in group mode and finishes this
     * screen.
     */
    private Handler getCreateGroupSuccessHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            if (materialDialog!=null) {
                materialDialog.dismiss();
            }

            String groupId = msg.getData().getString("groupId");
            String nickName = msg.getData().getString("nickName");
            String adminNumid = CommonUtils.getShareAdminNumid(MerpApplication.getContext());
            CommonUtils.getShareNumId(MerpApplication.getContext());
            if (!adminNumid.equals(""))
                ;
            // The display name stored under "userName" in shared preferences, or "default" when
            // missing.
            String currentName = DataController.getSharedPreferences(MerpApplication.getContext()).getString("userName", "default");

            EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
            message.setChatType(EMMessage.ChatType.GroupChat);
            // The list's toString gives "[a, b]", and the brackets are removed. Names longer than
            // 12 characters are cut. For example, "Zhang San, Li Si" (16 characters) becomes
            // "Zhang San, L...".
            String noticeName = userNameList.toString().replace("[", "").replace("]", "").replace("，", ",");
            if (noticeName.length() > 12) {
                noticeName = userNameList.toString().replace("[", "").replace("]", "").substring(0, 12) + "...";
            }
            EMTextMessageBody txtBody = new EMTextMessageBody("'"+"\"" + currentName + "\""+"邀请"+ "\""+noticeName+"\"" + "加入群聊");

            message.addBody(txtBody);
            // The notice carries nickName as "title" and "notice" as "msg_type", and is addressed
            // to the new group id.
            message.setAttribute("title", nickName);
            message.setAttribute("msg_type", "notice");
            message.setTo(msg.getData().getString("groupId"));
            EMClient.getInstance().chatManager().sendMessage(message);

            // Only onSuccess acts. On an error the dialog is already gone and the screen stays
            // open without a message.
            message.setMessageStatusCallback(new EMCallBack() {
                @Override
                public void onSuccess() {
                    Intent intent3 = new Intent(GroupPickContactsActivity.this, ChatActivity.class);
                    intent3.putExtra("chatType", ChatActivity.CHATTYPE_GROUP);
                    intent3.putExtra("groupId", groupId);
                    intent3.putExtra("nickName", nickName);
                    startActivity(intent3);
                    finish();
                    overridePendingTransition(R.anim.in_from_right_normal, R.anim.out_to_left_normal);//结束后跳转聊天界面
                }

                @Override
                public void onError(int i, String s) {

                }

                @Override
                public void onProgress(int i, String s) {

                }
            });
            return false;
        }
    });
    @BindView(id = R.id.rl_search_on, click = true)
    private RelativeLayout rl_search_on;
    private MaterialDialog materialDialog;
    /**
     * Runs when group creation fails at the server or its reply is not JSON. It clears the
     * in-flight flag so the chat button can run beginTalk again, removes the dialog and shows a
     * toast.
     */
    private Handler createGroupHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case CREATE_GROUP_FAILED:
                    setRefreshState(false);
                    if (materialDialog!=null) {
                        materialDialog.dismiss();
                    }
                    ToastUtils.show(MerpApplication.getContext(),"群组创建失败");
                    break;

            }
            return false;
        }
    });

    /**
     * A contact counts as picked when a thumbnail in mSelImgLayout has its employee id as tag.
     * Rows from reloaded or later pages therefore keep their check state. Each child has a tag,
     * since both addSelImg and addDefaultView set one.
     */
    private boolean checkSelState(String employId) {
        if (mSelImgLayout != null) {
            for (int i = 0; i < mSelImgLayout.getChildCount(); ++i) {
                View view = mSelImgLayout.getChildAt(i);
                if (view.getTag().equals(employId)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Parses one page of the usual-contacts reply from its "myContactList" array. On a reload the
     * adapter is first detached from mListInfo, then the list is cleared, and the adapter is
     * rebound after parsing. A JSON error partway keeps the rows already added, and still records
     * pageIndex as the current page.
     */
    private void jsonUsualData(String strData, int pageIndex) {
        if (mListInfo != null) {
            if (bReload) {
                mAdapter.setExitingMembers(null);
                mAdapter.setDate(null);
                mListInfo.clear();
            }
        }


        int dataCount = 0;
        try {
            JSONObject jsonObj = new JSONObject(strData);
            // 获取到object后，再对object啊进行解析
            String strContact = jsonObj.optString("myContactList");
            // optString returns "" for a missing key, so a reply without the array adds no rows,
            // leaves dataCount at 0 and hides the footer.
            if (strContact != null && !strContact.equals("")) {
                // 解析外层json
                JSONArray jsonArr = new JSONArray(strContact);
                if (jsonArr.length() > 0) {
                    for (int j = 0; j < jsonArr.length(); ++j) {
                        // 循环解析json
                        // 取出每一个json对象
                        JSONObject jsonEach = (JSONObject) jsonArr.get(j);
                        SponsorGroupItem item = new SponsorGroupItem();

                        // 对json对象的各个键进行解析
                        item.setEmployName(jsonEach.optString("USERNAME"));
                        item.setEmployDept(jsonEach.optString("deptname"));
                        String employId = jsonEach.optString("EMPLOYEE_ID");
                        item.setEmployId(employId);
                        item.setEmail(jsonEach.optString("EMAIL"));
                        item.setImgUrl(jsonEach.optString("uw_weibo_head_img"));
                        item.setbSel(checkSelState(employId));

                        mListInfo.add(item);
                    }
                    dataCount += jsonArr.length();
                }
            }


        } catch (JSONException e) {

            e.printStackTrace();
        }
        // 更新adapter
        mAdapter.setExitingMembers(exitingMembers);
        mAdapter.setDate(mListInfo);

        mAdapter.notifyDataSetChanged();
        mSelList.DoRefreshComplete();

        // A full page keeps the load-more footer. Its height is screen height minus screen width
        // times the resource ratio, rounded. For example, 1920 - 1080 × 0.5 + 0.5 = 1380.5 gives
        // 1380.
        if (dataCount < PAGE_COUNT) {
            mSelList.HideFooterView();
        } else {
            float fRatio = ResourceHelper.getFloat(MerpApplication.getContext().getResources(), R.string.float_bottom_height_ratio);
            mSelList.ShowFooterView((int) (PixelHelper.getScreenHeight() - PixelHelper.getScreenWidth() * fRatio + 0.5f));
        }
        // Only a fresh first page scrolls to the top; appended pages keep the scroll position.
        if (pageIndex == 1) {
            mSelList.setSelection(0);
        }
        mCurIndex = pageIndex;
    }

    /**
     * Same steps as jsonUsualData, but for search replies, which hold their rows under "total". An
     * empty array still counts as a short page and hides the footer.
     */
    private void jsonData(String strData, int pageIndex) {
        if (mListInfo != null) {
            if (bReload) {
                mAdapter.setExitingMembers(null);
                mAdapter.setDate(null);
                mListInfo.clear();
            }
        }

        int dataCount = 0;

        try {
            JSONObject jsonObj = new JSONObject(strData);
            // 获取到object后，再对object啊进行解析
            String strTotal = jsonObj.optString("total");
            if (strTotal != null && !strTotal.equals("")) {
                // 解析外层json
                JSONArray jsonArr = new JSONArray(strTotal);
                for (int j = 0; j < jsonArr.length(); ++j) {
                    // 循环解析json
                    // 取出每一个json对象
                    JSONObject jsonEach = (JSONObject) jsonArr.get(j);
                    SponsorGroupItem item = new SponsorGroupItem();

                    // 对json对象的各个键进行解析
                    item.setEmployName(jsonEach.optString("USERNAME"));
                    item.setEmployDept(jsonEach.optString("deptname"));

                    String employId = jsonEach.optString("EMPLOYEE_ID");
                    item.setEmployId(employId);
                    item.setEmail(jsonEach.optString("EMAIL"));
                    item.setImgUrl(jsonEach.optString("uw_weibo_head_img"));
                    item.setbSel(checkSelState(employId));

                    mListInfo.add(item);
                }
                dataCount += jsonArr.length();
            }

        } catch (JSONException e) {

            e.printStackTrace();
        }
        // 更新adapter
        mAdapter.setExitingMembers(exitingMembers);
        mAdapter.setDate(mListInfo);

        mAdapter.notifyDataSetChanged();
        mSelList.DoRefreshComplete();

        if (dataCount < PAGE_COUNT) {
            mSelList.HideFooterView();
        } else {
            float fRatio = ResourceHelper.getFloat(MerpApplication.getContext().getResources(), R.string.float_bottom_height_ratio);
            mSelList.ShowFooterView((int) (PixelHelper.getScreenHeight() - PixelHelper.getScreenWidth() * fRatio + 0.5f));
        }

        if (pageIndex == 1) {
            mSelList.setSelection(0);
        }
        mCurIndex = pageIndex;
    }

    /**
     * Every read and write of m_bIsRefreshing goes through m_lockRefreshState, both here and in
     * IsRefreshing.
     */
    private void setRefreshState(boolean bIsRefreshing) {
        m_lockRefreshState.lock();
        m_bIsRefreshing = bIsRefreshing;
        m_lockRefreshState.unlock();
    }

    private boolean IsRefreshing() {
        m_lockRefreshState.lock();
        boolean bIsRefreshing = m_bIsRefreshing;
        m_lockRefreshState.unlock();

        return bIsRefreshing;
    }

    @Override
    public void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_group_select_contacts);
    }

    /**
     * Back hides the keyboard and then closes after 100 ms. The error layout drops mListInfo so
     * showDataInfo fetches page 1 again. The chat button runs beginTalk.
     */
    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {
            case R.id.titlebar_img_back:

                InputMethodManager imm = (InputMethodManager)
                        MerpApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = aty.getCurrentFocus();
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // The 100 ms delay lets the keyboard hide request take effect before the activity
                // finishes.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                    }
                }, 100);

                break;
            case R.id.error_layout:
                bReload = true;
                setRefreshState(true);
                mListInfo = null;
                showDataInfo();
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

    /**
     * Dismisses any create-group dialog before finishing, so it is not left attached to a closed
     * window.
     */
    @Override
    public void onBackClick() {
        super.onBackClick();
        if (materialDialog!=null) {
            materialDialog.dismiss();
        }
        finish();
        overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
    }

    /**
     * Reads the mode from the intent. Wires search, text clearing, adapter check callbacks and
     * both refresh gestures. Starts with an empty pick strip and seeds the members that are
     * already present. The first page load itself happens in onResume.
     */
    @Override
    public void initWidget() {
        super.initWidget();
        inputMethodManager = (InputMethodManager) MerpApplication.getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imgMenu = (ImageView) findViewById(R.id.titlebar_img_menu);
        imgMenu.setVisibility(View.GONE);

        textTitle.setText("选择联系人");
        Bundle data = getIntent().getExtras();
        // Precondition: the extras must exist and carry a non-null groupId. A group's id without
        // owenUser means add mode; an empty groupId, or a chat's peer with owenUser, create mode.
        mGroupid = data.getString("groupId");
        owenUser = data.getString("owenUser");
        if (!mGroupid.equals("") && owenUser == null) {
            nOperateType = OPERATE_ADD;
        } else {
            nOperateType = OPERATE_CREATE;
        }
        mEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The keyboard's search action is the only way a keyword search starts.
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchDate();
                }
                return false;
            }
        });

        // The search overlay hides itself and opens the keyboard on the edit field underneath.
        rl_search_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                rl_search_on.setVisibility(View.INVISIBLE);

                mEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);

            }
        });

        // Emptying the field, by typing or by the clear button, switches back to the usual list
        // and reloads its first page. A load that is already in flight skips the reload.
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    imageButtonClear.setVisibility(View.VISIBLE);
                } else {
                    imageButtonClear.setVisibility(View.INVISIBLE);
                    rl_search_on.setVisibility(View.VISIBLE);
                    hideSoftKeyboard();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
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

        mEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mEditText.setCursorVisible(true);// 再次点击显示光标
                }
                return false;
            }
        });

        imageButtonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditText.getText().clear();
                hideSoftKeyboard();
            }
        });

        // The adapter reports each checkbox change with the row position. That position indexes
        // mListInfo in addSelImg and removeSelImg.
        mAdapter = new GroupSelectContactsAdapter(this, new GroupSelectContactsAdapter.SelItemListener() {
            @Override
            public void onCheck(String id,
                                String url,
                                String name,
                                ImageView imgHead,
                                boolean bAdd,
                                int position) {
                if (!bAdd) {
                    removeSelImg(id,position);
                } else {
                    addSelImg(id, url, name, imgHead,position);
                }
            }
        });

        mSelList = (RefreshListView) findViewById(R.id.search_chat_view_list);
        mSelList.setAdapter(mAdapter);
        mSelList.setPullLoadMore(getResources().getString(R.string.str_pull_load_nextpage));
        mSelList.setReleaseLoadMore(getResources().getString(R.string.str_release_load_nextpage));
        mSelList.setLoadingMore(getResources().getString(R.string.str_loading_nextpage));
        // Pull-down on the list itself does nothing; pull-down refresh comes from
        // swipeRefreshLayout instead. Pull-up requests the next page.
        mSelList.setonRefreshListener(new RefreshListView.OnRefreshListener() {

            @Override
            public void onPullDownRefresh() {
            }

            @Override
            public void onPullUpRefresh() {

                mHandle.sendEmptyMessage(MSG_VIEW_LOADNEXTPAGE);
            }
        });
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.blue_600));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The page-1 reload is posted 1500 ms after the swipe, so the spinner stays
                // visible at least that long.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mHandle.sendEmptyMessage(MSG_VIEW_LOADPREVPAGE);
                    }
                }, 1500);
            }
        });


        mEditText.clearFocus();

        mCurIndex = 1;
        strState = STATE_USUAL;
        // With no picks the button is hidden, and the placeholder thumbnail fills the strip.
        updateBtn(0);
        addDefaultView();
        if (exitingMembers==null){
            exitingMembers = new ArrayList<String>();
        }

        // In chat-create mode the peer and owenUser are pre-added to the ids, and the peer's
        // "toChatName" to the names, so both end up in the group. They get no thumbnail, so the
        // button count covers only new picks.
        if (owenUser!=null){
            exitingMembers.add(mGroupid);
            exitingMembers.add(owenUser);

            userIdList.add(mGroupid);
            userIdList.add(owenUser);
            userNameList.add(getIntent().getExtras().getString("toChatName"));

        }else if (nOperateType == OPERATE_ADD) {
            // Add mode takes the group's members from the Hyphenate group manager's copy of that
            // group id.
            EMGroup group = EMClient.getInstance().groupManager().getGroup(mGroupid);
            exitingMembers = group.getMembers();
        }


    }

    /**
     * Acts only when this activity is on top of AppManager's stack, its window is not in the
     * hidden soft-input state, and some view has focus.
     */
    void hideSoftKeyboard() {
        Activity aty = AppManager.create().topActivity();
        if (aty instanceof GroupPickContactsActivity) {
            boolean is_on = aty.getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
            if (!is_on && aty.getCurrentFocus() != null) {
                inputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
            }
        }
    }

    /**
     * Runs on each resume, but only loads on the first one, since showDataInfo leaves mListInfo
     * non-null.
     */
    @Override
    public void onResume() {
        super.onResume();

        showDataInfo();
    }

    /**
     * Hides the keyboard, then starts a fresh page-1 search. An empty field starts nothing and
     * leaves the in-flight flag alone.
     */
    private void searchDate() {
        InputMethodManager imm = (InputMethodManager)
                MerpApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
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
     * This loads only while mListInfo is null, and mListInfo becomes non-null first. The token is
     * requested only while the static Url.bRequestToken is false.
     */
    private void showDataInfo() {
        if (mListInfo == null) {
            mListInfo = new ArrayList<SponsorGroupItem>();

            setRefreshState(true);
            if (!Url.bRequestToken) {
                // After the token arrives, Url.bRequestToken is set so later screens skip this
                // step. A failure posts GET_DATA_FAIL, which clears the flag that was set just
                // above.
                ProxyController.requestToken(new ProxyController.Callback() {
                    @Override
                    public void call() {
                        Log.i("info","tokensucc");
                        Url.bRequestToken = true;
                        getUsualData(1);
                    }

                    @Override
                    public void callFailed() {
                        Log.i("info","tokenfailed");
                        mHandle.obtainMessage(GET_DATA_FAIL, null).sendToTarget();
                    }
                });
            } else {
                getUsualData(1);
            }
        }
    }

    /**
     * Requests one page of usual contacts through the MERP proxy, taking a new request number
     * first. A reply is turned into GET_DATA_SUCCESS with page and number, and a failure into
     * GET_DATA_FAIL. Progress, error and finally callbacks post nothing.
     */
    private void getUsualData(int nPageIndex) {
        mErrorLayout.setErrorType(2);
        final int nIndex = nPageIndex;
        final int nSeq = ++mRequestSeq;
        String url = String.format("https://proxy-test.example/erp.example/my_m4/index.php/se/get_mycontact4app_ajax?__pageIndex=%d&__pageSize=%d&type=%s&im=1",
                nPageIndex, PAGE_COUNT, STATE_USUAL);
        HttpController.sendMerpProxyRequest(url, null, new HttpController.Callback() {
            @Override
            public void call(JSONObject json) {
                String info = json.toString();
                // arg1 carries the requested page, which the handler compares against mCurIndex.
                // arg2 carries the request number.
                mHandle.obtainMessage(GET_DATA_SUCCESS, nIndex, nSeq, info).sendToTarget();
            }

            @Override
            public void callFailed() {
                mHandle.obtainMessage(GET_DATA_FAIL).sendToTarget();

            }

            @Override
            public void getProgress(long total, long current) {

            }

            @Override
            public void callError(String info, String errcode) {

            }

            @Override
            public void callFinally() {

            }
        }, true);
    }

    /**
     * Same flow as getUsualData for a keyword search. The keyword is passed through Uri.encode so
     * it is safe in the query string; for example, "a b" is sent as "a%20b".
     */
    private void getSearchData(int nPageIndex, String txt) {
        mErrorLayout.setErrorType(2);
        final int nIndex = nPageIndex;
        final int nSeq = ++mRequestSeq;
        String url = String.format("https://proxy.example/erp.example/my_m2/index.php/se/find_someone4app_ajax?__pageIndex=%d&__pageSize=%d&keywords=%s",
                nPageIndex, PAGE_COUNT, Uri.encode(txt));
        HttpController.sendMerpProxyRequest(url, null, new HttpController.Callback() {
            @Override
            public void call(JSONObject json) {
                String info = json.toString();
                mHandle.obtainMessage(GET_DATA_SUCCESS, nIndex, nSeq, info).sendToTarget();
            }

            @Override
            public void callFailed() {
                mHandle.obtainMessage(GET_DATA_FAIL).sendToTarget();
            }

            @Override
            public void getProgress(long total, long current) {

            }

            @Override
            public void callError(String info, String errcode) {

            }

            @Override
            public void callFinally() {

            }
        }, true);
    }

    /**
     * Both paging messages come here. Whether the next page is usual contacts or the current
     * search follows strState.
     */
    private void getData(int nPageIndex) {
        if (strState.equals(STATE_USUAL))
            getUsualData(nPageIndex);
        else
            getSearchData(nPageIndex, strSearch);
    }

    /**
     * The first pick removes the placeholder, since it is then the only child. The id and name are
     * taken from mListInfo at position. The head image is copied from the row's drawing cache into
     * a new bitmap, so the thumbnail does not depend on the recycled row view.
     */
    private void addSelImg(String empolyId,
                           String url,
                           String name,
                           ImageView imgHead,
                           int position) {
        if (mSelImgLayout.getChildCount() == 1) {
            View view = mSelImgLayout.getChildAt(0);
            if (view.getTag().equals("default"))
                mSelImgLayout.removeView(view);
        }

        userIdList.add(mListInfo.get(position).getEmployId());
        userNameList.add(mListInfo.get(position).getEmployName());

        ImageView view = new ImageView(this);
        view.setTag(empolyId);
        imgHead.setDrawingCacheEnabled(true);
        view.setImageBitmap(Bitmap.createBitmap(imgHead.getDrawingCache()));
        imgHead.setDrawingCacheEnabled(false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = 5;
        view.setLayoutParams(params);
        mSelImgLayout.addView(view);
        // The count passed on includes the new thumbnail. For example, after three picks the
        // button reads "聊天(3)" or "添加(3)".
        updateBtn(mSelImgLayout.getChildCount());
    }

    /**
     * Finds the thumbnail by tag, then removes the first equal id and name from the pick lists.
     * When the strip becomes empty, the placeholder is restored. The button gets the count 0 from
     * before the placeholder was added, so it is hidden.
     */
    private void removeSelImg(String empolyId, int position) {
        for (int i = 0; i < mSelImgLayout.getChildCount(); ++i) {
            View view = mSelImgLayout.getChildAt(i);
            if (view.getTag().equals(empolyId)) {

                userIdList.remove(mListInfo.get(position).getEmployId());
                userNameList.remove(mListInfo.get(position).getEmployName());
                mSelImgLayout.removeView(view);

                int nCount = mSelImgLayout.getChildCount();
                if (nCount == 0)
                    addDefaultView();

                updateBtn(nCount);
                break;
            }
        }
    }

    /**
     * A fixed 100 × 100 px placeholder tagged "default". addSelImg removes it by that tag.
     */
    private void addDefaultView() {
        ImageView view = new ImageView(this);
        view.setTag("default");
        view.setBackgroundResource(R.mipmap.chat_head_default);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                100, 100);
        params.leftMargin = 5;
        view.setLayoutParams(params);
        mSelImgLayout.addView(view);
    }

    /**
     * The label shows the count of picks in mode-specific wording. Any positive count shows the
     * button and sets btn_confirm; zero hides it and clears the flag.
     */
    private void updateBtn(int nCount) {
        if (nOperateType == OPERATE_ADD) {

            mBtnChat.setText(BTN_ADD+"(" + nCount + ")");
        } else {

            mBtnChat.setText(BTN_CHAT+"(" + nCount + ")");
        }

        if (nCount > 0) {
            mBtnChat.setVisibility(View.VISIBLE);
            btn_confirm = true;
        } else {
            mBtnChat.setVisibility(View.GONE);
            btn_confirm = false;
        }
    }

    /**
     * Without owenUser, the picks are returned to the caller and the activity finishes. With
     * owenUser, a blocking progress dialog is shown and a Create request goes to the server. Its
     * reply hands off to getCreateGroupSuccessHandler or createGroupHandler.
     */
    private void beginTalk() {
        if (owenUser == null) {
            setRefreshState(true);
            // The names are joined as in the list's toString, without brackets, and capped at 11
            // characters. For example, "Li Si, Wang Wu" becomes "Li Si, Wang".
            String groupName = userNameList.toString().replace("[", "").replace("]", "");
            if (groupName.length()>11){
                groupName = groupName.substring(0,11);
            }
            // -1 is Activity.RESULT_OK. "newmembers" carries every id in userIdList in pick order.
            setResult(-1,
                    new Intent().putExtra("membersName", groupName).
                    putExtra("newmembers", (String[]) userIdList.toArray(new String[userIdList.size()])));

            finish();
        } else {
            setRefreshState(true);
            materialDialog = new MaterialDialog.Builder(this)
                    .backgroundColor(getResources().getColor(R.color.white))
                    .contentColor(getResources().getColor(R.color.lt_setting_text_bk_color))
                    .widgetColor(getResources().getColor(R.color.lt_homeview_paint_bk_color))
                    .content("群组创建中...")
                    .progress(true, 0, true)
                    .progressIndeterminateStyle(false).show();
            // Spaces are stripped as well here before the 11-character cap. For example, "[Li Si,
            // Wang Wu]" becomes "LiSi,WangWu", exactly 11 characters, and is kept whole.
            String groupName = userNameList.toString().replace("[", "").replace("]", "").replace(" ", "");

            if (groupName.length()>11){
                groupName = groupName.substring(0,11);
            }
            String currentName = DataController.getSharedPreferences(MerpApplication.getContext()).getString("userName", "default");
            final String groupName2 = groupName;
            final String currentName2 = currentName;
            String[] arry = (String[]) userIdList.toArray(new String[userIdList.size()]);
            // Joins the ids with commas and no trailing comma. For example, ["p", "o", "x"]
            // becomes "p,o,x".
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < arry.length; i++) {
                sb.append(arry[i]);
                if (i < arry.length-1)
                sb.append(",");
            }
            TreeMap<String, String> map = new TreeMap<String, String>();
            map.put("username", VDunController.getEmail(MerpApplication.getContext()));
            map.put("action", "Create");
            map.put("member", String.valueOf(sb));
            // The group name sent to the server, and later used as nickName, is the current user's
            // name followed by the picked names.
            map.put("name", currentName + "," +groupName);
            map.put("owner",CommonUtils.getShareNumId(GroupPickContactsActivity.this));
            VDunNetController netController = new VDunNetController(MerpApplication.getContext());
            netController.sendRequest("merp/editGroupInfoForHuanxin", map, new VDunNetController.Callback() {
                @Override
                public void call(String data) {
                    String info = data.toString();
                    String groupId = "";
                    // If the reply is not JSON, the failure message is sent instead.
                    try {
                        JSONObject jsonObject = new JSONObject(info);
                        groupId = jsonObject.optString("groupid");
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("groupId",groupId);
                        bundle.putString("nickName",currentName2 + "," +groupName2);
                        message.setData(bundle);
                        getCreateGroupSuccessHandler.sendMessage(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        createGroupHandler.obtainMessage(CREATE_GROUP_FAILED).sendToTarget();
                    }


                }

                @Override
                public void callFailed(int status, String message) {
                    // A network or status failure is reported the same way as a reply that is not
                    // JSON.
                    createGroupHandler.obtainMessage(CREATE_GROUP_FAILED).sendToTarget();
                }

                @Override
                public void calFinally() {

                }
            });
        }

    }

}
