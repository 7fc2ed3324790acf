/*
 * Drives the home screen: a grid of app icons, a rotating banner, a notice strip, a dynamic
 * passcode drawn over a wave progress view, and tiles for scanning, approvals, search and passcode
 * management. initWidget builds the views and paints the grid from the "homeInfo" JSON cached in
 * shared preferences. It then runs a network chain: checkEmp, then GetHomeFlag, then either the
 * cached list again or a fresh GetHomeInfoData. Network callbacks pass their results to mHandler
 * as messages, and handleMessage rebuilds m_listInfoData and pushes it into the grid adapter.
 * m_bIsRefreshing, guarded by its own lock, stops a second home-list fetch or removal save from
 * starting while one is still waiting for its reply.
 */
package com.sina.merp.view.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.baidu.mapapi.SDKInitializer;
import com.alletro.QrCodeActivity;
import com.dinuscxj.progressbar.CircleProgressBar;
import com.hyphenate.chat.EMClient;
import com.loopj.android.http.RequestParams;
import com.sina.merp.AppManager;
import com.sina.merp.Entrance;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.adapter.ImageGridAdapter;
import com.sina.merp.config.Url;
import com.sina.merp.data.DataController;
import com.sina.merp.data.HomeInfo;
import com.sina.merp.data.SimpleBackPage;
import com.sina.merp.entities.ApplicationDB;
import com.sina.merp.entities.Hxuser;
import com.sina.merp.entities.UserDB;
import com.sina.merp.eventbus.HomeEventBus;
import com.sina.merp.flow.QRFilter;
import com.sina.merp.helper.ConfigHelper;
import com.sina.merp.helper.PermissionHelper;
import com.sina.merp.helper.PhoneStatHelper;
import com.sina.merp.helper.PixelHelper;
import com.sina.merp.intent.ActivitySwitcher;
import com.sina.merp.okhttp.OkHttpUtils;
import com.sina.merp.request.request.ApprRequest;
import com.sina.merp.sub_activity.MoreAppActivity;
import com.sina.merp.sub_activity.SearchAllActivity;
import com.sina.merp.sub_activity.SimpleBackActivity;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.utils.NetworkUtil;
import com.sina.merp.vdun.controller.PasscodeRefresher;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.vdun.controller.VDunNetController;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.common.EmptyLayout;
import com.sina.merp.view.widget.dialog.CopyTextLayout;
import com.sina.merp.view.widget.lock.LockController;
import com.sina.merp.view.widget.text.ChangeSpaceTextView;
import com.sina.merp.view.widget.web.logical.HttpController;
import com.sina.merp.view.widget.web.logical.ProxyController;
import com.sina.vdun.internal.session.VDunAuthSession;
import com.sina.vdun.internal.utils.ToastUtils;
import com.sina.vdun.internal.utils.Utils;
import com.sina.vdun.utils.encry.MD5;
import com.sina.vdun.utils.encry.NetSeedEncrypt;
import com.sina.vpn.VpnActivity;
import com.squareup.picasso.Picasso;
import com.stx.xhb.xbanner.XBanner;
import com.youth.banner.Banner;
import com.youth.banner.Transformer;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

import me.itangqi.waveloadingview.WaveLoadingView;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;

/**
 * Besides the title-bar fragment behaviour, it serves as an XBanner adapter through loadBanner,
 * which decodes an entry of imagesUrl the same way the Banner image loader set up in initBanner
 * does.
 */
public class HomeFragment extends TitleBarFragment implements XBanner.XBannerAdapter{
	private final float m_noticeLineHeight = 0.001754386F;
	private final float m_noticeHeight = 0.049122807F;
	private float m_processHeight = 0.02982456F;
	   private final float m_paintHeight = 0.46875F;
	    private final float m_barbottomHeight = 0.06875F;
	    private final float m_rlHeight = 0.075F;
	    private final float m_countWidth = 0.084375F;
	    private final float m_countTopMargin = 0.072F;
	    private final float m_codeHeight = 0.176F;
	    private final float m_scanTopMargin = 0.048F;
	    private final float m_scanWidth = 0.125F;
	    private final float m_scanRightMargin = 0.03125F;
	    private final float m_copyTopMargin = 0.08F;
	    private ImageGridAdapter m_gridAdapter = null;
	    /**
	     * The icon grid always shows four columns; initWidget applies this to m_gridView.
	     */
	    private final int m_gridColumnCount = 4;
	    /**
	     * The items the grid adapter shows, in display order. Every fill path appends the
	     * non-deletable "more" tile (type "1") after the app entries, and operateInfoData relies
	     * on that by leaving out the last element when it sends the order.
	     */
	    private ArrayList<HomeInfo> m_listInfoData = null;
	    /**
	     * Held around clears and appends of m_listInfoData so the list is not read mid-change
	     * while it is being rebuilt.
	     */
	    private ReentrantLock m_lockInfoData = new ReentrantLock();
	    /**
	     * True from the start of a home-list fetch or a removal save until mHandler handles its
	     * result; showHomeData and the remove listener do nothing while it is set.
	     */
	    private boolean m_bIsRefreshing = false;
	    private ReentrantLock m_lockRefreshState = new ReentrantLock();
	    /**
	     * Controls whether initWidget starts the checkEmp chain. onStop and onChange set it to
	     * false, and a locked LockController forces it back to true.
	     */
	    private boolean refreshGridView = true;
	
	 	/**
	 	 * These error-layout views are static so the instance method LoadError can reach them;
	 	 * each binding overwrites them with the views of the latest inflated layout.
	 	 */
	 	@BindView(click = true, id = R.id.error_layout)
	    static  EmptyLayout mErrorLayout;
	    @BindView(id = R.id.txt1_error_layout)
	    static TextView txt1;
	    @BindView(id = R.id.txt2_error_layout)
	    static TextView txt2;

	    @BindView(id = R.id.waveLoadingView)
	    private WaveLoadingView mWaveLoadingView;
	    @BindView(id = R.id.home_vdun)
	    private ImageView home_vdun;
	    @BindView(id = R.id.home_scan)
	    private ImageView home_scan;
	    @BindView(id = R.id.img_approve)
	    private ImageView home_approve;
	    @BindView(id = R.id.fl_vdun)
	    private FrameLayout fl_vdun;
	    @BindView(id = R.id.vdun_progress_rl)
	    private ImageView vdun_progress_rl;
	    @BindView(click = true,id = R.id.rl_passcoder)
	    private RelativeLayout rl_passcoder;
	    @BindView(click = true,id = R.id.rl_notice)
	    private RelativeLayout rl_notice;
	    @BindView(click = true,id = R.id.rl_scan)
	    private RelativeLayout rl_scan;
	    @BindView(click = true,id = R.id.rl_approve)
	    private RelativeLayout rl_approve;
	    @BindView(click = true,id = R.id.rl_search)
	    private RelativeLayout rl_search;
	    @BindView(id = R.id.rl1)
	    private LinearLayout rl1;
	    @BindView(id = R.id.middle_rl)
	    private RelativeLayout middle_rl;
	    @BindView(id = R.id.home_root)
	    private RelativeLayout homeRoot;
	    @BindView(id = R.id.home_gridview)  
	    private GridView m_gridView;
	    @BindView(id = R.id.home_search)
	    private ImageView home_search;
	    private CircleProgressBar circleProgressBar;
	    private MyOrientationDetector mDetector;
	    
	    @BindView(click = true,id = R.id.notice_text)
	    static   TextView notice_txt;
	    
	    @BindView(click = false,id = R.id.home_passcoder_layout)
	    private LinearLayout m_LedLayout;
	    
	    @BindView(click = true,id = R.id.tv_passcoder)
	    private ChangeSpaceTextView tv_passcoder;
	    
	    CopyTextLayout copyLayout;
	    
	    @BindView(click = true,id = R.id.home_coder_layout)
	    private RelativeLayout layout_coder;
	    
	    /**
	     * Static so the static setApproveCount can update the approval badge without holding a
	     * fragment instance.
	     */
	    @BindView(id = R.id.txt_approve_num)
	    private static TextView txt_approve_num;
	    /**
	     * Cleared whenever the "more" tile is opened, together with the SHARE_IS_DISPLAY
	     * preference that controls the new-app badge.
	     */
	    private static boolean isAdd = false;
	    private static int posCur = -1;
	    static  DecimalFormat    df  = new DecimalFormat("0.0");
	    private Banner mBanner;
	    private Context mContext;
	    private static int tempOrientation = 0;
	    private static int changeOrientation = 0;
	   
	    /**
	     * Returns bDraging. While it is true, grid taps and widgetClick are ignored; onResume
	     * resets it to false.
	     */
	    public boolean isDraging()
		{
			return bDraging;
		}

