/*
 * A four-column draggable grid of extra apps that the user can open, send to the home page or
 * reorder. The list comes either from the "merp/getHomeApp" request or from the ApplicationMoreDB
 * cache of type "1" rows. Which source is used depends on the change flag read in onResume. Every
 * network callback posts to mHandler, which rebuilds m_listInfoData, refreshes the adapter and
 * clears the lock-guarded refresh flag that keeps requests from overlapping. Remove and drag
 * actions send the whole current order with an "add" or "shift" action, and the static clickable
 * flag blocks back navigation until that request answers.
 */
package com.sina.merp.view.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.SDKInitializer;
import com.loopj.android.http.RequestParams;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.adapter.ImageGridMoreAdapter;
import com.sina.merp.config.Url;
import com.sina.merp.data.MoreInfo;
import com.sina.merp.entities.ApplicationMoreDB;
import com.sina.merp.eventbus.HomeEventBus;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.utils.NetworkUtil;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.vdun.controller.VDunNetController;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.common.DragGridView;
import com.sina.merp.view.widget.common.EmptyLayout;
import com.sina.merp.view.widget.web.logical.HttpController;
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
import org.kymjs.kjframe.ui.BindView;

public class AppMoreFragement extends TitleBarFragment{   
	@BindView(id = R.id.app_more_gridview)
	private DragGridView m_gridView;
	private ImageGridMoreAdapter m_gridAdapter = null;
	@BindView(id = R.id.error_layout)
    protected EmptyLayout mErrorLayout;
	private final int m_gridColumnCount = 4;
	/**
	 * Shared by the adapter, the listeners and mHandler. It stays null until the first load, and
	 * grid positions index straight into it.
	 */
	private ArrayList<MoreInfo>       m_listInfoData = null;
	/**
	 * Set before a fetch or operation starts and cleared only by mHandler, so a second fetch,
	 * remove or move is skipped while one is pending.
	 */
	private boolean                 m_bIsRefreshing = false;
	private ReentrantLock           m_lockRefreshState = new ReentrantLock();
	/**
	 * Codes that mHandler's switch branches on; they must stay distinct.
	 */
	private final int MSG_APP_MORE_RESETLIST			 = 1;//刷新
	private final int MSG_APP_MORE_GETINFO_FINISHED			= 2;//获取数据
	private final int MSG_APP_MORE_GETINFO_FAILED			= 3;
	private final int MSG_GET_CACHE							= 4;
	private final int MSG_APP_MORE_OPERATE_SUCCESS			= 5;//操作成功
	private final int MSG_APP_MORE_OPERATE_FAILED			= 6;//操作失败
	private final int READ_DB                               = 7;//读数据库
	private final int SAVE_DB                                = 8;//保存数据
	private final int MSG_HOMEVIEW_FLAG_SUCCESS				= 9;
	private final int MSG_HOMEVIEW_FLAG_FAIL				= 10;
	/**
	 * Static, so it is shared by all instances: the position where the current drag began,
	 * compared in finishMove.
	 */
	private static int posCur = -1;
	private boolean bDraging = false;
	private boolean goback = true;
	/**
	 * Static: set false by operateInfoData and set true again by the success or failure message.
	 * goBack and onBackClick read it.
	 */
	private static boolean clickable = true; //提交操作期间不能点击
	private static long pertime  = 0;
	private ImageGridMoreAdapter.onRemoveItemListener removeListener;
	/**
	 * Uses the same lock that mHandler takes while appending to m_listInfoData.
	 */
	private void setRefreshState(boolean bIsRefreshing)
	{
		m_lockRefreshState.lock();
		m_bIsRefreshing = bIsRefreshing;
		m_lockRefreshState.unlock();
	}
	
