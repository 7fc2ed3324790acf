package com.sina.merp.editapp;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.SDKInitializer;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.adapter.CityRvAdapter;
import com.sina.merp.adapter.ItemClickListener;
import com.sina.merp.data.CityBean;
import com.sina.merp.sub_activity.MoreAppActivity;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.recycle.MyGridLayoutManager;
import com.sina.vdun.internal.utils.ToastUtils;
import com.sina.vpn.VpnActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The right-hand catalogue of MoreAppActivity: each category's title followed by its apps in four
 * columns, with a spacer row at the end so the last category can scroll to the top. A tap opens the
 * app, or in edit mode adds it to my apps. The list, its adapter and its layout manager are static,
 * because the screen and the adapter reach them through the class.
 */
public class CityFragment extends Fragment implements CityContract.View {
    private static final int SPAN_COUNT = 4;

    public static RecyclerView recyclerView;
    public static CityRvAdapter adapter;
    public static MyGridLayoutManager gridLayoutManager;
    /**
     * Set when edit mode was entered from the catalogue; a tap in my apps then deletes.
     */
    public static boolean longClick = false;

    private CityContract.Presenter mPresenter;
    private CheckListener checkListener;
    private final ArrayList<CityBean> mList = new ArrayList<>();

    public void setCheck(CheckListener listener) {
        checkListener = listener;
    }

    @Override
    public void setPresenter(CityContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.setBackgroundColor(getResources().getColor(R.color.white));
        gridLayoutManager = new MyGridLayoutManager(getActivity(), SPAN_COUNT);
        // Titles and the closing spacer take a whole row; apps take one column.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position == mList.size() - 1 || ItemHeaderDecoration.isTitleRow(mList.get(position))) {
                    return SPAN_COUNT;
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        return recyclerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mPresenter != null) {
            mPresenter.start();
        }
    }

    @Override
    public void showCity() {
        mList.clear();
        // Row 0 is the "my apps" title, whose apps are not in the catalogue; the category strip and
        // setCounts count from the first category after it.
        List<CityBean> rows = MoreAppActivity.AppTitleList;
        for (int i = 1; i < rows.size(); i++) {
            mList.add(rows.get(i));
        }
        // The adapter draws the last row as the spacer.
        mList.add(new CityBean());
        adapter = new CityRvAdapter(getActivity(), mList, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (position < 0 || position >= mList.size() - 1) {
                    return;
                }
                CityBean bean = mList.get(position);
                if (ItemHeaderDecoration.isTitleRow(bean)) {
                    return;
                }
                if (MoreAppActivity.Modify) {
                    if (MoreAppActivity.checkSelState(bean.getId())) {
                        showSnackBar();
                    } else {
                        adapter.setRemove(position);
                        adapter.remove();
                    }
                } else {
                    openApp(bean);
                }
            }
        }, null, null);
        recyclerView.setAdapter(adapter);
        ItemHeaderDecoration decoration = new ItemHeaderDecoration(getActivity(), mList);
        decoration.setCheckListener(checkListener);
        recyclerView.addItemDecoration(decoration);
    }

    /**
     * Tells the user there is nothing to add: the catalogue is empty, or the app is already among
     * my apps.
     */
    @Override
    public void showSnackBar() {
        if (mList.size() > 1) {
            ToastUtils.show(MerpApplication.getContext(), "该应用已在我的应用中");
        } else {
            ToastUtils.show(MerpApplication.getContext(), "暂无更多应用");
        }
    }

    private void openApp(CityBean bean) {
        String url = bean.getUrl();
        if (url == null) {
            return;
        }
        if (url.contains("globalVpn")) {
            startActivity(new Intent(getActivity(), VpnActivity.class));
            getActivity().overridePendingTransition(R.anim.in_from_right_normal, R.anim.out_to_left_normal);
            return;
        }
        if (url.contains("bus")) {
            SDKInitializer.initialize(MerpApplication.getContext());
        }
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("menuList", bean.getMenu_list());
        message.setData(bundle);
        message.what = ViewHandler.BROWSER_URL_MEMU;
        ViewHandler.getInstance().sendMessage(message);
    }

    /**
     * Scrolls the catalogue so that row counts (a category title) is at the top.
     */
    public void setCounts(int counts) {
        if (recyclerView != null && gridLayoutManager != null) {
            recyclerView.stopScroll();
            gridLayoutManager.scrollToPositionWithOffset(counts, 0);
        }
    }

    /**
     * Turns the catalogue's scrolling on or off.
     */
    public void setRecyclerViewEnable(boolean enable) {
        if (gridLayoutManager != null) {
            gridLayoutManager.setScrollEnabled(enable);
        }
    }

    /**
     * Enters edit mode: the edit title bar and the my-apps grid replace the title bar and the
     * my-apps strip, and the catalogue shows its add badges.
     */
    public void modifyApp() {
        longClick = true;
        MoreAppActivity.Modify = true;
        MoreAppActivity.title_rl.setVisibility(View.GONE);
        MoreAppActivity.modify_rl.setVisibility(View.VISIBLE);
        MoreAppActivity.my_list_ll.setVisibility(View.GONE);
        MoreAppActivity.my_ll.setVisibility(View.VISIBLE);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
