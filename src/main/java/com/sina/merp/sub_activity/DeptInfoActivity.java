/*
 * Shows a paged list of the employees of one department, whose id and name come from the launching
 * intent's extras. getData requests one page and its network callbacks post messages to mHandle;
 * mHandle parses the reply on the thread that built the activity, through jsonRecentData into
 * mDataRecentInfo and mAdapterRecent. A refresh flag guarded by a lock lets only one load run at a
 * time and drops replies that arrive when no load is marked. Swipe-down reloads page 1 and
 * replaces the list, while pull-up appends page mCurIndex + 1. Sliding a row adds or removes that
 * person as a contact, and the reply updates the row's contact flag by its position.
 */
package com.sina.merp.sub_activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.adapter.SearchPersonAdapter;
import com.sina.merp.basicactivity.TitleBarActivity;
import com.sina.merp.config.Url;
import com.sina.merp.data.SearchPersonItem;
import com.sina.merp.helper.ConfigHelper;
import com.sina.merp.helper.PixelHelper;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.common.EmptyLayout;
import com.sina.merp.view.widget.common.SlideView;
import com.sina.merp.view.widget.common.SwipeListView;
import com.sina.merp.view.widget.web.logical.HttpController;
import com.sina.vdun.internal.utils.ToastUtils;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;

public class DeptInfoActivity extends TitleBarActivity implements AdapterView.OnItemClickListener,SlideView.OnSlideListener{

	@BindView(id = R.id.swipeRefreshLayout, click = false)
	private SwipeRefreshLayout swipeRefreshLayout;
	
	@BindView(click = true, id = R.id.titlebar_img_back)
	private ImageView imgBack;

	@BindView(click = false, id = R.id.titlebar_img_menu)
	private ImageView imgMenu;

	@BindView(click = true, id = R.id.titlebar_text_title)
	private TextView textTitle;
	
	@BindView(id = R.id.searchview_list)
	private SwipeListView mListview;
	
	/**
	 * Message codes passed from the network callbacks to mHandle; each code selects one branch of
	 * its switch.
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
	 * Page size sent with every request, and also the threshold for the load-more footer: a page
	 * of 20 or more rows shows it, while a shorter page hides it as the last page.
	 */
	private static final int PAGE_COUNT = 20;

	/**
	 * The one row currently slid open; onSlide shrinks it when a different row reports a slide.
	 */
	private SlideView mLastSlideViewWithStatusOn;
	
	@BindView(click = true, id = R.id.error_layout)
	protected EmptyLayout mErrorLayout;	
	@BindView(click = true, id = R.id.rl_search)
	private RelativeLayout rl_search;
	
	private SearchPersonAdapter mAdapterRecent;	
	
	private SearchPersonAdapter mAdapterUsual;
	/**
	 * Backing list for mAdapterRecent; the positions handed back by the slide callbacks index into
	 * this list.
	 */
	ArrayList<SearchPersonItem> mDataRecentInfo = new ArrayList<SearchPersonItem>();
	ArrayList<SearchPersonItem> mDataUsualInfo = new ArrayList<SearchPersonItem>();
	
	private String dept_id;
	private String dept_name;
	/**
	 * Index of the last page parsed into the list; a pull-up requests mCurIndex + 1.
	 */
	private int mCurIndex = 1;
	
	// 成员变量
	private boolean m_bIsRefreshing = false;
	/**
	 * Guards m_bIsRefreshing, which is set before each request and cleared when its reply is
	 * handled.
	 */
	private ReentrantLock m_lockRefreshState = new ReentrantLock();

	private static final String STATE_RECENT = "recent";
	private static final String STATE_USUAL = "usual";
	private static final String STATE_INIT = "";
	/**
	 * Decides which adapter onItemClick reads from; every call shown sets it to STATE_RECENT.
	 */
	private String strStateSearch = "";	 
	
	private String strSearch = "";
	/**
	 * When true, jsonRecentData clears the list before adding rows, so page 1 replaces the
	 * contents; when false, new rows are appended.
	 */
	private boolean bReload = true;
	
