/*
 * Search screen that sends the typed keyword to the merp/searchMyPocket service and lists the
 * matching articles page by page. Search builds the request and posts the reply, or the error
 * text, to mHandle. The handler's SEARCH_SUCCESS case parses the article JSON into m_listInfoData,
 * the same list the SearchAllAdapter holds, and advances mCurIndex. A pull-up on the list posts
 * MSG_VIEW_LOADNEXTPAGE, which calls Search again with that index. The adapter the handler fills
 * is created in initWidget, so results can only be shown after it has run; onStop and onResume
 * report to the lock screen controller.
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
import android.view.inputmethod.EditorInfo;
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
 * Function:搜索-文章列表
 */
public class SearchArticleActivity extends MerpActivity implements AdapterView.OnItemClickListener, SlideView.OnSlideListener {
    /**
     * Message codes that mHandle switches on; only SEARCH_SUCCESS, SEARCH_FAILED,
     * GET_SEARCH_DATA_SUCCESS and MSG_VIEW_LOADNEXTPAGE have cases there.
     */
    private static final int GET_SEARCH_DATA_SUCCESS = 1;
    private static final int GET_SEARCH_DATA_FAIL = 2;
    private static final int ADD_CONTACT_DATA_SUCCESS = 3;
    private static final int ADD_CONTACT_DATA_FAIL = 4;
    private static final int REMOVE_DATA_SUCCESS = 5;
    private static final int REMOVE_DATA_FAIL = 6;
    private static final int SEARCH_SUCCESS=7;
    private static final int SEARCH_FAILED=8;
    private MaterialDialog materialDialog;
    private static final int MSG_VIEW_LOADPREVPAGE = 9;
    private static final int MSG_VIEW_LOADNEXTPAGE = 10;
    /**
     * Page size used for footer and scroll decisions; it must match the "__pageSize" value of 20
     * that Search sends, or the page arithmetic in the handler drifts.
     */
    private static final int PAGE_COUNT = 20;//分页数据

    // 搜索结果数据
    private ArrayList<HomeInfo> m_listInfoData = new ArrayList<HomeInfo>();
    @BindView(click = true, id = R.id.error_layout)
    private EmptyLayout mErrorLayout;

    @BindView(click = true, id = R.id.img_back)
    private ImageView img_back;

    @BindView(click = true, id = R.id.query)
    private EditText mEditText;

    @BindView(id = R.id.searching_root)
    private RelativeLayout ll;
    //消除X
    @BindView(click = true, id = R.id.search_clear)
    private ImageView mSearchImg;
    @BindView(click = true, id = R.id.titlebar_text_cancel)
    private TextView mCancelText;
    private String articleNum;
    public static String target;
    /**
     * Next page to request, starting at 1; the handler raises it after a successful page while
     * more results remain.
     */
    private int mCurIndex = 1;
    // 上次显示开关的ItemView
    private SlideView mLastSlideViewWithStatusOn;
    // 正在刷新
    private boolean m_bIsRefreshing = false;
    // 刷新互斥
    private ReentrantLock m_lockRefreshState = new ReentrantLock();
    private InputMethodManager inputMethodManager;//输入法控制类

    private SearchAllAdapter searchAppAdapter;
    /**
     * Keyword text at the moment the search began.
     */
    private String strSearch = "";    //搜索的字符串
    @BindView(id = R.id.search_view_list)
    private SwipeListView list_search;
    // 搜索显示无结果
    @BindView(id = R.id.no_result_text)
    private TextView tv_no_result;

    //是否需要重新加载
    private boolean bReload = true;
    private String query = "";
    @BindView(id = R.id.swipeRefreshLayout)
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void setRootView() {
        super.setRootView();
        setContentView(R.layout.layout_search_view);
    }

