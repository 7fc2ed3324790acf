/*
 * Shows the members of one chat group as a sorted, searchable list and returns the tapped member's
 * name and id to the caller. onCreate reads the intent extras and calls getContactList, whose
 * worker thread loads the group from the server and signals handler. handler records members and
 * owner and asks the employee-info service about all of them; its callback passes the JSON to
 * memberInfoHandler, which builds, sorts and shows chatUserList and saves each entry to UserDB on
 * another thread. The two handlers share group, members and owner, so memberInfoHandler relies on
 * handler having run first. A tap sets the result and finishes, after a confirmation dialog when
 * flag is changeGroupOwner.
 */
package com.easemob.chatuidemo.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.easemob.chatuidemo.adapter.ContactAdapter;
import com.easemob.chatuidemo.domain.User;
import com.easemob.chatuidemo.widget.Sidebar;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.util.HanziToPinyin;
import com.loopj.android.http.RequestParams;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.basicactivity.TitleBarActivity;
import com.sina.merp.data.AtGroupItem;
import com.sina.merp.entities.Hxuser;
import com.sina.merp.entities.UserDB;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.vdun.controller.VDunNetController;
import com.sina.vdun.internal.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过Intent接收数据<br>
 * <h1>参数：</h1><br>
 * <br>
 * String hasId，群聊已经拥有的成员id<br>
 * String flag，判断是变更群主还是从@功能进来<br>
 * String groupId，群聊ID
 */
@SuppressWarnings("unused")
public class PickContactNoCheckboxActivity extends TitleBarActivity {
    /**
     * Rebuilt on each employee-info response; the search box filters through it and
     * onListItemClick reads the picked member from it.
     */
    protected ContactAdapter contactAdapter;
    private Sidebar sidebar;
    private ListView listView;
    private EditText query;
    private List<User> contactList;
    private ImageView clearSearch;

    private EMGroup group; // 当前群聊的实例
    private String groupId; // 群聊的id
    private String exitingMembers; // 群聊已经拥有的成员id
    private List<String> members; // 群聊的所有成员id
    private String flag; // 区分是变更群主（需要二次确认）还是从@功能进来
    /**
     * Owner id taken from the group in handler; memberInfoHandler compares each ssn with it to
     * mark the owner and file the owner under "#".
     */
    private String owner;
    private List<AtGroupItem> chatUserList=new ArrayList<>(); // ContactAdapter对应的数据类

    private InputMethodManager inputMethodManager;
    private LinearLayout rl_root; // 用于检测键盘状态
    private RelativeLayout rl_search_on;
    private ImageView mSearchImg;
    private EditText mEditText;
    /**
     * Raised 400 ms after the search placeholder is tapped and dropped when text is typed or the
     * keyboard is hidden; while it is true and the query is blank, the layout listener collapses
     * the search box.
     */
    private boolean openSoft = false;
    /**
     * Static so the static noResult can reach it; it holds the view found by the most recent
     * onCreate.
     */
    private static TextView error_tv;

