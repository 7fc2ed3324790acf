/*
 * Shows the chat groups the user has joined and lets them open one, or pick one as the target of a
 * forward or share. Each time the screen resumes, a background thread fetches the joined groups
 * from the server into the static grouplist and builds a new GroupAdapter. It then messages the
 * main-thread handler, which installs the adapter and toggles the error layout and progress bar.
 * The search box filters the adapter after a short delay, and clearing it puts the full grouplist
 * back. The list and no-result views are held statically so the static noResult and showText can
 * change them, and onDestroy clears them only for the latest screen.
 */
package com.easemob.chatuidemo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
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
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chatuidemo.adapter.GroupAdapter;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMGroupInfo;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.util.EMLog;
import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.basicactivity.TitleBarActivity;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.view.widget.common.EmptyLayout;

import java.util.List;

import org.kymjs.kjframe.ui.BindView;

/**
 * "群聊"页面
 *
 */
public class GroupsActivity extends TitleBarActivity {
    public static final String TAG = "GroupsActivity";
    /**
     * Set to the screen being created in onCreate. onDestroy compares it against the screen being
     * destroyed to decide whether the static views still belong to that screen.
     */
    public static GroupsActivity instance;

    /**
     * Bound by the annotation and also looked up again with findViewById in onCreate. It is given
     * error type 2 at creation and type 1 when no group list could be loaded.
     */
    @BindView(id = R.id.error_layout, click = true)
    private EmptyLayout mErrorLayout;

    /**
     * These views are static so the static noResult and showText can reach them; they hold the
     * views of the most recently created screen until that screen is destroyed.
     */
    private static ListView groupListView;
    protected List<EMGroupInfo> groupInfoList;
    private GroupAdapter groupAdapter;
    private View progressBar;
    private InputMethodManager inputMethodManager;
    /**
     * Last list fetched from the server. It is written by the background fetch threads, read by
     * the handler, and reinstalled into the adapter when the search text is cleared.
     */
    private static List<EMGroup> grouplist;
    private SyncListener syncListener;
    protected LinearLayout ll_root;
    private RelativeLayout rl_search_on;
    private boolean isLoading;
    private boolean isFirstLoading = true;
    private boolean hasMoreData = true;
    private final int pagesize = 20;
    private String cursor;
    private static TextView mNoResultText;
    private EditText mEditText;
    private ImageView mSearchImg;

    /**
     * Comes from the "checkView" extra and defaults to true. When true, a tapped group opens its
     * chat; when false, the tap asks to forward to that group.
     */
    private boolean checkView = true;
    private boolean share;

    /**
     * This value, forward_file_info, share and shareLink are copied unchanged onto the chat intent
     * when a forward is confirmed.
     */
    private String forward_msg_id;

    private String forward_file_info;

    private String shareLink;


