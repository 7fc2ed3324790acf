/*
 * Shows the user's saved contacts as a paged list: it first fills from a cached copy of page 1,
 * then reloads from the server on every resume. Network calls go through HttpController, and their
 * callbacks only post messages to mHandle, whose callback does all list and refresh-indicator
 * updates. A lock-guarded refreshing flag lets one load or remove run at a time, and mHandle drops
 * results that arrive while the flag is clear. Pull-down reloads page 1, pull-up appends page
 * mCurIndex + 1, and swiping a row offers a remove that deletes the contact on the server before
 * dropping the row locally. Static view references let changeBg recolour the title bar by theme
 * without an instance.
 */
package com.sina.merp.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gyf.barlibrary.ImmersionBar;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.adapter.SearchPersonAdapter;
import com.sina.merp.config.Url;
import com.sina.merp.data.SearchPersonItem;
import com.sina.merp.helper.ConfigHelper;
import com.sina.merp.helper.PixelHelper;
import com.sina.merp.sub_activity.SearchAllActivity;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.common.EmptyLayout;
import com.sina.merp.view.widget.common.SlideView;
import com.sina.merp.view.widget.common.SwipeListView;
import com.sina.merp.view.widget.web.logical.HttpController;
import com.sina.merp.view.widget.web.logical.ProxyController;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;

/**
 * Listens for row taps on the list and for slide events from rows, so that only one row stays slid
 * open at a time.
 */
public class SearchFragment extends TitleBarFragment implements AdapterView.OnItemClickListener, SlideView.OnSlideListener {

    /**
     * Message codes posted to mHandle: each request callback sends one of these, and handleMessage
     * switches on them.
     */
    private static final int GET_DATA_SUCCESS = 1;
    private static final int GET_DATA_FAIL = 2;

    private static final int ADD_USUAL_DATA_SUCCESS = 3;
    private static final int ADD_USUAL_DATA_FAIL = 4;
    private static final int REMOVE_DATA_SUCCESS = 5;
    private static final int REMOVE_DATA_FAIL = 6;

    private static final int MSG_VIEW_LOADPREVPAGE = 7;
    private static final int MSG_VIEW_LOADNEXTPAGE = 8;

    /**
     * Page size sent with every list request. A page that returns at least this many items shows
     * the load-more footer, so a further pull-up can ask for the next page.
     */
    private static final int PAGE_COUNT = 20;

    @BindView(click = true, id = R.id.pageerrLayout)
    private RelativeLayout pagerLayout;
    @BindView(click = true, id = R.id.rl_search)
    private RelativeLayout rl_search;
    @BindView(id = R.id.layout_listview)
    private ViewStub layout_listview;

    private SearchPersonAdapter mAdapterUsual;

    @BindView(click = true, id = R.id.error_layout)
    protected EmptyLayout mErrorLayout;


    @BindView(id = R.id.swipeRefreshLayout)
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Backing list for the adapter: jsonUsualData clears it first when bReload is true and appends
     * to it when bReload is false.
     */
    ArrayList<SearchPersonItem> mDataUsualInfo = new ArrayList<SearchPersonItem>();

    /**
     * Last page number shown; a next-page load requests mCurIndex + 1, and jsonUsualData updates
     * it once a page has been parsed.
     */
    private int mCurIndex = 1;
    /**
     * True from the start of a load or remove until mHandle handles its result; read and written
     * only through m_lockRefreshState.
     */
    private boolean m_bIsRefreshing = false;
    private ReentrantLock m_lockRefreshState = new ReentrantLock();

    /**
     * Sent as the type query parameter of both requests; empty until the first load sets it to the
     * usual state.
     */
    private String strStateSearch = "";
    private String strSearch = "";

    protected View mRootView;
    public static boolean personScroll = false;

    /**
     * True for page-1 loads so jsonUsualData replaces the list; MSG_VIEW_LOADNEXTPAGE sets it
     * false so the next page is appended.
     */
    private boolean bReload = true;

    private Handler swipeHandler = new Handler();

    @BindView(id = R.id.searchview_list)
    private SwipeListView mListview;