	private boolean IsRefreshing()
	{
		boolean bIsRefreshing;
		m_lockRefreshState.lock();
		bIsRefreshing = m_bIsRefreshing;
		m_lockRefreshState.unlock();
		return bIsRefreshing;
	}
	/**
	 * Does nothing without a network or while a request is pending. Otherwise it marks the refresh
	 * as started before fetching, and mHandler later clears the flag.
	 */
	@Override
	protected void showData()
	{
		
		if(!NetworkUtil.isNetworkAvailable())
		{
			return;
		}
		if (IsRefreshing())
		{
			return;
		}
		setRefreshState(true);
		GetMoreInfoData();
	}
	 @Override
	 protected void initData() {
		 super.initData();
		}
	 private void GetMoreInfoData() {
		 // Drops the cached type "1" rows first, so a successful response rebuilds the cache from
		 // scratch instead of appending to stale rows.
		 if (ApplicationMoreDB.getCount("1")>0) {
             ApplicationMoreDB.DeleteApplication("1");
         }
		 // The request is sent only when the error layout was bound.
		 if(mErrorLayout != null)
			{
				mErrorLayout.setErrorType(2);
				if(mErrorLayout.getVisibility() == View.VISIBLE)
					mErrorLayout.setErrorType(2);
				TreeMap<String, String> paramMap = new TreeMap<>();
				paramMap.put("username", VDunController.getEmail(MerpApplication.getContext()));
				paramMap.put("num", "11");
				paramMap.put("delflag", "1");
				new VDunNetController(MerpApplication.getContext()).sendRequest("merp/getHomeApp", paramMap,
						new VDunNetController.Callback(){
							@Override
							public void call(String data) {
								// The raw response is passed as the message object and parsed in
								// the MSG_APP_MORE_GETINFO_FINISHED branch, on mHandler's looper
								// thread.
								mHandler.obtainMessage(MSG_APP_MORE_GETINFO_FINISHED, data).sendToTarget();
							}
							@Override
							public void callFailed(int nStatus, String msg) {
								// Nothing from the failure reaches the handler; it only dismisses
								// the layout and clears the refresh flag.
								mHandler.obtainMessage(MSG_APP_MORE_GETINFO_FAILED, null).sendToTarget();
						
							}
		
							@Override
							public void calFinally() {
								
							}});
			}
	 	}
		
	 /**
	  * Sends the full current order, not just the changed item. Each entry is a one-key object
	  * mapping an id to its 1-based position as a string: a list A, B, C becomes
	  * [{"A":"1"},{"B":"2"},{"C":"3"}], sent together with the action and the chosen id.
	  */
	 private void operateInfoData(String selid,String action)
		{
		    // Cleared before the request so back navigation is blocked until a success or failure
		    // message arrives.
		    clickable = false;
			RequestParams params = new RequestParams();
			JSONArray array = new JSONArray();    //加入到数组中
			for (int i=0;i<m_listInfoData.size();i++)
			{
				MoreInfo info = m_listInfoData.get(i);
                String id = info.getId();
                int nSort = i + 1;
                JSONObject obj = new JSONObject();      //进行json封装
				try {
					obj.put(id,(""+nSort));  //对象中存放属性，及属性值
				} catch (JSONException e) {
					e.printStackTrace();
				}
				array.put(obj);
			}
			Log.i("info", "array="+array.toString()+";" +action+":"+selid);
			params.put("setting", array.toString());
			params.put("action", action);
			params.put("tri_uid", selid);
			String url = "https://merpproxy.example/my.erp.example/my_m4/index.php/welcome/saveWelcomeSetting_ajax";
			HttpController.sendMerpProxyRequest(url, params,
	                 new HttpController.Callback() {

		                @Override
		                public void getProgress(long bytesWritten, long totalSize) {

		                }

		                @Override
		                public void callFinally() {
		                	
		                }

		                @Override
		                public void callFailed() {
		                	// Failures and errors both go to the same message, which only releases
		                	// the flags; the grid keeps its local change.
		                	mHandler.obtainMessage(MSG_APP_MORE_OPERATE_FAILED).sendToTarget();
		                 }

		                @Override
		                public void callError(String code, String errmsg) {
		                 	 mHandler.obtainMessage(MSG_APP_MORE_OPERATE_FAILED).sendToTarget();
		                  }
		                @Override
		                public void call(JSONObject data) {
		                	String info = data.toString();
		                	// The handler ignores this payload and only releases the flags.
		                	mHandler.obtainMessage(MSG_APP_MORE_OPERATE_SUCCESS,info).sendToTarget();	
		                }
	                 },
	                 true);
		}

