/*
 * Shows the user's own app grid, which can be reordered by dragging, above up to fourteen category
 * grids, all built from one JSON array of categories. The array is read first from the
 * "appMoreInfo" preference, then fetched again from "merp/getAppMore"; the result is parsed by
 * loadInfo and written back to that preference. Network callbacks usually post their results to
 * mHandler, which is bound to the main thread, so the views are only touched there. Edit mode is
 * held in the static Modify flag and toggled by exChange. Leaving edit mode sends the user grid's
 * current order to "merp/editMyApp", and closeActivity finishes only once that save has been
 * answered.
 */
package com.sina.merp;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.baidu.mapapi.SDKInitializer;
import com.sina.merp.adapter.AdministrationAdapter;
import com.sina.merp.adapter.HRAdapter;
import com.sina.merp.adapter.MyGridAdapter;
import com.sina.merp.adapter.OperateAdapter;
import com.sina.merp.adapter.OtherAdapter;
import com.sina.merp.adapter.OtherAdapter1;
import com.sina.merp.adapter.OtherAdapter2;
import com.sina.merp.adapter.OtherAdapter3;
import com.sina.merp.adapter.OtherAdapter4;
import com.sina.merp.adapter.OtherAdapter5;
import com.sina.merp.adapter.OtherAdapter6;
import com.sina.merp.adapter.OtherAdapter7;
import com.sina.merp.adapter.OtherAdapter8;
import com.sina.merp.adapter.OtherAdapter9;
import com.sina.merp.adapter.StudyAdapter;
import com.sina.merp.basicactivity.TitleBarActivity;
import com.sina.merp.config.Url;
import com.sina.merp.data.AppTypeInfo;
import com.sina.merp.data.DataController;
import com.sina.merp.data.HomeInfo;
import com.sina.merp.entities.ApplicationDB;
import com.sina.merp.eventbus.HomeEventBus;
import com.sina.merp.sub_activity.SearchAppActivity;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.utils.NetworkUtil;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.vdun.controller.VDunNetController;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.common.AdministrationGridView;
import com.sina.merp.view.widget.common.DragGridView;
import com.sina.merp.view.widget.common.EmptyLayout;
import com.sina.merp.view.widget.common.HRGridView;
import com.sina.merp.view.widget.common.OperateGridView;
import com.sina.merp.view.widget.common.OtherGridView;
import com.sina.merp.view.widget.common.OtherGridView1;
import com.sina.merp.view.widget.common.OtherGridView2;
import com.sina.merp.view.widget.common.OtherGridView3;
import com.sina.merp.view.widget.common.OtherGridView4;
import com.sina.merp.view.widget.common.OtherGridView5;
import com.sina.merp.view.widget.common.OtherGridView6;
import com.sina.merp.view.widget.common.OtherGridView7;
import com.sina.merp.view.widget.common.OtherGridView8;
import com.sina.merp.view.widget.common.OtherGridView9;
import com.sina.merp.view.widget.common.StudyGridView;
import com.sina.merp.view.widget.lock.LockController;
import com.sina.merp.view.widget.scrollview.CustomerScrollView;
import com.sina.merp.view.widget.web.logical.ProxyController;
import com.sina.vdun.internal.utils.ToastUtils;
import com.sina.vpn.VpnActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更多应用
 */

public class MoreActivity extends TitleBarActivity implements AdapterView.OnItemClickListener {
	/**
	 * Section containers, one per category. loadInfo makes a container VISIBLE only when its
	 * category holds at least one app.
	 */
	private LinearLayout myll, adminll, hrll, operatell, studyll, otherll;
	private LinearLayout otherll1, otherll2, otherll3, otherll4, otherll5, otherll6, otherll7, otherll8, otherll9;
	/**
	 * Grid for category position 0. It is the only grid with drag, move and remove callbacks; the
	 * category grids below only get click and long-click listeners.
	 */
	private DragGridView mUserGv;
	private AdministrationGridView mAdminGv; //行政
	private HRGridView mHRGv; // HR
	private OperateGridView mOperateGv; //运营
	private StudyGridView mStudyGv; //学习
	private OtherGridView mOtherGv; // 其它
	private OtherGridView1 mOtherGv1; // 其它
	private OtherGridView2 mOtherGv2; // 其它
	private OtherGridView3 mOtherGv3; // 其它
	private OtherGridView4 mOtherGv4; // 其它
	private OtherGridView5 mOtherGv5; // 其它
	private OtherGridView6 mOtherGv6; // 其它
	private OtherGridView7 mOtherGv7; // 其它
	private OtherGridView8 mOtherGv8; // 其它
	private OtherGridView9 mOtherGv9; // 其它
	private EmptyLayout emptyLayout;//加载错误显示
	private CustomerScrollView scrollView;
	private RelativeLayout rl_search;
	/**
	 * Section titles. loadInfo fills each with the type_name of the category at the matching
	 * position.
	 */
	private TextView myTxt, adminTxt, hrTxt, operateTxt, studyTxt, otherTxt, modifyTxt;
	private TextView otherTxt1, otherTxt2, otherTxt3, otherTxt4, otherTxt5, otherTxt6, otherTxt7, otherTxt8, otherTxt9;
	private ImageView titlebar_img_back;
	/**
	 * Static, so the adapter is shared by every MoreActivity instance and outlives any one of
	 * them. Each initView replaces it with an adapter bound to its own grid.
	 */
	private static MyGridAdapter mUserAdapter;
	/**
	 * Apps of category position 0. It is null until the first loadStorageInfo runs, and
	 * getmUserList and addmUserList expose it statically.
	 */
	private static ArrayList<HomeInfo> m_listInfoData = null;
	/**
	 * One entry per JSON category, in array order. ModifyApp matches a deleted app's type_id
	 * against positions 1–14 of this list to find which category list to update.
	 */
	private ArrayList<AppTypeInfo> mAppTypeInfoList = new ArrayList<>();
	private ArrayList<ArrayList<HomeInfo>> mAllAppInfoData = new ArrayList<>();
	/**
	 * Category lists are filled by JSON position: 1 is admin, 2 is HR, 3 is operate, 4 is study,
	 * and 5–14 map to mOtherList through mOtherList9. loadInfo clears them all before each parse.
	 */
	private ArrayList<HomeInfo> mAdministrationList = new ArrayList<>();//行政
	private ArrayList<HomeInfo> mOperateList = new ArrayList<>();//运营
	private ArrayList<HomeInfo> mHRList = new ArrayList<>();//HR
	private ArrayList<HomeInfo> mStudyList = new ArrayList<>();//学习
	private ArrayList<HomeInfo> mOtherList = new ArrayList<>();//其它
	private ArrayList<HomeInfo> mOtherList1 = new ArrayList<>();//其它
	private ArrayList<HomeInfo> mOtherList2 = new ArrayList<>();//其它
	private ArrayList<HomeInfo> mOtherList3 = new ArrayList<>();//其它
	private ArrayList<HomeInfo> mOtherList4 = new ArrayList<>();//其它
	private ArrayList<HomeInfo> mOtherList5 = new ArrayList<>();//其它
	private ArrayList<HomeInfo> mOtherList6 = new ArrayList<>();//其它
	private ArrayList<HomeInfo> mOtherList7 = new ArrayList<>();//其它
	private ArrayList<HomeInfo> mOtherList8 = new ArrayList<>();//其它
	private ArrayList<HomeInfo> mOtherList9 = new ArrayList<>();//其它

	/**
	 * Each adapter is created only when its category first appears non-empty in loadInfo, so it
	 * can stay null; notifyDataSetChanged checks for that.
	 */
	private AdministrationAdapter mAdminAdapter; //行政
	private OperateAdapter mOperateAdapter; //运营
	private HRAdapter mHrAdapter; //HR
	private StudyAdapter mStudyAdapter; //学习
	private OtherAdapter mOtherAdapter; //其它
	private OtherAdapter1 mOtherAdapter1; //其它
	private OtherAdapter2 mOtherAdapter2; //其它
	private OtherAdapter3 mOtherAdapter3; //其它
	private OtherAdapter4 mOtherAdapter4; //其它
	private OtherAdapter5 mOtherAdapter5; //其它
	private OtherAdapter6 mOtherAdapter6; //其它
	private OtherAdapter7 mOtherAdapter7; //其它
	private OtherAdapter8 mOtherAdapter8; //其它
	private OtherAdapter9 mOtherAdapter9; //其它

