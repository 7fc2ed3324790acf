/*
 * Searches the user's files by keyword and shows the results in a list that loads more pages when
 * pulled up. Typed text, or a query passed in the launching intent, reaches Search. Search
 * Base64-encodes the keyword and sends it to the network controller with a page index and the
 * fileLastId cursor, and the reply is posted to mHandle. The handler parses the file list into
 * m_listInfoData, rebinds the adapter, then advances mCurIndex and cl_msg_id for the next page. A
 * pull-up posts MSG_VIEW_LOADNEXTPAGE, which runs Search again with the current text and index,
 * and tapping a file row forwards its details to the shared ViewHandler.
 */
package com.sina.merp.sub_activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.adapter.SearchAllAdapter;
import com.sina.merp.basicactivity.MerpActivity;
import com.sina.merp.data.DataController;
import com.sina.merp.data.HomeInfo;
import com.sina.merp.helper.PixelHelper;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.vdun.controller.VDunNetController;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.common.EmptyLayout;
import com.sina.merp.view.widget.common.SlideView;
import com.sina.merp.view.widget.common.SwipeListView;
import com.sina.merp.view.widget.lock.LockController;
import com.sina.merp.view.widget.lock.LockWidget;
import com.sina.vdun.internal.utils.ToastUtils;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;

/**
 * Acts as the list's item-click listener and as the slide listener handed to the adapter, so it
 * both opens tapped files and shrinks a row that was slid open when another row slides.
 */
public class SearchFileActivity extends MerpActivity implements AdapterView.OnItemClickListener, SlideView.OnSlideListener {
    // 列表推荐数据
    private ArrayList<HomeInfo> m_listInfoData = new ArrayList<HomeInfo>();
    // 回话列表加载更多
    private static final int MSG_VIEW_LOADPREVPAGE = 9;
    /**
     * Sent by the list's pull-up callback; the handler turns it into a Search call at the current
     * mCurIndex.
     */
    private static final int MSG_VIEW_LOADNEXTPAGE = 10;
    /**
     * Created only for first-page searches and dismissed by both the success and the failure
     * branch of mHandle.
     */
    private MaterialDialog materialDialog;
    /**
     * Serves as the full-page threshold and the scroll-offset step in the success handler; the
     * request sends the literal "20" as __pageSize, so the two must change together.
     */
    private static final int PAGE_COUNT = 20;
    /**
     * The 1-based page to request next. A new search resets it to 1, and the success handler
     * raises it after a page when fileTotalNum shows more files remain.
     */
    private int mCurIndex = 1;
    /**
     * Read and written only under m_lockRefreshState, through setRefreshState and IsRefreshing.
     */
    private boolean m_bIsRefreshing = false;
    private ReentrantLock m_lockRefreshState = new ReentrantLock();
    /**
     * The row that last reported slide status 2; onSlide shrinks it when a different row slides.
     */
    private SlideView mLastSlideViewWithStatusOn;
    private String strSearch = "";
    /**
     * Set back to true by a tap on the error layout, just before the retry search.
     */
    private boolean bReload = true;
    /**
     * Its handler branch only null-checks the payload and rebinds the existing list; it does not
     * parse anything.
     */
    private static final int GET_SEARCH_DATA_SUCCESS = 1;
    private static final int GET_SEARCH_DATA_FAIL = 2;
    private static final int ADD_CONTACT_DATA_SUCCESS = 3;
    private static final int ADD_CONTACT_DATA_FAIL = 4;
    private static final int REMOVE_DATA_SUCCESS = 5;
    private static final int REMOVE_DATA_FAIL = 6;
    /**
     * Carries the raw reply string, either from the network callback or from the cached search
     * info used in initWidget.
     */
    private static final int SEARCH_SUCCESS = 7;
    /**
     * Carries the failure message from the network callback, which the handler shows as a toast.
     */
    private static final int SEARCH_FAILED = 8;
    /**
     * 搜索结果列表
     */
    @BindView(id = R.id.search_view_list, click = false)
    private SwipeListView list_search;
    /**
     * 搜索输入框
     */
    @BindView(id = R.id.query, click = true)
    private EditText mEditText;
    /**
     * 搜索框清空按钮
     */
    @BindView(id = R.id.search_clear, click = true)
    private ImageView mSearchImg;
    /**
     * 取消
     */
    @BindView(id = R.id.titlebar_text_cancel, click = true)
    private TextView mCancelText;
    /**
     * 返回按钮
     */
    @BindView(id = R.id.img_back, click = true)
    private ImageView img_back;
    /**
     * Its refresh gesture only stops the spinner after 1.5 s; it does not reload any data.
     */
    @BindView(id = R.id.swipeRefreshLayout, click = false)
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Built over m_listInfoData, so the handler's changes to that list reach the adapter through
     * setChannnelLst and notifyDataSetChanged.
     */
    private SearchAllAdapter searchAppAdapter;
    public static String target;
    /**
     * Initial query taken from the intent extras. Empty means the user types one, and onResume
     * then opens the keyboard.
     */
    private String query = "";
    /**
     * Created lazily by the hideSoftKeyboard methods and kept for later calls.
     */
    private InputMethodManager inputMethodManager;
    /**
     * 错误界面的控件
     */
    @BindView(id = R.id.error_layout, click = true)
    private EmptyLayout mErrorLayout;