    //设置顶部错误提示视图
    @BindView(id = R.id.error_notice_layout)
    protected EmptyLayout mNoticeErrorLayout;
    /**
     * Filled in by onResume with stored notice text.
     */
    @BindView(id = R.id.txt1_error_layout)
    static TextView txt1;
    @BindView(id = R.id.txt2_error_layout)
    static TextView txt2;

    private static final String STATE_USUAL = "usual";
    private static final String STATE_INIT = "";

    /**
     * Static so that the static changeBg can reach them; they stay null until initWidget runs, and
     * changeBg checks for that.
     */
    private static View mStatusBar;
    private static RelativeLayout tilebar;
    private static TextView tv;

    protected ImmersionBar mImmersionBar;

    /**
     * Row currently slid open, shrunk by onSlide when a different row reports a slide.
     */
    private SlideView mLastSlideViewWithStatusOn;


    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout with no parent view and returns its root as the fragment view.
        return View.inflate(getActivity(), R.layout.layout_search_employ, null);
    }

    @Override
    protected void setActionBarRes(ActionBarRes actionBarRes) {
        actionBarRes.title = getString(R.string.title_search);
    }

    @Override
    protected void initWidget(View parentView) {
        super.initWidget(parentView);
        // changeBg reads mStatusBar and tilebar, so both are looked up before it is called.
        mStatusBar = parentView.findViewById(R.id.fillStatusBarView);
        tilebar = (RelativeLayout) parentView.findViewById(R.id.titlebar);
        changeBg();
        tv = (TextView) parentView.findViewById(R.id.titlebar_text_title);
        tv.setText("找人");
    }

    @Override
    protected void initData() {
        // Adapter starts with no data; only the remove action of a slid row does anything, and it
        // starts removeContact with the row's string and position.
        mAdapterUsual = new SearchPersonAdapter(getActivity(), null, 2, this,
                new SearchPersonAdapter.onClickSliderListen() {

                    @Override
                    public void onRemoveListener(final String str, int position) {
                        removeContact(str, position);
                    }

                    @Override
                    public void onAddListener(String str, int position) {
                    }
                });

        mAdapterUsual.setListView(mListview);

        mListview.setAdapter(mAdapterUsual);
        mListview.setPullLoadMore(getActivity().getResources().getString(R.string.str_pull_load_nextpage));
        mListview.setReleaseLoadMore(getActivity().getResources().getString(R.string.str_release_load_nextpage));
        mListview.setLoadingMore(getActivity().getResources().getString(R.string.str_loading_nextpage));
        mListview.setOnItemClickListener(this);
        // Pull-up asks mHandle for the next page; pull-down does nothing here because page-1
        // reloads come from swipeRefreshLayout.
        mListview.setonRefreshListener(new SwipeListView.OnRefreshListener() {
            @Override
            public void onPullDownRefresh() {
            }
            @Override
            public void onPullUpRefresh() {
                mHandle.sendEmptyMessage(MSG_VIEW_LOADNEXTPAGE);
            }
        });
        swipeRefreshLayout.setColorSchemeColors(
                getResources().getColor(R.color.blue_600)
        );
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Waits 1.5 seconds and then asks for a page-1 reload; mHandle ignores the request
                // if a load is already running.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mHandle.sendEmptyMessage(MSG_VIEW_LOADPREVPAGE);
                    }
                }, 1500);
            }
        });



        setStateSearch(STATE_INIT);

        mCurIndex = 1;
        // Shows the cached copy of page 1 at once, so the list is not empty while the network
        // reload started by onResume runs.
        String info = CommonUtils.getSharePersonInfo(MerpApplication.getContext());
        if (!info.equals("") && info != null) {
            jsonUsualData(info, 1);
        }
    }

    /**
     * Colours the status bar filler and title bar from the theme flag: "1" picks theme_red, "2"
     * picks theme_green, and any other value picks lt_title_bg. A null flag or unset views leave
     * the colours as they are, and any exception falls back to lt_title_bg.
     */
    public static void changeBg() {
        String flag = CommonUtils.ThemeChange();
        if (tv != null) {
            tv.setText("找人");
        }
        if (flag != null) {
            if (mStatusBar != null && tilebar != null) {
                try {
                    String code = CommonUtils.getShareThemeCode(MerpApplication.getContext());
                    if (flag != null) {
                        if (flag.equals("1")) {
                            mStatusBar.setBackgroundResource(R.color.theme_red);
                            tilebar.setBackgroundResource(R.color.theme_red);

                        } else if (flag.equals("2")) {
                            mStatusBar.setBackgroundResource(R.color.theme_green);
                            tilebar.setBackgroundResource(R.color.theme_green);
                        } else {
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
            }
        }
    }

    private void removeContact(String strSsn, int removePosition) {
        // Marks a request as running so pull gestures cannot start a load until mHandle handles
        // the removal result.
        setRefreshState(true);
        String path = "https://proxy-test.example/erp.example/my_m4/index.php/se/save_contact4app_ajax?contactSsn=%s&dealFlg=%s&type=%s";
        // Fills the query with the contact value, the remove action and the current list type.
        String strUrl = String.format(path, strSsn, "remove", strStateSearch);
        // Boxed so the row position can travel as Message.obj to mHandle, which needs it to remove
        // the right row.
        final Integer pos = removePosition;
        HttpController.sendMerpProxyRequest(strUrl, null, new HttpController.Callback() {
            @Override
            public void getProgress(long total, long count) {

            }

            @Override
            public void callFinally() {

            }

            @Override
            public void callFailed() {
                mHandle.obtainMessage(REMOVE_DATA_FAIL, pos).sendToTarget();
            }

            @Override
            public void callError(String code, String message) {
                mHandle.obtainMessage(REMOVE_DATA_FAIL, pos).sendToTarget();
            }

            @Override
            public void call(JSONObject respData) {
                mHandle.obtainMessage(REMOVE_DATA_SUCCESS, pos).sendToTarget();
            }
        }, true);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Non-empty stored text is shown left-aligned in the top notice layout with its second
        // line cleared. If that layout is not bound yet, the method returns before showData.
        String info = CommonUtils.getShareSearchHide(MerpApplication.getContext());
        if (info.equals("") || info == null) {
        } else {
            if (mNoticeErrorLayout == null) {
                return;
            } else {
                mNoticeErrorLayout.setErrorType(1);
                txt1.setText(info);
                txt1.setGravity(Gravity.LEFT);
                txt2.setText("");
            }
        }

        // Every resume reloads page 1 from the server.
        showData();
    }

    @Override
    protected void widgetClick(View v) {
        super.widgetClick(v);
        int id = v.getId();
        switch (id) {
            case R.id.rl_search:
                Intent intent = new Intent();
                // Opens the full search screen with fade-in and fade-out transitions.
                intent.setClass(outsideAty, SearchAllActivity.class);
                outsideAty.startActivity(intent);
                outsideAty.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                break;
            // Tapping either error view retries the page-1 load.
            case R.id.error_layout:
                showData();
                break;
            case R.id.pageerrLayout:
                showData();
                break;

        }
    }

    /**
     * Removes the row at position, so position must be a valid index in mDataUsualInfo or remove
     * throws IndexOutOfBoundsException.
     */
    private void operateUsualPage(int position, int bAdd) {
        mDataUsualInfo.remove(position);
        mAdapterUsual.setDate(mDataUsualInfo);
        mAdapterUsual.notifyDataSetChanged();
    }

    /**
     * Turns one page of response JSON into list items. It counts only this page's items: 20 items
     * show the footer so a pull-up can request page curIndex + 1, while 7 items hide it.
     */
    private void jsonUsualData(String data, int curIndex) {
        setStateSearch(STATE_USUAL);
        if (mDataUsualInfo != null && bReload) {
            mAdapterUsual.setDate(null);
            mDataUsualInfo.clear();
        }
        int dataCount = 0;
        try {
            JSONObject object = new JSONObject(data);
            // The array is read as text and parsed again; a missing key gives an empty string, so
            // no items are added.
            String strContact = object.optString("myContactList");
            if (strContact == null || strContact.equals("")) {
            } else {
                JSONArray jsonArr = new JSONArray(strContact);
                if (jsonArr.length() > 0) {
                    for (int index = 0; index < jsonArr.length(); index++) {
                        JSONObject jsonEach = (JSONObject) jsonArr.get(index);
                        SearchPersonItem item = new SearchPersonItem();
                        item.setPersonName(jsonEach.optString("USERNAME"));
                        item.setDepartName(jsonEach.optString("deptname"));
                        item.setTelNumber(jsonEach.optString("im_account"));
                        item.setSimpleTelNumber(jsonEach.optString("CONTACT_PHONE"));
                        item.setEmail(jsonEach.optString("EMAIL"));
                        item.setMyContact(jsonEach.optInt("isMyContact"));
                        item.setEmployID(jsonEach.optString("EMPLOYEE_ID"));
                        // The detail link is the converted base address with the employee id
                        // appended; onItemClick opens it.
                        String directUrl = ConfigHelper.convertUrl(Url.ADDR) + jsonEach.optString("EMPLOYEE_ID");
                        item.setDirectUrl(directUrl);
                        item.setImgUrl(jsonEach.optString("uw_weibo_head_img"));
                        item.setIsPosition(jsonEach.optString("work_position"));
                        mDataUsualInfo.add(item);
                    }
                    dataCount += jsonArr.length();
                }
            }
        } catch (JSONException e) {
            // On a parse error, items added before the failing element stay in the list, and the
            // adapter and footer are still updated below.
            e.printStackTrace();
        }

        mAdapterUsual.setDate(mDataUsualInfo);
        mAdapterUsual.notifyDataSetChanged();

        // Ends the pull-up loading state whether or not the page had items.
        mListview.DoRefreshComplete();
        if (dataCount >= PAGE_COUNT) {
            // 发现有新数据的情况下,显示footerview
            mListview.ShowFooterView(PixelHelper.getScreenHeight() + 300);
        } else {
            mListview.HideFooterView();
        }

        // A fresh page 1 scrolls back to the top.
        if (curIndex == 1) {
            mListview.setSelection(0);
        }
        mCurIndex = curIndex;
    }

    /**
     * The flag is set through the lock, so reads and writes of it do not interleave.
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


    /**
     * Requests one page of the current list type. On success, the page number travels as arg1 and
     * the JSON text as obj, so mHandle knows which page arrived.
     */
    private void getData(final int nIndex) {
        String path = "https://proxy-test.example/erp.example/my_m4/index.php/se/get_mycontact4app_ajax?__pageIndex=%d&__pageSize=%d&type=%s";
        String strUrl = String.format(path, nIndex, PAGE_COUNT, strStateSearch);
        final HttpController.Callback call = new HttpController.Callback() {
            @Override
            public void callError(String code, String retMsg) {
                mHandle.obtainMessage(GET_DATA_FAIL).sendToTarget();

            }

            @Override
            public void getProgress(long total, long count) {

            }

            @Override
            public void callFinally() {

            }

            @Override
            public void callFailed() {
                mHandle.obtainMessage(GET_DATA_FAIL).sendToTarget();

            }

            @Override
            public void call(JSONObject data) {
                String info = data.toString();
                mHandle.obtainMessage(GET_DATA_SUCCESS, nIndex, 0, info).sendToTarget();
            }
        };


        HttpController.sendMerpProxyRequest(strUrl, null, call, true);

    }

    @Override
    public void showData() {
        // Loads only once the views are bound, which mErrorLayout being non-null shows.
        if (mErrorLayout != null) {
            getInfoData();
        }


    }


    private void getInfoData() {
        // Defaults the list type to the usual state before the first request.
        if (strStateSearch.equals("")) {
            setStateSearch(STATE_USUAL);
        }
        bReload = true;
        setRefreshState(true);
        // The token is requested only while the static Url.bRequestToken flag is false. After a
        // successful request the flag is set, and later loads go straight to getData(1).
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
                    getData(1);
                }
            });

        } else {
            getData(1);
        }
    }

    /**
     * Handles every request result and pull gesture. It returns true only for an empty next-page
     * result; otherwise it returns false, which lets the Handler's own handleMessage run.
     */
    Handler mHandle = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            boolean bReturn = false;
            switch (msg.what) {

                case GET_DATA_SUCCESS: {
                    // A result that arrives while no request is marked as running is dropped.
                    if (IsRefreshing()) {
                        setRefreshState(false);
                        swipeRefreshLayout.setRefreshing(false);
                        int curIndex = msg.arg1;
                        String strData = (String) msg.obj;
                        if (strData == null) {
                            mListview.DoRefreshFailed();
                        } else {
                            if (mErrorLayout != null) {
                                mErrorLayout.dismiss();
                            }
                            // An empty body for a page beyond mCurIndex means there are no more
                            // pages, so the footer is hidden. Any other empty body counts as a
                            // failure. Both cases break out before the cache write and the parse.
                            if (strData.equals("")) {
                                if (mCurIndex < curIndex) {
                                    mListview.DoRefreshComplete();
                                    mListview.HideFooterView();
                                    bReturn = true;
                                    break;
                                } else if (mCurIndex == 0) {
                                    //啥也不用干
                                } else {
                                    mListview.DoRefreshFailed();
                                    break;
                                }

                            }
                            // Only page 1 is cached, because initData shows only the first page
                            // from the cache.
                            if (curIndex == 1) { //第一页时，写入sp
                                CommonUtils.setSharePersonInfo(MerpApplication.getContext(), strData);
                            }
                            jsonUsualData(strData, curIndex);
                        }
                    }
                    break;
                }
                case GET_DATA_FAIL: {
                    if (IsRefreshing()) {
                        setRefreshState(false);
                        swipeRefreshLayout.setRefreshing(false);
                        // Load failures clear the flag and stop both refresh indicators without
                        // changing the list.
                        mListview.DoRefreshFailed();
                    }
                    break;
                }
                case REMOVE_DATA_SUCCESS: {

                    // The row is removed locally only after the server confirms the removal, and
                    // only while the usual list type is shown.
                    if (IsRefreshing()) {
                        setRefreshState(false);

                        Integer pos = (Integer) msg.obj;
                        int position = pos.intValue();
                        if (strStateSearch.equals("usual")) {
                            operateUsualPage(position, 0);
                        }
                    }
                    break;
                }
                case REMOVE_DATA_FAIL: {

                    if (IsRefreshing()) {
                        // A failed removal only clears the flag, so the row stays in the list.
                        setRefreshState(false);
                    }

                    break;
                }

                case MSG_VIEW_LOADPREVPAGE: {
                    if (!IsRefreshing()) {
                        setRefreshState(true);
                        // A reload replaces the list with page 1.
                        bReload = true;
                        getData(1);
                    }
                    break;
                }
                case MSG_VIEW_LOADNEXTPAGE: {
                    if (!IsRefreshing()) {
                        setRefreshState(true);
                        // Appends the next page: with mCurIndex at 2, this asks for page 3.
                        bReload = false;
                        getData(mCurIndex + 1);
                    }
                    break;
                }
                default:
                    break;
            }

            return bReturn;
        }
    });

    public String getStateSearch() {
        return strStateSearch;
    }

    public void setStateSearch(String strState) {
        strStateSearch = strState;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens a contact only when the list reports the tap as a click and no row is slid open.
        // The trigger is reset to true after every tap so the next tap can count.
        if (mListview.getTriggerClick() && !SlideView.bSlideOn) {
            Object item = mAdapterUsual.getItem(position);
            if (item != null) {
                if (item instanceof SearchPersonItem) {
                    String strUrl = ((SearchPersonItem) item).getDirectUrl();
                    if (strUrl != null) {
                        // Passes the contact's detail link to ViewHandler, which shows it in a web
                        // view without the bottom bar.
                        ViewHandler.getInstance().obtainMessage(ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM, strUrl).sendToTarget();
                    }
                }
            }
        }
        mListview.setTriggerClick(true);
    }

    @Override
    // 有条目滑开时收起之前滑开的条目
    public void onSlide(View view, int status) {

        // Shrinks the row that was open before whenever a different row slides; only a slide
        // status of 2 makes this view the one tracked as open.
        if (mLastSlideViewWithStatusOn != null
                && mLastSlideViewWithStatusOn != view) {
            mLastSlideViewWithStatusOn.shrink();
        }

        if (status == 2) {
            mLastSlideViewWithStatusOn = (SlideView) view;
        }
    }
}