	@Override
	protected View inflaterView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return View.inflate(outsideAty, R.layout.layout_app_more_fragment, null);
	}

	@Override
	protected void initWidget(View parentView) {
		super.initWidget(parentView);
		// Uses the column count field, which is fixed at four.
		m_gridView.setNumColumns(m_gridColumnCount);
		m_gridView.setBackgroundColor(Color.WHITE);
		m_gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		m_gridView.setGravity(Gravity.CENTER);
		m_gridView.setLastClick(false);
		// Taps are ignored during a drag. If any item is selected, a tap only clears the first
		// selected item and opens nothing. A tap on the selected item itself also just deselects
		// it.
		ImageGridMoreAdapter.onClickItemListener clickListener = new ImageGridMoreAdapter.onClickItemListener()
	    {    
	        @Override
	        public void onClick(int pos)
	        {
	      	 if (!bDraging)
      		 {
                for(int i = 0;i<m_listInfoData.size();i++)
             	{
             		MoreInfo info = m_listInfoData.get(i);
             		if (info.isbSelect())
             		{
             			info.setbSelect(false);
             			m_gridAdapter.setData(m_listInfoData);
             			m_gridAdapter.notifyDataSetChanged();
                 		return;
             		}
             	
             	}
             	// Negative positions are ignored.
             	if (pos >= 0)
             	{
             		MoreInfo info = m_listInfoData.get(pos);
             		if (info.isbSelect())
                	{
                		info.setbSelect(false);
                		m_gridAdapter.setData(m_listInfoData);
                		m_gridAdapter.notifyDataSetChanged();
                		return;
                	}
            	    String url         = info.getUrl();
            	    // A URL ending in "globalVpn" opens the VPN screen instead of a web page.
            	    if (url.endsWith("globalVpn")){
                 			Intent intent = new Intent(outsideAty,VpnActivity.class);
            			    outsideAty.startActivity(intent);
                        	outsideAty.overridePendingTransition(R.anim.in_from_right_normal, R.anim.out_to_left_normal);	
                        	return;		 
                    }
            	    // URLs containing "bus" need the map SDK initialised before the page is shown.
            	    if(url.contains("bus")){  
            	    	 SDKInitializer.initialize(MerpApplication.getContext());
            	 	}
            	    // Every other URL is handed to ViewHandler as a web view without the bottom
            	    // bar.
            	    ViewHandler.getInstance().obtainMessage(ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM,url).sendToTarget();
             		
             	}
      		 }
	        }

	    };
		// removeListener is built once per fragment instance; onRemove itself ignores removes
		// while an operation is pending.
		if (removeListener == null)
		{
			removeListener = new ImageGridMoreAdapter.onRemoveItemListener()
		    {    
		        @Override
		        public void onRemove(String id,int pos)
		        {
		        	// Only pos is used to find the item; the id argument is not read.
		        	MoreInfo info = m_listInfoData.get(pos);
		            final String selUid = info.getId();
		            // Only deletable items are handled, and only while no operation is pending.
		            // The item is removed from the grid before the server is told. If a refresh is
		            // already running, the item still leaves the grid but no request is sent.
		            if (info.isbCanDelete()&&clickable)
		        	{
		        		m_listInfoData.remove(pos);
		        		m_gridAdapter.setData(m_listInfoData);
		    			m_gridAdapter.notifyDataSetChanged();
		    			if(!IsRefreshing()){
		    					goback = false;
		    					setRefreshState(true);
		    					// A proxy token is requested only once and then reused through
		    					// Url.bRequestToken. If the token request fails, nothing is sent
		    					// and the refresh flag is cleared.
		    					if(!Url.bRequestToken){
		    						ProxyController.requestToken(new ProxyController.Callback() {
		    							 @Override
		    	                         public void callFailed() {
		    	                         	mHandler.obtainMessage(MSG_APP_MORE_OPERATE_FAILED).sendToTarget();
		    	                         }
		    							 @Override
		    							 public void call() {
		    								 Url.bRequestToken = true;
		    								 operateInfoData(selUid,"add"); 
		    							 }
		    						 });
		    					}else{
		    						operateInfoData(selUid,"add"); 
		    					}
		    				// Flag "1" makes the next onResume fetch from the network instead of
		    				// reading the cache.
		    				CommonUtils.setMoreChangeFlag(outsideAty,"1");
		    				// Tells the user the app was added at the last place of the home page.
		    				ToastUtils.show(outsideAty, "已添加至【首页】末位");
		    			}	
		        	}
		         }

		    };
		}
			m_gridAdapter = new ImageGridMoreAdapter(outsideAty,clickListener,removeListener,1);
		    m_gridView.setAdapter(m_gridAdapter);
		    m_gridView.setOnDeleteListener(new DragGridView.OnDeleteListener() {
                        @Override
                        public void onDelete(int position) {
                     }
                });

		    // Dragging marks the dragged item as the only selected one and records where it
		    // started.
		    m_gridView.setOnMoveListener(new DragGridView.OnMoveListener(){
				@Override
				public void startMove(int position) {
					for (MoreInfo info : m_listInfoData) {
						info.setbSelect(false);
					}
					MoreInfo info = m_listInfoData.get(position);
					info.setbSelect(true);	
					m_gridAdapter.setData(m_listInfoData);
					m_gridAdapter.notifyDataSetChanged();
					posCur = position ;
					// The grid is asked for its cached view 100 ms after the drag starts, through
					// MSG_GET_CACHE.
					mHandler.sendEmptyMessageDelayed(MSG_GET_CACHE, 100);
					// Set last, so clicks and back stay blocked until finishMove clears it.
					bDraging = true;
				}
				@Override
				public void finishMove(int position) {
					// Only a drop at a new position sends a request. For example, start 2 and drop
					// 5 sends "shift" with the id of the item now at index 5, while start 2 and
					// drop 2 sends nothing.
					if(posCur != position){
						MoreInfo info = m_listInfoData.get(position);
						final String selid = info.getId();
						info.setbSelect(false);	
						if(!IsRefreshing()){
							setRefreshState(true);
							if(!Url.bRequestToken){
								ProxyController.requestToken(new ProxyController.Callback() {
		                         @Override
		                         public void callFailed() {
		                         	mHandler.obtainMessage(MSG_APP_MORE_OPERATE_FAILED).sendToTarget();
		                         }
								 @Override
								 public void call() {
									Url.bRequestToken = true;
		                            operateInfoData(selid,"shift");
								}
		                      });
							}else{
								operateInfoData(selid,"shift");
							}
							CommonUtils.setMoreChangeFlag(outsideAty,"1");
						}
					}
					if (m_gridAdapter.getDataChange())
					{  }
					// Runs for every drop, so the grid redraws and dragging ends even when nothing
					// was sent.
					m_gridAdapter.setData(m_listInfoData);
					m_gridAdapter.notifyDataSetChanged();
					bDraging = false;
				}
				@Override
				public void cancleMove() {}
			 });
	}
	
	@Override
	protected void setActionBarRes(ActionBarRes actionBarRes)
	{
		super.setActionBarRes(actionBarRes);
		actionBarRes.title = getString(R.string.title_app_more);
		actionBarRes.backImageId = R.mipmap.lt_button_back;
	}
	
	/**
	 * Leaves only when no drag or operation is in progress. It posts HomeEventBus(1) before
	 * finishing with a slide-out animation.
	 */
	@Override
	public void onBackClick()
	{
		if (!bDraging && clickable)
    	{
			super.onBackClick();
            EventBus.getDefault().post(new HomeEventBus(1));
            outsideAty.finish();
	        outsideAty.overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);	
    	}
		// While a request is pending, back only shows a toast asking the user to wait.
		if (!clickable)
		{
			 ToastUtils.show(outsideAty, "正在添加应用，请稍等");
		}
		
	}
	@Override
	public void onResume()
	{
		super.onResume();
		CommonUtils.setAppMore(outsideAty,"2");
		String id = CommonUtils.getMoreChangeFlag(outsideAty);
		// An empty or "1" flag means the list may have changed, so it is fetched unless a refresh
		// is running. "0" means the cache is current. Any other value loads nothing.
		if(id.equals("") || id.equals("1")){
			if (!IsRefreshing())
			{
				setRefreshState(true);
				GetMoreInfoData();
			}
		}else if(id.equals("0")){
			mHandler.sendEmptyMessage(READ_DB);
		}
		bDraging = false;
	}

	/**
	 * Runs on the looper of the thread that built the fragment, so every list and adapter update
	 * happens on that one thread.
	 */
	private Handler mHandler = new Handler(new Handler.Callback()
	 {
		 @Override
		 public boolean handleMessage(Message msg)
		 {
			 switch(msg.what)
			 {
	  			case MSG_GET_CACHE:
	  				m_gridView.getCacheView();
                    break;
	  			case MSG_APP_MORE_RESETLIST:
	  				m_gridAdapter.notifyDataSetChanged();
	  				break;
				case MSG_APP_MORE_GETINFO_FINISHED:
					if(mErrorLayout != null){
						   mErrorLayout.dismiss();
					}
					// The same list object is reused, so the adapter and listeners keep pointing
					// at it.
					if (m_listInfoData != null){
						m_listInfoData.clear();}
					else
						{ m_listInfoData = new ArrayList<MoreInfo>();
				      }
					 try {
						   String listInfo = (String) msg.obj;    
	                       JSONObject json = new JSONObject(listInfo);
	                       String strlist = json.getString("jsonobj");
	      			       JSONArray jsonArr = new JSONArray(strlist);
		      			  // Each entry becomes a type "1" MoreInfo that is added to both the list
		      			  // and the cache, matching the rows GetMoreInfoData deleted.
		      			  for(int index = 0; index < jsonArr.length(); index ++)
		      			  {
		                       JSONObject jsonEach = (JSONObject) jsonArr.get(index);
		                       String Id       = jsonEach.optString("tri_uid");
		                       String Name     = jsonEach.optString("tri_name");
		                       String Img_Url  = jsonEach.optString("tri_picurl");
		                       String Url      = jsonEach.optString("tri_url");
		                       int IsNew       = jsonEach.optInt("isnew"); 
		                       MoreInfo homeInfo = new MoreInfo();
		                       homeInfo.setId(Id);
		                       homeInfo.setName(Name);
		                       homeInfo.setImg_ur(Img_Url);
		                       homeInfo.setUrl(Url);
		                       homeInfo.setIsNew(IsNew);
		                       homeInfo.setType("1");	  
		                       m_lockRefreshState.lock();
		                            m_listInfoData.add(homeInfo);
		                       m_lockRefreshState.unlock();
		                       ApplicationMoreDB.AddApplication(homeInfo);
		      			  }
		      			  if (m_listInfoData.size() == 0)
			      			{
		      				ToastUtils.show(outsideAty, "没有更多应用了");
			      			}
		      			  // Set only after the whole response parses. If a JSONException occurs,
		      			  // entries added before it stay in the list and the cache, and the flag
		      			  // is left unchanged.
		      			  CommonUtils.setMoreChangeFlag(outsideAty,"0");
					 } catch (JSONException e) {
						e.printStackTrace();
					}
					// The adapter gets the list even when it is empty.
					if(m_listInfoData != null){
						m_gridAdapter.setData(m_listInfoData);
						m_gridAdapter.notifyDataSetChanged();
					}
					// Cleared even when parsing failed, so a later fetch can run.
					setRefreshState(false);
					break;
				// Success and failure only release the flags, because the grid already shows the
				// local change.
				case MSG_APP_MORE_OPERATE_SUCCESS:
					setRefreshState(false);
					clickable = true;
					break;
				case MSG_APP_MORE_OPERATE_FAILED:
					setRefreshState(false);
					clickable = true;
					break;
				// The list is left as it was; only the loading state ends.
				case MSG_APP_MORE_GETINFO_FAILED:
					if(mErrorLayout != null){
						mErrorLayout.dismiss();
					}
					setRefreshState(false);
					break;
				case READ_DB:
					long count = ApplicationMoreDB.getCount("1");
					// With an empty cache, the list is fetched from the network instead.
					if (count<=0)
					{ 
						GetMoreInfoData();
					}
					else if (count>0)
					  {
						if(m_listInfoData != null){
							   m_listInfoData.clear();}
							else
							   { m_listInfoData = new ArrayList<MoreInfo>();
						      }
						 List<MoreInfo> list = ApplicationMoreDB.getApplicationList("1");
						 if(list != null && list.size()>0){
						 for (MoreInfo homeInfo : list)
						   {
		                       m_lockRefreshState.lock();
		                       m_listInfoData.add(homeInfo);
		                       m_lockRefreshState.unlock();
		      		       }
						 }
						  // The adapter is updated only when the cache produced at least one item.
						  if (m_listInfoData != null && m_listInfoData.size()>0)
						  {
							    m_gridAdapter.setData(m_listInfoData);
								m_gridAdapter.notifyDataSetChanged();
							    
						   }
						  setRefreshState(false); 
					     }
		         	break;
				}
		    return true;
		 }
    });
	/**
	 * False from the start of a remove or move request until its reply is handled.
	 */
	public static boolean goBack() {
		return clickable;
	}
}