    /**
     * 搜索的页面
     */
    @BindView(id = R.id.searching_root, click = false)
    private RelativeLayout ll;

    /**
     * 无结果提示
     */
    @BindView(id = R.id.no_result_text, click = false)
    private TextView tv_no_result;
    /**
     * 文件总数
     */
    private String fileNum;
    /**
     * Cursor from the last reply's fileLastId, sent with every page after the first. It is cleared
     * when a page comes back short, so the next request carries an empty cursor.
     */
    private String cl_msg_id = "";

    @Override
    public void setRootView() {
        super.setRootView();
        // R.layout.layout_search_view must contain every id named in the @BindView fields above.
        setContentView(R.layout.layout_search_view);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Records the stop time and the lock widget's remaining milliseconds under RUN_TIME and
        // REMAIN_TIME. commit writes synchronously, so both values are stored before
        // markActivityStop runs.
        SharedPreferences sp = DataController.getSharedPreferences(MerpApplication.getContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("RUN_TIME", System.currentTimeMillis());
        editor.putLong("REMAIN_TIME", LockWidget.getInstance().getMillsecond());
        editor.commit();
        LockController.markActivityStop();

    }

    @Override
    public void initWidget() {
        super.initWidget();
        // 设置键盘操作
        mEditText.setImeOptions(3);
        // The clear button starts hidden; from here on the text watcher shows or hides it.
        mSearchImg.setVisibility(View.INVISIBLE);
        mEditText.setHint("文件");
        // Any exception is swallowed, for example the one thrown when getExtras returns null. The
        // search is then skipped, but the listeners below are still set, and onResume opens the
        // keyboard because query stays empty.
        try {
            Bundle bundle = getIntent().getExtras();
            query = bundle.getString("query", "");
            if (!query.equals("")) {
                mSearchImg.setVisibility(View.VISIBLE);
                mEditText.setText(query);
                // A passed-in query reuses the cached search reply from CommonUtils instead of a
                // network call. It goes through the same SEARCH_SUCCESS parsing, and mCurIndex is
                // still 1 here, so the list is cleared and gets its header row.
                mHandle.obtainMessage(SEARCH_SUCCESS, CommonUtils.getShareSearchAllInfo(MerpApplication.getContext())).sendToTarget();
                // Focus is disabled so the keyboard stays closed over the prefilled results; the
                // touch listener below turns focus back on.
                mEditText.setFocusable(false);
                mEditText.setFocusableInTouchMode(false);
            } else {

                showTextSoftInput();
            }
        } catch (Exception e) {
        }

        mEditText.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                mEditText.setFocusable(true);
                mEditText.setFocusableInTouchMode(true);
                // Returning false leaves the touch unconsumed, so the EditText still handles it
                // and can take focus.
                return false;
            }
        });
        // 设置键盘的监听事件
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // This is the same action value set with setImeOptions above, so pressing that
                // keyboard key starts a fresh search.
                if (actionId == 3) {
                    if (m_listInfoData != null && m_listInfoData.size() > 0) {
                        m_listInfoData.clear();
                    }
                    // A new search starts from page 1, and passing the literal 1 makes Search show
                    // the progress dialog and send an empty cursor.
                    mCurIndex = 1;
                    Search(mEditText.getText().toString().trim(), 1);
                }
                // The event is not consumed, so default editor-action handling still runs.
                return false;
            }
        });
        // EditText控件的文本改变的监听事件
        mEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) { // 输入框有文本时
                    mSearchImg.setVisibility(View.VISIBLE);
                } else {
                    // When the text becomes empty, including after the clear button, the results
                    // are hidden and the field is made focusable again. The keyboard is then
                    // reopened.
                    mSearchImg.setVisibility(View.INVISIBLE);
                    list_search.setVisibility(View.INVISIBLE);
                    mEditText.setFocusable(true);
                    mEditText.setFocusableInTouchMode(true);
                    showTextSoftInput();
                }

                // Any edit hides the no-result hint, whether the text grew or was emptied.
                tv_no_result.setVisibility(View.INVISIBLE);
            }
        });
        // 搜索框清空按钮的点击事件
        mSearchImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing the text fires onTextChanged with length 0, which runs the empty-text
                // branch above.
                mEditText.getText().clear(); // 清空搜索文本
                HideSoftInput();
            }
        });

        // Both slider callbacks are empty, so remove and add actions from a row do nothing on this
        // screen.
        searchAppAdapter = new SearchAllAdapter(this, 1, m_listInfoData, this, new SearchAllAdapter.onClickSliderListen() {
            @Override
            public void onRemoveListener(String ssn, int removePosition) {

            }

            @Override
            public void onAddListener(String ssn, int addPosition) {

            }
        });
        list_search.setOnItemClickListener(this);
        // The pull-down callback is empty. The pull-up callback goes through mHandle rather than
        // calling Search directly, so the request starts from the handler's thread.
        list_search.setonRefreshListener(new SwipeListView.OnRefreshListener() {
            @Override
            public void onPullDownRefresh() {
            }

            @Override
            public void onPullUpRefresh() {
                mHandle.sendEmptyMessage(MSG_VIEW_LOADNEXTPAGE);
            }

        });
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.blue_600));
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Only hides the spinner after 1500 ms; no search is repeated.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }, 1500);
                    }
                });
        mCurIndex = 1;
    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {
            // A retry reuses the current mCurIndex, so a failed later page is requested again
            // rather than page 1.
            case R.id.error_layout:
                bReload = true;
                setRefreshState(true);

                Search(mEditText.getText().toString().trim(), mCurIndex);
                break;
            case R.id.titlebar_text_cancel:
                // Cancel also finishes SearchAllActivity when AppManager still holds one, so both
                // search screens close together.
                Activity aty = AppManager.create().findActivity(SearchAllActivity.class);
                if (aty != null) {
                    aty.finish();
                }
                HideSoftInput();
                finish();
                overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                break;
            case R.id.img_back:
                HideSoftInput();
                finish();
                overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                break;
        }
    }

    /**
     * The mCurIndex parameter shadows the field. Callers pass either the field or 1, and it
     * chooses whether the dialog is shown, which cursor is sent and which page is asked for.
     */
    public void Search(String message, int mCurIndex) {
        // Null or empty text only shows a toast; nothing is stored or sent.
        if (message == null || message.equals("")) {
            ToastUtils.show(MerpApplication.getContext(), "请输入搜索内容");
            return;
        }
        // Saved so the no-result message in the handler can quote the search text.
        CommonUtils.setShareSearchName(MerpApplication.getContext(), message);
        // Only the first page shows the dialog. cancelable(false) means it stays until the handler
        // dismisses it on success or failure.
        if (mCurIndex == 1){
            materialDialog = new MaterialDialog.Builder(this)
                    .backgroundColor(getResources().getColor(R.color.white))
                    .contentColor(getResources().getColor(R.color.lt_setting_text_bk_color))
                    .widgetColor(getResources().getColor(R.color.lt_homeview_paint_bk_color))
                    .content("搜索中...")
                    .progress(true, 100, false)
                    .progressIndeterminateStyle(false)
                    .cancelable(false)
                    .show();
        }
        String fileId;
        // Page 1 sends an empty cursor; later pages send the fileLastId from the previous reply.
        if (mCurIndex > 1){
            fileId = cl_msg_id;
        }
        else {
            fileId = "";
        }
        // TreeMap keeps the request parameters sorted by key.
        TreeMap<String, String> map = new TreeMap<>();
        map.put("username", VDunController.getEmail(MerpApplication.getContext()));
        map.put("ssn", CommonUtils.getShareNumId(MerpApplication.getContext()));
        map.put("fileLastId", fileId);
        map.put("__pageIndex", String.valueOf(mCurIndex));
        map.put("__pageSize", "20");
        // Base64.DEFAULT wraps lines and adds a trailing newline. getBytes uses the platform
        // default charset.
        map.put("keyword", Base64.encodeToString(message.getBytes(),Base64.DEFAULT));
        VDunNetController vc = new VDunNetController(MerpApplication.getContext());
        // Both outcomes are posted to mHandle, so the reply is handled on the thread that created
        // the handler.
        vc.sendRequest("merp/searchMyPocket", map, new VDunNetController.Callback() {

            @Override
            public void call(String data) {
                mHandle.obtainMessage(SEARCH_SUCCESS, data).sendToTarget();
            }

            @Override
            public void callFailed(int nStatus, String msg) {
                mHandle.obtainMessage(SEARCH_FAILED, msg).sendToTarget();
            }

            @Override
            public void calFinally() {


            }
        });
    }

    /**
     * 方法名：HideSoftInput
     * 功能描述：隱藏輸入鍵盤
     */
    private void HideSoftInput() {

        // Uses the focused view of the aty window; with nothing focused, no hide request is made.
        InputMethodManager imm = (InputMethodManager) MerpApplication.getContext().getSystemService(MerpApplication.getContext().INPUT_METHOD_SERVICE);
        View view = aty.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The keyboard opens on resume only when the screen was not started with a query.
        if (query.equals("")) {
            showTextSoftInput();
        }

        LockController.markResume();
        // Calls showLock only when the lock controller does not already report locking.
        if (!LockController.isLocking()) {
            LockController.showLock();
        }
    }

    /**
     * 方法名：showTextSoftInput
     * 功能描述：输入框获取焦点，软键盘未设为可见时延迟弹出软键盘
     */
    public void showTextSoftInput() {
        // Focus is requested before the keyboard so that showSoftInput targets mEditText.
        mEditText.requestFocus();
        WindowManager.LayoutParams params = aty.getWindow().getAttributes();
        // A window already set to show the keyboard needs nothing more.
        if (params.softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {
            //当前SoftInputVisible可见化

        } else {        //当前SoftInputVisible不可见
            // A background thread waits 500 ms and then asks the input method manager to show the
            // keyboard for mEditText from that thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    InputMethodManager imm = (InputMethodManager) MerpApplication.getContext().getSystemService(MerpApplication.getContext().INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);//第二个参数可以是0或者InputMethodManager.SHOW_IMPLICIT
                }
            }).start();

        }
    }

    /**
     * 方法名：hideSoftKeyboard
     * 功能描述：隐藏键盘
     */
    public void hideSoftKeyboard() {
        // Works on AppManager's top activity, which need not be this one, and does nothing when
        // its soft input mode is hidden.
        Activity aty = AppManager.create().topActivity();
        if (aty.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            View view = aty.getCurrentFocus();
            if (view != null) {
                if (inputMethodManager == null) {
                    inputMethodManager = (InputMethodManager) MerpApplication.getContext().getSystemService(MerpApplication.getContext().INPUT_METHOD_SERVICE);
                }
                // Hides using the window token of whatever view currently has focus in that
                // activity.
                inputMethodManager.hideSoftInputFromWindow(
                        aty.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * 方法名：hideSoftKeyboard
     * 功能描述：隐藏键盘
     */
    public void hideSoftKeyboard(View view) {
        // Unlike the no-argument overload, this hides using the given view's token. It still does
        // so only when some view in the top activity has focus.
        Activity aty = AppManager.create().topActivity();
        if (aty.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            View view1 = aty.getCurrentFocus();
            if (view1 != null) {
                if (inputMethodManager == null) {
                    inputMethodManager = (InputMethodManager) MerpApplication.getContext().getSystemService(MerpApplication.getContext().INPUT_METHOD_SERVICE);
                }
                inputMethodManager.hideSoftInputFromWindow(
                        view.getWindowToken(), 0);
            }
        }
    }

    private void setRefreshState(boolean bIsRefreshing) {
        // The flag is written only while the lock is held; IsRefreshing reads it the same way.
        m_lockRefreshState.lock();
        m_bIsRefreshing = bIsRefreshing;
        m_lockRefreshState.unlock();
    }

    private boolean IsRefreshing() {
        boolean bIsRefreshing = false;
        m_lockRefreshState.lock();
        bIsRefreshing = m_bIsRefreshing;
        m_lockRefreshState.unlock();
        return bIsRefreshing;
    }

    @Override
    public void onSlide(View view, int status) {

        // A different row sliding shrinks the one remembered as open, so the earlier row closes.
        if (mLastSlideViewWithStatusOn != null
                && mLastSlideViewWithStatusOn != view) {
            mLastSlideViewWithStatusOn.shrink();
        }

        // Only status 2 is remembered as the open row; other statuses just trigger the shrink
        // above.
        if (status == 2) {
            mLastSlideViewWithStatusOn = (SlideView) view;
        }
    }

    /**
     * Created as a field, so it binds to the looper of the thread that builds the activity. Every
     * branch returns false.
     */
    Handler mHandle = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case GET_SEARCH_DATA_SUCCESS: {
                    String info = (String) msg.obj;

                    if (info == null) {
                        return false;
                    }
                    searchAppAdapter
                            .setChannnelLst(m_listInfoData);
                    searchAppAdapter.notifyDataSetChanged();
                }
                break;
                // Uses the field mCurIndex, which the success branch has already advanced when
                // more files remain.
                case MSG_VIEW_LOADNEXTPAGE: {
                    Search(mEditText.getText().toString().trim(), mCurIndex);
                }
                break;
                case SEARCH_SUCCESS:
                    String info = (String) msg.obj;
                    try {
                        // The first page replaces the list; later pages append to it.
                        if (m_listInfoData != null) {
                            if (mCurIndex == 1)
                                m_listInfoData.clear();
                        }
                        JSONObject jsonObject = new JSONObject(info);
                        JSONArray filejson = jsonObject
                                .optJSONArray("fileList");
                        // fileTotalNum defaults to "0" when absent, so a reply without it stops
                        // the page index from advancing.
                        fileNum = jsonObject.optString("fileTotalNum", "0");
                        cl_msg_id = jsonObject.optString("fileLastId", "");
                        // Counts only file rows; the header row is excluded, so the full-page test
                        // below compares files only.
                        int dataCount = 0;
                        int nsize2 = 0;
                        if (filejson != null) {
                            nsize2 = filejson.length();
                        }

                        // The group header row (isNew 1144) comes before the first page's files,
                        // so list position 0 is never a file.
                        if (nsize2 > 0) {
                            // A static flag shared with every SearchAllAdapter and set on each
                            // reply.
                            SearchAllAdapter.hasFile = true;
                            if (mCurIndex == 1){
                                // 文件分组标题项
                                HomeInfo Info = new HomeInfo();
                                Info.setIsNew(1144);
                                m_listInfoData.add(Info);
                            }

                            for (int i = 0; i < nsize2; i++) {
                                JSONObject jsonEach = (JSONObject) filejson
                                        .get(i);
                                HomeInfo homeInfo = new HomeInfo();
                                // The reply fields go into HomeInfo setters of other names:
                                // is_delete into id, secret into type_id, is_share into type_name,
                                // time into type and size into url. onItemClick reads them back
                                // through the same getters.
                                homeInfo.setId(jsonEach
                                        .optString("is_delete"));
                                homeInfo.setName(jsonEach
                                        .optString("name"));
                                homeInfo.setImg_ur(jsonEach
                                        .optString("remoteUrl"));
                                homeInfo.setIsNew(1155);
                                homeInfo.setType_id(jsonEach
                                        .optString("secret"));
                                homeInfo.setType_name(jsonEach
                                        .optString("is_share"));
                                homeInfo.setType(jsonEach
                                        .optString("time"));
                                homeInfo.setUrl(jsonEach
                                        .optString("size"));
                                m_listInfoData.add(homeInfo);
                            }
                            dataCount += nsize2;
                        } else {
                            SearchAllAdapter.hasFile = false;
                        }


                        // The list can be non-empty on a later page even if that page returned no
                        // files, because earlier rows remain.
                        if (m_listInfoData.size() > 0) {
                            tv_no_result.setVisibility(View.GONE);
                            // Static adapter state: haspre marks that results exist, and preSize
                            // holds the row count including the header.
                            SearchAllAdapter.haspre = true;
                            SearchAllAdapter.preSize = m_listInfoData.size();
                            searchAppAdapter
                                    .setChannnelLst(m_listInfoData);

                            // The adapter is set again on each success, then the load-more labels
                            // are applied to the list.
                            list_search.setAdapter(searchAppAdapter);
                            list_search.setPullLoadMore(getResources()
                                    .getString(R.string.str_pull_load_nextpage));
                            list_search
                                    .setReleaseLoadMore(getResources().getString(R.string.str_release_load_nextpage));
                            list_search.setLoadingMore(getResources().getString(R.string.str_loading_nextpage));
                            list_search.setFlingTriggerRefresh(true);
                            searchAppAdapter.notifyDataSetChanged();
                            swipeRefreshLayout.setVisibility(View.VISIBLE);
                            list_search.setVisibility(View.VISIBLE);

                            // Ends the pull-up state before the footer is shown or hidden.
                            list_search.DoRefreshComplete();
                            // A full page (20 or more rows parsed) shows the load-more footer; a
                            // shorter page is taken as the last one, so the fileLastId cursor is
                            // cleared and the footer hidden.
                            if (dataCount >= PAGE_COUNT) {
                                list_search.ShowFooterView(PixelHelper
                                        .getScreenHeight());
                            } else {
                                cl_msg_id = "";
                                list_search.HideFooterView();
                            }

                            // mCurIndex is still the page just loaded. For page 2 the selection is
                            // (2-1)*20 = 20, which with the header at row 0 is the last file of
                            // page 1.
                            if (mCurIndex == 1) {
                                list_search.setSelection(0);
                            } else {
                                list_search.setSelection((mCurIndex-1) * PAGE_COUNT);
                            }

                            // Example: fileNum "45" and mCurIndex 2 gives 40 <= 45, so the index
                            // moves to 3.
                            if ((mCurIndex * PAGE_COUNT) <= Integer.parseInt(fileNum)) {
                                mCurIndex++;
                            }

                        } else {

                            // Example: an eight-character search text is cut to its first five
                            // characters plus "..." in the message below.
                            String searchMessage = CommonUtils.getShareSearchName(MerpApplication.getContext());
                            if (searchMessage.length() > 6){
                                searchMessage = searchMessage.substring(0,5)+"...";
                            }
                            tv_no_result.setText("没有关于\""+searchMessage+"\"的内容，换个条件试试？");
                            tv_no_result.setVisibility(View.VISIBLE);
                            // With no rows, the adapter flags are reset, preSize to 1, and the
                            // list is hidden.
                            SearchAllAdapter.haspre = false;
                            SearchAllAdapter.preSize = 1;
                            m_listInfoData.clear();
                            list_search.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (materialDialog != null){
                        materialDialog.dismiss();
                    }
                    break;
                case SEARCH_FAILED:
                    if (materialDialog != null){
                        materialDialog.dismiss();
                    }
                    // The existing list is left unchanged; only the message is shown.
                    info = (String) msg.obj;
                    ToastUtils.show(MerpApplication.getContext(), info);
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * 返回按钮
     *
     * @param keyCode
     * @param event
     * @return
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only the first press acts; repeats from a held key are ignored.
                if (event.getRepeatCount() == 0) {
                    HideSoftInput();
                    finish();
                    overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                }
                break;
        }
        // Returns false for every key, including back, so the key is not reported as consumed.
        return false;
    }

    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        HomeInfo info = (HomeInfo) parent.getAdapter().getItem(position);
        // Only file rows, marked 1155 by the handler, react; the 1144 header row does nothing.
        switch (info.getIsNew()) {
            case 1155:
                list_search.setTriggerClick(true);
                // type_name holds the reply's is_share value.
                String readOnly = info.getType_name();
                info.getId();
                String fileName = info.getName();
                String secret = info.getType_id();

                String remoteUrl_tmp = info.getImg_ur();
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("remoteUrl", remoteUrl_tmp);
                data.putString("secret", secret);
                data.putString("fileName", fileName);
                // "1" sets readOnly true. "true" shows a load-failure toast and puts no readOnly
                // flag, and any other value sets it false. The message is sent in all three cases.
                if (readOnly.equals("1")) {
                    data.putBoolean("readOnly", true);
                }
                else if(readOnly.equals("true"))
                {
                    // The toast is posted to the UI thread of AppManager's top activity.
                    AppManager.create().topActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show(MerpApplication.getContext(),"文件加载失败");
                        }
                    });
                }else {
                    data.putBoolean("readOnly", false);
                }
                msg.setData(data);
                // The remoteUrl, secret, fileName and readOnly bundle goes to the ViewHandler
                // singleton under GROUP_FILE_DOWNLOAD.
                msg.what = ViewHandler.GROUP_FILE_DOWNLOAD;
                ViewHandler.getInstance().sendMessage(msg);
                break;
        }
    }
}
