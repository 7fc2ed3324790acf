/*
 * Runs the screen where the user views and edits their "my apps" list and browses the rest of the
 * app catalogue, grouped by category. On start it renders the catalogue JSON cached in shared
 * preferences, or fetches it from the server when there is no cache. Parsing sends the first
 * category to AppList, which feeds the draggable grid and the horizontal strip, and sends the
 * other categories to the tab strip and a CityFragment. Network callbacks reach the UI only
 * through mHandler. Drags and removals change AppList locally first, and leaving edit mode through
 * exChange(false) then saves the whole order in one request. State is shared through static fields
 * such as AppList and Modify, and a save must finish before the screen may close.
 */
package com.sina.merp.sub_activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.baidu.mapapi.SDKInitializer;
import com.sina.merp.MerpApplication;
import com.sina.merp.MoreActivity;
import com.sina.merp.OtherAppManager;
import com.sina.merp.R;
import com.sina.merp.adapter.HeadRvAdapter;
import com.sina.merp.adapter.ItemClickListener;
import com.sina.merp.adapter.MyRecyclerAdapter;
import com.sina.merp.adapter.ProvinceRvAdapter;
import com.sina.merp.adapter.RecentAppAdapter;
import com.sina.merp.config.Url;
import com.sina.merp.data.CityBean;
import com.sina.merp.data.DataController;
import com.sina.merp.data.HeaderBean;
import com.sina.merp.editapp.CheckListener;
import com.sina.merp.editapp.CityFragment;
import com.sina.merp.editapp.CityPresenter;
import com.sina.merp.editapp.ItemHeaderDecoration;
import com.sina.merp.editapp.MyDividerItemDecoration;
import com.sina.merp.eventbus.HomeEventBus;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.utils.NetworkUtil;
import com.sina.merp.utils.SystemBarTintManager;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.vdun.controller.VDunNetController;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.common.DragGridView;
import com.sina.merp.view.widget.common.EmptyLayout;
import com.sina.merp.view.widget.lock.LockController;
import com.sina.merp.view.widget.lock.LockWidget;
import com.sina.merp.view.widget.recycle.MyGridLayoutManager;
import com.sina.merp.view.widget.web.logical.ProxyController;
import com.sina.vdun.internal.utils.ToastUtils;
import com.sina.vpn.VpnActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreAppActivity extends AppCompatActivity implements CheckListener {
    private RelativeLayout titlebar;
    public static RelativeLayout title_rl;
    public static LinearLayout my_ll;
    public static LinearLayout my_list_ll;
    public static RelativeLayout modify_rl;
    public List<String[]> citylist;
    public static TextView modify;
    private EmptyLayout emptyLayout;
    private DragGridView mUserGv;
    private TextView modifyTxt;
    public static MyRecyclerAdapter myAppAdapter;
    private RelativeLayout rl_search;
    private Vibrator mVibrator;
    public static AppBarLayout appBarLayout;
    private boolean bDraging = false;
    /**
     * Edit-mode flag shared with the adapters and the fragment. exChange sets it, and the remove,
     * click and close paths check it before they change the list or ask to save.
     */
    public static boolean Modify = false;
    private GridLayoutManager gridLayoutManager;
    private static RecyclerView recycleview;
    private LinearLayoutManager manager;
    private CityFragment cityFragment;
    private HeadRvAdapter headRvAdapter;
    public ProvinceRvAdapter adapter;
    private ImageView titlebar_img_back;
    private ImageView modify_titlebar_img_back;
    /**
     * The what codes of mHandler. Each network or timer path posts exactly one of these, and
     * handleMessage switches on them.
     */
    private final int MSG_HOMEVIEW_RESETLIST = 20;
    private final int MSG_HOMEVIEW_GETINFO_FINISHED = 21;
    private final int MSG_HOMEVIEW_GETINFO_FAILED = 22;
    private final int MSG_HOMEVIEW_CACHE = 23;
    private final int MSG_HOMEVIEW_OPERATE_SUCCESS = 24;
    private final int MSG_HOMEVIEW_OPERATE_FAIL = 25;
    private final int READ_DB = 26;
    private final int SAVE_DB = 27;
    private final int MSG_HOMEVIEW_FLAG_SUCCESS = 28;
    private final int MSG_HOMEVIEW_FLAG_FAIL = 29;

    /**
     * Set only when the user confirms removing the last remaining app. While it is true,
     * operateInfoData sends an empty setting array, and the success handler refetches the
     * defaults.
     */
    private boolean deleteLast = false;
    private int mposition;
    /**
     * False between sending a save request and getting its reply. closeActivity refuses to finish
     * while it is false, so a save in flight is not cut off.
     */
    private boolean goback = true;
    /**
     * Grid position where the current drag began. finishMove compares it with the drop position so
     * that a drop back in place is ignored.
     */
    private static int posCur = -1;
    private static RecentAppAdapter mUserAdapter;
    /**
     * Flat list for the right-hand pane. Each category adds a title bean, type id "99", and each
     * category after the first also adds its apps, in JSON order.
     */
    public static List<CityBean> AppTitleList = new ArrayList<>();
    /**
     * The user's own apps, taken from the first JSON category. It is static, so it outlives an
     * activity instance, and loadStorageInfo replaces it with a fresh list on each start.
     */
    public static ArrayList<CityBean> AppList = new ArrayList<>();
    /**
     * Sum of four view heights. It is written from runnables posted to the UI thread, so it is
     * volatile.
     */
    static volatile int height = 0;
    private RecyclerView my_app_hz;
    private Button more_btn;
    private RelativeLayout my_list_rl;
    private Button edit;
    /**
     * Cleared when the selected category is the last one in headerlist, and set again for any
     * other category.
     */
    public static boolean upScroll = true;
    private boolean m_bIsRefreshing = false;
    private CityBean cityInfo;
    private List<HeaderBean> list = new ArrayList<>();
    /**
     * Names of the categories after the first one, used as the tab labels. Index i here matches
     * index i in tagList.
     */
    private List<String> headerlist = new ArrayList<>();
    /**
     * App count per category after the first one, stored as strings. startMove adds them up to
     * find a category's offset.
     */
    private List<String> tagList = new ArrayList<String>();

    /**
     * Bound to the looper of the thread that builds the activity, the main thread, so the network
     * callbacks funnel their results here before any view is touched.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HOMEVIEW_RESETLIST:
                    mUserAdapter.notifyDataSetChanged();
                    break;
                case MSG_HOMEVIEW_GETINFO_FINISHED: {
                    try {
                        JSONArray jsonArr = null;
                        String listInfo = (String) msg.obj;
                        Log.i("info", "listinfo" + "=" + listInfo);
                        // The response is an object whose "list" array holds one entry per
                        // category. If that key is missing or the JSON is bad, the catch below
                        // only closes the loading views.
                        jsonArr = new JSONObject(listInfo).getJSONArray("list");
                        if (AppList != null) {
                            AppList.clear();
                        } else {
                            AppList = new ArrayList<CityBean>();
                        }
                        initData1(jsonArr.toString());
                        // The same array is cached as "appMoreInfo", and the next onCreate renders
                        // it through loadStorageInfo without a request.
                        SharedPreferences data = DataController.getSharedPreferences(MerpApplication.getContext());
                        SharedPreferences.Editor editor = data.edit();
                        editor.putString("appMoreInfo", jsonArr.toString());
                        editor.putString("haveCache", "yes");
                        editor.commit();
                        if (emptyLayout != null) {
                            emptyLayout.dismiss();
                        }
                        // On success both loading indicators are closed only after the new data is in place.
                        if (materialDialog != null) {
                            materialDialog.dismiss();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (emptyLayout != null) {
                            emptyLayout.dismiss();
                        }
                        if (materialDialog != null) {
                            materialDialog.dismiss();
                        }
                    }
                    break;
                }
                case MSG_HOMEVIEW_GETINFO_FAILED:
                    emptyLayout.setErrorType(1);
                    ToastUtils.show(MerpApplication.getContext(), "获取数据失败");
                    if (emptyLayout != null) {
                        emptyLayout.dismiss();
                    }
                    if (materialDialog != null) {
                        materialDialog.dismiss();
                    }
                    break;
                case MSG_HOMEVIEW_CACHE:
                    // Posted 100 ms after a drag starts, which gives the grid time to redraw the
                    // selected item before it captures its cache view.
                    mUserGv.getCacheView();
                    break;
                case MSG_HOMEVIEW_OPERATE_SUCCESS: {
                    mUserAdapter.notifyDataSetChanged();
                    // Refreshes only the cached catalogue after a save. The views keep the locally
                    // edited AppList.
                    loadMoreInfo();
                    goback = true;
                    // After the last app was deleted the server holds the defaults again: show
                    // them once the save is through, and send the next order in full.
                    if (deleteLast) {
                        deleteLast = false;
                        showHomeData();
                    }
                    // saveModify is set only by the "yes" answer in closeActivity's dialog, so the
                    // screen closes automatically only when the user asked to save and leave.
                    if (null != materialDialog && saveModify) {
                        saveModify = false;
                        EventBus.getDefault().post(new HomeEventBus(1));
                        finish();
                        overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
                    }
                    String str = "1";
                    CommonUtils.setLocalHomeFlag(MoreAppActivity.this, str);
                    break;
                }
                case MSG_HOMEVIEW_OPERATE_FAIL:
                    mUserAdapter.notifyDataSetChanged();
                    goback = true;
                    if (null != materialDialog) {
                        materialDialog.dismiss();
                        ToastUtils.show(MerpApplication.getContext(), "保存数据失败");
                    }
                    break;
                case MSG_HOMEVIEW_FLAG_SUCCESS: {
                    String flag = (String) msg.obj;
                    String netFlag = CommonUtils.getNetHomeFlag(MoreAppActivity.this);
                    // An unchanged, non-empty flag means the cached catalogue is still current and
                    // is rendered from storage. Any other flag is stored and a fresh fetch is
                    // made.
                    if (flag.equals(netFlag) && !flag.equals("")) {
                        CommonUtils.setNetHomeFlag(MoreAppActivity.this, flag);
                        SharedPreferences data = DataController.getSharedPreferences(MerpApplication.getContext());
                        loadStorageInfo(data);
                    } else {
                        CommonUtils.setNetHomeFlag(MoreAppActivity.this, flag);
                        showHomeData();
                    }
                    break;
                }
                case MSG_HOMEVIEW_FLAG_FAIL:
                    showHomeData();
                    break;
                default:
                    break;
            }
            return true;
        }
    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so these calls come before
        // setContentView. NavigationBar also runs before super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        NavigationBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_app);
        OtherAppManager.create().addActivity(this);
        initView();
        SharedPreferences data = DataController.getSharedPreferences(MerpApplication.getContext());
        // Renders the cached catalogue if there is one, and otherwise shows the empty layout and
        // fetches from the server.
        loadStorageInfo(data);
    }

    //设置沉浸式效果
    protected void NavigationBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            String homeFlag = CommonUtils.ThemeChange();
            if (homeFlag != null) {
                String themecode = CommonUtils.getShareThemeCode(MerpApplication.getContext());
                if (homeFlag != null) {
                    if (homeFlag.equals("1")) {
                        tintManager.setStatusBarTintResource(R.color.theme_red);
                    } else if (homeFlag.equals("2")) {
                        tintManager.setStatusBarTintResource(R.color.theme_green);
                    } else {
                        tintManager.setStatusBarTintResource(R.color.lt_title_bg);
                    }
                } else {
                    tintManager.setStatusBarTintResource(R.color.lt_title_bg);
                }

            } else {
                tintManager.setStatusBarTintResource(R.color.lt_title_bg);
            }
        }
    }

    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // onPause and onStop both save the lock timer, so the values from the later onStop
        // overwrite those from onPause.
        SharedPreferences sp = DataController.getSharedPreferences(MerpApplication.getContext());
        SharedPreferences.Editor editor = sp.edit();// 初始化sp并编辑
        editor.putLong("RUN_TIME", System.currentTimeMillis());// 存储锁屏时间
        editor.putLong("REMAIN_TIME", LockWidget.getInstance().getMillsecond());// 存储剩时间
        editor.commit();// 提交保存
        LockController.markActivityStop();
        super.onPause();
    }

    @Override
    protected void onStop() {
        SharedPreferences sp = DataController.getSharedPreferences(MerpApplication.getContext());
        SharedPreferences.Editor editor = sp.edit();// 初始化sp并编辑
        editor.putLong("RUN_TIME", System.currentTimeMillis());// 存储锁屏时间
        editor.putLong("REMAIN_TIME", LockWidget.getInstance().getMillsecond());// 存储剩时间
        editor.commit();// 提交保存
        LockController.markActivityStop();
        super.onStop();
    }

    /**
     * Rebuilds every list from one catalogue JSON array and rebinds all adapters. Example with
     * categories A (3 apps), B (2) and C (4): AppList gets A's 3 apps, headerlist is [B, C],
     * tagList is ["2", "4"], and AppTitleList is [A title, B title, b1, b2, C title, c1 to c4].
     */
    private void initData1(String strlist) {
        if (list == null) {
            SharedPreferences data = DataController.getSharedPreferences(MerpApplication.getContext());
            strlist = data.getString("appMoreInfo", "default");
        }
        try {
            // Clears all four lists before parsing, so a repeat call replaces the data instead of
            // appending to it.
            if (recycleview != null) {
                recycleview.removeAllViews();
            }
            if (headerlist != null) {
                headerlist.clear();
            }
            if (AppTitleList != null) {
                AppTitleList.clear();
            }
            if (tagList != null) {
                tagList.clear();
            }
            if (AppList != null) {
                AppList.clear();
            }
            JSONArray jsonArr = new JSONArray(strlist);
            for (int index = 0; index < jsonArr.length(); index++) {
                JSONObject jsonEach = (JSONObject) jsonArr.get(index);
                String type_name = jsonEach.optString("type_name");
                // The first category holds the user's own apps, so it gets no tab and no count
                // entry.
                if (index > 0) {
                    headerlist.add(type_name);
                }
                if (type_name.equals("我的应用")) {
                    type_name = type_name + "  （长按应用拖动排序）";
                }
                CityBean headInfo = new CityBean();
                headInfo.setName(type_name);
                headInfo.setType_id("99");
                headInfo.setTitle(true);
                headInfo.setTag(type_name);
                AppTitleList.add(headInfo);
                JSONArray list = jsonEach.optJSONArray("list");
                if (index > 0) {
                    // Inserts at index - 1, so tagList stays aligned with headerlist, which also
                    // skips index 0.
                    tagList.add(index - 1, String.valueOf(list.length()));
                }
                for (int i = 0; i < list.length(); i++) {
                    JSONObject jsonEach1 = (JSONObject) list.get(i);
                    String Id = jsonEach1.optString("tal_id");
                    String Name = jsonEach1.optString("tal_name");
                    String Img_Url = jsonEach1.optString("tal_picurl");
                    String Url = jsonEach1.optString("tal_url");
                    String Type_Id = jsonEach1.optString("type_id");
                    String Type_Name = jsonEach1.optString("type_name");
                    // Passing null as the fallback keeps a missing right_menu null rather than
                    // turning it into an empty string.
                    String Menu_List = jsonEach1.optString("right_menu", null);
                    int IsNew = jsonEach1.optInt("isnew");
                    CityBean homeInfo = new CityBean();
                    homeInfo.setId(Id);
                    homeInfo.setName(Name);
                    homeInfo.setImg_ur(Img_Url);
                    homeInfo.setUrl(Url);
                    homeInfo.setIsNew(IsNew);
                    homeInfo.setType_id(Type_Id);
                    homeInfo.setMenu_list(Menu_List);
                    homeInfo.setType_name(Type_Name);
                    homeInfo.setType("0");
                    if (index > 0) {
                        AppTitleList.add(homeInfo);
                    }
                    if (index == 0) {
                        AppList.add(homeInfo);
                    }
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();

        }
        // Tapping a tab saves its index, scrolls the fragment to that category through startMove,
        // and then centres the tab.
        adapter = new ProvinceRvAdapter(this, headerlist, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                mposition = position;
                startMove(position, true);
                Log.i(">>>>>>", "position:" + position);
                moveToCenter(position);
            }
        });
        recycleview.setAdapter(adapter);
        addRightData();
        // A new fragment replaces the previous one on each call, and the presenter is attached to
        // that newest instance.
        new CityPresenter(cityFragment);
        //mUserGv的显示
        mUserAdapter.setData(AppList);
        mUserAdapter.notifyDataSetChanged();
        myAppAdapter = new MyRecyclerAdapter(this, AppList);
        my_app_hz.setAdapter(myAppAdapter);
        myAppAdapter.notifyDataSetChanged();
        // The "more" button shows above five apps and is otherwise hidden, as in notifyDataSetChanged.
        if (AppList.size() > 5) {
            more_btn.setVisibility(View.VISIBLE);
        } else {
            more_btn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Linear scan of AppList by id. It returns true when the app is already among the user's own
     * apps, and false for an empty list.
     */
    public static boolean checkSelState(String Id) {
        for (int i = 0; i < AppList.size(); i++) {
            if (AppList.get(i).getId().equals(Id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scrolls the horizontal tab strip so the tapped tab's left edge moves to the middle. Example:
     * child left 600 in a 720-wide strip gives x = 600 - 360 = 240. It acts only when the tab is
     * visible and is not the first visible child, where itemPosition > 0.
     */
    public void moveToCenter(int position) {
        Log.i(">>>>>>>>>", position - manager.findFirstVisibleItemPosition() + "eeeee");
        int itemPosition = position - manager.findFirstVisibleItemPosition();
        if (itemPosition > 0 && itemPosition < manager.getChildCount()) {
            View child = recycleview.getChildAt(position - manager.findFirstVisibleItemPosition());
            Log.i("<<<<<<", position - manager.findFirstVisibleItemPosition() + "");
            int x = child.getLeft() - recycleview.getWidth() / 2;
            int y = child.getTop() - recycleview.getHeight() / 2;
            Log.i("<<<<<<", child.getTop() + "ssssss");
            Log.i("<<<<<<", y + "");
            recycleview.smoothScrollBy(x, 0);
        }
    }

    /**
     * Adds up the app counts of all earlier categories. Example: position 2 with tagList ["2",
     * "4"] gives 6, and the fragment gets 6 + 2 = 8, one extra for each earlier category's header.
     * When isLeft is false, it instead sets the current tag on the header decoration.
     */
    private void startMove(int position, boolean isLeft) {
        int counts = 0;
        for (int i = 0; i < position; i++) {
            String s = tagList.get(i);
            counts += Integer.parseInt(tagList.get(i));
        }

        if (isLeft) {
            cityFragment.setCounts(counts + position);
        } else {
            ItemHeaderDecoration.setCurrentTag(String.valueOf(position));
        }
        adapter.setClickPositon(position);
    }

    /**
     * Commits a new CityFragment into fl_right, registered with this activity as its
     * CheckListener. commitAllowingStateLoss lets the commit go through even after state has been
     * saved.
     */
    private void addRightData() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        cityFragment = new CityFragment();
        cityFragment.setCheck(this);
        ft.replace(R.id.fl_right, cityFragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * Each runnable runs later on the UI thread, and the first one resets height before the others
     * add to it. The return value is read at once, so it holds whatever height the last finished
     * set of runnables left.
     */
    public int getOtherHeight() {
        title_rl.post(new Runnable() {
            @Override
            public void run() {
                height = title_rl.getHeight();
            }
        });
        modify_rl.post(new Runnable() {
            @Override
            public void run() {
                height += modify_rl.getHeight();
            }
        });
        my_ll.post(new Runnable() {
            @Override
            public void run() {
                height += my_ll.getHeight();
            }
        });
        recycleview.post(new Runnable() {
            @Override
            public void run() {
                height += recycleview.getHeight();
            }

        });
        Log.i("APPLISTheight", String.valueOf(height));
        return height;
    }
    private MaterialDialog materialDialog;
    private TextView tv_my_line;

    private void initView() {
        citylist = new ArrayList<>();
        // citylist gets a single fixed row of seven names. No other method here reads it.
        citylist.add(new String[]{"深圳", "东莞", "广州", "韶关", "汕头", "肇庆", "惠州"});
        titlebar = (RelativeLayout) findViewById(R.id.titlebar);
        tv_my_line = (TextView) findViewById(R.id.tv_my_line);
        title_rl = (RelativeLayout) findViewById(R.id.titlebar);
        modify_rl = (RelativeLayout) findViewById(R.id.modity_titlebar);
        rl_search = (RelativeLayout) findViewById(R.id.rl_search);
        my_ll = (LinearLayout) findViewById(R.id.my_ll);
        my_list_ll = (LinearLayout) findViewById(R.id.my_list_ll);
        mUserGv = (DragGridView) findViewById(R.id.userGridView);
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        recycleview = (RecyclerView) findViewById(R.id.rv_left);
        emptyLayout = (EmptyLayout) findViewById(R.id.error_layout);
        rl_search = (RelativeLayout) findViewById(R.id.rl_search);
        modify = (TextView) findViewById(R.id.modify);
        titlebar_img_back = (ImageView) findViewById(R.id.titlebar_img_back);
        modify_titlebar_img_back = (ImageView) findViewById(R.id.modify_titlebar_img_back);
        // Colours the normal title bar the same way NavigationBar tints the status bar.
        String homeFlag = CommonUtils.ThemeChange();
        if (homeFlag != null && titlebar != null) {
            String themecode = CommonUtils.getShareThemeCode(MerpApplication.getContext());
            if (homeFlag != null) {
                if (homeFlag.equals("1")) {
                    titlebar.setBackgroundResource(R.color.theme_red);
                } else if (homeFlag.equals("2")) {
                    titlebar.setBackgroundResource(R.color.theme_green);
                } else {
                    titlebar.setBackgroundResource(R.color.lt_title_bg);
                }
            } else {
                if (titlebar != null) {
                    titlebar.setBackgroundResource(R.color.lt_title_bg);
                }

            }

        }
        modify_titlebar_img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
        my_app_hz = (RecyclerView) findViewById(R.id.my_app_hz);
        more_btn = (Button) findViewById(R.id.more_btn);
        my_list_rl = (RelativeLayout) findViewById(R.id.my_list_rl);
        edit = (Button) findViewById(R.id.edit_btn);
        findViewById(R.id.my_app_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of these three listeners calls modifyApp on a newly created CityFragment,
                // not on the one committed in addRightData.
                new CityFragment().modifyApp();
            }
        });
        //my_app_hz编辑

        my_app_hz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CityFragment().modifyApp();
            }
        });
        more_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CityFragment().modifyApp();
            }
        });


        titlebar_img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
        //编辑
        modify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any pending save-and-close or discard-and-close request is cleared, and
                // exChange(false) then saves the current order and leaves edit mode.
                saveModify = false;
                cancleModify = false;
                if (!Modify) {
                    exChange(false);
                } else {
                    my_list_ll.setVisibility(View.VISIBLE);
                    my_ll.setVisibility(View.GONE);
                    exChange(false);
                }
            }
        });
        //搜索框
        rl_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The "back" extra of "-1" is passed to SearchAppActivity as it stands.
                intent.putExtra("back", "-1");
                intent.setClass(MoreAppActivity.this, SearchAppActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right_normal, R.anim.out_to_left_normal);
            }
        });
        // A 6-column grid with scrolling turned off, where each app takes one cell, so the strip
        // shows all apps in fixed rows.
        final MyGridLayoutManager myAppManager = new MyGridLayoutManager(this, 6);
        myAppManager.setScrollEnabled(false);
        myAppManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        my_app_hz.setLayoutManager(myAppManager);
        manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recycleview.setLayoutManager(manager);
        recycleview.setItemAnimator(new DefaultItemAnimator());
        recycleview.addItemDecoration(new MyDividerItemDecoration(this));

        mUserGv.setNumColumns(4);
        mUserGv.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mUserGv.setGravity(Gravity.CENTER);
        // Removal works only in edit mode. Removing the last app asks for confirmation first,
        // because the server then restores its default set.
        RecentAppAdapter.onRemoveItemListener onRemoveItemListener = new RecentAppAdapter.onRemoveItemListener() {
            @Override
            public void onRemove(String selId, final int pos) {
                if (Modify) {
                    if (AppList.size() == 1) {
                        new MaterialDialog.Builder(MoreAppActivity.this)
                                .backgroundColor(MoreAppActivity.this.getResources().getColor(R.color.white))
                                .contentColor(MoreAppActivity.this.getResources().getColor(R.color.lt_setting_text_bk_color))
                                .buttonRippleColor(Color.parseColor("#FFF0F0F0"))
                                .titleColor(MoreAppActivity.this.getResources().getColor(R.color.lt_setting_text_bk_color))
                                .cancelable(true).title("提示").content("删除后我的应用将恢复成默认的11个应用")
                                .positiveText("删除").onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // The progress dialog is kept in materialDialog so that the save
                                // reply handlers can close it or finish the screen.
                                materialDialog = new MaterialDialog.Builder(MoreAppActivity.this)
                                        .backgroundColor(MoreAppActivity.this.getResources().getColor(R.color.white))
                                        .contentColor(MoreAppActivity.this.getResources().getColor(R.color.lt_setting_text_bk_color))
                                        .widgetColor(MoreAppActivity.this.getResources().getColor(R.color.loading_progress_color))
                                        .content("请求中...").progress(true, 0)
                                        .progressIndeterminateStyle(false).show();
                                deleteLast = true;
                                // exChange(false) runs before ModifyApp removes the item. With
                                // deleteLast set, the request carries an empty setting array
                                // either way.
                                exChange(false);
                                ModifyApp(pos, "delete");
                            }
                        }).negativeText("取消").onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                deleteLast = false;
                                dialog.dismiss();
                            }
                        }).show();
                    } else {
                        // Removing any app but the last changes only the local list. The server
                        // learns of it at the next exChange(false).
                        deleteLast = false;
                        ModifyApp(pos, "delete");
                    }
                }
            }
        };
        RecentAppAdapter.onClickItemListener onClickItemListener = new RecentAppAdapter.onClickItemListener() {
            @Override
            public void onClick(final int selId) {
                // A normal tap opens the app. While the fragment is in long-click mode, a tap
                // instead acts like the remove path above.
                if (!CityFragment.longClick) {
                    if (selId >= 0) {
                        CityBean selInfo = AppList.get(selId);
                        if (selInfo.isbCanDelete()) {
                            String url = selInfo.getUrl();
                            String menuList = selInfo.getMenu_list();
                            // URLs containing "globalVpn" open VpnActivity directly. URLs
                            // containing "bus" first initialise the Baidu map SDK. All other URLs,
                            // and bus ones too, go to ViewHandler as a BROWSER_URL_MEMU message
                            // with the URL and menu list.
                            if (url.contains("globalVpn")) {
                                Intent intent = new Intent(MoreAppActivity.this, VpnActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.in_from_right_normal, R.anim.out_to_left_normal);
                            } else {
                                if (url.contains("bus")) {
                                    SDKInitializer.initialize(MerpApplication.getContext());
                                } else if (url.contains("cloudShare")) {
                                }
                                Message message = new Message();
                                Bundle bundle = new Bundle();
                                bundle.putString("url", url);
                                bundle.putString("menuList", menuList);
                                message.setData(bundle);
                                message.what = ViewHandler.BROWSER_URL_MEMU;
                                ViewHandler.getInstance().sendMessage(message);
                            }
                        } else {
                            // An item that is not deletable opens MoreActivity for a result, with
                            // request code 0.
                            Intent intent = new Intent(MoreAppActivity.this, MoreActivity.class);
                            startActivityForResult(intent, 0);
                            overridePendingTransition(R.anim.in_from_right_normal, R.anim.out_to_left_normal);
                        }
                    }
                } else {
                    if (Modify) {
                        if (AppList.size() == 1) {
                            new MaterialDialog.Builder(MoreAppActivity.this)
                                    .backgroundColor(MoreAppActivity.this.getResources().getColor(R.color.white))
                                    .contentColor(MoreAppActivity.this.getResources().getColor(R.color.lt_setting_text_bk_color))
                                    .buttonRippleColor(Color.parseColor("#FFF0F0F0"))
                                    .titleColor(MoreAppActivity.this.getResources().getColor(R.color.lt_setting_text_bk_color))
                                    .cancelable(true).title("提示").content("删除后我的应用将恢复成默认的11个应用")
                                    .positiveText("删除").onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    materialDialog = new MaterialDialog.Builder(MoreAppActivity.this)
                                            .backgroundColor(MoreAppActivity.this.getResources().getColor(R.color.white))
                                            .contentColor(MoreAppActivity.this.getResources().getColor(R.color.lt_setting_text_bk_color))
                                            .widgetColor(MoreAppActivity.this.getResources().getColor(R.color.loading_progress_color))
                                            .content("请求中...").progress(true, 0)
                                            .progressIndeterminateStyle(false).show();
                                    deleteLast = true;
                                    exChange(false);
                                    ModifyApp(selId, "delete");
                                }
                            }).negativeText("取消").onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    deleteLast = false;
                                    dialog.dismiss();
                                }
                            }).show();
                        } else {
                            deleteLast = false;
                            ModifyApp(selId, "delete");
                        }
                    }
                }
            }
        };

        // The last argument, 2, is passed to RecentAppAdapter as it stands.
        mUserAdapter = new RecentAppAdapter(this, onClickItemListener, onRemoveItemListener, 2);
        mUserGv.setAdapter(mUserAdapter);
        mUserGv.setOnDeleteListener(new DragGridView.OnDeleteListener() {
            @Override
            public void onDelete(int position) {
            }
        });

        mUserGv.setOnMoveListener(new DragGridView.OnMoveListener() {
            @Override
            public void startMove(int selId) {
                mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                mVibrator.vibrate(50);
                exChange(true);
                bDraging = true;
                for (CityBean item : AppList) {
                    item.setbSelect(false);
                }
                CityBean selInfo = AppList.get(selId);
                selInfo.setbSelect(true);
                mUserAdapter.notifyDataSetChanged();
                posCur = selId;
                mHandler.sendEmptyMessageDelayed(MSG_HOMEVIEW_CACHE, 100);
            }

            @Override
            public void finishMove(int selId) {
                // The new order is not sent here. ModifyApp("shift") only clears the selection
                // flag of the item at the drop position, and the save happens at the next
                // exChange(false).
                if (posCur != selId && selId != -1) {
                    ModifyApp(selId, "shift");
                }
                bDraging = false;
                notifyDataSetChanged();
            }

            @Override
            public void cancleMove() {
            }
        });

    }

    protected void showHomeData() {
        // Without a network connection it only shows a toast, and the empty layout stays as it is.
        if (!NetworkUtil.isNetworkAvailable()) {
            ToastUtils.show(MerpApplication.getContext(), "网络连接异常");
        } else {
            GetHomeInfoData();
        }
    }

    private void GetHomeInfoData() {
        // Request parameters for merp/getAppMore. A TreeMap keeps the keys in sorted order. The
        // same set is built in loadMoreInfo.
        TreeMap<String, String> map = new TreeMap<>();
        map.put("username", VDunController.getEmail(MerpApplication.getContext()));
        map.put("ssn", CommonUtils.getShareNumId(MerpApplication.getContext()));
        map.put("version", "" + DataController.getCurrentVersion() + "/" + DataController.getCurrentVersionCode());
        map.put("mobile_type", "android");
        new VDunNetController(MerpApplication.getContext())
                .sendRequest("merp/getAppMore", map, new VDunNetController.Callback() {
                    @Override
                    public void call(String data) {
                        mHandler.obtainMessage(MSG_HOMEVIEW_GETINFO_FINISHED, data).sendToTarget();

                    }

                    @Override
                    public void callFailed(int nStatus, String msg) {
                        mHandler.obtainMessage(MSG_HOMEVIEW_GETINFO_FAILED, null).sendToTarget();
                    }

                    @Override
                    public void calFinally() {
                    }
                });
    }


    /**
     * exChange(true) only sets the flag and refreshes the views. exChange(false) also sends the
     * current order to the server, first fetching a proxy token once per process when
     * Url.bRequestToken is not yet set, and shows the normal title bar again. Both calls scroll
     * the lists back to the first item.
     */
    public void exChange(boolean modify) {
        Modify = modify;
        if (!Modify) {
            // Blocks closeActivity until MSG_HOMEVIEW_OPERATE_SUCCESS or MSG_HOMEVIEW_OPERATE_FAIL
            // sets goback back to true.
            goback = false;
            if (!Url.bRequestToken) {
                ProxyController.requestToken(new ProxyController.Callback() {
                    @Override
                    public void call() {
                        Url.bRequestToken = true;
                        operateInfoData("", "");
                    }

                    @Override
                    public void callFailed() {
                        mHandler.obtainMessage(MSG_HOMEVIEW_OPERATE_FAIL).sendToTarget();
                    }
                });
            } else {
                operateInfoData("", "");
            }
            title_rl.setVisibility(View.VISIBLE);
            modify_rl.setVisibility(View.GONE);
        }
        CityFragment.recyclerView.smoothScrollToPosition(0);
        recycleview.scrollBy(0, 0);
        recycleview.smoothScrollToPosition(0);
        moveToCenter(0);
        notifyDataSetChanged();
    }


    /**
     * Sends the whole AppList order as an array of one-entry objects with 1-based ranks. Example:
     * ids [a, b, c] give [{"a":"1"},{"b":"2"},{"c":"3"}]. When deleteLast is true, it sends "[]".
     */
    private void operateInfoData(String selId, String operate) {
        JSONObject obj = null;
        JSONArray array = new JSONArray();
        if (!deleteLast) {
            for (int i = 0; i < AppList.size(); i++) {
                CityBean info = AppList.get(i);
                String id = info.getId();
                int nSort = i + 1;
                obj = new JSONObject();
                try {
                    obj.put(id, nSort + "");
                } catch (JSONException e) {
                    e.printStackTrace();

                }
                array.put(obj);
            }
        }
        TreeMap<String, String> map = new TreeMap<>();
        map.put("username", VDunController.getEmail(MerpApplication.getContext()));
        map.put("setting", array.toString());
        map.put("version", "" + DataController.getCurrentVersion() + "/" + DataController.getCurrentVersionCode());
        map.put("mobile_type", "android");
        new VDunNetController(MerpApplication.getContext())
                .sendRequest("merp/editMyApp", map, new VDunNetController.Callback() {
                    @Override
                    public void call(String data) {
                        String info = data.toString();
                        mHandler.obtainMessage(MSG_HOMEVIEW_OPERATE_SUCCESS, info).sendToTarget();
                    }

                    @Override
                    public void callFailed(int nStatus, String msg) {
                        mHandler.obtainMessage(MSG_HOMEVIEW_OPERATE_FAIL).sendToTarget();
                    }

                    @Override
                    public void calFinally() {
                    }
                });
    }

    /**
     * Changes only local state. "shift" clears the item's selection flag, and "delete" removes the
     * item and refreshes the grid and the fragment. Any exception, such as an out-of-range pos, is
     * caught and the list is left as it was.
     */
    private void ModifyApp(int pos, String operate) {
        try {
            CityBean info = AppList.get(pos);
            String id = info.getId();
            if (operate.equals("shift")) {
                info.setbSelect(false);
            }
            if (operate.equals("delete")) {
                AppList.remove(pos);
                mUserAdapter.setData(AppList);
                mUserAdapter.notifyDataSetChanged();
                if (CityFragment.adapter != null) {
                    CityFragment.adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Refetches the catalogue only to update the "appMoreInfo" cache. It does not re-render, and a
     * failure is ignored.
     */
    private void loadMoreInfo() {
        TreeMap<String, String> map = new TreeMap<>();
        map.put("username", VDunController.getEmail(MerpApplication.getContext()));
        map.put("ssn", CommonUtils.getShareNumId(MerpApplication.getContext()));
        map.put("version", "" + DataController.getCurrentVersion() + "/" + DataController.getCurrentVersionCode());
        map.put("mobile_type", "android");
        new VDunNetController(MerpApplication.getContext())
                .sendRequest("merp/getAppMore", map, new VDunNetController.Callback() {
                    @Override
                    public void call(String data) {
                        try {
                            JSONArray jsonArr = null;
                            jsonArr = new JSONObject(data).optJSONArray("list");
                            SharedPreferences spdata = DataController.getSharedPreferences(MerpApplication.getContext());
                            SharedPreferences.Editor editor = spdata.edit();
                            editor.putString("appMoreInfo", jsonArr.toString());
                            editor.commit();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void callFailed(int nStatus, String msg) {
                    }

                    @Override
                    public void calFinally() {
                    }
                });
    }

    /**
     * Starts from an empty AppList. A missing key, which falls back to "default", or an empty
     * stored value triggers the error type 2 empty layout and a network fetch. Anything else is
     * parsed by initData1.
     */
    private void loadStorageInfo(SharedPreferences data) {
        if (AppList != null) {
            AppList.clear();
        }
        AppList = new ArrayList<CityBean>();
        String strlist = data.getString("appMoreInfo", "default");
        if (strlist.equals("") || strlist == null || strlist.equals("default")) {
            emptyLayout.setErrorType(2);
            emptyLayout.setVisibility(View.VISIBLE);
            showHomeData();
        } else {
            initData1(strlist);
        }
    }

    /**
     * Returns the live static list, so callers see later edits and any change they make is seen
     * here.
     */
    public static ArrayList<CityBean> getmUserList() {
        return AppList;
    }

    /**
     * Appends to the end of the user's apps and refreshes every view that shows them. The change
     * is saved only at the next exChange(false).
     */
    public void addmUserList(CityBean homeInfo) {
        AppList.add(homeInfo);
        notifyDataSetChanged();
    }

    public void addMyFromAdminOffice(CityBean cityInfo, int position) {
        addmUserList(cityInfo);
        mUserAdapter.notifyDataSetChanged();
    }


    /**
     * Refreshes the grid and the strip only while AppList is non-empty, then refreshes the
     * fragment and shows more_btn above five apps. Exceptions are swallowed.
     */
    public void notifyDataSetChanged() {
        try {
            if (mUserAdapter != null && AppList != null && AppList.size() > 0) {
                mUserAdapter.notifyDataSetChanged();
                myAppAdapter.notifyDataSetChanged();
            }
            if (CityFragment.adapter != null) {
                CityFragment.adapter.notifyDataSetChanged();
            }
            if (AppList.size() > 5) {
                more_btn.setVisibility(View.VISIBLE);
            } else {
                more_btn.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {

        }
        // cancleModify is set by the "no" answer in closeActivity's dialog. This refresh then
        // consumes it and closes the screen without saving.
        if (cancleModify) {
            cancleModify = false;
            EventBus.getDefault().post(new HomeEventBus(1));
            finish();
            overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
        }
    }

    @Override
    public void check(int position, boolean isScroll) {
        startMove(position, isScroll);
        moveToCenter(position);
        Log.i("APPLISTsize", String.valueOf(headerlist.size()) + "##" + position);
        if (!Modify) {
            if (headerlist.size() - 1 == position) {
                upScroll = false;
                new CityFragment().setRecyclerViewEnable(false);
            } else {
                new CityFragment().setRecyclerViewEnable(true);
                upScroll = true;
            }
        }
    }

    /**
     * Same last-category test as check, but it only turns scrolling off and does not turn it back
     * on.
     */
    public void stopScroll(int position) {
        if (headerlist.size() - 1 == position) {
            new CityFragment().setRecyclerViewEnable(false);
            upScroll=false;
        }else {
            upScroll=true;
        }
    }
    /**
     * Set by the "yes" answer in closeActivity. The save success handler then closes the screen.
     */
    private static boolean saveModify = false;
    private static boolean cancleModify = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the lock countdown thread when the screen is destroyed.
        if (LockWidget.getInstance() != null) {
            LockWidget.getInstance().StopCountThread();
        }
    }

    private void closeActivity() {
        // In edit mode a dialog that cannot be cancelled asks whether to save. "Yes" saves and
        // closes after success, and "no" leaves edit mode and closes at once. Outside edit mode
        // the screen closes unless a save is still pending.
        if (Modify) {
            materialDialog = new MaterialDialog.Builder(MoreAppActivity.this)
                    .backgroundColor(MoreAppActivity.this.getResources().getColor(R.color.white))
                    .contentColor(MoreAppActivity.this.getResources().getColor(R.color.lt_setting_text_bk_color))
                    .buttonRippleColor(Color.parseColor("#FFF0F0F0"))
                    .cancelable(false).content("退出前保存设置？")
                    .positiveText("是").onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    saveModify = true;
                    cancleModify = false;
                    exChange(false);
                }
            }).negativeText("否").onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                    cancleModify = true;
                    saveModify = false;
                    Modify = false;
                    notifyDataSetChanged();
                }
            }).show();
        } else {
            saveModify = false;
            cancleModify = false;
            if (goback) {
                EventBus.getDefault().post(new HomeEventBus(1));
                finish();
                overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
            } else {
                ToastUtils.show(MerpApplication.getContext(), "正在保存数据请稍等");
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
            // Back goes through the same save-or-close logic as the title bar buttons and is
            // always consumed. Other keys get the default handling.
            case KeyEvent.KEYCODE_BACK:
                closeActivity();
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }
}