    @Override
    protected void onStop() {
        /* 计录退到后台的时间点 */
        super.onStop();
        // Saves the moment the screen left the foreground and the lock widget's remaining
        // milliseconds; commit writes synchronously, so both values are stored before the lock
        // controller is told the activity stopped.
        SharedPreferences sp = DataController.getSharedPreferences(MerpApplication.getContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("RUN_TIME", System.currentTimeMillis());
        editor.putLong("REMAIN_TIME", LockWidget.getInstance().getMillsecond());
        editor.commit();
        LockController.markActivityStop();
    }

    /**
     * 初始化控件
     */
    @Override
    public void initWidget() {
        super.initWidget();
        // Makes the keyboard's action key a search key, which onEditorAction below checks for.
        mEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchImg.setVisibility(View.INVISIBLE);
        mEditText.setHint("公告通知");
        try {
            // When the caller passes a non-empty "query", the stored search result is fed straight
            // to the handler as if a request had returned, so no network call is made. A missing
            // extras bundle or query makes this throw, the catch swallows it, and neither branch
            // runs.
            query = getIntent().getExtras().getString("query");
            if (!query.equals("")) {
                mSearchImg.setVisibility(View.VISIBLE);
                mEditText.setText(query);
                mCurIndex = 1;
                mHandle.obtainMessage(SEARCH_SUCCESS, CommonUtils.getShareSearchAllInfo(MerpApplication.getContext())).sendToTarget();
                // The box is made unfocusable so the keyboard stays down over the restored
                // results; the touch listener below restores focusability on the first tap.
                mEditText.setFocusable(false);
                mEditText.setFocusableInTouchMode(false);
            } else {
                query = "";
                showTextSoftInput();
            }
        } catch (Exception e) {

        }
        mEditText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return false;
            }

        });
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // A new search from the keyboard always starts from page 1 with an empty list,
                    // so earlier rows are not mixed into the new results.
                    if (m_listInfoData != null && m_listInfoData.size() > 0) {
                        m_listInfoData.clear();
                    }
                    mCurIndex = 1;
                    Search(mEditText.getText().toString().trim(), 1);
                }
                // Returning false leaves the editor action unconsumed, so the input method's
                // default handling still runs.
                return false;
            }
        });
        //为edittext设置监听器
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Showing the clear icon only when there is text; clearing the text also hides the
                // results list, reopens the keyboard and hides the no-result message.
                if (s.length() > 0) {
                    mSearchImg.setVisibility(View.VISIBLE);

                } else {
                    mSearchImg.setVisibility(View.INVISIBLE);
                    list_search.setVisibility(View.INVISIBLE);
                    mEditText.setFocusable(true);
                    mEditText.setFocusableInTouchMode(true);
                    showTextSoftInput();
                }
                tv_no_result.setVisibility(View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mSearchImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged with length 0, which hides the list and
                // calls showTextSoftInput; HideSoftInput then runs right after.
                mEditText.getText().clear();
                HideSoftInput();
            }
        });


        // The inline slide listener repeats onSlide below: it keeps at most one row open. The
        // remove and add callbacks do nothing.
        searchAppAdapter = new SearchAllAdapter(this, 1, m_listInfoData, new SlideView.OnSlideListener() {
            @Override
            public void onSlide(View view, int status) {
                if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
                    mLastSlideViewWithStatusOn.shrink();
                }
                // 2：滑动打开
                if (status == 2) {
                    mLastSlideViewWithStatusOn = (SlideView) view;
                }
            }
        }, new SearchAllAdapter.onClickSliderListen() {

            @Override
            public void onRemoveListener(String ssn, int removePosition) {
            }

            @Override
            public void onAddListener(String ssn, int addPosition) {
            }
        });
        list_search.setOnItemClickListener(this);
        list_search.setonRefreshListener(new SwipeListView.OnRefreshListener() {

            @Override
            public void onPullDownRefresh() {
            }

            @Override
            public void onPullUpRefresh() {
                // Pull-up is routed through the handler so Search runs on the handler's thread
                // with the page index the last success left in mCurIndex.
                mHandle.sendEmptyMessage(MSG_VIEW_LOADNEXTPAGE);
            }
        });

        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.blue_600));
        // Pull-down on the outer layout reloads nothing; it only stops the spinner after 1500 ms.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 1500);
            }
        });
        // Resets the page so the first search starts from page 1, even after the query branch
        // above.
        mCurIndex = 1;
    }


    /**
     * widget点击处理，需要在widget的id设置click属性
     */
    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {
            case R.id.error_layout:
                // Tapping the error layout retries the page in mCurIndex, not page 1.
                bReload = true;
                setRefreshState(true);
                Search(mEditText.getText().toString().trim(), mCurIndex);
                break;
            case R.id.titlebar_text_cancel:
                // Cancel also closes the SearchAllActivity instance if the app's activity stack
                // still has one, so the user leaves search entirely; back only closes this screen.
                Activity aty=AppManager.create().findActivity(SearchAllActivity.class);
                if(aty!=null){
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
            default:
                break;

        }
    }

    //搜索结果回调handler
    Handler mHandle = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case GET_SEARCH_DATA_SUCCESS: {
                    String data = (String) msg.obj;
                    if (data == null) {
                        break;
                    }
                    // Rebinds the current list and refreshes it; the payload is only checked for
                    // null, not parsed.
                    searchAppAdapter.setChannnelLst(m_listInfoData);
                    searchAppAdapter.notifyDataSetChanged();
                    break;
                }
                case SEARCH_SUCCESS:
                    String info = (String) msg.obj;
                    try {
                        // A page-1 reply replaces earlier rows, while later pages append to them.
                        if (m_listInfoData != null && mCurIndex == 1) {
                            m_listInfoData.clear();
                        }
                        JSONObject jsonObject = new JSONObject(info);
                        int dataCount = 0;
                        JSONArray articlejson = jsonObject.optJSONArray("articleList");
                        // Total matches as reported by the server, defaulting to "0"; used below
                        // to decide whether another page exists.
                        articleNum = jsonObject.optString("articleTotalNum", "0");
                        int articlecount = articlejson != null ? articlejson.length() : 0;
                        if (articlecount > 0) {
                            SearchAllAdapter.hasArticle = true;
                            if (mCurIndex == 1) {
                                // On page 1 an extra HomeInfo, with only isNew set to 1122, goes
                                // before the articles; each article row gets 1133. The adapter
                                // receives these rows through the shared list.
                                HomeInfo Info = new HomeInfo();
                                Info.setIsNew(1122);
                                m_listInfoData.add(Info);
                            }
                            for (int j = 0; j < articlejson.length(); j++) {
                                JSONObject contactJson = (JSONObject) articlejson.get(j);
                                HomeInfo homeInfo = new HomeInfo();

                                // The article abstract is kept in type_id and the time in type, so
                                // adapter code reading those fields gets these values.
                                homeInfo.setType_id(contactJson.optString("abstract"));
                                homeInfo.setName(contactJson.optString("title"));
                                homeInfo.setUrl(contactJson.optString("url"));
                                homeInfo.setIsNew(1133);
                                homeInfo.setType(contactJson.optString("time"));
                                m_listInfoData.add(homeInfo);
                            }
                            dataCount += articlecount;
                        } else {
                            SearchAllAdapter.hasArticle = false;
                        }
                        if (m_listInfoData.size() > 0) {
                            tv_no_result.setVisibility(View.GONE);
                            searchAppAdapter.haspre = true;
                            // The adapter is reattached on every page, with preSize set to the
                            // current row count, including the extra page-1 row.
                            searchAppAdapter.preSize = m_listInfoData.size();
                            searchAppAdapter.setChannnelLst(m_listInfoData);
                            list_search.setAdapter(searchAppAdapter);

                            list_search.setPullLoadMore(getResources()
                                    .getString(R.string.str_pull_load_nextpage));
                            list_search
                                    .setReleaseLoadMore(getResources()
                                            .getString(R.string.str_release_load_nextpage));
                            list_search
                                    .setLoadingMore(getResources()
                                            .getString(R.string.str_loading_nextpage));
                            list_search.setFlingTriggerRefresh(true);
                            searchAppAdapter.notifyDataSetChanged();
                            swipeRefreshLayout.setVisibility(View.VISIBLE);

                            list_search.setVisibility(View.VISIBLE);
                            list_search.DoRefreshComplete();
                            // A full page suggests more may follow. For example, 20 articles show
                            // the loading footer, while 7 hide it.
                            if (dataCount >= PAGE_COUNT)
                                list_search.ShowFooterView(PixelHelper.getScreenHeight());
                            else
                                list_search.HideFooterView();
                            // After a later page, the list scrolls to where that page begins. For
                            // example, with mCurIndex 2 it selects row 20.
                            if (mCurIndex == 1) {
                                list_search.setSelection(0);
                            } else
                                list_search.setSelection((mCurIndex - 1) * PAGE_COUNT);
                            // Advances only while results remain. With a total of 45: page 1 gives
                            // 20 <= 45, so the index becomes 2; page 2 gives 40 <= 45, so it
                            // becomes 3; page 3 gives 60 > 45, so it stays 3.
                            if (mCurIndex * PAGE_COUNT <= Integer.parseInt(articleNum)) {
                                mCurIndex++;
                            }
                        } else {
                            /*
                            搜索结果为空时，隐藏列表，只显示没有搜索结果的提示文字
                             */
                            String searchMessage = CommonUtils.getShareSearchName(MerpApplication.getContext());
                            // Long keywords are cut for the message. For example, an 8-character
                            // keyword keeps its first 5 characters plus "...", while one of 6
                            // characters is shown whole.
                            if (searchMessage.length() > 6) {
                                searchMessage = searchMessage.substring(0, 5) + "...";
                            }
                            tv_no_result.setText("没有关于\"" + searchMessage + "\"的内容，换个条件试试？");
                            tv_no_result.setVisibility(View.VISIBLE);
                            searchAppAdapter.haspre = false;
                            searchAppAdapter.preSize = 1;
                            m_listInfoData.clear();
                            list_search.setVisibility(View.GONE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The progress dialog from Search is dismissed on both success and failure,
                    // because it is not cancelable by the user.
                    if (materialDialog != null) {
                        materialDialog.dismiss();
                    }
                    break;
                case SEARCH_FAILED:
                    if (materialDialog != null) {
                        materialDialog.dismiss();
                    }
                    info = (String) msg.obj;
                    // The failure text from the network callback is shown as received.
                    ToastUtils.show(MerpApplication
                            .getContext(), info);
                    break;
                case MSG_VIEW_LOADNEXTPAGE:
                    Search(mEditText.getText().toString().trim(), mCurIndex);
                    break;
                default:
                    break;
            }
            return false;
        }
    });


    /**
     * The parameter mCurIndex shadows the field, so the page sent is whatever the caller passes: 1
     * for a new search, or the field's value when paging or retrying.
     */
    public void Search(String message, int mCurIndex) {
        // An empty or null keyword only shows a prompt; no request is sent and no dialog appears.
        if (message == null || message.equals("")) {
            ToastUtils.show(MerpApplication
                    .getContext(), "请输入搜索内容");
        } else {
            // Stores the keyword so the handler can quote it in the no-result message.
            CommonUtils.setShareSearchName(MerpApplication.getContext(), message);
            // The blocking progress dialog appears only for page 1; later pages rely on the list's
            // loading footer.
            if (mCurIndex == 1) {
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
            // A TreeMap sends the parameters in sorted key order.
            TreeMap<String, String> map = new TreeMap<String, String>();
            map.put("username", VDunController.getEmail(MerpApplication.getContext()));
            map.put("ssn", CommonUtils.getShareNumId(MerpApplication.getContext()));
            map.put("__pageIndex", String.valueOf(mCurIndex));
            map.put("__pageSize", "20");
            // The keyword is sent Base64-encoded from the platform default charset's bytes, not as
            // plain text.
            map.put("keyword", Base64.encodeToString(message.getBytes(), Base64.DEFAULT));
            VDunNetController vDunNetController = new VDunNetController(MerpApplication.getContext());
            vDunNetController.sendRequest("merp/searchMyPocket", map, new VDunNetController.Callback() {

                @Override
                public void call(String data) {
                    // Both callbacks only post to mHandle, so the reply is processed on the
                    // handler's thread.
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
    }

    // 隐藏软键盘
    private void HideSoftInput() {
        InputMethodManager imm = (InputMethodManager) MerpApplication
                .getContext().getSystemService(INPUT_METHOD_SERVICE);
        // Uses the window of aty to find the focused view; if nothing has focus, nothing is
        // hidden.
        View view = aty.getCurrentFocus();
        if (null != view) {
            imm.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no results on screen, the keyboard is offered again when returning to this screen.
        if (m_listInfoData.size() == 0)
            showTextSoftInput();
        // Lets the lock controller know the activity resumed, then shows the lock unless one is
        // already showing.
        LockController.markResume();
        if (!LockController.isLocking()) {
            LockController.showLock();
        }
    }


    public void showTextSoftInput() {

        mEditText.requestFocus();
        WindowManager.LayoutParams params = aty.getWindow().getAttributes();
        // If the window already asks for a visible keyboard, only focus is requested.
        if (params.softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {
            //延后弹出键盘
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The 500 ms wait gives the edit text time to take focus before
                        // showSoftInput runs; the call is made from this background thread.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    InputMethodManager imm = (InputMethodManager) MerpApplication.getContext().getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }).start();
        }
    }

    /**
     * 隐藏软键盘
     */
    public void hideSoftKeyboard() {
        // Works on the app's top activity from AppManager, not necessarily this one. The
        // InputMethodManager is fetched once and cached in the field.
        Activity aty = AppManager.create().topActivity();
        if (aty.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (aty.getCurrentFocus() != null) {
                if (inputMethodManager == null) {
                    inputMethodManager = (InputMethodManager) MerpApplication.getContext().getSystemService(INPUT_METHOD_SERVICE);
                }
                inputMethodManager.hideSoftInputFromWindow(aty.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * 隐藏软键盘
     */
    public void hideSoftKeyboard(View view) {
        // Same checks as the method above, but hides using the given view's window token and flags
        // 0.
        Activity aty = AppManager.create().topActivity();
        if (aty.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (aty.getCurrentFocus() != null) {
                if (inputMethodManager == null) {
                    inputMethodManager = (InputMethodManager) MerpApplication.getContext().getSystemService(INPUT_METHOD_SERVICE);
                }
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * 设置是否正在刷新,线程安全
     */
    private void setRefreshState(boolean bIsRefreshing) {
        // Flag writes and reads both go through the same lock.
        m_lockRefreshState.lock();
        m_bIsRefreshing = bIsRefreshing;
        m_lockRefreshState.unlock();
    }

    /**
     * 是否正在刷新
     */
    private boolean IsRefreshing() {
        m_lockRefreshState.lock();
        boolean bIsRefreshing = m_bIsRefreshing;
        m_lockRefreshState.unlock();
        return bIsRefreshing;
    }

    @Override
    public void onSlide(View view, int status) {
        // Keeps at most one row slid open. Another row's open event shrinks the previous one, and
        // status 2 records the new open row.
        if (mLastSlideViewWithStatusOn != null
                && mLastSlideViewWithStatusOn != view) {
            mLastSlideViewWithStatusOn.shrink();
        }
        // 2：滑动打开
        if (status == 2) {
            mLastSlideViewWithStatusOn = (SlideView) view;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The tapped row's url and menu list are passed to the shared ViewHandler as a
        // BROWSER_URL_MEMU message, which handles opening the page.
        HomeInfo info = (HomeInfo) parent.getAdapter().getItem(position);
        String url = info.getUrl();
        String menuList = info.getMenu_list();

        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("menuList", menuList);
        message.setData(bundle);
        message.what = ViewHandler.BROWSER_URL_MEMU;
        ViewHandler.getInstance().sendMessage(message);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press, with repeat count 0, closes the screen with the fade
        // transition.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            HideSoftInput();
            finish();
            overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
        }
        // Returns false for every key, so no key event is reported as handled here.
        return false;
    }
}