    /**
     * Built in a field initializer, so it is bound to the thread that creates the activity, the
     * main thread; it receives message 0 from getContactList.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // This runs on the main thread. getContactList assigns group before it sends message
            // 0, so group is set here, and members is kept for memberInfoHandler to walk.
            members=group.getMembers();

            owner = group.getOwner();

            RequestParams param = new RequestParams();
            // Joins the member ids into a comma-separated list for the request, e.g. a list
            // printing as "[u1, u2]" becomes "u1,u2".
            String ssn_id = members.toString().replace("[", "")
                    .replace("]", "").replaceAll(" ", "");
            TreeMap<String, String> map = new TreeMap<>();
            map.put("username", VDunController.getEmail(MerpApplication.getContext()));
            map.put("ssn_id", ssn_id);
            map.put("group_id", "");
            // The request carries the current user's email; on success the raw response reaches
            // call, and on failure a toast is shown on the UI thread.
            new VDunNetController(MerpApplication.getContext())
                    .sendRequest("merp/getEmployeeInfoForHuanxin", map, new VDunNetController.Callback() {

                        @Override
                        public void call(String data) {
                            try {
                                String message1 = data.toString();
                                Message message = new Message();
                                Bundle data1 = new Bundle();
                                data1.putString("message", message1);
                                message.setData(data1);
                                // The response is passed to memberInfoHandler so that the list and adapter
                                // are built on the main thread.
                                memberInfoHandler.sendMessage(message);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void callFailed(int nStatus, String msg) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.show(MerpApplication.getContext(), "获取数据失败");
                                }
                            });
                        }

                        @Override
                        public void calFinally() {
                        }
                    });

            // Returning false lets the Handler's own handleMessage run too, which this plain
            // Handler leaves empty.
            return false;
        }
    });

    // 主线程
    private Handler memberInfoHandler=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                // Parsing happens before anything is cleared, so a response that is not a JSON
                // object leaves the previous list and adapter in place.
                JSONObject jsonData=new JSONObject(msg.getData().getString("message"));
                // Cleared first so a repeated response rebuilds the list instead of appending
                // duplicates.
                if (chatUserList.size()>0){
                    chatUserList.clear();
                }
                int length_data = members.size();
                // Walks the ids kept by handler; a member with no object under its id in the
                // response is left out.
                for (int i = 0; i < length_data; i++) {
                    String id = members.get(i);
                    //如果获取数据为空，员工信息有误排除掉该人
                    JSONObject jsonObject=jsonData.optJSONObject(id);
                    if (jsonObject!=null){
                        String ssn=jsonObject.optString("ssn");
                        String nickName=jsonObject.optString("name");
                        String headUrl=jsonObject.optString("head_img");
                        String email=jsonObject.optString("email");
                        String dept=jsonObject.optString("organization_name");

                        // The letter stays "#" for a name starting with a digit and for the owner;
                        // any other name takes the uppercase first pinyin letter of its first
                        // character, falling back to "#" when that is outside a–z.
                        String letter="#";
                        boolean isOwner=false;
                        if (!Character.isDigit(nickName.charAt(0))
                                && !ssn.equals(owner)) {
                            letter = HanziToPinyin.getInstance().get(nickName.substring(0, 1)).get(0).target.substring(0, 1)
                                    .toUpperCase();
                            char header = letter.toLowerCase().charAt(0);
                            if (header < 'a' || header > 'z') {
                                letter = "#";
                            }
                        }else{
                            // isOwner can only be set here, and every owner entry reaches this
                            // branch because the first condition excludes the owner.
                            if (ssn.equals(owner)){
                                isOwner=true;
                            }
                        }
                        // The current user and anyone in the hasId extra are not offered; onCreate
                        // turns a missing hasId into an empty string so this check can run.
                        if (CommonUtils.getShareNumId(MerpApplication.getContext()).equals(ssn)||exitingMembers.contains(ssn)){
                            continue;
                        }
                        AtGroupItem atGroupItem=new AtGroupItem();
                        atGroupItem.setEmployId(ssn);
                        atGroupItem.setImgUrl(headUrl);
                        atGroupItem.setEmployName(nickName);
                        atGroupItem.setEmail(email);
                        atGroupItem.setEmployDept(dept);
                        atGroupItem.setLetter(letter);
                        atGroupItem.setOwner(isOwner);
                        chatUserList.add(atGroupItem);
                    }
                }
                //按首字母排序，"#"排在最后
                Collections.sort(chatUserList, new Comparator<AtGroupItem>() {
                    @Override
                    public int compare(AtGroupItem lhs, AtGroupItem rhs) {
                        // Orders by letter with "#" after every other letter, and by name within a
                        // letter; e.g. letters B, #, A sort to A, B, #, and two A entries are then
                        // ordered by employee name.
                        if (lhs.getLetter().equals(
                                rhs.getLetter())) {
                            return lhs.getEmployName().compareTo(
                                    rhs.getEmployName());
                        } else {
                            if ("#".equals(lhs.getLetter())) {
                                return 1;
                            } else if ("#".equals(rhs.getLetter())) {
                                return -1;
                            }
                            return lhs.getLetter().compareTo(
                                    rhs.getLetter());
                        }
                    }
                });

                // A new adapter replaces any earlier one, so later searches and clicks act on this
                // latest list.
                contactAdapter = new ContactAdapter(PickContactNoCheckboxActivity.this, R.layout.at_list_contacts, chatUserList);
                listView.setAdapter(contactAdapter);
                contactAdapter.notifyDataSetChanged();

                // Hxuser存入数据库
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int length = chatUserList.size();
                        new HashMap<String, User>();
                        for (int i = 0; i < length; i++) {
                            String ssn=chatUserList.get(i).getEmployId();
                            String nickName=chatUserList.get(i).getEmployName();
                            String headUrl=chatUserList.get(i).getImgUrl();

                            User user=new User(ssn);
                            user.setUsername(ssn);
                            user.setNick(nickName);
                            user.setAvatar(headUrl);

                            //存入数据库
                            Hxuser hxuser=new Hxuser();
                            hxuser.setId(ssn);
                            hxuser.setNickName(nickName);
                            hxuser.setUrl(headUrl);
                            UserDB.AddUser(hxuser);
                        }
                    }
                }).start();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Returning true marks the message as handled.
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_contact_no_checkbox);

        // ----------------------------------------------------------
        // 搜索框相关
        // ----------------------------------------------------------
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        rl_root = (LinearLayout) findViewById(R.id.rl_root);
        rl_search_on = (RelativeLayout) findViewById(R.id.rl_search_on);
        // mEditText and query, and likewise mSearchImg and clearSearch, are looked up by the same
        // ids, so each pair is one view.
        mEditText = (EditText) findViewById(R.id.query);
        mSearchImg = (ImageView) findViewById(R.id.search_clear);

        query = (EditText) findViewById(R.id.query);
        query.setHint("姓名/邮箱前缀");
        clearSearch = (ImageView) findViewById(R.id.search_clear);
        TextView query_on = (TextView) findViewById(R.id.query_on);
        query_on.setText("搜索");
        error_tv = (TextView) findViewById(R.id.error_tv);
        // The listener reads query, rl_search_on and mSearchImg, so it is added only after those
        // are assigned.
        addKeyboardListener(); // 检测键盘状态

        // ----------------------------------------------------------
        // 搜索框监听器
        // ----------------------------------------------------------
        rl_search_on.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The placeholder is hidden, the real field focused and the keyboard requested;
                // openSoft is raised only after 400 ms so layout passes caused by the keyboard
                // opening, while the field is still blank, do not make the layout listener close
                // it again.
                rl_search_on.setVisibility(View.INVISIBLE);
                query.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(query, InputMethodManager.SHOW_IMPLICIT);

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openSoft = true;
                    }
                }, 400);
            }
        });
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering is skipped until the first response arrives, since contactAdapter is
                // null until memberInfoHandler runs.
                if (contactAdapter != null) {
                    contactAdapter.getFilter().filter(s);
                }

                // Typing shows the clear icon and drops openSoft so the layout listener leaves the
                // box open; emptying the field brings back the placeholder and hides the keyboard.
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
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Repeats the empty-field reset once the edit has been applied.
                if (s.length() == 0) {
                    rl_search_on.setVisibility(View.VISIBLE);
                    hideSoftKeyboard();
                }
            }
        });
        query.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    query.setCursorVisible(true);
                }
                // Returning false leaves the touch to the EditText's normal handling.
                return false;
            }
        });
        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text also fires the watcher's empty case, which restores the
                // placeholder.
                query.getText().clear();
                hideSoftKeyboard();
            }
        });

        // ----------------------------------------------------------
        // 传参
        // ----------------------------------------------------------
        exitingMembers = getIntent().getExtras().getString("hasId"); // 群聊已经拥有的成员id
        // flag is null when the caller sends none, which onListItemClick treats like any flag
        // other than changeGroupOwner.
        flag = getIntent().getExtras().getString("flag"); // 区分是变更群主（需要二次确认）还是从@功能进来
        groupId=getIntent().getStringExtra("groupId");
        if (exitingMembers == null) {
            exitingMembers = "";
        }

        // ----------------------------------------------------------
        // 更新UI
        // ----------------------------------------------------------
        listView = (ListView) findViewById(R.id.list);
        sidebar = (Sidebar) findViewById(R.id.sidebar);
        sidebar.setListView(listView);
        contactList = new ArrayList<User>();
        // Only starts the load; the list appears later, when memberInfoHandler sets the adapter.
        getContactList();

        // ----------------------------------------------------------
        // 列表点击监听器
        // ----------------------------------------------------------
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(position);
            }
        });
    }

    /**
     * 检测键盘状态
     */
    private void addKeyboardListener() {
        rl_root.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        String str = query.getText().toString().trim();

                        // 判断键盘弹起或关闭
                        boolean full = inputMethodManager.isFullscreenMode();
                        boolean active = inputMethodManager.isActive();

                        // Runs on every layout pass, e.g. after the keyboard is dismissed with
                        // nothing typed, and then collapses the search box back to its
                        // placeholder.
                        if (query.getText().toString().trim().equals("") && openSoft) {
                            mSearchImg.setVisibility(View.INVISIBLE);
                            rl_search_on.setVisibility(View.VISIBLE);
                            hideSoftKeyboard();
                        }
                    }
                });
    }

    //隐藏键盘
    void hideSoftKeyboard() {
        // Does nothing when the window's soft input mode is SOFT_INPUT_STATE_HIDDEN; otherwise it
        // hides the keyboard through query's window token, shows the placeholder and hides
        // error_tv.
        if (getWindow().getAttributes().softInputMode !=
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            // openSoft is reset only while some view holds focus.
            if (getCurrentFocus() != null) {
                openSoft = false;
            }
            inputMethodManager.hideSoftInputFromWindow(query.getWindowToken(), 0);
            rl_search_on.setVisibility(View.VISIBLE);

            noResult(false);
        }
    }

    /**
     * Shows error_tv when hasprefix is true and sets it to GONE otherwise; hideSoftKeyboard always
     * passes false.
     */
    public static void noResult(boolean hasprefix){
        if (!hasprefix) {

            error_tv.setVisibility(View.GONE);
        }else{

            error_tv.setVisibility(View.VISIBLE);
        }
    }

    // *****************************************************************
    // 数据


    protected void onListItemClick(int position) {
        // With no flag, or with any flag other than changeGroupOwner, the tapped member is
        // returned at once; changeGroupOwner first asks for confirmation and sets the result only
        // on the positive button.
        if (flag == null) {
            setResult(RESULT_OK, new Intent().putExtra("username",
                    contactAdapter.getItem(position).getEmployName()).putExtra("userId",
                    contactAdapter.getItem(position).getEmployId()));
            finish();
        } else {
            if (flag.equals("changeGroupOwner")) {
                new MaterialDialog.Builder(PickContactNoCheckboxActivity.this)
                        .backgroundColor(getResources().getColor(R.color.white))
                        .contentColor(getResources().getColor(R.color.lt_setting_text_bk_color))
                        .buttonRippleColor(Color.parseColor("#FFF0F0F0"))
                        .content("确定把群主转让给\"" + contactAdapter.getItem(position).getEmployName()  + "\"吗?")
                        .positiveText("确定")
                        .negativeText("取消")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                setResult(RESULT_OK, new Intent().putExtra("username",
                                        contactAdapter.getItem(position).getEmployName()).putExtra("userId",
                                        contactAdapter.getItem(position).getEmployId()));
                                finish();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        }).show();
                // Returns without finishing, so the activity stays open until the positive button
                // is pressed; the negative button only dismisses the dialog.
                return;
            } else {
                setResult(RESULT_OK, new Intent().putExtra("username",
                        contactAdapter.getItem(position).getEmployName()).putExtra("userId",
                        contactAdapter.getItem(position).getEmployId()));
                finish();
                return;
            }
        }
    }

    public void back(View view) {
        // Reports RESULT_OK with both extras empty, not a cancelled result.
        setResult(RESULT_OK, new Intent().putExtra("username", "").putExtra("userId", ""));
        finish();
    }

    private void getContactList() {
        contactList.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //从服务器获取详情
                    group = EMClient.getInstance().groupManager().getGroupFromServer(groupId);
                    handler.sendEmptyMessage(0);
                } catch (HyphenateException e) {
                    // On failure handler is never signalled, so the list stays empty and only a
                    // toast is shown.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show(MerpApplication.getContext(), "获取数据失败");
                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
