/*
 * Shows the user's pending approval systems as a paged list, loaded from a proxy endpoint, and
 * opens an item's link in a web view when it is tapped. showData, the pull-up footer and the swipe
 * gesture all call getData; the HTTP callbacks only post messages to mHandle, which parses the
 * JSON through json(), fills mDataInfo and the adapter, and tracks the loaded page in mCurIndex.
 * The m_bIsRefreshing flag is set before each request and cleared by the handler, so a message is
 * acted on only while a request is pending. The last non-empty response is cached and shown at
 * start-up. Items flagged to_check first ask for the ERP password through HRAuthorityDlg and
 * checkAuthority.
 */
package com.sina.merp.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.adapter.ApproveAdapter;
import com.sina.merp.config.Url;
import com.sina.merp.data.ApproveItem;
import com.sina.merp.eventbus.HomeEventBus;
import com.sina.merp.helper.PixelHelper;
import com.sina.merp.helper.ResourceHelper;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.common.EmptyLayout;
import com.sina.merp.view.widget.common.RefreshListView;
import com.sina.merp.view.widget.dialog.HRAuthorityDlg;
import com.sina.merp.view.widget.web.logical.HttpController;
import com.sina.merp.view.widget.web.logical.NetworkChecker;
import com.sina.merp.view.widget.web.logical.ProxyController;
import com.sina.vdun.internal.utils.ToastUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;

public class ApproveFragment extends TitleBarFragment implements AdapterView.OnItemClickListener{
	//UI组件
	@BindView(click = true, id = R.id.error_layout)
	private EmptyLayout mErrorLayout;//数据加载组件
	@BindView(click = true,id = R.id.pageerrLayout)
	private RelativeLayout pagerLayout;//网络断开以及重新加载布局
	@BindView(id = R.id.error_notice_layout)
	protected EmptyLayout mNoticeErrorLayout;//网络断开或者服务端返回提示的组件
	@BindView(id = R.id.txt1_error_layout)
	TextView txt1;
	@BindView(id = R.id.txt2_error_layout)
	TextView txt2;
	@BindView(id = R.id.approveview_list)
	private RefreshListView mListview;//list组件
	@BindView(id = R.id.approve_refreshlayout)
    private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Looked up directly in initWidget from the same id that pagerLayout is bound to.
	 */
	private RelativeLayout mLayout;//包括错误码文本提示的组件
	private ApproveAdapter mAdapter;//列表适配器
	//列表数据集
	ArrayList<ApproveItem> mDataInfo = new ArrayList<ApproveItem>();
	//接口每次请求一页的数目
	private static final int PAGE_COUNT = 20;
	/**
	 * Last page index that loaded successfully. initWidget resets it to 0, so 0 means nothing has
	 * been shown yet; the next-page request asks for mCurIndex + 1.
	 */
	private int mCurIndex=1;
	/**
	 * Message codes for mHandle. Network callbacks run off the main thread, so they post these
	 * codes and leave all view changes to the handler.
	 */
	private static final int GET_DATA_SUCCESS= 1;
	private static final int GET_DATA_FAIL= 2;
	private static final int MSG_VIEW_LOADPREVPAGE = 3;
	private static final int MSG_VIEW_LOADNEXTPAGE = 4;
	private static final int MSG_CHECK_AUTH_SUCCESS= 5;
	private static final int MSG_CHECK_AUTH_FAIL= 6;
	private static final int GET_TOKEN_FAIL= 7;
	/**
	 * Shared by list loading and the password check. While it is true, MSG_VIEW_LOADNEXTPAGE and
	 * MSG_VIEW_LOADPREVPAGE are dropped, and success or failure results are only applied while it
	 * is still true.
	 */
	private boolean m_bIsRefreshing = false;
	private ReentrantLock m_lockRefreshState = new ReentrantLock();