	/**
	 * 设置刷新状态
	 */
	private void setRefreshState(boolean bIsRefreshing)
	{
		// Writes the flag under m_lockRefreshState, so a caller on a network-callback thread and
		// the handler thread both see one value at a time.
		m_lockRefreshState.lock();
		m_bIsRefreshing = bIsRefreshing;
		m_lockRefreshState.unlock();
	}
	
	/**
	 * 获取刷新状态
	 */
	private boolean IsRefreshing()
	{
		// Reads the flag under the same lock as setRefreshState. A result of true makes
		// showHomeData and the remove listener skip their work.
		m_lockRefreshState.lock();
		boolean bIsRefreshing = m_bIsRefreshing;
		m_lockRefreshState.unlock();
		return bIsRefreshing;
	}
	/**
	 * Rebuilds the grid from the cached JSON in data, without any network call. The adapter must
	 * already exist because its setData is called here, so initWidget calls this only after
	 * creating m_gridAdapter. The FLAG_SUCCESS handler also calls it when the server flag shows
	 * nothing has changed.
	 */
	private void loadStorageInfo(SharedPreferences data){
		try{
			// A cached non-empty user name is pushed to EMClient as the chat nickname on a
			// separate thread, so the call cannot block the caller. Any exception raised while
			// reading the name is swallowed, and the list rebuild goes on.
			final	String userName=DataController.getSharedPreferences(MerpApplication.getContext()).getString("userName", "");
			if(userName!=null&&!userName.equals("")){
				new Thread(new Runnable() {
					public void run() {
						EMClient.getInstance().updateCurrentUserNick(userName);
					}
				}).start();
			}
		}catch(Exception e){
			
		}
		
		// The old list is cleared and replaced with a new one. The adapter keeps the old reference
		// until setData below hands it the new list.
		m_lockInfoData.lock();
		if (m_listInfoData != null)
		{
			m_listInfoData.clear();
			
		}
		 m_listInfoData = new ArrayList<HomeInfo>();
		m_lockInfoData.unlock();
		
		// "default" is the fallback for a missing key. The banner and the home list are each
		// skipped when their stored value is missing or empty.
		String strlist = data.getString("homeInfo","default");
		String strmore = data.getString("appMoreInfo","default");
		 String bannerlist = data.getString("homeBanner","default");
		 
		 if(bannerlist!=null&&!bannerlist.equals("")&&!bannerlist.equals("default")){
			  
			 // The cached banner JSON is posted to the same handler case that getBanner's network
			 // reply uses, so the banner can show before that reply arrives.
			 mHandler.obtainMessage(GET_HOME_BANNER_SUCCESS,bannerlist).sendToTarget();
		 }
		
		 
		if(strlist!=null&&!strlist.equals("")&&!strlist.equals("default")){
			try {
				JSONArray jsonArr = new JSONArray(strlist);
				// The array is parsed only when its text contains "tal_picurl". Otherwise the list
				// stays empty and the grid keeps whatever it showed before.
				if (jsonArr.toString().contains("tal_picurl")) {
					 for (int index = 0; index < jsonArr.length(); index++)
					    {
						
					        JSONObject jsonEach = (JSONObject) jsonArr.opt(index);
					        HomeInfo homeInfo = new HomeInfo(); 
					        homeInfo.setId(jsonEach.optString("tal_id"));
					        homeInfo.setName(jsonEach.optString("tal_name"));
					        homeInfo.setImg_ur(jsonEach.optString("tal_picurl"));
					        homeInfo.setUrl(jsonEach.optString("tal_url"));
					        homeInfo.setIsNew(jsonEach.optInt("isnew"));
					        homeInfo.setMenu_list(jsonEach.optString("right_menu",null));
					        
					        m_lockInfoData.lock();
							m_listInfoData.add(homeInfo);
							m_lockInfoData.unlock();
					    }
					    // The "more" tile takes its label from the SHARE_NEW_APPNAME preference
					    // and its order from the app count. For example, seven cached apps give it
					    // order 7, which is also its index as the last element.
					    SharedPreferences shareNewAppNamePre = CommonUtils.getShareNewAppname(MerpApplication.getContext());
				  		String cacheName = shareNewAppNamePre.getString("SHARE_NEW_APPNAME", null);
					    HomeInfo homeInfo = new HomeInfo();
			            homeInfo.setName(cacheName);
			            homeInfo.setImg_ur("");
			            homeInfo.setType("1");
			            homeInfo.setOrder(jsonArr.length());
			            homeInfo.setbCanDelete(false);
			            homeInfo.setbSelect(false);
			            m_lockInfoData.lock();
			            m_listInfoData.add(homeInfo);
			            m_lockInfoData.unlock();
				}
			    
			} catch (JSONException e) {
			  
				
			}
			// The adapter is updated only when at least one item was built. The loading dialog, if
			// any, is then made cancelable and dismissed.
			if (m_listInfoData != null && m_listInfoData.size() > 0)
			{
			
				m_gridAdapter.setData(m_listInfoData);
				m_gridAdapter.notifyDataSetChanged();
				
			 if(materialDialog!=null){
				 materialDialog.setCancelable(true);
				 materialDialog.dismiss();}
			}
		} 
	}
	/**
	 * Loading dialog. Each path that finishes a list load or fails dismisses it when it is
	 * non-null.
	 */
	private MaterialDialog materialDialog;  //加载框
	/*获取更多列表*/
	private void loadMoreInfo(){
		/*获取更多界面*/
		TreeMap<String, String> map=new TreeMap<String, String>();
		map.put("username", VDunController.getEmail(MerpApplication.getContext()));
		map.put("ssn", CommonUtils.getShareNumId(MerpApplication.getContext()));
		map.put("version", DataController.getCurrentVersionCode());
		map.put("mobile_type", "android");
		new VDunNetController(MerpApplication.getContext()).sendRequest("merp/getAppMore", map, new VDunNetController.Callback() {
			@Override
			public void calFinally() {}
			
			@Override
			public void callFailed(int nStatus, String msg) {
				// The dismissal goes through runOnUiThread because Android dialogs may only be
				// touched on the UI thread.
				outsideAty.runOnUiThread(new Runnable() {
					public void run() {
					 if(materialDialog!=null){materialDialog.dismiss();}
					}
				});
			}
			
			@Override
			public void call(String data) {
				// The success path only caches the array. Nothing on this screen is repainted from
				// it.
				SharedPreferences spdata = DataController.getSharedPreferences(MerpApplication.getContext());
				try {
					JSONArray jsonArr=new JSONObject(data).optJSONArray("list");
					SharedPreferences.Editor editor = spdata.edit();
					 editor.putString("appMoreInfo", jsonArr.toString());// 存入json串
					 editor.commit();// 提交修改
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Starts a home-list fetch only when the network is available and no refresh is running.
	 * Offline calls return without doing anything, so the cached grid stays on screen.
	 */
	protected void showHomeData() {
		// 保存网络数据处理，线程同步
		// 1、如果正在刷新，则不做操作
		// 2、如果不在刷新，则开始刷新
			if (NetworkUtil.isNetworkAvailable())
		{ 
			if (IsRefreshing() == true)
			{
				return;
			}
			
			setRefreshState(true);
			/*获取application*/
			GetHomeInfoData();
			
		}
		
	}
    /**
     * Records when the most recent GetHomeInfoData started.
     */
    private static long pertime;
	/**
	 * Requests the home app list from merp/getHomeApp with the user's email, ssn, "version/code"
	 * string and device. The raw reply is posted to mHandler as GETINFO_FINISHED, or
	 * GETINFO_FAILED on error. It does not set the refresh flag itself: showHomeData and the
	 * EventBus code-1 path set it before calling.
	 */
	public void GetHomeInfoData()
    {
		pertime=System.currentTimeMillis();
        TreeMap<String, String> map=new TreeMap<String, String>();
        map.put("username", VDunController.getEmail(MerpApplication.getContext()));
        map.put("ssn", CommonUtils.getShareNumId(MerpApplication.getContext()));
        map.put("version", DataController.getCurrentVersion()+"/"+DataController.getCurrentVersionCode());
        map.put("device", CommonUtils.getDevice());
        map.put("num", "11");
        map.put("mobile_type", "android");
        new VDunNetController(MerpApplication.getContext()).sendRequest("merp/getHomeApp", map, new VDunNetController.Callback() {
   			@Override
   			public void calFinally() {}
   			
   			@Override
   			public void callFailed(int nStatus, String msg) {
   				 mHandler.obtainMessage(MSG_HOMEVIEW_GETINFO_FAILED, null).sendToTarget();
   			}
   			
   			@Override
   			public void call(String data) {
   				mHandler.obtainMessage(MSG_HOMEVIEW_GETINFO_FINISHED, data).sendToTarget();
   			}
   		});
      
    }
	/**
	 * Registers for EventBus here, when the view is built; onDestroy unregisters, so HomeEventBus
	 * events reach onEventMainThread only in between.
	 */
	@Override
	protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		EventBus.getDefault().register(this);
		return View.inflate(getActivity(), R.layout.layout_home, null);
	}

	@Override
	protected void setActionBarRes(TitleBarFragment.ActionBarRes actionBarRes) {
		// The title bar shows no text on this screen.
		actionBarRes.title = "";
	}

	/**
	 * On this screen the title bar's back action opens the QR scanner, after the same camera check
	 * the scan tile uses.
	 */
	@Override
	public void onBackClick() {
		if(PermissionHelper.isCameraCanUse()){
		doScan();
	 	}else{
	 		ToastUtils.show(MerpApplication.getContext(),"没有相机使用权限");
	 	}
	}

	@Override
	protected void initData() { }
	
	 /**
	  * Counter-rotates the wave view against the device: setRotation(360 - orientation), so
	  * turning the device to 90° rotates the view to 270°. Exceptions, for example before the view
	  * is bound, are swallowed. onStart enables it and onStop and onDestroy disable it.
	  */
	 public class MyOrientationDetector extends OrientationEventListener {
		
         public MyOrientationDetector(Context context) {   
              super(context);
         }
         
         public MyOrientationDetector(Context context, int rate) {   
             super(context, rate);
        }
         
         @Override
		public void onOrientationChanged(int orientation) {
			try {
				mWaveLoadingView.setRotation(360 - orientation);
			} catch (Exception e) {
			}
 			
 		}
 	}
	/**
	 * Sets up the Banner with auto-play. Its image loader treats each path as Base64 text whose
	 * decoded bytes form an image address, which Picasso loads as RGB_565, using 2 bytes per pixel
	 * instead of 4.
	 */
	private void initBanner(View parentView){
	    mBanner =  (Banner) parentView.findViewById(R.id.banner);
 		//设置指示器位置（当banner模式中有指示器时）
		mBanner.setIndicatorGravity(6);
		mBanner.isAutoPlay(true);
		  
		mBanner.setImageLoader(new ImageLoader() {
			
			@Override
			public void displayImage(Context context, Object path, ImageView imageView) {
				byte bytes[]=Base64.decode(String.valueOf(path),Base64.DEFAULT);//将base64转为字节数组
			
				Picasso.with(MerpApplication.getContext()).load(new String(bytes)).config(Bitmap.Config.RGB_565).into(imageView);//解码得到的字节数组是图片的地址
				    
			}
		});
		
}
	/**
	 * The context is stored before super so that initWidget can build the orientation detector
	 * from it.
	 */
	@Override
	public void onAttach(Context context) {
		this.mContext = context;
		super.onAttach(context);
	}

	/**
	 * Called by EventBus on the main thread for each posted HomeEventBus. Code 1 forces a fetch
	 * without checking IsRefreshing. Code 2 sends the approval request after a 200 ms delay. Code
	 * 3 goes through the guarded showHomeData. Any other code is ignored.
	 */
	public void onEventMainThread(HomeEventBus homeEventBus) {
		if (homeEventBus.getCode() == 1) {
			if (NetworkUtil.isNetworkAvailable()) {
				setRefreshState(true);
				GetHomeInfoData();
			}
		} else if (homeEventBus.getCode() == 2) {
			ViewHandler.getInstance().postDelayed(new Runnable() {
				@Override
				public void run() {
					ApprRequest.doSendRequest(MerpApplication.getContext());
				}
			}, 200L);
		} else if (homeEventBus.getCode() == 3) {
			showHomeData();
		}
	}

   	/**
   	 * The order of steps matters here. The banner is set up before getBanner fills it, and the
   	 * adapter is created before loadStorageInfo calls its setData.
   	 */
   	@Override
   	protected void initWidget(View parentView) {
	   super.initWidget(parentView);
	   initBanner(parentView);
	   mWaveLoadingView.setAlpha(0.5f);
	   // A theme code of "1" selects the red icon set and wave, "2" the green one, and null or any
	   // other value the default icons with the view's own wave colour.
	   String from = CommonUtils.ThemeChange();
        if(from!=null){
        String shareThemeCode = CommonUtils.getShareThemeCode(MerpApplication.getContext());
        if(from != null){
        	
        	if(from.equals("1")){
        		mWaveLoadingView.setWaveColor(Color.parseColor("#E0403F"));
        		home_vdun.setBackgroundResource(R.mipmap.home_vdun_red);
    			home_scan.setBackgroundResource(R.mipmap.home_new_scan_red);
    			home_approve.setBackgroundResource(R.mipmap.home_approve_red);
    			home_search.setBackgroundResource(R.mipmap.home_search_red);
        	}else if(from.equals("2")){
        		mWaveLoadingView.setWaveColor(Color.parseColor("#4AC185"));
    			home_vdun.setBackgroundResource(R.mipmap.home_vdun_green);
    			home_scan.setBackgroundResource(R.mipmap.home_scan_new_green);
    			home_approve.setBackgroundResource(R.mipmap.home_approve_green);
    			home_search.setBackgroundResource(R.mipmap.home_search_green);
        		
        	}else{
        		home_vdun.setBackgroundResource(R.mipmap.home_vdun);
    			home_scan.setBackgroundResource(R.mipmap.home_new_scan);
    			home_approve.setBackgroundResource(R.mipmap.home_approve);
    			home_search.setBackgroundResource(R.mipmap.home_search);
        	}
        } else{
        	home_vdun.setBackgroundResource(R.mipmap.home_vdun);
			home_scan.setBackgroundResource(R.mipmap.home_new_scan);
			home_approve.setBackgroundResource(R.mipmap.home_approve);
			home_search.setBackgroundResource(R.mipmap.home_search);
        	
        }
        }else{
        	home_vdun.setBackgroundResource(R.mipmap.home_vdun);
			home_scan.setBackgroundResource(R.mipmap.home_new_scan);
			home_approve.setBackgroundResource(R.mipmap.home_approve);
			home_search.setBackgroundResource(R.mipmap.home_search);
        }
        // Requested on every initWidget; the reply replaces the banner that loadStorageInfo may
        // already have shown from cache.
        getBanner();
        // A stored notice is displayed through the handler's MSG_HOMEVIEW_NOTICE case, which
        // parses its text and link.
        String info = CommonUtils.getShareNotice(MerpApplication.getContext());
        if(!info.equals("")&&info!=null){
        	rl_notice.setVisibility(View.VISIBLE);
        	mHandler.obtainMessage(MSG_HOMEVIEW_NOTICE,info).sendToTarget();
        }
        
        /*首页应用图标*/
	    m_gridView.setNumColumns(m_gridColumnCount);
		// A transparent selector hides the grid's default press highlight.
		m_gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		m_gridView.setGravity(Gravity.CENTER);
		// Tap handler given to the adapter. A tap while dragging is ignored. If any item is
		// showing its delete button, the first tap only unselects it and stops. Otherwise a
		// deletable item opens its URL, and the non-deletable "more" tile opens MoreAppActivity.
		ImageGridAdapter.onClickItemListener onClick = new ImageGridAdapter.onClickItemListener()
		{
			@Override
			public void onClick(int pos)
			{
   			// 如果在拖动，则不做处理
			if (bDraging)
			{
				return;
			}
			// 如果已显示，则先隐藏删除按钮，然后退出当前处理
			int i;
			// Only the first selected item is cleared before returning, so one tap dismisses one
			// delete button.
			for (i = 0; i < m_listInfoData.size(); i++)
			{
				HomeInfo info = m_listInfoData.get(i); 
				if (info.isbSelect())
				{
					info.setbSelect(false);
					m_gridAdapter.setData(m_listInfoData);
					m_gridAdapter.notifyDataSetChanged();
					return;
				}
			}
			
			if (pos < 0)
			{
				return;
			}
			
			HomeInfo selInfo = m_listInfoData.get(pos);
			if (selInfo.isbCanDelete())
			{
				if (selInfo.isbSelect())
				{
					selInfo.setbSelect(false);
					m_gridAdapter.setData(m_listInfoData);
					m_gridAdapter.notifyDataSetChanged();
				}
				else
				{
					// The URL and right-side menu travel in the message bundle. Routing uses
					// substring checks: "globalVpn" opens VpnActivity, "cloudShare" does nothing,
					// and anything else goes to ViewHandler as BROWSER_URL_MEMU. Because contains
					// matches anywhere, an address with "busline" or "business" in it also
					// triggers the map SDK initialization first.
					String url = selInfo.getUrl();   
					String menulist=selInfo.getMenu_list();
					Message message = new Message();
			        Bundle bundle = new Bundle();
			        bundle.putString("url", url);
			        bundle.putString("menuList", menulist);
			        message.setData(bundle);
					
					   if (url.contains("globalVpn")){
						   Intent intent=new Intent(outsideAty,VpnActivity.class);
						   outsideAty.startActivity(intent);
						   outsideAty.overridePendingTransition(R.anim.in_from_right_normal,R.anim.out_to_left_normal);
					   	}else if(url.contains("cloudShare")){
					   		
					   	}else{
					   		if(url.contains("bus")){
					   		SDKInitializer.initialize(MerpApplication.getContext());
					   		
					   		}
					   		message.what = ViewHandler.BROWSER_URL_MEMU;
					   		
				        ViewHandler.getInstance().sendMessage(message);
					   		
					   	}
			        
			        
				}
			}
			else
			{
				//删除当前的新增数字标记
				isAdd = false;
				// Setting SHARE_IS_DISPLAY to false hides the new-app badge. The flag handler sets
				// it back to true when the server reports a change.
				SharedPreferences share = outsideAty.getSharedPreferences("SHARE_NEW_APPNAME", Context.MODE_PRIVATE);
				share.edit().putBoolean("SHARE_IS_DISPLAY",false).apply();
				
				//查看更多应用
				Intent intent = new Intent(outsideAty, MoreAppActivity.class);
				// The activity is started from the hosting activity with request code 0, so its
				// result goes to that activity, not to this fragment.
				outsideAty.startActivityForResult(intent, 0);
				outsideAty.overridePendingTransition(R.anim.in_from_right_normal,R.anim.out_to_left_normal);
			}
			}
		};
		
		// 移除图标
		ImageGridAdapter.onRemoveItemListener onRemoveItem = new ImageGridAdapter.onRemoveItemListener()
		{
			@Override
			public void onRemove(String id,int pos)
			{
				HomeInfo info=m_listInfoData.get(pos);
				final String tal_id=info.getId();
				if(info.isbCanDelete()){
					m_listInfoData.remove(pos);
					m_gridAdapter.setData(m_listInfoData);
					m_gridAdapter.notifyDataSetChanged();
					if (IsRefreshing() == false){
						setRefreshState(true);
					// The token is requested until one call succeeds and sets Url.bRequestToken.
					// The removal is saved once a token is there; its result clears the flag.
					if(!Url.bRequestToken){
						ProxyController.requestToken(new ProxyController.Callback() {
							public void callFailed() { mHandler.obtainMessage(MSG_HOMEVIEW_OPERATE_FAIL).sendToTarget(); }
							public void call() { Url.bRequestToken = true; operateInfoData(tal_id, "delete"); }
						});
					} else {
						operateInfoData(tal_id, "delete");
					}
					// Both change flags are set to "1" so the local list and the more-apps page
					// count as modified. MSG_HOMEVIEW_OPERATE_SUCCESS sets the local flag to "1"
					// again once the save succeeds.
					ToastUtils.show(outsideAty,"已移至【更多】");
					CommonUtils.setLocalHomeFlag(outsideAty,"1");/*更新状态标志*/
					CommonUtils.setMoreChangeFlag(outsideAty, "1");
					}
				}
			}
		};
		
		// The adapter receives both the tap and remove listeners; it draws the items that setData
		// hands it.
		m_gridAdapter = new ImageGridAdapter(outsideAty, onClick, onRemoveItem,2);
		m_gridView.setAdapter(m_gridAdapter);
		// Runs the same steps as the adapter's onClick, except that there is no drag check and no
		// "cloudShare" branch, so such URLs are sent to the browser handler here.
		m_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				// 如果已显示，则先隐藏删除按钮，然后退出当前处理
				int i;
				for (i = 0; i < m_listInfoData.size(); i++)
				{
					HomeInfo info = m_listInfoData.get(i); 
					if (info.isbSelect())
					{
						info.setbSelect(false);
						m_gridAdapter.setData(m_listInfoData);
						m_gridAdapter.notifyDataSetChanged();
						return;
					}
				}
				
				if (pos < 0)
				{
					return;
				}
				HomeInfo selInfo = m_listInfoData.get(pos);
				if (selInfo.isbCanDelete())
				{
					if (selInfo.isbSelect())
					{
						selInfo.setbSelect(false);
						m_gridAdapter.setData(m_listInfoData);
						m_gridAdapter.notifyDataSetChanged();
					}
					else
					{
						String url = selInfo.getUrl();
						String menulist=selInfo.getMenu_list();
						Message message = new Message();
				        Bundle bundle = new Bundle();
				        bundle.putString("url", url);
				        bundle.putString("menuList", menulist);
				        message.setData(bundle);
				        
						if (url.contains("globalVpn")){
							Intent intent=new Intent(outsideAty,VpnActivity.class);
							outsideAty.startActivity(intent);
							outsideAty.overridePendingTransition(R.anim.in_from_right_normal,R.anim.out_to_left_normal);
						}else{
							if(url.contains("bus")){
								SDKInitializer.initialize(MerpApplication.getContext());
							}
							message.what = ViewHandler.BROWSER_URL_MEMU;
							ViewHandler.getInstance().sendMessage(message);
						}
					}
				}
				else
				{
					//删除当前的新增数字标记
					isAdd = false;
					SharedPreferences share = outsideAty.getSharedPreferences("SHARE_NEW_APPNAME", Context.MODE_PRIVATE);
					share.edit().putBoolean("SHARE_IS_DISPLAY",false).apply();
					
					//查看更多应用
					Intent intent = new Intent(outsideAty, MoreAppActivity.class);
					outsideAty.startActivityForResult(intent, 0);
					outsideAty.overridePendingTransition(R.anim.in_from_right_normal,R.anim.out_to_left_normal);
				}
			}

 		});

		// A long press only opens a dialog that points to the more-apps page. Returning true
		// consumes the gesture, so no click follows.
		m_gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
								new MaterialDialog.Builder(outsideAty)
				 	.backgroundColor(outsideAty.getResources().getColor(R.color.white))
					.contentColor(outsideAty.getResources().getColor(R.color.lt_setting_text_bk_color))
					.buttonRippleColor(Color.parseColor("#FFF0F0F0"))
					.titleColor(outsideAty.getResources().getColor(R.color.lt_setting_text_bk_color))
					.cancelable(true)
				    .title("系统提示").content("请到更多页进行排序及添加删除操作")
					.positiveText("确定").onPositive(new MaterialDialog.SingleButtonCallback() {
					        @Override
					        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
					        	Intent intent = new Intent(outsideAty,MoreAppActivity.class);
					            outsideAty.startActivityForResult(intent,0);
					            outsideAty.overridePendingTransition(R.anim.in_from_right_normal,R.anim.out_to_left_normal);
					        }
					    })
					.negativeText("取消").onNegative(new MaterialDialog.SingleButtonCallback() {
					        @Override
					        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
					            dialog.dismiss();
					        }
					    })
					    .show();
				return true;
			}
		});

		// The cached list is painted before any network reply, so the grid is filled even when
		// offline.
		SharedPreferences data = DataController.getSharedPreferences(MerpApplication.getContext());
		loadStorageInfo(data);

		// PasscodeRefresher event 3 is registered with an empty listener. Event 1 rewrites the
		// passcode text, and event 2 redraws the wave.
		PasscodeRefresher.addEventListener(3, new PasscodeRefresher.Listener() {
			@Override
			public void onChange() {
			}
		});


		PasscodeRefresher.addEventListener(1, new PasscodeRefresher.Listener() {
			@Override
			public void onChange() {
				refreshPasscode();
			}
		});

 	   PasscodeRefresher.addEventListener(2, new PasscodeRefresher.Listener() {
			@Override
			public void onChange() {
				mWaveLoadingView.setShapeType(WaveLoadingView.ShapeType.RECTANGLE);
                // The fill level is (1 - phase) * 100, truncated to int. A phase of 0.25 gives 75,
                // and a phase of 0.333 gives 66.
                mWaveLoadingView.setProgressValue((int)((1f - PasscodeRefresher.getPhase()) * 100));
                Log.e("PasscodeRefresher",String.valueOf((1f - PasscodeRefresher.getPhase()) * 100));
                mWaveLoadingView.setAmplitudeRatio(40);
                mWaveLoadingView.startAnimation();
			}
		});
 	   
		// While the lock screen is active, the chain is forced to run, even if onStop or onChange
		// cleared the flag.
		if(LockController.isLocking()){
			refreshGridView=true;
		}
		if(refreshGridView){
			// Without a network connection only a toast is shown and checkEmp is skipped, so the
			// cached grid stays as it is.
			if(!CommonUtils.checkNetWork(outsideAty)){
				ToastUtils.show(outsideAty, "请检查网络连接，稍后再试");
			}else{
				checkEmp();
			}
			
		}
		// Notice data is fetched on every initWidget, whatever refreshGridView is.
		getDataInfo(outsideAty);
		// The detector's context comes from the attached context first, then from the activity,
		// then from the application.
		if(mContext!=null){
	        mDetector = new MyOrientationDetector(mContext, SensorManager.SENSOR_DELAY_GAME);
}else if(getActivity()!=null){
	        mDetector = new MyOrientationDetector(getActivity(), SensorManager.SENSOR_DELAY_GAME);
	}else{
		 mDetector = new MyOrientationDetector(MerpApplication.getContext(),SensorManager.SENSOR_DELAY_GAME);
	}
	}
 	
	/**
	 * Message codes handled by mHandler's callback. Network callbacks post one of these codes
	 * rather than changing views directly.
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
	private final int MSG_HOMEVIEW_NOTICE = 30;
	private final int GET_HOME_BANNER_SUCCESS = 31;
	private final int GET_HOME_BANNER_FAILED = 32;
	
	/**
	 * Built without a Looper argument, so it is bound to the Looper of the thread that constructs
	 * the fragment, and handleMessage runs there. Every case returns true, marking the message as
	 * handled.
	 */
	private Handler mHandler = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what)
			{
			    case MSG_HOMEVIEW_NOTICE:
			    {
			    	// The notice message is JSON with "notice_text" and "notice_url". A tap opens
			    	// the URL in a web view without a bottom bar, but only when the URL is
			    	// non-empty.
			    	String data = (String) msg.obj;
			    	try{
			    	JSONObject jsonObject = new JSONObject(data);
			    	String notice_text = jsonObject.optString("notice_text");
			    	final String  notice_url = jsonObject.optString("notice_url");
			    	rl_notice.setVisibility(View.VISIBLE);
			    	notice_txt.setText(notice_text);
			    	notice_txt.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(notice_url!=null&&!notice_url.equals("")){
								ViewHandler.getInstance().obtainMessage(ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM,notice_url).sendToTarget();
							}
							
						}
					});
			    	}catch(JSONException e){
			    		e.printStackTrace();
			    	}
			    	break;
			    }
			    case MSG_HOMEVIEW_RESETLIST:
			    	/*刷新*/	
			    	m_gridAdapter.notifyDataSetChanged();
			        break;
				case MSG_HOMEVIEW_GETINFO_FINISHED:
				{
					// The list is cleared in place rather than replaced, so the adapter's existing
					// reference sees the change.
					m_lockInfoData.lock();
					if (m_listInfoData != null)
					{
						m_listInfoData.clear();
					}
					else
					{
						m_listInfoData = new ArrayList<HomeInfo>();
					}
					m_lockInfoData.unlock();
					try {
						String listinfo=(String) msg.obj;
						Log.i("info", "listinfo="+ listinfo);
				        JSONObject json = new JSONObject(listinfo);
						// getJSONArray throws when "list" is missing. Control then jumps to the
						// catch block, which shows just a fallback "more" tile.
						JSONArray jsonArr = json.getJSONArray("list");
						for(int index = 0; index < jsonArr.length(); index++)
				        {
				            JSONObject jsonEach = (JSONObject)jsonArr.get(index);
				            String Id = jsonEach.optString("tal_uid");
				            String Name = jsonEach.optString("tal_name");
				            String Img_Url = jsonEach.optString("tal_picurl");
				            String Url = jsonEach.optString("tal_url");
				            String Menu_List=jsonEach.optString("right_menu",null);
				            int IsNew=jsonEach.optInt("isnew");
				            
				            HomeInfo homeInfo = new HomeInfo(); 
				            homeInfo.setId(Id);
				            homeInfo.setName(Name);
				            homeInfo.setImg_ur(Img_Url);
				            homeInfo.setUrl(Url);
				            homeInfo.setIsNew(IsNew);
				            homeInfo.setMenu_list(Menu_List);
				            // Type "0" marks a server app entry, and type "1" marks the "more"
				            // tile added after the loop.
				            homeInfo.setType("0");
				            
					        m_lockInfoData.lock();
							m_listInfoData.add(homeInfo);
							m_lockInfoData.unlock();
				          CommonUtils.setLocalHomeFlag(outsideAty,"0");
				}
						/*获取用户信息  保存本地数据*/
						String strPerInfo=json.optString("person");
						JSONObject jsonObj=new JSONObject(strPerInfo);
						int   nGender=jsonObj.optInt("sex");
						final String userName=jsonObj.optString("name");
	                  final   String ImgUrl=jsonObj.optString("img_url");
						SharedPreferences data = DataController.getSharedPreferences(MerpApplication.getContext());
						SharedPreferences.Editor editor = data.edit();
						 editor.putString("homeInfo", jsonArr.toString());// 存入json串
						 editor.putString("haveCache", "yes");
						 editor.putString("userName", userName);
						 // userImg is built from the stored ssn. The img_url from the reply goes
						 // only into the Hxuser record below.
						 editor.putString("userImg", "https://vpn.example/res/my_m2/api/api_for_extranet/headimg.php?ssn="+CommonUtils.getShareNumId(outsideAty));
						 editor.putInt("genderInfo", nGender);
						 editor.commit();// 提交修改
				        new Thread(new Runnable() {
		                    public void run() {
		                    /*更新环信昵称*/
		                    EMClient.getInstance().updateCurrentUserNick(userName);
		                }
		            }).start();
						// Only the first entry of the "new" array is read. An empty array gives an
						// empty name and id.
						String news = json.optString("new");
						JSONArray jsonArray=new JSONArray(news);
						String app_name;	
						if(jsonArray.length()>0){
				            JSONObject jsonObject=jsonArray.optJSONObject(0);
				            app_name=jsonObject.optString("tal_name",null);/*app*/
				            new_app_id=jsonObject.optString("tal_id","");/*id*/
						}else{
							app_name="";
							new_app_id="";
						}
				        
			            HomeInfo homeInfo = new HomeInfo(); 
			            homeInfo.setName(app_name);
			            homeInfo.setImg_ur("");
			            homeInfo.setType("1");
			            homeInfo.setOrder(jsonArr.length());
			            homeInfo.setbCanDelete(false);
			            homeInfo.setbSelect(false);
				        m_lockInfoData.lock();
						m_listInfoData.add(homeInfo);
						m_lockInfoData.unlock();
						
					  SharedPreferences shareNewAppIdPre = CommonUtils.getShareNewAppId(MerpApplication.getContext());
						SharedPreferences shareNewAppNamePre = CommonUtils.getShareNewAppname(MerpApplication.getContext());
						String shareNewAppId = shareNewAppIdPre.getString("SHARE_NEW_APPID", null);
						boolean isDis = shareNewAppNamePre.getBoolean("SHARE_IS_DISPLAY", false);
						// Taken together, the two clauses mean the badge turns on whenever the
						// display flag is true and the new id is non-empty or equal to the stored
						// id. For example, stored "A", new "B" and isDis true saves "B" and shows
						// the badge. With isDis false the name is saved with false whatever the
						// ids are.
						if ((!new_app_id.equals(shareNewAppId) && !new_app_id.equals("") && new_app_id != null && isDis) 
								|| (new_app_id.equals(shareNewAppId) && isDis)  ) {
							CommonUtils.setShareNewAppname(MerpApplication.getContext(), app_name, true);
							CommonUtils.setShareNewAppId(MerpApplication.getContext(),new_app_id);
						} else {
							CommonUtils.setShareNewAppname(MerpApplication.getContext(), app_name, false);
						}
						 
						// The current user's id, nickname and avatar URL are stored as an Hxuser
						// record through UserDB.
						Hxuser hxuser = new Hxuser();
						hxuser.setId(CommonUtils.getShareNumId(MerpApplication.getContext()));
						hxuser.setNickName(userName);
						hxuser.setUrl(ImgUrl);
						UserDB.AddUser(hxuser);
					} catch (JSONException e) {
						e.printStackTrace();
						  
				            // Apps appended before the exception stay in the list. A malformed
				            // "person" or "new" part therefore still shows the apps, followed by a
				            // nameless "more" tile with order 20.
				            HomeInfo homeInfo = new HomeInfo(); 
				            homeInfo.setName(null);
				            homeInfo.setImg_ur("");
				            homeInfo.setType("1");
				            homeInfo.setOrder(20);
				            homeInfo.setbCanDelete(false);
				            homeInfo.setbSelect(false);
					        m_lockInfoData.lock();
							m_listInfoData.add(homeInfo);
							m_lockInfoData.unlock();
							
						if (m_listInfoData != null && m_listInfoData.size() > 0)
						{
						
							m_gridAdapter.setData(m_listInfoData);
							m_gridAdapter.notifyDataSetChanged();
						}
						setRefreshState(false);
					}
					// This runs after both the success path and the catch block, so the refresh
					// flag is always cleared and the dialog dismissed once the reply has been
					// handled.
					if (m_listInfoData != null && m_listInfoData.size() > 0)
					{
						m_gridAdapter.setData(m_listInfoData);
						m_gridAdapter.notifyDataSetChanged();
					}
					
					if(materialDialog!=null){
						 materialDialog.setCancelable(true);
						 materialDialog.dismiss();
					 }
					setRefreshState(false);
					break;
				}
				// The grid keeps its current items, and the flag is cleared so that the next
				// showHomeData can try again.
				case MSG_HOMEVIEW_GETINFO_FAILED:  //刷新界面失败
					 if(materialDialog!=null){
						 materialDialog.dismiss();
				 }
					setRefreshState(false);
					break;
				case MSG_HOMEVIEW_CACHE:
					break;
				// A successful removal save clears the refresh flag and sets the local change flag
				// to "1".
				case MSG_HOMEVIEW_OPERATE_SUCCESS:
					setRefreshState(false);
					CommonUtils.setLocalHomeFlag(outsideAty,"1");
					break;
				case MSG_HOMEVIEW_OPERATE_FAIL:
					setRefreshState(false);
					break;
				// Reads the stored type "0" apps. If there are none, it falls back to a network
				// fetch; otherwise it rebuilds the list from the rows and updates the adapter.
				case READ_DB://读取数据库中信息
				{
					long  itemCount=ApplicationDB.getCount("0");
					if(itemCount<=0){
						GetHomeInfoData();
					}else{
						if(itemCount>0){
							if (m_listInfoData != null)
							{
								m_listInfoData.clear();
							}
							else
							{
								m_listInfoData = new ArrayList<HomeInfo>();
							}
							List<HomeInfo> list = ApplicationDB.getApplicationList("0");
							if (list != null && list.size() > 0)
							{
								for (int i = 0; i < list.size(); i++)
								{
									HomeInfo info = list.get(i);
									m_lockRefreshState.lock();
								    m_listInfoData.add(info);
									m_lockRefreshState.unlock();
								}
							}
							
							if (m_listInfoData != null && m_listInfoData.size() > 0)
							{
								m_gridAdapter.setData(m_listInfoData);
								m_gridAdapter.notifyDataSetChanged();
							}
							setRefreshState(false);
						}
					}
					break;
				}
				case SAVE_DB:
					break;
		 	// obj holds the server's change flag, which is compared with the stored one. If they
		 	// are equal and non-empty, the cache is used when it exists, and a fetch is made only
		 	// when no usable cached list is stored. A differing or empty flag is stored, turns the
		 	// badge display on, and triggers a fetch. For example, stored "5" and server "5" with
		 	// a cache present repaints from cache with no request, while server "6" stores "6" and
		 	// fetches.
		 	case MSG_HOMEVIEW_FLAG_SUCCESS:
		 	{
		 			String flag=(String)msg.obj; 
		 			SharedPreferences data = DataController.getSharedPreferences(MerpApplication.getContext());
					String strlist = data.getString("homeInfo","default");
					String netFlag=CommonUtils.getNetHomeFlag(outsideAty);
					if(flag.equals(netFlag)&&!flag.equals("")){
						CommonUtils.setNetHomeFlag(outsideAty,flag);
						if(strlist.equals("default")||strlist.equals("1233443123"))
						{
								SharedPreferences shareNewAppNamePre = outsideAty.getSharedPreferences("SHARE_NEW_APPNAME", Context.MODE_PRIVATE);
								shareNewAppNamePre.edit().putBoolean("SHARE_IS_DISPLAY",true).apply();
								showHomeData();
						}else{
								if(data.getString("haveCache","no").equals("yes")){  	
								loadStorageInfo(data);
								}
						}
					}else{
						CommonUtils.setNetHomeFlag(outsideAty,flag);
							SharedPreferences shareNewAppNamePre = outsideAty.getSharedPreferences("SHARE_NEW_APPNAME", Context.MODE_PRIVATE);
							shareNewAppNamePre.edit().putBoolean("SHARE_IS_DISPLAY",true).apply();
							showHomeData();
					} 
		 		break;
		 	}
		 	// If the flag request fails, a fetch runs anyway.
		 	case MSG_HOMEVIEW_FLAG_FAIL:
		 		showHomeData();
		 		break;
		 	// Each banner entry supplies a Base64 "pic_base64" and a "detail_url", added at the
		 	// same index of imagesUrl and contentsUrl. The lists are cleared first. An empty array
		 	// leaves them empty and does not restart the banner.
		 	case GET_HOME_BANNER_SUCCESS:
		 	{
		 		String data1 = (String) msg.obj;
		 		
		 		JSONArray jsonArray;
				try {
					jsonArray = new JSONArray(data1);
			 		int length = jsonArray.length();
			 		if (imagesUrl != null) {
			 			imagesUrl.clear();
			 		}
			 		if (contentsUrl != null) {
			 		contentsUrl.clear();
			 		}
			 		if(length>0){
			 			  for (int i = 0; i < length; i++) {
			 				 	JSONObject jsonObject = jsonArray.getJSONObject(i);
			 				 	String pic_url = jsonObject.optString("pic_base64");
			 				 	String detail_url = jsonObject.optString("detail_url");
			 				 	imagesUrl.add(pic_url);
			 				 	contentsUrl.add(detail_url);
			 			}
				   	   
			 		  mBanner.setImages(imagesUrl);
			 		 mBanner.setBannerAnimation(Transformer.Accordion);
			 		 
			 		//设置点击监听事件
			 		 mBanner.setOnBannerListener(new OnBannerListener() {
			 			@Override
			 			public void OnBannerClick(int position) {
			 				CommonUtils.simaEvent("carousel");
			 				// A tap on position i opens contentsUrl[i], which works because both
			 				// lists are filled in step.
			 				ViewHandler.getInstance().obtainMessage(ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM, contentsUrl.get(position)).sendToTarget();
			 	        }
			 		});
			 		
			 		mBanner.start();
			 	
			 		  
			 	   }
				} catch (JSONException e) {
					e.printStackTrace();
				}
		 		 break;
		 	}
		 	case GET_HOME_BANNER_FAILED:
		 		break;
			}
			return true;
		}
	});

	private int tempPosition = -1;
	
	/**
	 * Saves the grid order with the removed item's id. "setting" holds one {id: rank} object per
	 * item except the last (the "more" tile), with ranks counted from 1. For example, [A, B, more]
	 * gives [{"A":"1"},{"B":"2"}]. Both success and failure post messages that clear the refresh
	 * flag.
	 */
	private void operateInfoData(String selid, String action){
		RequestParams params = new RequestParams();
		JSONArray array = new JSONArray();
		// The bound is size - 1, which leaves out the final tile. A one-item list sends an empty
		// array.
		for (int i = 0; i < m_listInfoData.size() - 1; i++) {
			HomeInfo info = m_listInfoData.get(i);
			String id = info.getId();
			int nSort = i + 1;
			JSONObject obj = new JSONObject();
			try {
				obj.put(id, "" + nSort);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(obj);
		}
		params.put("setting", array.toString());
		params.put("action", action);
		params.put("tri_uid", selid);
		String url = "https://merpproxy.example/erp.example/my_m2/index.php/welcome/saveWelcomeSetting_ajax";
		HttpController.sendMerpProxyRequest(url, params, new HttpController.Callback() {
			@Override
			public void getProgress(long bytesWritten, long totalSize) {
			}
			public void callFinally() { }
			public void callFailed() {
				mHandler.obtainMessage(MSG_HOMEVIEW_OPERATE_FAIL).sendToTarget();
			}
			public void callError(String code, String msg) {
				mHandler.obtainMessage(MSG_HOMEVIEW_OPERATE_FAIL).sendToTarget();
			}
			public void call(JSONObject data) {
				String info = data.toString();
				mHandler.obtainMessage(MSG_HOMEVIEW_OPERATE_SUCCESS, info).sendToTarget();
			}
		}, true);
	}
	
	/**
	 * Asks merp/getAppChange whether the home list changed; the reply string goes to the
	 * FLAG_SUCCESS handler case. On failure it stores a fixed literal as the net flag and calls
	 * showHomeData directly from the callback.
	 */
	private void GetHomeFlag(){
		Log.i("hometime", CommonUtils.getCurrentTime());
		    TreeMap<String, String> map=new TreeMap<String, String>();
	        map.put("username", VDunController.getEmail(MerpApplication.getContext()));
	        new VDunNetController(MerpApplication.getContext()).sendRequest("merp/getAppChange", map, new VDunNetController.Callback() {
	   			@Override
	   			public void calFinally() {}
	   			
	   			@Override
	   			public void callFailed(int nStatus, String msg) {
	   				CommonUtils.setNetHomeFlag(outsideAty,"1233443123");
	   				showHomeData();
	   			}
	   			
	   			@Override
	   			public void call(String data) {
	   				Log.i("hometime", CommonUtils.getCurrentTime());
	   				String info = data.toString();
					mHandler.obtainMessage(MSG_HOMEVIEW_FLAG_SUCCESS, info).sendToTarget();
	   			}
	   		});
		
	}
	
	/**
	 * After the base class handles the change, the grid chain is skipped on the next initWidget
	 * unless the lock screen forces it.
	 */
	@Override
	public void onChange() {
		super.onChange();
		refreshGridView=false;
	}
	
	private boolean bDraging = false;
	private boolean emp = false;
	private boolean notice = false;        
	/**
	 * Ignored entirely while dragging. Otherwise the base class sees the click first, and then
	 * each tile routes to its screen or action.
	 */
	@Override
	protected void widgetClick(View v) {
		if (bDraging)
		{
			return;
		}
		
		super.widgetClick(v);
		switch (v.getId())
		{
  			 case R.id.rl_approve:  //审批
				// Entrance.scan is cleared before the approval page opens through
				// SimpleBackActivity.
				Entrance.scan=false;
 				Intent approveIntent = new Intent(outsideAty,SimpleBackActivity.class);
 				approveIntent.putExtra("sba_content_key", SimpleBackPage.APPROVE.getValue());
 				approveIntent.putExtra("sba_datat_key", "");
 				outsideAty.startActivity(approveIntent);
 				outsideAty.overridePendingTransition(R.anim.in_from_right_normal,R.anim.out_to_left_normal);
				break;
  		case R.id.rl_search://搜索
			// checkEmp stores the home lock message through setEmpId, or null when the home is not
			// locked. A non-empty stored value blocks search with a toast.
			final	String info=CommonUtils.getEmpId(MerpApplication.getContext());
 				if(!info.equals("")&&info!=null){
 					ToastUtils.show(MerpApplication.getContext(), "您无搜索权限");
 				}else{
 					Intent intent1 = new Intent();  
					intent1.setClass(outsideAty, SearchAllActivity.class);  
					startActivity(intent1);  
					outsideAty.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out); 
 				}
 				break;
 			case R.id.rl_scan:
 				
 				if(PermissionHelper.isCameraCanUse()){
 					doScan();
 				}else{
 					ToastUtils.show(MerpApplication.getContext(),"没有相机使用权限");
 				}
 				break;
 			case R.id.home_passcoder_layout:
 				copyText();
 				break;
	 		// Opens the passcode manager page and records a "vdunAdminHome" event.
	 		case R.id.rl_passcoder://vdun管家
	 			intoVdunManager();
 				CommonUtils.simaEvent("vdunAdminHome");
 				break;
 			case R.id.rl_notice:
				
			 break;
		}
	}
	/**
	 * Opens SimpleBackActivity on the VDUNADMIN page with empty data, the same pattern used for
	 * the approval page.
	 */
	private void intoVdunManager() {
		Intent managerInten = new Intent(outsideAty,SimpleBackActivity.class);
		managerInten.putExtra("sba_content_key", SimpleBackPage.VDUNADMIN.getValue());
		managerInten.putExtra("sba_datat_key","");
		outsideAty.startActivity(managerInten);
		outsideAty.overridePendingTransition(R.anim.in_from_right_normal,R.anim.out_to_left_normal);
	}
	
	
	@Override
	public void onStart() {
    	super.onStart();
    	// The sensor listener is enabled only when the device can report orientation.
    	if (mDetector != null && mDetector.canDetectOrientation()) {
                mDetector.enable();
          }
        
 	}
	/**
	 * Stops the banner auto-play and the sensor, and clears refreshGridView so that a later
	 * initWidget skips the network chain unless the lock screen forces it.
	 */
	@Override 
    public void onStop() { 
		super.onStop(); 
		mBanner.stopAutoPlay();
		refreshGridView=false;
		if (mDetector != null) {
            mDetector.disable();
		}
 	}
    
 	/**
 	 * Unregisters from EventBus, matching the registration in inflaterView, and drops the
 	 * detector.
 	 */
 	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		if (mDetector != null) {
            mDetector.disable();
		}
		mDetector = null;
 	}
	
	/**
	 * Resumes the banner, redraws the passcode right away instead of waiting for the next
	 * PasscodeRefresher event, and resets the drag state.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mBanner.startAutoPlay();
 		refreshPasscode();	
 		bDraging = false;
 		}
	
 	@Override
	public void onPause() { 
 		super.onPause(); 
 	}
	/**
	 * Fetches notice data from merp/getNoticeInfoForHuanxin and stores the raw reply through
	 * setShareMessageNotice. On failure an empty string is stored.
	 */
	private static void getDataInfo(Activity aty) {
 			String ssn=CommonUtils.getShareNumId(MerpApplication.getContext());
 	    	TreeMap<String, String> map=new TreeMap<String, String>();
 	        map.put("username", VDunController.getEmail(MerpApplication.getContext()));
 	        map.put("ssn", ssn);
 	        map.put("flag", "get");
 	        new VDunNetController(MerpApplication.getContext()).sendRequest("merp/getNoticeInfoForHuanxin", map, new VDunNetController.Callback() {
 	   			@Override
 	   			public void calFinally() {}
 	   			
 	   			@Override
 	   			public void callFailed(int nStatus, String msg) {
 	   				CommonUtils.setShareMessageNotice(MerpApplication.getContext(), "");
 	   				
 	   			}
 	   			
 	   			@Override
 	   			public void call(String data) {
 	   				CommonUtils.setShareMessageNotice(MerpApplication.getContext(), data.toString());
 	   			}
 	   		});
 	}
	private String new_app_id;
	
	/**
	 * Reads three lock sections: "audit" (approvals), "se" (search) and "home". For each it stores
	 * the lock message or null. A locked home shows the message through LoadError and ends the
	 * chain without GetHomeFlag. A request failure or parse error clears all three values and
	 * continues with GetHomeFlag.
	 */
	protected void checkEmp() {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("username", VDunController.getEmail(MerpApplication.getContext()));
		map.put("ssn", CommonUtils.getShareNumId(MerpApplication.getContext()));
		new VDunNetController(MerpApplication.getContext()).sendRequest("merp/get_availableemp", map,new VDunNetController.Callback() {
							public void calFinally() {}
							public void callFailed(int nStatus, String msg) {
   								/*隐藏    移除标志   接口失败处理*/
 				    			CommonUtils.setShareApproveHide(MerpApplication.getContext(), null);
 				    			CommonUtils.setShareSearchHide(MerpApplication.getContext(), null);
 				    			CommonUtils.setEmpId(MerpApplication.getContext(), null);
 								GetHomeFlag();  
							}
							public void call(String data) {
								try {
									JSONObject jsonObject=new JSONObject(data);
									JSONObject jsonHome=jsonObject.optJSONObject("home");
									JSONObject jsonAudit=jsonObject.optJSONObject("audit");
									JSONObject jsonSe=jsonObject.optJSONObject("se");
									if(jsonAudit.optString("is_lock").equals("1")){
										CommonUtils.setShareApproveHide(MerpApplication.getContext(), jsonAudit.optString("msg"));
									}else{
										CommonUtils.setShareApproveHide(MerpApplication.getContext(),null);
									}
									if(jsonSe.optString("is_lock").equals("1")){
										CommonUtils.setShareSearchHide(MerpApplication.getContext(), jsonSe.optString("msg"));   
									}else{
										CommonUtils.setShareSearchHide(MerpApplication.getContext(), null);
									}
									if(jsonHome.optString("is_lock").equals("1")){
										CommonUtils.setEmpId(MerpApplication.getContext(), jsonHome.optString("msg"));
										LoadError(jsonHome.optString("msg"));
									}else{
										CommonUtils.setEmpId(MerpApplication.getContext(), null);
		 								GetHomeFlag();  
									}
									
								} catch (JSONException e) {
									e.printStackTrace();
									CommonUtils.setShareApproveHide(MerpApplication.getContext(),null);
									CommonUtils.setShareSearchHide(MerpApplication.getContext(), null);
									CommonUtils.setEmpId(MerpApplication.getContext(), null);
									GetHomeFlag();
								}
							}
				});
		
	}
	 /**
	  * Counts from 1 to 99 are shown as the number, anything above 99 as three middle dots, and
	  * zero or less hides the badge. For example, 120 shows "···" and 5 shows "5".
	  */
	 public static void setApproveCount(int nCount)
	    {
	    	if (nCount > 0)
	    	{
	    		if(nCount > 99){
	    			txt_approve_num.setText(Html.fromHtml("\u00b7\u00b7\u00b7"));
	    		}else{
	    			txt_approve_num.setText(String.valueOf(nCount));
	    		}
	    		txt_approve_num.setVisibility(View.VISIBLE);
	    	}
	    	else
	    	{
	    		txt_approve_num.setVisibility(View.GONE);
	    	}
	    }
	 
    /**
     * Copies the displayed passcode text to the clipboard through the android.text
     * ClipboardManager and confirms with a toast.
     */
    private void copyText(){
				ClipboardManager clip = (ClipboardManager) MerpApplication.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		        StringBuffer sb = new StringBuffer();
		        clip.setText(tv_passcoder.getText().toString());
		        
		        ToastUtils.show(MerpApplication.getContext(),"已复制动态码");
	}
	
    /**
     * The callback is registered under SCAN_APP before the scanner starts, so when the result
     * comes back, its SCAN_RESULT string is marked as a scan-type QR and passed to QRFilter.
     * forceForeground is called before the activity switch.
     */
    private void doScan(){
        ActivitySwitcher.registCallback(ActivitySwitcher.RequestCode.SCAN_APP, new ActivitySwitcher.Callback() {
            public void call(Intent data) {
                String result = data.getStringExtra("SCAN_RESULT");
                QRFilter.setQRType(QRFilter.QR_TYPE_SCAN);
                QRFilter.handle(result);        
            }
        });
        LockController.forceForeground();
        Intent intent = new Intent(getActivity(),QrCodeActivity.class);
        getActivity().startActivityForResult(intent, ActivitySwitcher.RequestCode.SCAN_APP);
        getActivity().overridePendingTransition(R.anim.in_from_right_normal,R.anim.out_to_left_no_translate);
    }
  
    
	
    /**
     * Sets the current passcode, the second time as a SPANNABLE buffer, then resets the custom
     * letter spacing to 0.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void refreshPasscode() {
        String str = PasscodeRefresher.getPasscode();
        tv_passcoder.setText(str);
        tv_passcoder.setText(str, TextView.BufferType.SPANNABLE);
		tv_passcoder.setSpacing(0);
    }
	/**
	 * Takes effect only when an Entrance activity is found through AppManager and the error layout
	 * is bound. It marks emp, switches the layout to error type 1, shows msg left-aligned with an
	 * empty second line, and dismisses the dialog.
	 */
	public void LoadError(String msg){
		Activity aty = AppManager.create().findActivity(Entrance.class);
		if(aty!=null){
			if(mErrorLayout!=null){
	 		emp=true;
			mErrorLayout.setErrorType(1);
	 		txt1.setText(msg);
	 		txt1.setGravity(Gravity.LEFT);
	 		txt2.setText("");
			if(materialDialog!=null){
		 		 materialDialog.dismiss();
		 	}
			}
	}
	}

	/**
	 * Decodes imagesUrl[position] from Base64 into an image address and loads it with Picasso into
	 * the page view.
	 */
	@Override
	public void loadBanner(XBanner banner, Object model, View view, int position) {
		byte bytes[] = Base64.decode(imagesUrl.get(position), Base64.DEFAULT);//将base64转为字节数组
	 	Picasso.with(MerpApplication.getContext()).load(new String(bytes)).config(Bitmap.Config.RGB_565).into((ImageView)view);//解码得到的字节数组是图片的地址
		
	}
	/**
	 * Parallel lists filled by GET_HOME_BANNER_SUCCESS: index i of each list comes from the same
	 * banner entry.
	 */
	private List<String> imagesUrl = new ArrayList<>();
	private List<String> contentsUrl = new ArrayList<>();
	/**
	 * Builds a signed, encrypted request for merp/getCarouselPic. The parameters are joined as
	 * "key=value&…" in the TreeMap's sorted key order, and the string is signed with a
	 * NetSeedEncrypt seeded by the access token. The JSON holding the parameters, sign and k is
	 * encrypted, then posted as "data" together with k, the MD5 hex of the device id.
	 */
	protected void getBanner(){
		TreeMap<String, String> params = new TreeMap<>();
		TreeMap<String, String> params1 = new TreeMap<>();
		
		params.put("username", VDunController.getEmail(MerpApplication.getContext()));
		params.put("ssn", CommonUtils.getShareNumId(MerpApplication.getContext()));
		params.put("version", DataController.getCurrentVersion()+"/"+DataController.getCurrentVersionCode());
		params.put("resolution", PixelHelper.getScreenHeight() + "*"
				+ PixelHelper.getScreenWidth());
		params.put("network_ip", CommonUtils.getShareIpInfo(MerpApplication.getContext()));
		params.put("network",
				Base64.encodeToString(
						PhoneStatHelper.getNetworkType().getBytes(),
						Base64.DEFAULT));
		params.put("operator", Base64.encodeToString(PhoneStatHelper.getOperator(MerpApplication.getContext())
				.getBytes(), 0));
		params.put("device", CommonUtils.getDevice());
		params.put("mobile_type", "android");
		
		// The token comes from the session. If reading it throws, the LAST_TOKEN preference is
		// used instead, which is empty when it is not stored.
		String token = "";
		try {
			token = VDunAuthSession.getInstance(MerpApplication.getContext()).getAccessToken().getAccessToken();
		} catch (Exception e1) {
			token = getTokenFromFile();
			e1.printStackTrace();
		}
		String k = MD5.hexdigest(Utils.getDeviceId(MerpApplication.getContext()));
		// t is the current time plus five minutes, in whole seconds. For example, 1,000,000 ms
		// gives (1,000,000 + 300,000) / 1000 = 1300.
		long time = (System.currentTimeMillis() + 1000 * 60 * 5) / 1000;
		String t = String.valueOf(time);
		// Putting version and mobile_type again replaces the earlier values, because the TreeMap
		// keeps one entry per key.
		params.put("version", DataController.getCurrentVersion()+"/"+DataController.getCurrentVersionCode());
		params.put("mobile_type", "android");
		params.put("t", t);

		NetSeedEncrypt enc = new NetSeedEncrypt(token);
		String strPara = "";
		JSONObject jsonParams = null;
		try {
			jsonParams = new JSONObject();
			// The TreeMap iterates in ascending key order, so the signed string always lists keys
			// alphabetically, for example "device=…&k…&mobile_type=android…".
			for (String key : params.keySet()) {
				String value = params.get(key);
				jsonParams.put(key, value);
				strPara += (strPara.equals("") ? "" : "&");
				strPara += (key + "=" + value);
			}

			String sign = enc.getSign(strPara);
			jsonParams.put("sign", sign);
			jsonParams.put("k", k);

		} catch (Exception e) {
			e.printStackTrace();
		}
		String jsonStr = jsonParams.toString();
		String data = enc.getEncString(jsonStr);
		String envMethod = ConfigHelper.convertMethod("merp/getCarouselPic");
		String url = "https://vpn.example/staffvdun/" + envMethod;
		Log.i("info", "url="+url);
		params1.put("data", data);
		params1.put("k", k);
		Log.i("info", "okHttpUrl="+url);
		// OkHttp runs this callback on a background thread, so the reply is cached and then posted
		// to mHandler rather than applied to the banner directly. A failed request leaves the
		// cached banner in place.
		OkHttpUtils.doPost(url, params1, new okhttp3.Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				
			}
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				String res = response.body().string();
				try {
					String info = new JSONObject(res).optString("data");
					JSONArray jsonArray = new JSONArray(info);
					int length = jsonArray.length();
					// Only a non-empty array is cached and shown, so an empty reply keeps the
					// earlier "homeBanner" value.
					if(length>0){
						SharedPreferences data = DataController.getSharedPreferences(MerpApplication.getContext());
						SharedPreferences.Editor editor = data.edit();
						 editor.putString("homeBanner", info);// 存入json串
						 editor.commit();
						mHandler.obtainMessage(GET_HOME_BANNER_SUCCESS,info).sendToTarget();
					} 
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
			}
		});
	}
	/**
	 * Returns the LAST_TOKEN value from the app's shared preferences, or an empty string when it
	 * is absent.
	 */
	protected static String getTokenFromFile(){
		SharedPreferences share = DataController.getSharedPreferences(MerpApplication.getContext());
		return share.getString("LAST_TOKEN","");
		
	}
	

	
	 

}