	@Override
	public void setRootView() {
		super.setRootView();
		setContentView(R.layout.activity_dept_info);
	}

	@Override
	public void initWidget() {
		super.initWidget();
		// The menu icon is looked up again here and hidden, since this screen has no menu.
		imgMenu = (ImageView)findViewById(R.id.titlebar_img_menu);
		imgMenu.setVisibility(View.GONE);
		textTitle.setText(dept_name);
		
	}

	@Override
	public void initData() {
		// getExtras returns null when the intent carries no extras, so the launcher must supply a
		// bundle with both dept_id and dept_name.
		Bundle bundle = getIntent().getExtras();
		dept_id = bundle.getString("dept_id");
		dept_name = bundle.getString("dept_name");
		// The slider callbacks hand a contact id and the row position to the network calls; the
		// reply later finds the row through that position.
		mAdapterRecent = new SearchPersonAdapter(aty, null, 3, DeptInfoActivity.this,
				new SearchPersonAdapter.onClickSliderListen() {
					
			@Override
			public void onRemoveListener(String strSsn, int nPos) {
				removeContact(strSsn, nPos);
			}
			
			@Override
			public void onAddListener(String strSsn, int nPos) {
				addContact(strSsn, nPos);
			}
		});
		mListview.setAdapter(mAdapterRecent);
		mListview.setPullLoadMore(aty.getResources().getString(R.string.str_pull_load_nextpage));
		mListview.setReleaseLoadMore(aty.getResources().getString(R.string.str_release_load_nextpage));
		mListview.setLoadingMore(aty.getResources().getString(R.string.str_loading_nextpage));
		mListview.setFlingTriggerRefresh(true);
		mListview.setOnItemClickListener(this);
		
		swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.blue_600));
		swipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					public void onRefresh() {
						// The reload starts 1500 ms after the swipe; mHandle ignores it if another
						// load is still marked as running.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								mHandle.sendEmptyMessage(MSG_VIEW_LOADPREVPAGE);
							}
						}, 1500);
					}
				});

		mListview.setonRefreshListener(new SwipeListView.OnRefreshListener() {

			// Pull-down on the list itself does nothing, because reloading goes through
			// swipeRefreshLayout.
			public void onPullDownRefresh() {
			}

			public void onPullUpRefresh() {
				mHandle.sendEmptyMessage(MSG_VIEW_LOADNEXTPAGE);
			}
		});
		setStateSearch(STATE_RECENT);
		mCurIndex = 1;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		showData();
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {
		case R.id.titlebar_img_back: {
			// The soft keyboard is hidden first, and finish is delayed by 100 ms to run after
			// that.
			InputMethodManager imm = (InputMethodManager) MerpApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
			View view = aty.getCurrentFocus();
			if (view != null) {
			    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			v.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
					overridePendingTransition(R.anim.in_from_left_normal,
							R.anim.out_to_right_normal);
				}
			}, 100);
		}
			break;
		case R.id.rl_search:
			Intent intent = new Intent(aty, SearchingActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("dept_id", dept_id);
			intent.putExtras(bundle);
			aty.startActivity(intent);
			aty.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			break;
		// The error layout retries page 1 with a reload, and the flag is marked first so that its
		// reply is not dropped.
		case R.id.error_layout:
			bReload = true;
			setRefreshState(true);
			getData(1);
			break;

		default:
			break;
		}
	}

	/**
	 * A bAdd of 1 sets the row's contact flag to 1 in place; any other value removes the row. The
	 * position must be inside the list, or get and remove throw IndexOutOfBoundsException.
	 */
	private void operateRecentPage(int position, int bAdd) {
		if( bAdd == 1 ){
			Object it = mDataRecentInfo.get(position);
			if( it instanceof SearchPersonItem ){
				((SearchPersonItem)it).setMyContact(bAdd);
			}
		}else{
			mDataRecentInfo.remove(position);
		}
		mAdapterRecent.setDate(mDataRecentInfo);
		mAdapterRecent.notifyDataSetChanged();
	}
	
	/**
	 * bAdd is ignored here: the row at the position in the recent list always has its flag reset
	 * to 0.
	 */
	private void operateUsualPage(int position, int bAdd) {
		mDataRecentInfo.get(position).setMyContact(0);
		mAdapterRecent.setDate(mDataRecentInfo);
		mAdapterRecent.notifyDataSetChanged();
	}
	
	/**
	 * Reads the "total" field as a JSON array string and turns each element into a row. A
	 * JSONException stops parsing but keeps the rows added so far, and the adapter, footer and
	 * mCurIndex are still updated afterwards.
	 */
	private void jsonRecentData(String strData, int nIndex){
		int i = 0;
		JSONObject json = null;

		setStateSearch(STATE_RECENT);
		if (mDataRecentInfo != null && bReload) {
			mAdapterRecent.setDate(null);
			mDataRecentInfo.clear();
		}
		
		int nSize = 0;

		try {
			json = new JSONObject(strData);
			// optString gives "" for a missing field, so a reply without "total" adds no rows.
			String strContact = json.optString("total");
			if( strContact != null && !strContact.equals("") ){
				JSONArray jsonArr = new JSONArray(strContact);

				if (jsonArr.length() > 0) {
					for (i = 0; i < jsonArr.length(); i++) {
						JSONObject jsonEach = (JSONObject) jsonArr.get(i);
						SearchPersonItem item = new SearchPersonItem();
						item.setPersonName(jsonEach.optString("USERNAME"));
						item.setDepartName(jsonEach.optString("deptname"));
						item.setTelNumber(jsonEach.optString("im_account"));
						item.setSimpleTelNumber(jsonEach.optString("CONTACT_PHONE"));
						item.setEmail(jsonEach.optString("EMAIL"));
						item.setMyContact(jsonEach.optInt("isMyContact"));
						item.setEmployID(jsonEach.optString("EMPLOYEE_ID"));
						// 填充Url地址
						String strHostAddr = ConfigHelper.convertUrl(Url.ADDR);
						String strUrl = "";
						strUrl = strHostAddr + jsonEach.optString("EMPLOYEE_ID");
						item.setDirectUrl(strUrl);
						item.setImgUrl(jsonEach.optString("uw_weibo_head_img"));
						item.setIsPosition(jsonEach.optString("work_position"));
						mDataRecentInfo.add(item);
					}
					
					nSize+=jsonArr.length();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mAdapterRecent.setDate(mDataRecentInfo);
		mAdapterRecent.notifyDataSetChanged();
		
		// Example: a reply with 20 rows shows the footer so that a pull-up can fetch the next
		// page, while 7 rows hide it.
		if (nSize >= PAGE_COUNT) {
			mListview.ShowFooterView(PixelHelper.getScreenHeight());
		} else {
			mListview.HideFooterView();
		}
		mListview.DoRefreshComplete();
		
		// The page is recorded even when the reply parsed no rows.
		mCurIndex = nIndex;
	}
	
	private void setRefreshState(boolean bIsRefreshing) {
		m_lockRefreshState.lock();
		m_bIsRefreshing = bIsRefreshing;
		m_lockRefreshState.unlock();
	}

	private boolean IsRefreshing() {
		boolean bIsRefreshing;

		m_lockRefreshState.lock();
		bIsRefreshing = m_bIsRefreshing;
		m_lockRefreshState.unlock();

		return bIsRefreshing;
	}
	
	/**
	 * Asks the server to remove the contact. The position is boxed into each message's obj, and
	 * mHandle reads it back to find the row.
	 */
	private void removeContact( String strSsn, int nPos ){
		
		String url = String.format("https://proxy.example/erp.example/my_m4/index.php/se/save_contact4app_ajax?contactSsn=%s&dealFlg=%s&type=%s",
				strSsn, "remove", "");
		url  = ConfigHelper.convertUrl(url);
		
		final Integer pos = nPos;
		HttpController.sendMerpProxyRequest(url, null, new HttpController.Callback() {
			
			@Override
			public void getProgress(long total, long current) {
				
			}
			
			@Override
			public void callFinally() {
			}

			@Override
			public void callFailed() {
				mHandle.obtainMessage(REMOVE_DATA_FAIL, pos).sendToTarget();
			}

			@Override
			public void callError(String error_msg, String errorCode) {
				mHandle.obtainMessage(REMOVE_DATA_FAIL, pos).sendToTarget();
			}

			@Override
			public void call(JSONObject jObjePrivData) {
				mHandle.obtainMessage(REMOVE_DATA_SUCCESS, pos).sendToTarget();
			}
		}, true);
	}
	
	
	/**
	 * Same request shape as removeContact, but with the "add" flag and the "usual" type.
	 */
	private void addContact( String strSsn, int nPos ){
		
		String url = String.format("https://proxy.example/erp.example/my_m4/index.php/se/save_contact4app_ajax?contactSsn=%s&dealFlg=%s&type=%s",
				strSsn, "add", "usual");
		url  = ConfigHelper.convertUrl(url);
		
		final Integer pos = nPos;
		HttpController.sendMerpProxyRequest(url, null, new HttpController.Callback() {
			
			@Override
			public void getProgress(long total, long current) {
				
			}
			
			@Override
			public void callFinally() {
			}

			@Override
			public void callFailed() {
				mHandle.obtainMessage(ADD_USUAL_DATA_FAIL, pos).sendToTarget();
			}

			@Override
			public void callError(String error_msg, String errorCode) {
				mHandle.obtainMessage(ADD_USUAL_DATA_FAIL, pos).sendToTarget();
			}

			@Override
			public void call(JSONObject jObjePrivData) {
				mHandle.obtainMessage(ADD_USUAL_DATA_SUCCESS, pos).sendToTarget();
			}
		}, true);
	}
	
	/**
	 * The keywords are sent empty, and the page index travels in arg1 of GET_DATA_SUCCESS so that
	 * the handler knows which page arrived. The reply object is turned into a string here and
	 * parsed again in jsonRecentData.
	 */
	private void getData(final int nPageIndex) {
		
		final int nIndex = nPageIndex;
		
		String url = String.format("https://proxy.example/erp.example/my_m4/index.php/se/find_deptEmp4app_ajax?dept_id=%s&keywords=%s&__pageIndex=%d&__pageSize=%d",
				dept_id, "", nPageIndex, PAGE_COUNT);
		url  = ConfigHelper.convertUrl(url);
		
		HttpController.sendMerpProxyRequest(url, null, new HttpController.Callback() {
			
			@Override
			public void getProgress(long total, long current) {
				
			}
			
			@Override
			public void callFinally() {
			}

			@Override
			public void callFailed() {
				mHandle.obtainMessage(GET_DATA_FAIL).sendToTarget();
			}

			@Override
			public void callError(String error_msg, String errorCode) {
				mHandle.obtainMessage(GET_DATA_FAIL).sendToTarget();
			}

			@Override
			public void call(JSONObject jObjePrivData) {
				String info = jObjePrivData.toString();
				mHandle.obtainMessage(GET_DATA_SUCCESS, nIndex, 0, info).sendToTarget();
			}
		}, true);
	}
	
	@SuppressLint("HandlerLeak")
	Handler mHandle = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			boolean result = false;
			switch (msg.what) {
			case GET_DATA_SUCCESS:
			{
				// A reply is applied only while a load is marked; otherwise it is discarded.
				if( IsRefreshing() ){
					setRefreshState(false);
					String info = (String) msg.obj;
					
					if (info == null) {
						mListview.DoRefreshFailed();
						break;
					}
					mErrorLayout.dismiss();
					
					// An empty reply for a page past mCurIndex means the end of the list: for
					// example, mCurIndex 2 with arg1 3 hides the footer. A page index of 0 still
					// goes on to parse, and any other case counts as a failed refresh.
					if (info.equals("")) {
						if (mCurIndex < msg.arg1) {
							mListview.DoRefreshComplete();
							mListview.HideFooterView();
							result = true;
							break;
						} else if (mCurIndex == 0) {
							// 页码为0时继续解析
							;
						} else {
							mListview.DoRefreshFailed();
							break;
						}
					}
					jsonRecentData(info, msg.arg1);
					swipeRefreshLayout.setRefreshing(false);
				}
			}
			break;
			// A failure clears the flag, stops both refresh indicators, shows a toast and updates
			// the error layout.
			case GET_DATA_FAIL:
				if( IsRefreshing() ){
					setRefreshState(false);
					swipeRefreshLayout.setRefreshing(false);
					mListview.DoRefreshFailed();
					ToastUtils.show(aty, "获取数据失败");
					mErrorLayout.setErrorType(1);
				}
				break;
			// Each reply's branch leaves the row showing its state for that result. Remove success
			// clears the flag, and add success sets it to 1. Add failure clears the flag, and
			// remove failure sets it back to 1.
			case REMOVE_DATA_SUCCESS: {
				{
					Integer nPos = (Integer) msg.obj;
					operateUsualPage(nPos, 0);
				}
			}
				break;
			case ADD_USUAL_DATA_SUCCESS:
			{
				{
					Log.i("info", "ADD_CONTACT_DATA_SUCCESS");
					Integer nPos = (Integer) msg.obj;
					operateRecentPage(nPos, 1);
				}
			}
			break;
			case ADD_USUAL_DATA_FAIL:
				{
					Log.i("info", "ADD_CONTACT_DATA_FAIL");
					Integer nPos = (Integer) msg.obj;
					operateUsualPage(nPos, 0);	
				}
				break;
			case REMOVE_DATA_FAIL:
				{
					Integer nPos = (Integer) msg.obj;
					operateRecentPage(nPos, 1);
				}
				break;
			// Page 1 replaces the list, while the next-page branch appends mCurIndex + 1.
			case MSG_VIEW_LOADPREVPAGE:
				if( !IsRefreshing() ){
					setRefreshState(true);
					bReload = true;
					getData(1);
				}
				break;
			case MSG_VIEW_LOADNEXTPAGE:
				if( !IsRefreshing() ){
					setRefreshState(true);
					bReload = false;
					getData(mCurIndex + 1);
				}
				break;
				
			default:
				break;
			}
			// Returns true only for the end-of-list case.
			return result;
		}
	});
	
	public void showData() {
		// Loading runs only once the error layout has been bound.
		if(mErrorLayout!=null){
			mErrorLayout.setErrorType(2);
			getInfoData();
		}
	}
	
	private void getInfoData(){
		setStateSearch(STATE_RECENT);
		bReload = true;
		
		setRefreshState(true);
		// The flag is marked before the request so that its reply is accepted.
		getData(1);;
	}

	public String getStateSearch(){
		return strStateSearch;
	}
	
	public void setStateSearch( String strSearch ){
		strStateSearch = strSearch;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// If the list reports no click trigger, this tap is skipped; the flag is then reset to
		// true so that the next tap counts.
		if( mListview.getTriggerClick() ){
			Object item;
			if( getStateSearch().equals(STATE_RECENT) )
				item = mAdapterRecent.getItem(position);
			else
				item = mAdapterUsual.getItem(position);
			
			if( item != null && item instanceof SearchPersonItem ){
				String strUrl = ((SearchPersonItem)item).getDirectUrl();
				if( strUrl != null ){
					ViewHandler.getInstance().obtainMessage(ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM, strUrl).sendToTarget();
				}
			}
		}
		mListview.setTriggerClick(true);
	}

	@Override
	public void onSlide(View view, int status) {
		// Sliding any row shrinks the previously open row, and status 2 records the new row as the
		// open one.
		if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
			mLastSlideViewWithStatusOn.shrink();
		}

		if (status == 2) {
			mLastSlideViewWithStatusOn = (SlideView) view;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			DeptInfoActivity.this.finish();
			overridePendingTransition(R.anim.in_from_left_normal,
						R.anim.out_to_right_normal);
		}
		return false;
	}
	
}