    private RelativeLayout top_bar;
    /**
     * Turns true 300 ms after the search bar is tapped, and false once text is typed or
     * hideSoftKeyboard hides the keyboard. The global layout listener collapses an empty search
     * only while it is true.
     */
    private boolean openSoft = false;
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_groups);
        inputMethodManager = (InputMethodManager) MerpApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        forward_msg_id = getIntent().getStringExtra("forward_msg_id");
        forward_file_info = getIntent().getStringExtra("forward_file_info");
        share = getIntent().getBooleanExtra("share", false);

        checkView = getIntent().getBooleanExtra("checkView", true);
        shareLink = getIntent().getStringExtra("shareLink");
        instance = this;
        ll_root = (LinearLayout) findViewById(R.id.ll_root);
        rl_search_on = (RelativeLayout) findViewById(R.id.rl_search_on);
        mEditText = (EditText) findViewById(R.id.query);
        mSearchImg = (ImageView) findViewById(R.id.search_clear);
        mNoResultText = (TextView) findViewById(R.id.no_result_text);
        mErrorLayout = (EmptyLayout) findViewById(R.id.error_layout);
        groupListView = (ListView) findViewById(R.id.list);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        top_bar = (RelativeLayout) findViewById(R.id.top_bar);

        // A theme of "1" gives a red bar and "2" a green one. Any other value, or an exception
        // while reading the shared theme code, falls back to lt_title_bg.
        String theme = CommonUtils.ThemeChange();

        if (theme != null && top_bar != null){
            try{
                CommonUtils.getShareThemeCode(MerpApplication.getContext());
                if (theme != null){
                    if (theme.equals("1")){
                        top_bar.setBackgroundResource(R.color.theme_red);
                    }else if (theme.equals("2")){
                        top_bar.setBackgroundResource(R.color.theme_green);
                    }else {
                        top_bar.setBackgroundResource(R.color.lt_title_bg);
                    }
                }else {
                    top_bar.setBackgroundResource(R.color.lt_title_bg);
                }
            }catch (Exception e){
                top_bar.setBackgroundResource(R.color.lt_title_bg);
            }
        }


        // Pull-to-refresh calls refresh(). SyncListener.onSyncSucess is what stops the spinner.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refresh();
            }
        });

        addKeyboardListener();
        mEditText.setHint("请输入关键字...");
        groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                if (checkView) {
                    Intent intent = new Intent(GroupsActivity.this, ChatActivity.class);
                    intent.putExtra("chatType", ChatActivity.CHATTYPE_GROUP);
                    // position indexes the adapter's current, possibly filtered, items, so the
                    // chat opened is the row the user sees.
                    intent.putExtra("groupId", groupAdapter.getItem(position).getGroupId());
                    startActivityForResult(intent, 0);
                } else {
                    new MaterialDialog.Builder(GroupsActivity.this)
                            .backgroundColor(getResources().getColor(R.color.white))//背景颜色
                            .contentColor(getResources().getColor(R.color.lt_setting_text_bk_color))
                            .buttonRippleColor(Color.parseColor("#FFF0F0F0"))
                            .content(getString(R.string.confirm_forward_to, groupAdapter.getItem(position).getGroupName()))
                            .positiveText("确定")//按钮
                            .negativeText("取消")//取消

                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                    try{
                                        // Closes any chat screen that is already open before the
                                        // forward target chat starts. Any exception thrown here is
                                        // ignored.
                                        ChatActivity.activityInstance.finish();
                                    }catch (Exception e){}

                                    // The result must be set before finish() so the calling screen
                                    // receives RESULT_OK.
                                    setResult(RESULT_OK);

                                    new ChatActivity().setUri(uploadUri);


                                    // Carries the group id and name plus every forward and share
                                    // extra read in onCreate, with the chat type set to group.
                                    Intent intent = new Intent(GroupsActivity.this, ChatActivity.class);
                                    intent.putExtra("groupId", groupAdapter.getItem(position).getGroupId());
                                    intent.putExtra("nickName", groupAdapter.getItem(position).getGroupName());
                                    intent.putExtra("share", share);
                                    intent.putExtra("forward_msg_id", forward_msg_id);
                                    intent.putExtra("shareLink", shareLink);
                                    intent.putExtra("forward_file_info", forward_file_info);
                                    intent.putExtra("chatType", ChatActivity.CHATTYPE_GROUP);
                                    startActivity(intent);

                                    // Finishing the picker means that pressing back in the new
                                    // chat does not return to this list.
                                    finish();
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        });

        groupListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the list hides the keyboard unless the window's soft input state is
                // hidden. Returning false lets the list still scroll and handle clicks.
                if (GroupsActivity.this.getWindow()
                        .getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
                    if (GroupsActivity.this.getCurrentFocus() != null)
                        inputMethodManager.hideSoftInputFromWindow(GroupsActivity.this
                                .getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return false;
            }
        });
        progressBar = findViewById(R.id.progress_bar);
        syncListener = new SyncListener();
        // Registered here and removed in onDestroy. The progress bar stays visible until the
        // groups have been synced with the server.
        HXSDKHelper.getInstance().addSyncGroupListener(syncListener);

        if (!HXSDKHelper.getInstance().isGroupsSyncedWithServer()) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }

        refresh();

        rl_search_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_search_on.setVisibility(View.INVISIBLE);
                // Hides the collapsed search overlay so the EditText beneath it can take input,
                // then asks for the keyboard.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  //显示键盘
                imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);

                // Until openSoft becomes true, the layout listener leaves the empty search open.
                // This means layout passes caused by the keyboard appearing do not collapse it
                // straight away.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openSoft = true;
                    }
                }, 300);
            }
        });


        mEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {


                // Filtering waits 200 ms, and each keystroke posts its own task with its own text.
                // Typing "ab" quickly filters on "a" and then on "ab", and the later task wins.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (groupAdapter != null) {
                            groupAdapter.getFilter().filter(s.toString());
                        }
                    }
                }, 200);

                // With text present, the clear icon is shown and openSoft is reset so the layout
                // listener will not collapse the search bar.
                if (s.length() > 0) {
                    mSearchImg.setVisibility(View.VISIBLE);
                    openSoft = false;
                } else {
                    // Once the text is emptied, the adapter is cleared and notified, then refilled
                    // with the full grouplist and its conversation list dropped. The list is shown
                    // again and the search bar collapses.
                    mNoResultText.setVisibility(View.INVISIBLE);
                    if (groupAdapter != null) {
                        groupAdapter.setDate(null);
                        groupAdapter.preSize = 0;
                        groupAdapter.notifyDataSetChanged();
                        groupAdapter.setDate(grouplist);
                        groupAdapter.setConversationList(null);
                        groupAdapter.notifyDataSetChanged();
                    }
                    groupListView.setVisibility(View.VISIBLE);

                    mSearchImg.setVisibility(View.INVISIBLE);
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
                // Also collapses the search bar on empty text, so clearing the field runs this
                // path as well as the empty branch of onTextChanged.
                if (s.toString().equals("")) {
                    rl_search_on.setVisibility(View.VISIBLE);
                    hideSoftKeyboard();
                }
            }
        });

        mEditText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The cursor appears on the first touch. Returning false leaves focus and the
                    // keyboard to the EditText.
                    mEditText.setCursorVisible(true);
                }
                return false;
            }
        });

        mSearchImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the text triggers the TextWatcher's empty branch, which restores the
                // full list.
                mEditText.getText().clear();
                hideSoftKeyboard();
            }
        });

        mErrorLayout.setErrorType(2);
        // Tapping the error layout retries the same server fetch that onResume starts.
        mErrorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Runs off the main thread. On success, message 0 makes the handler
                            // install the new adapter. On failure, error type 1 is set only if no
                            // earlier list exists, so a list that is already loaded stays on
                            // screen.
                            grouplist = EMClient.getInstance().groupManager().getJoinedGroupsFromServer();
                            groupAdapter = new GroupAdapter(GroupsActivity.this, 1, grouplist);
                            handler.sendEmptyMessage(0);
                        } catch (HyphenateException e) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (grouplist == null) {
                                        mErrorLayout.setErrorType(1);
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * When b is true, shows the no-result text and hides the list; when false, does the reverse.
     * It does nothing while no screen's views are registered, that is before onCreate or after the
     * latest screen's onDestroy.
     */
    public static void noResult(boolean b) {
        if (mNoResultText == null || groupListView == null) {
            return;
        }
        if (b) {
            mNoResultText.setVisibility(View.VISIBLE);
            groupListView.setVisibility(View.INVISIBLE);
        } else {
            mNoResultText.setVisibility(View.INVISIBLE);
            groupListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only hides the no-result text; calling it with true changes nothing.
     */
    public static void showText(boolean b) {
        if (!b && mNoResultText != null) {
            mNoResultText.setVisibility(View.INVISIBLE);
        }
    }

    private void addKeyboardListener() {
        // Global layout fires on every layout pass, including keyboard show and hide. An empty
        // search with openSoft set is collapsed back to the overlay, and the keyboard is hidden.
        ll_root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mEditText.getText().toString().trim();
                inputMethodManager.isFullscreenMode();
                inputMethodManager.isActive();
                if (mEditText.getText().toString().trim().equals("") && openSoft) {
                    mSearchImg.setVisibility(View.INVISIBLE);
                    rl_search_on.setVisibility(View.VISIBLE);
                    hideSoftKeyboard();
                }
            }
        });
    }

    /**
     * Static, so the value written by setUri is the one the forward confirmation passes on.
     */
    private static Uri uploadUri = null;

    public void setUri(Uri uri) {
        this.uploadUri = uri;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches on every resume. The adapter is built on the background thread, but it is only
        // attached to the list by the handler on the main thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    grouplist = EMClient.getInstance().groupManager().getJoinedGroupsFromServer();
                    groupAdapter = new GroupAdapter(GroupsActivity.this, 1, grouplist);
                    handler.sendEmptyMessage(0);
                } catch (HyphenateException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (grouplist == null) {
                                mErrorLayout.setErrorType(1);
                            }
                        }
                    });
                }
            }
        }).start();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HXSDKHelper.getInstance().removeSyncGroupListener(syncListener);

        // The static views are cleared only when this is the latest screen. An older screen
        // destroyed after a newer one was created therefore leaves the newer screen's views in
        // place.
        if (instance == this) {
            groupListView = null;
            mNoResultText = null;
        }
        instance = null;
    }

    private SwipeRefreshLayout swipeRefreshLayout;

    public void refresh() {
        if (groupListView != null && groupAdapter != null) {
        }
    }

    /**
     * Created during construction on the main thread, so handleMessage runs on the UI thread even
     * when a background thread sends to it. It installs grouplist, shows error type 1 for a null
     * list or dismisses the error otherwise, and hides the progress bar.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            groupAdapter.setDate(grouplist);
            groupListView.setAdapter(groupAdapter);
            groupAdapter.notifyDataSetChanged();
            if (grouplist == null) {
                mErrorLayout.setErrorType(1);
            } else {
                if (mErrorLayout != null) {
                    mErrorLayout.dismiss();
                }
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            return false;
        }
    });


    /**
     * 返回
     */
    public void back(View view) {
        // Clears the adapter's data before finishing, then plays the same slide-right transition
        // as the back key.
        if (groupAdapter != null) {
            groupAdapter.setDate(null);
            groupAdapter.haspre = false;
        }
        hideSoftKeyboard();
        finish();

        overridePendingTransition(R.anim.in_from_left_normal,
                R.anim.out_to_right_normal);
    }

    public void hideSoftKeyboard() {
        // Acts on the top activity reported by AppManager, which may not be this one. openSoft is
        // reset only when that activity has a focused view.
        Activity aty = AppManager.create().topActivity();
        if(aty.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if(aty.getCurrentFocus()!=null){
                openSoft=false;
                inputMethodManager.hideSoftInputFromWindow(aty.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Uses the given view's window token instead of the focused view's, and creates the input
     * method manager if it is still null.
     */
    public void hideSoftKeyboard(View view) {
        Activity aty = AppManager.create().topActivity();
        if (aty.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (aty.getCurrentFocus() != null) {
                if (inputMethodManager == null) {
                    inputMethodManager = (InputMethodManager) MerpApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                }
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Drops the adapter, hides the keyboard and finishes with the slide-right transition.
        // Returning true stops the default back handling from running as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (groupAdapter != null) {
                groupAdapter = null;
            }
            hideSoftKeyboard();
            finish();

            overridePendingTransition(R.anim.in_from_left_normal,
                    R.anim.out_to_right_normal);

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The sync callback is moved to the UI thread before it touches any views.
     */
    class SyncListener implements HXSDKHelper.HXSyncListener {
        @Override
        public void onSyncSucess(final boolean success) {
            EMLog.d(TAG, "onSyncGroupsFinish success:" + success);
            runOnUiThread(new Runnable() {
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                    if (success) {
                        // After a successful sync, waits one second on the handler and then
                        // refreshes and hides the progress bar.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refresh();
                                progressBar.setVisibility(View.GONE);
                            }
                        }, 1000);
                    } else {
                        // Skips the failure toast and the progress change when the screen is
                        // already closing.
                        if (!GroupsActivity.this.isFinishing()) {
                            String s1 = getResources().getString(R.string.Failed_to_get_group_chat_information);
                            Toast.makeText(GroupsActivity.this, s1, Toast.LENGTH_LONG).show();
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

}