	/**
	 * Edit-mode flag. It is static, so its value carries across instances; exChange, the
	 * long-click listener and the exit dialog's "no" branch set it.
	 */
	public static boolean Modify = false;
	/**
	 * Position where the current drag began. finishMove compares it with the drop position to
	 * detect a real move.
	 */
	private static int posCur = -1;

	private Vibrator mVibrator;
	/**
	 * When true, operateInfoData sends an empty setting array instead of the current order. It is
	 * set only when the user confirms removing the last remaining app.
	 */
	private boolean deleteLast = false;
	/**
	 * False while an edit-mode save request is outstanding. closeActivity refuses to finish until
	 * mHandler sets it back to true on either success or failure.
	 */
	private boolean goback = true;
	/**
	 * True between startMove and finishMove. While it is set, the user grid's click listener
	 * ignores taps so that a drag does not launch an app.
	 */
	private boolean bDraging = false;

	/**
	 * Read only through IsRefreshing, under m_lockRefreshState. finishMove skips the shift step
	 * while it is true.
	 */
	private boolean m_bIsRefreshing = false;
	private ReentrantLock m_lockRefreshState = new ReentrantLock();

	private ReentrantLock m_lockInfoData = new ReentrantLock();
	private boolean refreshGridView = true;
	/**
	 * Holds the most recent progress or exit dialog. mHandler dismisses it when data arrives.
	 * Whether it is non-null decides if a successful save may finish the activity and if a failed
	 * save shows a toast.
	 */
	private MaterialDialog materialDialog;

	/**
	 * saveModify is set by the exit dialog's "yes" button and makes a successful save finish the
	 * activity. cancleModify is set by "no" and makes notifyDataSetChanged finish without saving.
	 * The manage button clears both.
	 */
	private static boolean saveModify = false;
	private static boolean cancleModify = false;

	/**
	 * Pending item from addMyFromAdminOffice. It is appended to the user adapter on the next
	 * successful save, then cleared.
	 */
	private HomeInfo homeInfo;

	/**
	 * Message codes for mHandler. They only need to be distinct within that handler.
	 */
	private final int MSG_HOMEVIEW_RESETLIST = 20;
	private final int MSG_HOMEVIEW_GETINFO_FINISHED = 21;
	private final int MSG_HOMEVIEW_GETINFO_FAILED = 22;
	private final int MSG_HOMEVIEW_CACHE = 23;

	private final int MSG_HOMEVIEW_OPERATE_SUCCESS = 24; //移动
	private final int MSG_HOMEVIEW_OPERATE_FAIL = 25;    //移动
	private final int READ_DB = 26;
	private final int SAVE_DB = 27;
	private final int MSG_HOMEVIEW_FLAG_SUCCESS = 28;

