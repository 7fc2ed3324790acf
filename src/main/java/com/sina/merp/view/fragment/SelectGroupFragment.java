/*
 * Shows a pull-to-refresh list of the user's groups fetched over HTTP. Pull gestures and onResume
 * start a load by setting a lock-guarded refreshing flag and calling getData. The HTTP callback
 * posts GET_DATA_SUCCESS or GET_DATA_FAIL to mHandle, with the requested page index in arg1. The
 * success branch parses the "myGrp" JSON array into mDataInfo, hands it to the adapter and decides
 * whether the list footer is shown. The flag stops a second load from starting while one is
 * pending, and makes the handler drop any reply that arrives after the flag has been cleared.
 */
package com.sina.merp.view.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.adapter.SelectGroupAdapter;
import com.sina.merp.data.SelectGroupItem;
import com.sina.merp.helper.PixelHelper;
import com.sina.merp.helper.ResourceHelper;
import com.sina.merp.view.widget.common.EmptyLayout;
import com.sina.merp.view.widget.common.RefreshListView;
import com.sina.merp.view.widget.web.logical.HttpController;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;

public class SelectGroupFragment extends TitleBarFragment implements
        AdapterView.OnItemClickListener {

    @BindView(id = R.id.select_group_list)
    private RefreshListView mListview;
    private SelectGroupAdapter mAdapter;
    ArrayList<SelectGroupItem> mDataInfo = new ArrayList<SelectGroupItem>();

    @BindView(id = R.id.error_layout, click = true)
    protected EmptyLayout mErrorLayout;

    /**
     * Page index of the last applied reply. initWidget resets it to 0, and a successful reply sets
     * it from arg1, which the next-page pull then increments.
     */
    private int mCurIndex = 1;
    /**
     * Written by getData and read when callback.call builds its message. Volatile makes that write
     * visible if the callback runs on another thread.
     */
    private volatile int mReqIndex = 1;
    /**
     * Once a reply holds at least this many groups, the footer is shown instead of hidden.
     */
    private static final int PAGE_COUNT = 20;

    private static final int GET_DATA_SUCCESS = 1;
    private static final int GET_DATA_FAIL = 2;
    private static final int MSG_VIEW_LOADPREVPAGE = 3;

    private static final int MSG_VIEW_LOADNEXTPAGE = 4;

    /**
     * True from the moment a load is requested until its success or failure message is handled. It
     * is only read or written while m_lockRefreshState is held.
     */
    private boolean m_bIsRefreshing = false;
    private ReentrantLock m_lockRefreshState = new ReentrantLock();

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container,
                                Bundle bundle) {
        return View.inflate(getActivity(), R.layout.layout_select_group, null);
    }

    @Override
    protected void setActionBarRes(ActionBarRes actionBarRes) {
        actionBarRes.title = getString(R.string.title_group_select);
        actionBarRes.backImageId = R.mipmap.lt_button_back;
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        outsideAty.finish();
        outsideAty.overridePendingTransition(R.anim.in_from_left_normal,
                R.anim.out_to_right_normal);
    }

    @Override
    protected void initWidget(View parentView) {
        super.initWidget(parentView);
        mAdapter = new SelectGroupAdapter(getActivity(), null);
        mListview.setAdapter(mAdapter);

        mListview.setPullLoadMore(getActivity().getResources().getString(
                R.string.str_pull_load_nextpage));
        mListview.setReleaseLoadMore(getActivity().getResources().getString(
                R.string.str_release_load_nextpage));
        mListview.setLoadingMore(getActivity().getResources().getString(
                R.string.str_loading_nextpage));

        mListview.setFlingTriggerRefresh(false);
        mListview.setOnItemClickListener(this);

        mListview.setonRefreshListener(new RefreshListView.OnRefreshListener() {
            public void onPullDownRefresh() {
                mHandle.sendEmptyMessage(MSG_VIEW_LOADPREVPAGE);
            }

            public void onPullUpRefresh() {
                mHandle.sendEmptyMessage(MSG_VIEW_LOADNEXTPAGE);
            }
        });

        // Starting at 0 means a first reply for page 1 passes the mCurIndex < arg1 test when it
        // carries no groups. It then takes the "no more" path instead of reporting a failure.
        mCurIndex = 0;

    }

    /**
     * Callback-style handler bound to the looper of the thread that builds the fragment. Each
     * request and each HTTP reply funnels through here, so list and adapter updates happen on that
     * thread. Returning true, which only the empty "no more" path does, tells the Handler that the
     * message was handled.
     */
    Handler mHandle = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            boolean bnomore = false;
            switch (msg.what) {
                case MSG_VIEW_LOADPREVPAGE:
                    // A pull that arrives while a load is pending is ignored, so at most one
                    // request is outstanding.
                    if (!IsRefreshing()) {
                        setRefreshState(true);
                        getData(1);
                    }
                    break;
                case MSG_VIEW_LOADNEXTPAGE:
                    if (!IsRefreshing()) {
                        setRefreshState(true);
                        getData(mCurIndex + 1);
                    }
                    break;
                case GET_DATA_SUCCESS:
                    // A reply that arrives after the flag is already cleared, for example after a
                    // failure message, is discarded.
                    if (!IsRefreshing()) {
                        break;
                    }
                    setRefreshState(false);
                    String info = (String) msg.obj;
                    if (info == null) {
                        mListview.DoRefreshFailed();
                        break;
                    }
                    // json rebuilds mDataInfo from scratch, so each reply replaces the list rather
                    // than appending a page to it.
                    json(info);
                    mErrorLayout.dismiss();
                    // Empty result: if the reply is for a page beyond mCurIndex (say mCurIndex 2,
                    // arg1 3), the list just stops offering more. Otherwise an empty reply for a
                    // later page counts as a failure, and when mCurIndex is 0 the empty list is
                    // shown.
                    if (mDataInfo.size() <= 0) {
                        if (mCurIndex < msg.arg1) {
                            mListview.DoRefreshComplete();
                            mListview.HideFooterView();
                            bnomore = true;
                            break;
                        }

                        if (mCurIndex != 0) {
                            mListview.DoRefreshFailed();
                            break;
                        }
                    }
                    mAdapter.setDate(mDataInfo);
                    mAdapter.notifyDataSetChanged();

                    mListview.DoRefreshComplete();
                    int nSize = mDataInfo == null ? 0 : mDataInfo.size();
                    // The footer height is screen height minus screen width times the configured
                    // ratio, rounded by adding 0.5 before the int cast. For example, 1920 - 1080 *
                    // 0.5 + 0.5 = 1380.5, which becomes 1380.
                    if (nSize >= PAGE_COUNT) {
                        float fRatio = ResourceHelper.getFloat(MerpApplication.getContext().getResources(),
                                R.string.float_bottom_height_ratio);
                        mListview.ShowFooterView((int) (PixelHelper.getScreenHeight() - PixelHelper.getScreenWidth() * fRatio + 0.5f));
                    } else {
                        mListview.HideFooterView();
                    }
                    // mCurIndex is only advanced here, after a non-empty or first-page reply has
                    // been applied.
                    mCurIndex = msg.arg1;
                    break;

                case GET_DATA_FAIL:
                    if (!IsRefreshing()) {
                        break;
                    }
                    setRefreshState(false);
                    mListview.DoRefreshFailed();
                    mErrorLayout.setErrorType(1);
                    break;
                default:
                    break;
            }
            return bnomore;
        }
    });

    @Override
    public void onResume() {
        super.onResume();
        showData();
    }

    @Override
    public void showData() {
        // mErrorLayout is null until the view is bound, so an early showData does nothing.
        if (mErrorLayout != null) {
            setRefreshState(true);
            getData(1);
        }
    }

    private void setRefreshState(boolean bIsRefreshing) {
        m_lockRefreshState.lock();
        m_bIsRefreshing = bIsRefreshing;
        m_lockRefreshState.unlock();

    }

    private boolean IsRefreshing() {
        m_lockRefreshState.lock();
        boolean bRefreshing = m_bIsRefreshing;
        m_lockRefreshState.unlock();
        return bRefreshing;
    }

    /**
     * The index is only recorded for the reply message; the request itself does not depend on it.
     * The error layout switches to type 2 whenever no groups are shown yet or it is already
     * visible.
     */
    public void getData(int index) {
        mReqIndex = index;

        if (mErrorLayout.getVisibility() == View.VISIBLE || mDataInfo == null
                || mDataInfo.isEmpty()) {
            mErrorLayout.setErrorType(2);
        }


        String strurl = "https://proxytest.example/erp.example/my_m4/index.php/im/chatV2/get_mygrp4app_ajax";
        HttpController.sendMerpProxyRequest(strurl, null, callback, true);
    }

    /**
     * Both error paths post the same failure message. Success reads mReqIndex when the reply
     * arrives, so it carries the index of the most recent getData call.
     */
    HttpController.Callback callback = new HttpController.Callback() {

        @Override
        public void getProgress(long total, long current) {

        }

        @Override
        public void callFinally() {
        }

        @Override
        public void callError(String type, String ret) {
            mHandle.obtainMessage(GET_DATA_FAIL, null).sendToTarget();
        }

        @Override
        public void callFailed() {
            mHandle.obtainMessage(GET_DATA_FAIL, null).sendToTarget();
        }

        @Override
        public void call(JSONObject response) {

            String strData = response.toString();

            mHandle.obtainMessage(GET_DATA_SUCCESS, mReqIndex, 0, strData).sendToTarget();
        }

    };
    /**
     * Clears the adapter and list before parsing. A JSONException part-way through leaves the
     * groups parsed up to that point. optString does not return null for a missing key; in that
     * case the JSONArray constructor throws and the catch leaves the list empty.
     */
    private void json(String strData) {
        if (mDataInfo != null) {
            mAdapter.setDate(null);
            mDataInfo.clear();
        }
        try {
            JSONObject json = new JSONObject(strData);
            String strInfo = json.optString("myGrp");
            if (strInfo != null) {
                JSONArray statuses = new JSONArray(strInfo);
                if (statuses.length() > 0) {
                    int sz = statuses.length();
                    for (int i = 0; i < sz; i++) {

                        // getString throws on a missing id, name or avatar, and that ends parsing
                        // for the remaining entries.
                        JSONObject groupJson = (JSONObject) statuses.get(i);
                        SelectGroupItem item = new SelectGroupItem();

                        item.setGroupId(groupJson.getString("id"));

                        // fall back to the system name when the group has no name
                        String name = groupJson.getString("name");
                        if  (name.equals(""))
                        {
                            // If name is empty, a missing system_name also throws here.
                            String system_name = groupJson.getString("system_name");
                            item.setGroupName(system_name);
                        }else {
                            item.setGroupName(name);
                        }

                        String strimg_url = groupJson.getString("avatar");
                        item.setImgUrl(strimg_url);


                        mDataInfo.add(item);

                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void widgetClick(View v) {
        switch (v.getId()) {
            // Tapping the error layout retries from page 1 and sets the refreshing flag, just as a
            // pull-down does.
            case R.id.error_layout:
                setRefreshState(true);
                getData(1);
                break;
        }
    }

    public void onItemClick(AdapterView<?> adapterView, View arg1, int i,
                            long arg3) {

        SelectGroupItem item = (SelectGroupItem) adapterView.getAdapter().getItem(i);

    }

}