	@Override
	protected View inflaterView(LayoutInflater arg0, ViewGroup arg1,Bundle arg2) {
		return View.inflate(getActivity(), R.layout.layout_approve,null);
	}
	@Override
	protected void setActionBarRes(ActionBarRes actionBarRes) {
		actionBarRes.title = getString(R.string.title_approve);
		actionBarRes.backImageId = R.mipmap.lt_button_back;
	}
	@Override
	public void onBackClick() {
		super.onBackClick();
		EventBus.getDefault().post(new HomeEventBus(2));
		outsideAty.finish();
		outsideAty.overridePendingTransition(R.anim.in_from_left_normal,R.anim.out_to_right_normal);
	}
	@Override
	protected void initWidget(View parentView) {
		super.initWidget(parentView);
		mLayout = (RelativeLayout) parentView.findViewById(R.id.pageerrLayout);
		mErrorLayout = (EmptyLayout) parentView.findViewById(R.id.error_layout);
		// The adapter starts empty; mDataInfo is handed to it after the cached data or a response
		// has been parsed.
		mAdapter = new ApproveAdapter(getActivity(),null);
		mListview.setAdapter(mAdapter);
		mListview.setPullLoadMore(getActivity().getResources().getString(R.string.str_pull_load_nextpage));
		mListview.setReleaseLoadMore(getActivity().getResources().getString(R.string.str_release_load_nextpage));
		mListview.setLoadingMore(getActivity().getResources().getString(R.string.str_loading_nextpage));
		mListview.setFlingTriggerRefresh(false);
		mListview.setOnItemClickListener(this);
		// Pull-down on the list itself does nothing, because the SwipeRefreshLayout handles
		// refresh. Pull-up asks the handler for the next page.
		mListview.setonRefreshListener(new RefreshListView.OnRefreshListener() {
			@Override
			public void onPullDownRefresh() {

			}
			@Override
			public void onPullUpRefresh() {
				mHandle.sendEmptyMessage(MSG_VIEW_LOADNEXTPAGE);
			}
		});
		swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.blue_600));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	         @Override public void onRefresh() {	         
	        	 // The page-1 reload is posted 1500 ms after the swipe, so the spinner stays
	        	 // visible that long even on fast networks.
	        	 new Handler().postDelayed(new Runnable() {
	        		@Override
	        		public void run() {
	        			mHandle.sendEmptyMessage(MSG_VIEW_LOADPREVPAGE);
	        		}
	        		}, 1500);
	         }
	      });	
		// A value of 0 lets an empty first response fall through in GET_DATA_SUCCESS and show an
		// empty list instead of a failure.
		mCurIndex =0;
		mErrorLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showData();
			}
		});
		// Cached data is parsed and shown before showData, so a non-empty mDataInfo skips the
		// loading state there.
		String info = CommonUtils.getShareApproveInfo(MerpApplication.getContext());
		if( !info.equals("")&&info != null)
		{
			json(info);
			mAdapter.setDate(mDataInfo);
		}
		
		showData();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Shows a server notice, if one is stored, in the notice layout with left-aligned text.
		// The notice text is read from the shared-prefs key named by getShareApproveHide.
		String  info = CommonUtils.getShareApproveHide(MerpApplication.getContext());
		if( !info.equals("")&&info != null)
		{
			if(mNoticeErrorLayout == null)
				return;
			mNoticeErrorLayout.setErrorType(1);
			txt1.setText(info);   
			txt1.setGravity(Gravity.LEFT);
			txt2.setText("");
		}
		showData();
	}
			
	@Override
	public void showData() {
		if(mErrorLayout == null)
			return;
		setRefreshState(true);
		// Shows the loading state only when nothing is on screen or an error is showing. A refresh
		// over existing rows keeps them visible.
		if( mErrorLayout.getVisibility() == View.VISIBLE ||  mDataInfo == null ||  mDataInfo.isEmpty())
		{
			mErrorLayout.setErrorType(2);
		}
		if (!NetworkChecker.isNetworkAvaliable()) {
			//网络不可用时的提示
			mErrorLayout.setErrorType(1);
			setRefreshState(false);
		} else {
			//判断是否有效的token，避免重复获取token
			if(!Url.bRequestToken){
				ProxyController.requestToken(new ProxyController.Callback() {
					@Override
					public void callFailed() {
						mHandle.obtainMessage(GET_DATA_FAIL, null).sendToTarget();
					}
					@Override
					public void call() {
						Url.bRequestToken=true;                    
						getData(1);
					}

				});
			}else getData(1);
		}
	}

	/**
	 * Guards the flag with a lock because it is written from listener callbacks as well as from
	 * the handler.
	 */
	private void setRefreshState(boolean bIsRefreshing)
	{
		m_lockRefreshState.lock();
		m_bIsRefreshing = bIsRefreshing;
		m_lockRefreshState.unlock();
	}
	private boolean IsRefreshing()
	{
		boolean bIsRefreshing = false;
		m_lockRefreshState.lock();
		bIsRefreshing = m_bIsRefreshing;
		m_lockRefreshState.unlock();
		return bIsRefreshing;
	}
	/**
	 * Page asked for by the latest getData call. The success callback sends it as arg1, so the
	 * handler learns which page the response belongs to.
	 */
	private int mReqIndex;
	public void getData(int nIndex)
	{
		mReqIndex = nIndex;
		RequestParams params = new RequestParams ();
		params.put("pageIndex", nIndex);
		HttpController.sendMerpProxyRequest("https://proxy.example/erp.example/my_m4/index.php/audit/audit_index_ajax", params, callback,true);
	}
	
	//后台更新审批数据callback
	HttpController.Callback callback = new HttpController.Callback() {
		@Override
		public void getProgress(long count, long current) {
		}
		@Override
		public void callFinally() {
		}
		@Override
		public void callFailed() {
			mHandle.obtainMessage(GET_DATA_FAIL, null).sendToTarget();
		}
		@Override
		public void callError(String code, String msg) {
			mHandle.obtainMessage(GET_DATA_FAIL, null).sendToTarget();
		}
		@Override
		public void call(JSONObject data) {
			// The JSON is passed on as a string and parsed on the handler's thread.
			mHandle.obtainMessage(GET_DATA_SUCCESS, mReqIndex, 0, data.toString()).sendToTarget();
		}
	};
	
	/**
	 * Created on the thread that builds the fragment, so its messages run there. It returns true
	 * only in the case where an empty page lies past the last one.
	 */
	Handler mHandle = new Handler(new Handler.Callback() 
	{
		@Override
		public boolean handleMessage(Message msg) {
			boolean more = false;
			switch (msg.what) 
			{
			case  GET_TOKEN_FAIL:
				mErrorLayout.dismiss(); 
				break;
			case GET_DATA_SUCCESS:
				// If no request is pending, for example after an earlier failure cleared the flag,
				// a late response is ignored.
				if(IsRefreshing())
				{
					setRefreshState(false);
					String strData = (String)msg.obj;
					if(strData == null)
					{
						mListview.DoRefreshFailed();
						break;
					}
					json(strData);
					mErrorLayout.dismiss();
					// Example: with page 1 loaded (mCurIndex=1), a pull-up for page 2 that returns
					// nothing hides the footer and leaves mCurIndex at 1. If a swipe reload of
					// page 1 returns nothing while mCurIndex=2, it is reported as a failure
					// instead. When mCurIndex=0, the empty result is shown.
					if(mDataInfo.size()<=0)   //当请求到页码比服务端的页码数大的时候即时OK不能往前翻页
					{
						if(mCurIndex<msg.arg1)
						{
							mListview.DoRefreshComplete();
							mListview.HideFooterView();
							more = true;
							break;
						}
						else if(mCurIndex != 0)
						{
							mListview.DoRefreshFailed();
							swipeRefreshLayout.setRefreshing(false);
							break;
						}
					}

					mAdapter.setDate(mDataInfo);
					mAdapter.notifyDataSetChanged();
					mListview.DoRefreshComplete();

					int nDataCount = 0;
					if(mDataInfo != null)
					{
						nDataCount = mDataInfo.size();
					}

					// A full page of 20 or more rows suggests there may be more, so the pull-up
					// footer is shown. Otherwise it is hidden.
					if( nDataCount >= PAGE_COUNT)
					{
						float footer_ratio = ResourceHelper.getFloat(MerpApplication.getContext().getResources(),R.string.float_bottom_height_ratio);
						// Footer height is the screen height minus the screen width times the
						// ratio, rounded by adding 0.5. For example, 1920 − 1080 × 1.5 = 300.
						mListview.ShowFooterView((int)(PixelHelper.getScreenHeight()-PixelHelper.getScreenWidth()*footer_ratio+0.5f));
					}else{
						mListview.HideFooterView();   
					}
					// Recorded only after a successful display, so a failed or empty page does not
					// move the paging position.
					mCurIndex = msg.arg1;
					swipeRefreshLayout.setRefreshing(false);
				}
				break;
			// Clears the pending flag and shows the network-error state, so a tap on the error
			// layout can retry.
			case GET_DATA_FAIL:
				if(IsRefreshing())
				{
					swipeRefreshLayout.setRefreshing(false);
					setRefreshState(false);
					mListview.DoRefreshFailed();
					mErrorLayout.setErrorType(1); 
				}
				break;
			// Each pull-up asks for exactly one page beyond the last successful one; json() then
			// replaces mDataInfo with that page.
			case MSG_VIEW_LOADNEXTPAGE:
				if(!IsRefreshing())
				{
					setRefreshState(true);
					getData(mCurIndex +1);
				}
				break;
			case MSG_VIEW_LOADPREVPAGE:
				if(!IsRefreshing())
				{
					setRefreshState(true);
					getData(1);
				}
				Log.i("info", "LOADPREVPAGE");
				break;
			// The password check succeeded. The dialog is closed and the keyboard hidden before
			// the stored authorityUrl is opened.
			case MSG_CHECK_AUTH_SUCCESS:
				if(IsRefreshing())
				{
					setRefreshState(false);
					if(m_Dialog != null)
					{
						m_Dialog.dismiss();
						m_Dialog = null;
					}

					InputMethodManager imm = (InputMethodManager) MerpApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					View view = outsideAty.getCurrentFocus();
					if(view != null)
					{
						imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);   //隐藏软键盘 
					}
					// Opening the web view is delayed 200 ms, after the dialog has been dismissed
					// and the keyboard hidden.
					mHandle.postDelayed(new Runnable() {

						@Override
						public void run() {
							if(!authorityUrl.equals(""))
								ViewHandler.getInstance().obtainMessage(ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM,authorityUrl).sendToTarget();
						}
					}, 200);
				}
				break;
			// A failed request and a server error both count as a wrong password here.
			case MSG_CHECK_AUTH_FAIL:
				if(IsRefreshing())
				{
					setRefreshState(false);
					ToastUtils.show(outsideAty,"ERP密码输入错误，请重新输入");				
				}
				break;
			default:
				break;
			}			
			return more;
		}
	});

	/**
	 * Rebuilds mDataInfo from the response's approveInfo array. The list is cleared first, so a
	 * malformed response leaves it empty.
	 */
	private void json(String strData) {
		if(mDataInfo != null)
		{
			// Detaches the adapter from the list before clearing it. The handler hands the list
			// back with setDate afterwards.
			mAdapter.setDate(null);  
			mDataInfo.clear();
		}
		String strInfo = new String();
		try {
			int nApproveCount = 0;
			JSONObject object = new JSONObject(strData);
			strInfo  = object.optString("approveInfo");
			if(strInfo != null )
			{
				JSONArray jsonArray = new JSONArray(strInfo);
				if(jsonArray.length()>0)
				{
					// Only a response with at least one item replaces the cached copy, so an empty
					// page never wipes what initWidget shows at start-up.
					CommonUtils.setShareApproveInfo(MerpApplication.getContext(),strData);
					for(int i=0;i<jsonArray.length();i++){
						JSONObject jsonObject = (JSONObject) jsonArray.get(i);
						ApproveItem item = new ApproveItem();
						item.setApprName(jsonObject.optString("name"));
						item.setImgUrl(jsonObject.optString("imgUrl"));
						item.setApprCount(jsonObject.optInt("count"));
						item.setDirectUrl(jsonObject.optString("directUrl"));
						item.setNeedAuth(jsonObject.optBoolean("to_check"));

						mDataInfo.add(item);

						nApproveCount += jsonObject.optInt("count");  
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void widgetClick(View v) {
		// Both error layouts retry by reloading page 1.
		switch(v.getId())
		{
		case R.id.error_layout:  showData();
		break;
		case R.id.pageerrLayout: showData(); 
		break;
		}
	}

	/**
	 * Link of the item waiting for the password check. It is opened only when
	 * MSG_CHECK_AUTH_SUCCESS arrives.
	 */
	private String authorityUrl = "";
	HRAuthorityDlg m_Dialog = null;
	private HRAuthorityDlg.Authoritylistener authorityListener = new HRAuthorityDlg.Authoritylistener() {

		@Override
		public void onInputOK(String pwd) {
			// Sets the pending flag so that MSG_CHECK_AUTH_SUCCESS or MSG_CHECK_AUTH_FAIL will be
			// handled.
			setRefreshState(true);
			checkAuthority(pwd);
		} 
		@Override
		public void onInputCancel() {
			if(m_Dialog != null)
			{
				m_Dialog.dismiss();
				m_Dialog = null;				
			}
		}
	};

	/**
	 * Sends the logged-in user's name and the entered password to the check endpoint and reports
	 * the outcome to mHandle.
	 */
	private void checkAuthority(final String pwd)
	{
		RequestParams params = new RequestParams ();
		String email = VDunController.getUsername(MerpApplication.getContext());
		params.put("email_name", email);
		params.put("pwd", pwd);
		String urlParam = "?email_name="+email+"&pwd="+pwd;

		HttpController.sendMerpProxyRequest("https://proxy.example/erp.example/my_m4/index.php/audit/check_pass_ajax"
				, params, new HttpController.Callback() {
					@Override
					public void getProgress(long count, long current) {

					}
					@Override
					public void callFinally() {
					}
					@Override
					public void callFailed() {
						mHandle.obtainMessage(MSG_CHECK_AUTH_FAIL).sendToTarget();
					}
					@Override
					public void callError(String code, String msg) {
						mHandle.obtainMessage(MSG_CHECK_AUTH_FAIL).sendToTarget();
					}
					@Override
					public void call(JSONObject data) {
						mHandle.obtainMessage(MSG_CHECK_AUTH_SUCCESS).sendToTarget();
					}
				},true);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int position,long arg3) {
		// Does nothing for a missing item or a null link. Otherwise it opens the link directly, or
		// after a password check when the item needs one.
		ApproveItem item  = (ApproveItem) parent.getAdapter().getItem(position);
		if(item==null)
			return;
		String url = item.getDirectUrl();
		if(url==null)
			return;
		// A system flagged to_check asks for the ERP password first; MSG_CHECK_AUTH_SUCCESS then
		// opens authorityUrl.
		if(item.isNeedAuth()) {
			authorityUrl = url;
			m_Dialog = new HRAuthorityDlg(outsideAty, authorityListener, R.style.PopupDialog);
			m_Dialog.show();
			return;
		}
		ViewHandler.getInstance().obtainMessage(ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM,url).sendToTarget();
	}
}