	private final int MSG_HOMEVIEW_FLAG_FAIL = 29;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_draggridview);
		// All view lookup, listener wiring and the first load happen in initView.
		initView();
	}

	/**
	 * Binds every view, wires the listeners, builds the user adapter, then shows cached data at
	 * once and starts a server fetch to replace it. Listeners must be registered before loading,
	 * because loadInfo only attaches adapters to the grids.
	 */
	public void initView() {

		//加载错误显示
		emptyLayout = (EmptyLayout) findViewById(R.id.error_layout);

		//各类应用
		myll = (LinearLayout) findViewById(R.id.my_ll);
		adminll = (LinearLayout) findViewById(R.id.admin_ll);
		hrll = (LinearLayout) findViewById(R.id.hr_ll);
		operatell = (LinearLayout) findViewById(R.id.operate_ll);
		studyll = (LinearLayout) findViewById(R.id.study_ll);
		otherll = (LinearLayout) findViewById(R.id.other_ll);
		otherll1 = (LinearLayout) findViewById(R.id.other_ll1);
		otherll2 = (LinearLayout) findViewById(R.id.other_ll2);
		otherll3 = (LinearLayout) findViewById(R.id.other_ll3);
		otherll4 = (LinearLayout) findViewById(R.id.other_ll4);
		otherll5 = (LinearLayout) findViewById(R.id.other_ll5);
		otherll6 = (LinearLayout) findViewById(R.id.other_ll6);
		otherll7 = (LinearLayout) findViewById(R.id.other_ll7);
		otherll8 = (LinearLayout) findViewById(R.id.other_ll8);
		otherll9 = (LinearLayout) findViewById(R.id.other_ll9);


		//搜索
		rl_search = (RelativeLayout) findViewById(R.id.rl_search);
		scrollView = (CustomerScrollView) findViewById(R.id.scrollbar);

		// 修改
		modifyTxt = (TextView) findViewById(R.id.modify);

		// 应用网格
		mUserGv = (DragGridView) findViewById(R.id.userGridView); //我的应用
		mAdminGv = (AdministrationGridView) findViewById(R.id.adminGridView); //行政
		mHRGv = (HRGridView) findViewById(R.id.hrGridView); //HR
		mOperateGv = (OperateGridView) findViewById(R.id.operateGridView); //运营
		mStudyGv = (StudyGridView) findViewById(R.id.studyGridView); //学习
		mOtherGv = (OtherGridView) findViewById(R.id.otherGridView);  //其它
		mOtherGv1 = (OtherGridView1) findViewById(R.id.otherGridView1);  //其它
		mOtherGv2 = (OtherGridView2) findViewById(R.id.otherGridView2);  //其它
		mOtherGv3 = (OtherGridView3) findViewById(R.id.otherGridView3);  //其它
		mOtherGv4 = (OtherGridView4) findViewById(R.id.otherGridView4);  //其它
		mOtherGv5 = (OtherGridView5) findViewById(R.id.otherGridView5);  //其它
		mOtherGv6 = (OtherGridView6) findViewById(R.id.otherGridView6);  //其它
		mOtherGv7 = (OtherGridView7) findViewById(R.id.otherGridView7);  //其它
		mOtherGv8 = (OtherGridView8) findViewById(R.id.otherGridView8);  //其它
		mOtherGv9 = (OtherGridView9) findViewById(R.id.otherGridView9);  //其它

		//应用分类名
		myTxt = (TextView) findViewById(R.id.my_text);
		adminTxt = (TextView) findViewById(R.id.admin_text);
		hrTxt = (TextView) findViewById(R.id.hr_text);
		operateTxt = (TextView) findViewById(R.id.operate_text);
		studyTxt = (TextView) findViewById(R.id.study_text);
		otherTxt = (TextView) findViewById(R.id.other_text);
		otherTxt1 = (TextView) findViewById(R.id.other_text1);
		otherTxt2 = (TextView) findViewById(R.id.other_text2);
		otherTxt3 = (TextView) findViewById(R.id.other_text3);
		otherTxt4 = (TextView) findViewById(R.id.other_text4);
		otherTxt5 = (TextView) findViewById(R.id.other_text5);
		otherTxt6 = (TextView) findViewById(R.id.other_text6);
		otherTxt7 = (TextView) findViewById(R.id.other_text7);
		otherTxt8 = (TextView) findViewById(R.id.other_text8);
		otherTxt9 = (TextView) findViewById(R.id.other_text9);
		//返回
		titlebar_img_back = (ImageView) findViewById(R.id.titlebar_img_back);

		// Taps on every category grid go to onItemClick(AdapterView, ...), which picks the adapter
		// by the grid's view id.
		mAdminGv.setOnItemClickListener(this);
		mOperateGv.setOnItemClickListener(this);
		mHRGv.setOnItemClickListener(this);
		mStudyGv.setOnItemClickListener(this);
		mOtherGv.setOnItemClickListener(this);
		mOtherGv1.setOnItemClickListener(this);
		mOtherGv2.setOnItemClickListener(this);
		mOtherGv3.setOnItemClickListener(this);
		mOtherGv4.setOnItemClickListener(this);
		mOtherGv5.setOnItemClickListener(this);
		mOtherGv6.setOnItemClickListener(this);
		mOtherGv7.setOnItemClickListener(this);
		mOtherGv8.setOnItemClickListener(this);
		mOtherGv9.setOnItemClickListener(this);

		//搜索
		rl_search.setOnClickListener(searchListener);
		//返回
		titlebar_img_back.setOnClickListener(backListener);

		// A long press on any category grid enters edit mode through otherAdaptarLongListener,
		// without contacting the server.
		mAdminGv.setOnItemLongClickListener(otherAdaptarLongListener);
		mHRGv.setOnItemLongClickListener(otherAdaptarLongListener);
		mOperateGv.setOnItemLongClickListener(otherAdaptarLongListener);
		mStudyGv.setOnItemLongClickListener(otherAdaptarLongListener);
		mOtherGv.setOnItemLongClickListener(otherAdaptarLongListener);
		mOtherGv1.setOnItemLongClickListener(otherAdaptarLongListener);
		mOtherGv2.setOnItemLongClickListener(otherAdaptarLongListener);
		mOtherGv3.setOnItemLongClickListener(otherAdaptarLongListener);
		mOtherGv4.setOnItemLongClickListener(otherAdaptarLongListener);
		mOtherGv5.setOnItemLongClickListener(otherAdaptarLongListener);
		mOtherGv6.setOnItemLongClickListener(otherAdaptarLongListener);
		mOtherGv7.setOnItemLongClickListener(otherAdaptarLongListener);
		mOtherGv8.setOnItemLongClickListener(otherAdaptarLongListener);
		mOtherGv9.setOnItemLongClickListener(otherAdaptarLongListener);

		// Toggles edit mode. Clearing both exit flags first ensures that toggling with this button
		// never finishes the activity; only the switch from edit mode to normal mode sends the
		// order to the server.
		modifyTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveModify = false;
				cancleModify = false;
				if (!Modify) {
					exChange(true);
				} else {
					exChange(false);
				}
			}
		});

		// Four columns with a transparent selector, so a pressed cell is not highlighted.
		mUserGv.setNumColumns(4);
		mUserGv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mUserGv.setGravity(Gravity.CENTER);

		// Tap handler for the user grid. Taps are ignored while dragging or in edit mode. Items
		// whose isbCanDelete() is true are launched; any other item opens a fresh MoreActivity for
		// result.
		MyGridAdapter.onClickItemListener clickListener = new MyGridAdapter.onClickItemListener() {
			@Override
			public void onClick(int pos) {
				if (!bDraging) {
					if (!Modify) {
						if (pos >= 0) {
							HomeInfo selInfo = m_listInfoData.get(pos);
							if (selInfo.isbCanDelete()) {
								String url = selInfo.getUrl();
								String menuList = selInfo.getMenu_list();
								// URLs containing "globalVpn" open VpnActivity directly. Any other
								// URL goes to the ViewHandler singleton as a BROWSER_URL_MEMU
								// message carrying "url" and "menuList".
								if (url.contains("globalVpn")) {
									Intent intent = new Intent(MoreActivity.this, VpnActivity.class);
									startActivity(intent);
									overridePendingTransition(R.anim.in_from_right_normal,
											R.anim.out_to_left_normal);
								} else {
									// URLs containing "bus" initialize the map SDK before the
									// browser message is sent.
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
								// The new instance runs initView, which replaces the static list
								// and adapter that this instance also reads.
								Intent intent = new Intent(MoreActivity.this, MoreActivity.class);
								startActivityForResult(intent, 0);
								overridePendingTransition(R.anim.in_from_right_normal, R.anim.out_to_left_normal);
							}
						}
					}
				}
			}
		};

		// Removal only acts in edit mode. Removing the last remaining app asks for confirmation
		// first; any other removal only changes the local list, and the new order is sent when
		// edit mode ends.
		MyGridAdapter.onRemoveItemListener removeItemListener = new MyGridAdapter.onRemoveItemListener() {
			@Override
			public void onRemove(String appid, final int pos) {
				if (Modify) {
					if (m_listInfoData.size() == 1) {
						new MaterialDialog.Builder(MoreActivity.this)
								.backgroundColor(getResources().getColor(R.color.white))
								.contentColor(getResources().getColor(R.color.lt_setting_text_bk_color))
								.buttonRippleColor(Color.parseColor("#FFF0F0F0"))
								.titleColor(getResources().getColor(R.color.lt_setting_text_bk_color))
								.cancelable(true)
								.title("提示")
								.content("删除后我的应用将恢复成默认的15个应用")
								.positiveText("删除")
								.onPositive(new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
										// Progress dialog shown during the save and reload.
										// mHandler dismisses it when the reload succeeds or fails.
										materialDialog = new MaterialDialog.Builder(MoreActivity.this)
												.backgroundColor(getResources().getColor(R.color.white))
												.contentColor(getResources().getColor(R.color.lt_setting_text_bk_color))
												.widgetColor(getResources().getColor(R.color.loading_progress_color))
												.content("请求中...")
												.progress(true, 0)
												.progressIndeterminateStyle(false)
												.show();
										// deleteLast must be set before exChange(false). When a
										// token is already held, exChange calls operateInfoData
										// synchronously, and that call reads this flag to send an
										// empty setting array.
										deleteLast = true;
										exChange(false);
										ModifyApp(pos, "delete");
										// Reloads the lists from the server so the grids show
										// whatever the server now returns for the user.
										showHomeData();
									}
								})
								.negativeText("取消")
								.onNegative(new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
										// Cancelling leaves the list untouched and clears the
										// flag, so the next save sends the real order.
										deleteLast = false;
										dialog.dismiss();
									}
								})
								.show();
					} else {
						// Local removal only. The remaining order goes to the server the next time
						// exChange(false) runs.
						deleteLast = false;
						ModifyApp(pos, "delete");
					}

				}
			}
		};

		// Builds the adapter with both callbacks. The trailing argument 2 is passed to
		// MyGridAdapter as is.
		mUserAdapter = new MyGridAdapter(this, clickListener, removeItemListener, 2);
		mUserGv.setAdapter(mUserAdapter);

		// m_listInfoData may still be null, or the list from an earlier instance. loadStorageInfo
		// below replaces it, and loadInfo binds the new list.
		mUserAdapter.setData(m_listInfoData);
		mUserAdapter.notifyDataSetChanged();


		// Delete callbacks from the grid are ignored; removal goes through removeItemListener
		// instead.
		mUserGv.setOnDeleteListener(new DragGridView.OnDeleteListener() {
			@Override
			public void onDelete(final int position) {
			}
		});

		// At the start of a drag: enter edit mode without saving, mark only the dragged item as
		// selected, and remember the start position. After 100 ms the grid is asked to build its
		// cached drag view through MSG_HOMEVIEW_CACHE.
		mUserGv.setOnMoveListener(new DragGridView.OnMoveListener() {
			@Override
			public void startMove(int position) {
				exChange(true);
				bDraging = true;

				for (HomeInfo info : m_listInfoData) {
					info.setbSelect(false);
				}

				HomeInfo info = m_listInfoData.get(position);
				info.setbSelect(true);
				mUserAdapter.notifyDataSetChanged();

				posCur = position;

				mHandler.sendEmptyMessageDelayed(MSG_HOMEVIEW_CACHE, 100);
			}

			@Override
			public void finishMove(int position) {
				// ModifyApp is called only if the drop position differs from the start, is not -1,
				// and no refresh is running. "shift" clears only the selection flag; the new order
				// is read from m_listInfoData when operateInfoData later runs.
				if (posCur != position && position != -1 && !IsRefreshing()) {
					ModifyApp(position, "shift");
				}
				mUserAdapter.notifyDataSetChanged();
				bDraging = false;
			}

			@Override
			public void cancleMove() {

			}
		});

		// The cached JSON fills the screen at once, and showHomeData asks the server for the
		// current list, which mHandler parses and caches again.
		SharedPreferences data = DataController.getSharedPreferences(MerpApplication.getContext());
		loadStorageInfo(data);
		showHomeData();
	}

	//操作更多应用
	private void ModifyApp(int pos, String action) {

		// The item and its id are read before any removal, so the id and type are still available
		// after the list changes.
		HomeInfo info = m_listInfoData.get(pos);
		String selUid = info.getId();

		if (action.equals("shift")) {
			info.setbSelect(false);
		}

		if (action.equals("delete")) {
			m_listInfoData.remove(pos);
			mUserAdapter.setData(m_listInfoData);
			mUserAdapter.notifyDataSetChanged();

			//在所属分类中将被删除的应用标记为可添加
			String type = info.getType_id();
			// Each branch checks type_length before calling get(n), so a response with fewer
			// categories skips the later positions instead of throwing IndexOutOfBoundsException.
			int type_length = mAppTypeInfoList.size();
			if (type_length > 1 && type.equals(mAppTypeInfoList.get(1).getId())) {
				for (int i = 0; i < mAdministrationList.size(); i++) {
					if (TextUtils.equals(selUid, mAdministrationList.get(i).getId())) {
						mAdministrationList.get(i).setType("add");
						// Only the first entry with a matching id is changed.
						break;
					}
				}
				// Each branch refreshes only the adapter of the category it changed.
				mAdminAdapter.notifyDataSetChanged();
			} else if (type_length > 2 && type.equals(mAppTypeInfoList.get(2).getId())) {
				for (int i = 0; i < mHRList.size(); i++) {
					if (TextUtils.equals(selUid, mHRList.get(i).getId())) {
						mHRList.get(i).setType("add");
						break;
					}
				}
				mHrAdapter.notifyDataSetChanged();
			} else if (type_length > 3 && type.equals(mAppTypeInfoList.get(3).getId())) {
				for (int i = 0; i < mOperateList.size(); i++) {
					if (TextUtils.equals(selUid, mOperateList.get(i).getId())) {
						mOperateList.get(i).setType("add");
						break;
					}
				}
				mOperateAdapter.notifyDataSetChanged();
			} else if (type_length > 4 && type.equals(mAppTypeInfoList.get(4).getId())) {
				for (int i = 0; i < mStudyList.size(); i++) {
					if (TextUtils.equals(selUid, mStudyList.get(i).getId())) {
						mStudyList.get(i).setType("add");
						break;
					}
				}
				mStudyAdapter.notifyDataSetChanged();
			} else if (type_length > 5 && type.equals(mAppTypeInfoList.get(5).getId())) {
				for (int i = 0; i < mOtherList.size(); i++) {
					if (TextUtils.equals(selUid, mOtherList.get(i).getId())) {
						mOtherList.get(i).setType("add");
						break;
					}
				}
				mOtherAdapter.notifyDataSetChanged();

			} else if (type_length > 6 && type.equals(mAppTypeInfoList.get(6).getId())) {
				for (int i = 0; i < mOtherList1.size(); i++) {
					if (TextUtils.equals(selUid, mOtherList1.get(i).getId())) {
						mOtherList1.get(i).setType("add");
						break;
					}
				}
				mOtherAdapter1.notifyDataSetChanged();
			} else if (type_length > 7 && type.equals(mAppTypeInfoList.get(7).getId())) {
				for (int i = 0; i < mOtherList2.size(); i++) {
					if (TextUtils.equals(selUid, mOtherList2.get(i).getId())) {
						mOtherList2.get(i).setType("add");
						break;
					}
				}
				mOtherAdapter2.notifyDataSetChanged();
			} else if (type_length > 8 && type.equals(mAppTypeInfoList.get(8).getId())) {
				for (int i = 0; i < mOtherList3.size(); i++) {
					if (TextUtils.equals(selUid, mOtherList3.get(i).getId())) {
						mOtherList3.get(i).setType("add");
						break;
					}
				}
				mOtherAdapter3.notifyDataSetChanged();
			} else if (type_length > 9 && type.equals(mAppTypeInfoList.get(9).getId())) {
				for (int i = 0; i < mOtherList4.size(); i++) {
					if (TextUtils.equals(selUid, mOtherList4.get(i).getId())) {
						mOtherList4.get(i).setType("add");
						break;
					}
				}
				mOtherAdapter4.notifyDataSetChanged();
			} else if (type_length > 10 && type.equals(mAppTypeInfoList.get(10).getId())) {
				for (int i = 0; i < mOtherList5.size(); i++) {
					if (TextUtils.equals(selUid, mOtherList5.get(i).getId())) {
						mOtherList5.get(i).setType("add");
						break;
					}
				}
				mOtherAdapter5.notifyDataSetChanged();
			} else if (type_length > 11 && type.equals(mAppTypeInfoList.get(11).getId())) {
				for (int i = 0; i < mOtherList6.size(); i++) {
					if (TextUtils.equals(selUid, mOtherList6.get(i).getId())) {
						mOtherList6.get(i).setType("add");
						break;
					}
				}
				mOtherAdapter6.notifyDataSetChanged();
			} else if (type_length > 12 && type.equals(mAppTypeInfoList.get(12).getId())) {
				for (int i = 0; i < mOtherList7.size(); i++) {
					if (TextUtils.equals(selUid, mOtherList7.get(i).getId())) {
						mOtherList7.get(i).setType("add");
						break;
					}
				}
				mOtherAdapter7.notifyDataSetChanged();
			} else if (type_length > 13 && type.equals(mAppTypeInfoList.get(13).getId())) {
				for (int i = 0; i < mOtherList8.size(); i++) {
					if (TextUtils.equals(selUid, mOtherList8.get(i).getId())) {
						mOtherList8.get(i).setType("add");
						break;
					}
				}
				mOtherAdapter8.notifyDataSetChanged();
			} else if (type_length > 14 && type.equals(mAppTypeInfoList.get(14).getId())) {
				for (int i = 0; i < mOtherList9.size(); i++) {
					if (TextUtils.equals(selUid, mOtherList9.get(i).getId())) {
						mOtherList9.get(i).setType("add");
						break;
					}
				}
				mOtherAdapter9.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Resets the scroll position and starts a new user list, then reads "appMoreInfo" with a
	 * fallback of "default". Only stored JSON is parsed. An empty or missing value shows the
	 * EmptyLayout with error type 2 and requests data from the server.
	 */
	private void loadStorageInfo(SharedPreferences data) {
		scrollView.scrollTo(0, 0);

		if (m_listInfoData != null) {
			// Clearing the old list also empties any adapter still bound to it, until loadInfo's
			// position-0 branch binds the new list.
			m_listInfoData.clear();
		}
		m_listInfoData = new ArrayList<>();

		String strlist = data.getString("appMoreInfo", "default");

		if (!strlist.equals("") && strlist != null && !strlist.equals("default")) {
			loadInfo(strlist);
		} else {
			emptyLayout.setErrorType(2);
			emptyLayout.setVisibility(View.VISIBLE);
			showHomeData();
		}

	}

	/**
	 * Parses a JSON array of category objects, each with type_name, type_id and a "list" of apps
	 * with tal_* fields. Every category list is cleared first so that repeated loads do not
	 * duplicate entries; m_listInfoData is not cleared here, so callers reset it. After each
	 * category is parsed, its section is shown only if it produced items. With three categories,
	 * positions 0–2 fill the user, admin and HR grids, and the other sections are left as they
	 * were.
	 */
	private void loadInfo(String strlist) {
		try {

			if (mAdministrationList != null) {
				mAdministrationList.clear();
			}
			if (mHRList != null) {
				mHRList.clear();
			}
			if (mOperateList != null) {
				mOperateList.clear();
			}
			if (mStudyList != null) {
				mStudyList.clear();
			}
			if (mOtherList != null) {
				mOtherList.clear();
			}
			if (mOtherList1 != null) {
				mOtherList1.clear();
			}
			if (mOtherList2 != null) {
				mOtherList2.clear();
			}
			if (mOtherList3 != null) {
				mOtherList3.clear();
			}
			if (mOtherList4 != null) {
				mOtherList4.clear();
			}
			if (mOtherList5 != null) {
				mOtherList5.clear();
			}
			if (mOtherList6 != null) {
				mOtherList6.clear();
			}
			if (mOtherList7 != null) {
				mOtherList7.clear();
			}
			if (mOtherList8 != null) {
				mOtherList8.clear();
			}
			if (mOtherList9 != null) {
				mOtherList9.clear();
			}
			if (mAppTypeInfoList != null) {
				mAppTypeInfoList.clear();
			}
			JSONArray jsonArr = new JSONArray(strlist);

			for (int index = 0; index < jsonArr.length(); index++) {

				JSONObject jsonEach = (JSONObject) jsonArr.get(index);
				String type_name = jsonEach.optString("type_name");
				String type_id = jsonEach.optString("type_id");
				// The category named "我的应用" gets a hint appended to its displayed title, which
				// tells the user that a long press drags to reorder.
				if (type_name.equals("我的应用")) {
					type_name = type_name + "  （长按应用拖动排序）";
				}
				mAppTypeInfoList.add(new AppTypeInfo(type_name, type_id));
				JSONArray list = jsonEach.optJSONArray("list");
				for (int i = 0; i < list.length(); i++) {

					JSONObject jsonEach1 = (JSONObject) list.get(i);
					String Id = jsonEach1.optString("tal_id");
					String Name = jsonEach1.optString("tal_name");
					String Img_Url = jsonEach1.optString("tal_picurl");
					String Url = jsonEach1.optString("tal_url");
					String Type_Id = jsonEach1.optString("type_id");
					String Type_Name = jsonEach1.optString("type_name");
					// right_menu defaults to null rather than an empty string, so menuList can be
					// null when it reaches ViewHandler.
					String Menu_List = jsonEach1.optString("right_menu", null);
					// optInt yields 0 when "isnew" is missing or not numeric.
					int IsNew = jsonEach1.optInt("isnew");

					HomeInfo homeInfo = new HomeInfo();
					homeInfo.setId(Id);
					homeInfo.setName(Name);
					homeInfo.setImg_ur(Img_Url);
					homeInfo.setUrl(Url);
					homeInfo.setIsNew(IsNew);
					homeInfo.setType_id(Type_Id);
					homeInfo.setMenu_list(Menu_List);
					homeInfo.setType_name(Type_Name);
					// Every parsed app starts with type "0". ModifyApp later switches a category
					// entry to "add" when that app is removed from the user grid.
					homeInfo.setType("0");
					// Category positions 14 and 15 both feed mOtherList9. Apps in categories
					// beyond 15 are not stored in any list.
					if (index == 0) {
						m_listInfoData.add(homeInfo);
					}
					if (index == 1) {
						mAdministrationList.add(homeInfo);
					}
					if (index == 2) {
						mHRList.add(homeInfo);
					}
					if (index == 3) {
						mOperateList.add(homeInfo);
					}
					if (index == 4) {
						mStudyList.add(homeInfo);
					}
					if (index == 5) {
						mOtherList.add(homeInfo);
					}
					if (index == 6) {
						mOtherList1.add(homeInfo);
					}
					if (index == 7) {
						mOtherList2.add(homeInfo);
					}
					if (index == 8) {
						mOtherList3.add(homeInfo);
					}
					if (index == 9) {
						mOtherList4.add(homeInfo);
					}
					if (index == 10) {
						mOtherList5.add(homeInfo);
					}
					if (index == 11) {
						mOtherList6.add(homeInfo);
					}
					if (index == 12) {
						mOtherList7.add(homeInfo);
					}
					if (index == 13) {
						mOtherList8.add(homeInfo);
					}
					if (index == 14) {
						mOtherList9.add(homeInfo);
					}
					if (index == 15) {
						mOtherList9.add(homeInfo);
					}
				}
				// Position 0 reuses the existing user adapter so its drag and remove callbacks are
				// kept. Every other position gets a new adapter each time, built on the same list
				// object, with the flag true passed as is.
				if (index == 0 && m_listInfoData != null && m_listInfoData.size() > 0) {
					myll.setVisibility(View.VISIBLE);
					myTxt.setText(mAppTypeInfoList.get(index).getName());
					mUserAdapter.setData(m_listInfoData);
					mUserAdapter.notifyDataSetChanged();
					scrollView.setVisibility(View.VISIBLE);
				} else if (index == 1 && mAdministrationList != null && mAdministrationList.size() > 0) {
					adminll.setVisibility(View.VISIBLE);
					adminTxt.setText(mAppTypeInfoList.get(index).getName());
					mAdminAdapter = new AdministrationAdapter(this, mAdministrationList, true);
					mAdminGv.setAdapter(mAdminAdapter);
					mAdminAdapter.setListDate(mAdministrationList);
					mAdminAdapter.notifyDataSetChanged();
				} else if (index == 2 && mHRList != null && mHRList.size() > 0) {
					hrTxt.setText(mAppTypeInfoList.get(index).getName());
					hrll.setVisibility(View.VISIBLE);
					mHrAdapter = new HRAdapter(this, mHRList, true);
					mHRGv.setAdapter(mHrAdapter);
					mHrAdapter.setListDate(mHRList);
					mHrAdapter.notifyDataSetChanged();
				} else if (index == 3 && mOperateList != null && mOperateList.size() > 0) {
					operateTxt.setText(mAppTypeInfoList.get(index).getName());
					operatell.setVisibility(View.VISIBLE);
					mOperateAdapter = new OperateAdapter(this, mOperateList, true);
					mOperateGv.setAdapter(mOperateAdapter);
					mOperateAdapter.setListDate(mOperateList);
					mOperateAdapter.notifyDataSetChanged();
				} else if (index == 4 && mStudyList != null && mStudyList.size() > 0) {
					studyTxt.setText(mAppTypeInfoList.get(index).getName());
					studyll.setVisibility(View.VISIBLE);
					mStudyAdapter = new StudyAdapter(this, mStudyList, true);
					mStudyGv.setAdapter(mStudyAdapter);
					mStudyAdapter.setListDate(mStudyList);
					mStudyAdapter.notifyDataSetChanged();
				} else if (index == 5 && mOtherList != null && mOtherList.size() > 0) {
					otherTxt.setText(mAppTypeInfoList.get(index).getName());
					otherll.setVisibility(View.VISIBLE);
					mOtherAdapter = new OtherAdapter(this, mOtherList, true);
					mOtherGv.setAdapter(mOtherAdapter);
					mOtherAdapter.setListDate(mOtherList);
					mOtherAdapter.notifyDataSetChanged();
				} else if (index == 6 && mOtherList1 != null && mOtherList1.size() > 0) {
					otherTxt1.setText(mAppTypeInfoList.get(index).getName());
					otherll1.setVisibility(View.VISIBLE);
					mOtherAdapter1 = new OtherAdapter1(this, mOtherList1, true);
					mOtherGv1.setAdapter(mOtherAdapter1);
					mOtherAdapter1.setListDate(mOtherList1);
					mOtherAdapter1.notifyDataSetChanged();
				} else if (index == 7 && mOtherList2 != null && mOtherList2.size() > 0) {
					otherTxt2.setText(mAppTypeInfoList.get(index).getName());
					otherll2.setVisibility(View.VISIBLE);
					mOtherAdapter2 = new OtherAdapter2(this, mOtherList2, true);
					mOtherGv2.setAdapter(mOtherAdapter2);
					mOtherAdapter2.setListDate(mOtherList2);
					mOtherAdapter2.notifyDataSetChanged();
				} else if (index == 8 && mOtherList3 != null && mOtherList3.size() > 0) {
					otherTxt3.setText(mAppTypeInfoList.get(index).getName());
					otherll3.setVisibility(View.VISIBLE);
					mOtherAdapter3 = new OtherAdapter3(this, mOtherList3, true);
					mOtherGv3.setAdapter(mOtherAdapter3);
					mOtherAdapter3.setListDate(mOtherList3);
					mOtherAdapter3.notifyDataSetChanged();
				} else if (index == 9 && mOtherList4 != null && mOtherList4.size() > 0) {
					otherTxt4.setText(mAppTypeInfoList.get(index).getName());
					otherll4.setVisibility(View.VISIBLE);
					mOtherAdapter4 = new OtherAdapter4(this, mOtherList4, true);
					mOtherGv4.setAdapter(mOtherAdapter4);
					mOtherAdapter4.setListDate(mOtherList4);
					mOtherAdapter4.notifyDataSetChanged();
				} else if (index == 10 && mOtherList5 != null && mOtherList5.size() > 0) {
					otherTxt5.setText(mAppTypeInfoList.get(index).getName());
					otherll5.setVisibility(View.VISIBLE);
					mOtherAdapter5 = new OtherAdapter5(this, mOtherList5, true);
					mOtherGv5.setAdapter(mOtherAdapter5);
					mOtherAdapter5.setListDate(mOtherList5);
					mOtherAdapter5.notifyDataSetChanged();
				} else if (index == 11 && mOtherList6 != null && mOtherList6.size() > 0) {
					otherTxt6.setText(mAppTypeInfoList.get(index).getName());
					otherll6.setVisibility(View.VISIBLE);
					mOtherAdapter6 = new OtherAdapter6(this, mOtherList6, true);
					mOtherGv6.setAdapter(mOtherAdapter6);
					mOtherAdapter6.setListDate(mOtherList6);
					mOtherAdapter6.notifyDataSetChanged();
				} else if (index == 12 && mOtherList7 != null && mOtherList7.size() > 0) {
					otherTxt7.setText(mAppTypeInfoList.get(index).getName());
					otherll7.setVisibility(View.VISIBLE);
					mOtherAdapter7 = new OtherAdapter7(this, mOtherList7, true);
					mOtherGv7.setAdapter(mOtherAdapter7);
					mOtherAdapter7.setListDate(mOtherList7);
					mOtherAdapter7.notifyDataSetChanged();
				} else if (index == 13 && mOtherList8 != null && mOtherList8.size() > 0) {
					otherTxt8.setText(mAppTypeInfoList.get(index).getName());
					otherll8.setVisibility(View.VISIBLE);
					mOtherAdapter8 = new OtherAdapter8(this, mOtherList8, true);
					mOtherGv8.setAdapter(mOtherAdapter8);
					mOtherAdapter8.setListDate(mOtherList8);
					mOtherAdapter8.notifyDataSetChanged();
				} else if (index == 14 && mOtherList9 != null && mOtherList9.size() > 0) {
					otherTxt9.setText(mAppTypeInfoList.get(index).getName());
					otherll9.setVisibility(View.VISIBLE);
					mOtherAdapter9 = new OtherAdapter9(this, mOtherList9, true);
					mOtherGv9.setAdapter(mOtherAdapter9);
					mOtherAdapter9.setListDate(mOtherList9);
					mOtherAdapter9.notifyDataSetChanged();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			scrollView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Copies the refresh flag while holding the lock, so a reader never sees it mid-update.
	 */
	private boolean IsRefreshing() {
		m_lockRefreshState.lock();
		boolean bIsRefreshing = m_bIsRefreshing;
		m_lockRefreshState.unlock();
		return bIsRefreshing;
	}

	/**
	 * Saves the user grid order. Each app becomes a one-key object mapping its id to its 1-based
	 * position as a string; for example, list [A, B, C] gives [{"A":"1"},{"B":"2"},{"C":"3"}].
	 * When deleteLast is set the array stays empty, so "[]" is sent. The response body is posted
	 * to mHandler as MSG_HOMEVIEW_OPERATE_SUCCESS, and any failure as MSG_HOMEVIEW_OPERATE_FAIL.
	 */
	private void operateInfoData(String selid, String action) {
		JSONArray array = new JSONArray();
		if (!deleteLast) {
			for (int i = 0; i < m_listInfoData.size(); i++) {
				HomeInfo info = m_listInfoData.get(i);
				String id = info.getId();
				int nSort = i + 1;
				JSONObject obj = new JSONObject();
				try {
					// A failed put is only logged; the object still goes into the array, but
					// without its entry.
					obj.put(id, "" + nSort);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				array.put(obj);
			}
		}

		// A TreeMap keeps the request parameters ordered by key. The version is sent as
		// "name/code".
		TreeMap<String, String> map = new TreeMap<>();
		map.put("username", VDunController.getEmail(MerpApplication.getContext()));
		map.put("setting", array.toString());
		map.put("version", DataController.getCurrentVersion() + "/" + DataController.getCurrentVersionCode());
		map.put("mobile_type", "android");

		new VDunNetController(MerpApplication.getContext()).sendRequest("merp/editMyApp", map, new VDunNetController.Callback() {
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

	@Override
	protected void onResume() {
		super.onResume();

		LockController.markResume();

		if (!LockController.isLocking()) {
			LockController.showLock();
		}
	}

	/**
	 * Asks "merp/getAppChange" for a change flag. On success, mHandler compares it with the stored
	 * flag to choose between the cache and a fresh fetch. On failure, this callback calls
	 * showHomeData itself.
	 */
	private void GetHomeFlag() {
		Log.i("hometime", CommonUtils.getCurrentTime());
		TreeMap<String, String> map = new TreeMap<>();
		map.put("username", VDunController.getEmail(MerpApplication.getContext()));
		new VDunNetController(MerpApplication.getContext()).sendRequest("merp/getAppChange", map, new VDunNetController.Callback() {
			@Override
			public void call(String data) {
				String info = data.toString();
				mHandler.obtainMessage(MSG_HOMEVIEW_FLAG_SUCCESS, info).sendToTarget();
			}

			@Override
			public void callFailed(int nStatus, String msg) {
				showHomeData();

			}

			@Override
			public void calFinally() {
			}
		});
	}

	/**
	 * Offline, only a toast is shown and the data already on screen stays. Online, the full list
	 * is fetched.
	 */
	protected void showHomeData() {
		if (!NetworkUtil.isNetworkAvailable()) {
			ToastUtils.show(MerpApplication.getContext(), "网络连接异常");
		} else {
			GetHomeInfoData();
		}
	}

	/**
	 * Requests "merp/getAppMore" with the user's email, ssn, version and mobile type. The raw body
	 * goes to MSG_HOMEVIEW_GETINFO_FINISHED; a failure sends MSG_HOMEVIEW_GETINFO_FAILED with no
	 * payload.
	 */
	private void GetHomeInfoData() {

		TreeMap<String, String> map = new TreeMap<>();
		map.put("username", VDunController.getEmail(MerpApplication.getContext()));
		map.put("ssn", CommonUtils.getShareNumId(MerpApplication.getContext()));
		map.put("version", DataController.getCurrentVersion() + "/" + DataController.getCurrentVersionCode());
		map.put("mobile_type", "android");

		new VDunNetController(MerpApplication.getContext()).sendRequest("merp/getAppMore", map, new VDunNetController.Callback() {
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
	 * Created as the activity is constructed, so it runs on the main thread's looper. Network
	 * callbacks post here so that views are only changed on that thread. It returns true for every
	 * code, including unknown ones.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_HOMEVIEW_RESETLIST:
					mUserAdapter.notifyDataSetChanged();
					break;
				// Clearing rather than replacing keeps the same list object that getmUserList
				// callers hold. The body must be an object with a "list" array; otherwise
				// getJSONArray throws, the exception is logged, and nothing is parsed or cached.
				case MSG_HOMEVIEW_GETINFO_FINISHED:
					if (m_listInfoData != null) {
						m_listInfoData.clear();
					} else {
						m_listInfoData = new ArrayList<>();
					}
					if (mAllAppInfoData != null) {
						mAllAppInfoData.clear();
					}
					try {
						String listInfo = (String) msg.obj;
						Log.i("info", "listinfo=" + listInfo);
						JSONObject listInfo1 = new JSONObject(listInfo);
						JSONArray jsonArr = listInfo1.getJSONArray("list");
						loadInfo(jsonArr.toString());
						SharedPreferences data = DataController.getSharedPreferences(MerpApplication.getContext());
						SharedPreferences.Editor editor = data.edit();
						// The array is cached so the next loadStorageInfo can show it before any
						// request. The "haveCache" marker is written alongside it.
						editor.putString("appMoreInfo", jsonArr.toString());
						editor.putString("haveCache", "yes");
						editor.commit();
						if (emptyLayout != null) {
							emptyLayout.dismiss();
						}

						if (materialDialog != null) {
							materialDialog.dismiss();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				// The empty layout and any progress dialog are dismissed even on failure, so the
				// screen is not left in a loading state.
				case MSG_HOMEVIEW_GETINFO_FAILED:
					ToastUtils.show(MerpApplication.getContext(), "获取数据失败");
					if (emptyLayout != null) {
						emptyLayout.dismiss();
					}
					if (materialDialog != null) {
						materialDialog.dismiss();
					}
					break;

				case MSG_HOMEVIEW_CACHE:
					// Runs 100 ms after a drag begins, as scheduled by startMove.
					mUserGv.getCacheView();
					break;

				// A pending item from addMyFromAdminOffice is appended, and the cached JSON is
				// refreshed. goback is restored so the user can leave. If the save came from the
				// exit dialog's "yes", a HomeEventBus(1) is posted and the activity finishes.
				case MSG_HOMEVIEW_OPERATE_SUCCESS:
					if (homeInfo != null) {
						mUserAdapter.addItem(homeInfo);
						homeInfo = null;
					}
					mUserAdapter.notifyDataSetChanged();
					loadMoreInfo();
					goback = true;
					if (materialDialog != null && saveModify) {
						saveModify = false;
						EventBus.getDefault().post(new HomeEventBus(1));
						finish();
						overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
					}
					break;

				// goback is restored even though nothing was saved, so closeActivity will let the
				// user leave. The toast appears only if a dialog has been created during this
				// instance.
				case MSG_HOMEVIEW_OPERATE_FAIL:
					mUserAdapter.notifyDataSetChanged();
					goback = true;
					if (materialDialog != null) {
						ToastUtils.show(MerpApplication.getContext(), "保存数据失败");
					}

					break;
				case READ_DB:
					// Reads the stored application rows for key "0". With none stored it fetches
					// from the server; otherwise it copies the rows into the user list and rebinds
					// the adapter when there is at least one.
					long count = ApplicationDB.getCount("0");
					if (count <= 0) {
						GetHomeInfoData();
					} else if (count > 0) {
						if (m_listInfoData != null) {
							m_listInfoData.clear();
						} else {
							m_listInfoData = new ArrayList<>();
						}
						List<HomeInfo> list = ApplicationDB.getApplicationList("0");
						if (list != null && list.size() > 0) {
							for (HomeInfo homeInfo : list) {
								m_listInfoData.add(homeInfo);
							}
						}
						if (m_listInfoData != null && m_listInfoData.size() > 0) {
							mUserAdapter.setData(m_listInfoData);
							mUserAdapter.notifyDataSetChanged();
						}
					}
					break;


				// Compares the server's flag with the stored one. If they are equal and non-empty,
				// the cached JSON is loaded. If they differ or the flag is empty, the new flag is
				// stored and a fresh fetch runs. For example, stored "x" with received "x" uses
				// the cache; received "y" triggers a fetch.
				case MSG_HOMEVIEW_FLAG_SUCCESS:
					String flag = (String) msg.obj;
					String netFlag = CommonUtils.getNetHomeFlag(MoreActivity.this);
					if (flag.equals(netFlag) && !flag.equals("")) {
						CommonUtils.setNetHomeFlag(MoreActivity.this, flag);
						SharedPreferences data = DataController.getSharedPreferences(MerpApplication.getContext());
						loadStorageInfo(data);
					} else {
						CommonUtils.setNetHomeFlag(MoreActivity.this, flag);
						showHomeData();
					}
					break;

				case MSG_HOMEVIEW_FLAG_FAIL:
					showHomeData();
					break;

				default:
					break;
			}
			return true;
		}
	});


	/**
	 * Opens the app search screen, passing "back" = "-1" as an extra.
	 */
	private View.OnClickListener searchListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent();
			intent.putExtra("back", "-1");
			intent.setClass(MoreActivity.this, SearchAppActivity.class);
			MoreActivity.this.startActivity(intent);
			MoreActivity.this.overridePendingTransition(R.anim.in_from_right_normal, R.anim.out_to_left_normal);
		}
	};

	/**
	 * Each long press vibrates for 50 ms. Only the first long press outside edit mode switches
	 * Modify on and relabels the button, and only that press returns true. Later long presses
	 * return false, leaving the event unconsumed. No save request is sent here.
	 */
	private AdapterView.OnItemLongClickListener otherAdaptarLongListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
			boolean flag = false;

			// 添加震动效果
			mVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
			mVibrator.vibrate(50);

			if (!Modify) {
				Modify = true;
				flag = true;
				modifyTxt.setText("完成");

				notifyDataSetChanged();
			}
			return flag;
		}
	};


	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			closeActivity();
		}
	};

	/**
	 * Entering edit mode only relabels the button. Leaving it clears goback and sends the order
	 * through operateInfoData; a proxy token is requested first the first time, and the static
	 * Url.bRequestToken skips that step afterwards. If the token request fails,
	 * MSG_HOMEVIEW_OPERATE_FAIL is posted so that goback is restored. The "管理" label is set before
	 * the server answers.
	 */
	public void exChange(boolean modify) {
		Modify = modify;
		if (Modify) {
			modifyTxt.setText("完成");
		} else {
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
			modifyTxt.setText("管理");
		}
		// Refreshes every grid so the adapters can redraw for the new mode. This can also finish
		// the activity when cancleModify is set.
		notifyDataSetChanged();
	}

	/**
	 * Notifies each adapter that exists and has data; null adapters and empty lists are skipped.
	 * After that, a pending cancel from the exit dialog posts HomeEventBus(1) and finishes without
	 * saving. The flag is cleared first, so the finish runs only once.
	 */
	private void notifyDataSetChanged() {
		if (mUserAdapter != null && m_listInfoData != null && m_listInfoData.size() > 0) {
			mUserAdapter.notifyDataSetChanged();
		}
		if (mAdminAdapter != null && mAdministrationList != null && mAdministrationList.size() > 0) {
			mAdminAdapter.notifyDataSetChanged();
		}
		if (mHrAdapter != null && mHRList != null && mHRList.size() > 0) {
			mHrAdapter.notifyDataSetChanged();
		}
		if (mOperateAdapter != null && mOperateList != null && mOperateList.size() > 0) {
			mOperateAdapter.notifyDataSetChanged();
		}
		if (mStudyAdapter != null && mStudyList != null && mStudyList.size() > 0) {
			mStudyAdapter.notifyDataSetChanged();
		}
		if (mOtherAdapter != null && mOtherList != null && mOtherList.size() > 0) {
			mOtherAdapter.notifyDataSetChanged();
		}
		if (mOtherAdapter1 != null && mOtherList1 != null && mOtherList1.size() > 0) {
			mOtherAdapter1.notifyDataSetChanged();
		}
		if (mOtherAdapter2 != null && mOtherList2 != null && mOtherList2.size() > 0) {
			mOtherAdapter2.notifyDataSetChanged();
		}
		if (mOtherAdapter3 != null && mOtherList3 != null && mOtherList3.size() > 0) {
			mOtherAdapter3.notifyDataSetChanged();
		}
		if (mOtherAdapter4 != null && mOtherList4 != null && mOtherList4.size() > 0) {
			mOtherAdapter4.notifyDataSetChanged();
		}
		if (mOtherAdapter5 != null && mOtherList5 != null && mOtherList5.size() > 0) {
			mOtherAdapter5.notifyDataSetChanged();
		}
		if (mOtherAdapter6 != null && mOtherList6 != null && mOtherList6.size() > 0) {
			mOtherAdapter6.notifyDataSetChanged();
		}
		if (mOtherAdapter7 != null && mOtherList7 != null && mOtherList7.size() > 0) {
			mOtherAdapter7.notifyDataSetChanged();
		}
		if (mOtherAdapter8 != null && mOtherList8 != null && mOtherList8.size() > 0) {
			mOtherAdapter8.notifyDataSetChanged();
		}
		if (mOtherAdapter9 != null && mOtherList9 != null && mOtherList9.size() > 0) {
			mOtherAdapter9.notifyDataSetChanged();
		}

		if (cancleModify) {
			cancleModify = false;
			EventBus.getDefault().post(new HomeEventBus(1));
			finish();
			overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
		}
	}

	/**
	 * Static access to the user list. It returns null until some MoreActivity has run
	 * loadStorageInfo.
	 */
	public static ArrayList<HomeInfo> getmUserList() {
		return m_listInfoData;
	}

	/**
	 * Adds to the static user list without notifying any adapter. It requires that loadStorageInfo
	 * has already created the list.
	 */
	public static void addmUserList(HomeInfo homeInfo) {
		m_listInfoData.add(homeInfo);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		switch (adapterView.getId()) {
			case R.id.userGridView:
				onItemClick(mUserAdapter.getItem(position).getUrl(), mUserAdapter.getItem(position).getMenu_list());
				break;
			case R.id.adminGridView:
				onItemClick(mAdminAdapter.getItem(position).getUrl(), mAdminAdapter.getItem(position).getMenu_list());
				break;
			case R.id.hrGridView:
				onItemClick(mHrAdapter.getItem(position).getUrl(), mHrAdapter.getItem(position).getMenu_list());
				break;
			case R.id.operateGridView:
				onItemClick(mOperateAdapter.getItem(position).getUrl(), mOperateAdapter.getItem(position).getMenu_list());
				break;
			case R.id.studyGridView:
				onItemClick(mStudyAdapter.getItem(position).getUrl(), mStudyAdapter.getItem(position).getMenu_list());
				break;
			case R.id.otherGridView:
				onItemClick(mOtherAdapter.getItem(position).getUrl(), mOtherAdapter.getItem(position).getMenu_list());
				break;
			case R.id.otherGridView1:
				onItemClick(mOtherAdapter1.getItem(position).getUrl(), mOtherAdapter1.getItem(position).getMenu_list());
				break;
			case R.id.otherGridView2:
				onItemClick(mOtherAdapter2.getItem(position).getUrl(), mOtherAdapter2.getItem(position).getMenu_list());
				break;
			case R.id.otherGridView3:
				onItemClick(mOtherAdapter3.getItem(position).getUrl(), mOtherAdapter3.getItem(position).getMenu_list());
				break;
			case R.id.otherGridView4:
				onItemClick(mOtherAdapter4.getItem(position).getUrl(), mOtherAdapter4.getItem(position).getMenu_list());
				break;
			case R.id.otherGridView5:
				onItemClick(mOtherAdapter5.getItem(position).getUrl(), mOtherAdapter5.getItem(position).getMenu_list());
				break;
			case R.id.otherGridView6:
				onItemClick(mOtherAdapter6.getItem(position).getUrl(), mOtherAdapter6.getItem(position).getMenu_list());
				break;
			case R.id.otherGridView7:
				onItemClick(mOtherAdapter7.getItem(position).getUrl(), mOtherAdapter7.getItem(position).getMenu_list());
				break;
			case R.id.otherGridView8:
				onItemClick(mOtherAdapter8.getItem(position).getUrl(), mOtherAdapter8.getItem(position).getMenu_list());
				break;
			case R.id.otherGridView9:
				onItemClick(mOtherAdapter9.getItem(position).getUrl(), mOtherAdapter9.getItem(position).getMenu_list());
				break;
		}
	}

	/**
	 * Launches an app unless edit mode is on or the URL is null. The routing matches the user
	 * grid's click handler: "globalVpn" opens VpnActivity, and any other URL becomes a
	 * BROWSER_URL_MEMU message, with map SDK setup first for URLs containing "bus".
	 */
	private void onItemClick(String url, String menuList) {
		if (!Modify) {
			if (url == null) {
				return;
			}
			if (url.contains("globalVpn")) {
				Intent intent = new Intent(MoreActivity.this, VpnActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right_normal,
						R.anim.out_to_left_normal);
			} else {
				if (url.contains("bus")) {
					SDKInitializer.initialize(MerpApplication.getContext());
				}

				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("url", url);
				bundle.putString("menuList", menuList);
				message.setData(bundle);
				message.what = ViewHandler.BROWSER_URL_MEMU;
				ViewHandler.getInstance().sendMessage(message);
			}
		}
	}


	/**
	 * 从管理处移动item对象到移动应用
	 *
	 * @param homeInfo item对象
	 * @param position
	 */
	public void addMyFromAdminOffice(HomeInfo homeInfo, int position) {
		this.homeInfo = homeInfo;
		mUserAdapter.notifyDataSetChanged();
	}

	/**
	 * 加载更多应用更新本地appMoreInfo
	 */
	private void loadMoreInfo() {
		TreeMap<String, String> map = new TreeMap<>();
		map.put("username", VDunController.getEmail(MerpApplication.getContext()));
		map.put("ssn", CommonUtils.getShareNumId(MerpApplication.getContext()));
		map.put("version", DataController.getCurrentVersion() + "/" + DataController.getCurrentVersionCode());
		map.put("mobile_type", "android");
		new VDunNetController(MerpApplication.getContext()).sendRequest("merp/getAppMore", map, new VDunNetController.Callback() {
			@Override
			public void call(String data) {
				try {
					JSONObject listInfo = new JSONObject(data);
					JSONArray jsonArr = listInfo.optJSONArray("list");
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

	@Override
	protected void onBackClick() {
		// The title bar's back action always goes through closeActivity, which may refuse to
		// leave.
		super.onBackClick();
		closeActivity();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed so the system does not finish the activity; closeActivity
		// decides.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeActivity();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * In edit mode, a dialog that cannot be dismissed asks whether to save. "Yes" sets saveModify
	 * and calls exChange(false), and the activity finishes only after a successful save. "No" sets
	 * cancleModify, turns edit mode off and calls notifyDataSetChanged, which finishes without
	 * saving. Outside edit mode, the activity finishes only when no save is pending; otherwise a
	 * "please wait" toast is shown.
	 */
	private void closeActivity() {
		if (Modify) {
			materialDialog = new MaterialDialog.Builder(this)
					.backgroundColor(getResources().getColor(R.color.white))
					.contentColor(getResources().getColor(R.color.lt_setting_text_bk_color))
					.buttonRippleColor(Color.parseColor("#FFF0F0F0"))
					.cancelable(false)
					.content("退出前保存设置？")
					.positiveText("是")
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							saveModify = true;
							cancleModify = false;
							exChange(false);
						}
					})
					.negativeText("否")
					.onNegative(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							dialog.dismiss();
							cancleModify = true;
							saveModify = false;
							// Edit mode is cleared directly rather than through exChange(false),
							// so no save request is sent.
							Modify = false;
							notifyDataSetChanged();
						}
					})
					.show();
		} else {
			saveModify = false;
			cancleModify = false;
			if (goback) {
				// Posts HomeEventBus(1) before finishing, so its subscribers learn this screen is
				// closing.
				EventBus.getDefault().post(new HomeEventBus(1));
				finish();
				overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
			} else {
				ToastUtils.show(MerpApplication.getContext(), "正在保存数据请稍等");
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
