/*
 * Runs the portal login screen. It loads the native library and the SSL fingerprints, builds the
 * form from resources found by name, and fetches the portal's auth servers. It then runs
 * SPLoginTask and, after success, works through a queue of follow-up steps that ends at the app's
 * main activity. Control goes onCreate, then onUILoaded 100 ms later, then SPortalGetPortalTask,
 * performLogin, the onLoginBusy/onLoginFinish callbacks, onLoginSPortalSuccess and fireLoginEvent.
 * Fields such as mPortalInfo, mAuthSvrName, mAuthProtocol, mUsername and mPassword carry state
 * between these steps. Remembered credentials live in the "sportal" SharedPreferences, with the
 * password passed through SPTripleDes.
 */
package com.garvira.sportal.sdk.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garvira.PLog;
import com.garvira.comm.app.SPResourseKit;
import com.garvira.comm.net.SPHttpDownloadPopup;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPMetaDataUtil;
import com.garvira.comm.utils.SPRunnable;
import com.garvira.comm.utils.SPTripleDes;
import com.garvira.comm.utils.SPViewUtil;
import com.garvira.comm.view.SPPopup;
import com.garvira.comm.view.SPPopupClosedListener;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.sportal.entry.SPAppInfo;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.entry.SPPortalInfo;
import com.garvira.sportal.entry.SPUserDataInfo;
import com.garvira.sportal.entry.SPortalConf;
import com.garvira.sportal.gateway.GatewayAgentAuth;
import com.garvira.sportal.gateway.GatewayErrorText;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.gesture.SPGestureControl;
import com.garvira.sportal.sdk.gesture.SPGestureHolder;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;
import com.garvira.sportal.service.PortalSession;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as its own click listener and as the SPLoginTask listener, so the login task reports
 * progress and results back through onLoginBusy and onLoginFinish.
 */
public class SPLoginActivity extends Activity implements View.OnClickListener, SPLoginTask.OnLoginListener
{
	/**
	 * Loaded in onCreate; supplies the auto-login switch and credentials, the extras sent with the
	 * login, and the sky_mobile flag read by jumpToAppPage.
	 */
	private SPortalConf mConfig;

	private View mRootView;
	private ImageView mTopBanner;
	private View mPaneAuthSvr, mPaneUsername, mPanePassword;
	private TextView mTextAuthSvr, mTextCertFile;
	private EditText mEditUsername, mEditPassword;
	private CheckBox mCkboxRemember, mCkboxAutoLogin;
	private Button mBtnLogin;
	private TextView mTextNotice;
	private ViewGroup mPaneCover;
	private ProgressBar mProgressBar;

	private String mSvrIP;
	private int mSvrPort = 443;
	private String mAuthSvrName = "";
	private String mUsername = "";
	private String mPassword = "";
	private boolean mRemember = false;
	private boolean mAutoLogin = false;
	/**
	 * Replaced by the sub_type of the chosen server, both after the portal fetch and in the server
	 * picker; it decides between the username field and the certificate picker.
	 */
	private int mAuthProtocol = 0;					//0-LocalAccount, 5-客户端证书认证

	private SPPortalInfo mPortalInfo;
	/**
	 * Stays null until a portal fetch succeeds with at least one usable server. It is built in the
	 * same order as mPortalInfo.authList, so a picked index maps straight back to that list.
	 */
	private String[] mAuthSvrNameList = null;
	/**主Activity完整名字*/
	protected String mMainClsName = null;
	/**
	 * 在用户登录后执行的任务，将依次执行，如启动NC、显示通知栏、跳转到应用主页面等
	 */
	private List<Runnable> mPostLoginTasks = new ArrayList<Runnable>();
	
	/**
	 * 在调用各种manager前需要调用该方法。如: <br/>
	 * @filter:
	 * 	<li/>SPNCServiceManagement
	 * @param context
	 */
	public static void initSecurePortal(Context context)
	{
		// The library is set up synchronously; only the fingerprint registration below moves to a
		// worker thread.
		SPLibBridge.initLibrary(context);
		
		SPRunnable<Context> task = new SPRunnable<Context>(context)
		{
			@Override
			public void run()
			{
				try
				{
					// Waits one second before reading the asset; an interrupt is swallowed and
					// reading goes on.
					Thread.sleep(1000);
				}catch(Exception ex){
				}
				//初始化sportal_ssl.conf
				String sslconf = SPFileUtil.readAssetsText(mUserObject, "sportal_ssl.conf");
				if(!TextUtils.isEmpty(sslconf))
				{
					try
					{
						// Expects an object holding a "fingerprints" array. A malformed file or
						// wrong JSON type is caught by the outer catch, so nothing is registered.
						JSONObject json = (JSONObject)(new JSONTokener(sslconf).nextValue());
						JSONArray jfps = (JSONArray)json.opt("fingerprints");
						for(int i = 0; jfps != null && i < jfps.length(); i++)
						{
							try
							{
								// Each entry has its own catch, so one bad entry is skipped while
								// the rest are still registered. The port defaults to 443.
								JSONObject jfp = (JSONObject)jfps.get(i);
								String host = jfp.optString("host");
								if(TextUtils.isEmpty(host)){ host = jfp.optString("hostname"); }
								SPLibBridge.putSSLFingerprint(host, jfp.optInt("port", 443), jfp.optString("fingerprint"));
							}catch(Throwable t){ }
						}
					}catch(Throwable t){ }
				}
			}
		};
		(new Thread(task)).start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A login screen that is not the root of its task closes at once; only a task-root
		// instance goes on to set up.
		if(!isTaskRoot())
		{
			PLog.v("SPLoginActivity", "SPLoginActivity !isTaskRoot enter!");
			finish();
			return;
		}
		
		// 加载SPortal服务器库文件，注册SPortal服务器Fingerprint（用于HTTPS验证）
		initSecurePortal(getApplicationContext());
		GatewayErrorText.withErrorCode = false;

		// Null when the "sp_activity" metadata is absent. jumpToAppPage then fails in
		// Class.forName, and the exception is caught and logged.
		mMainClsName = SPMetaDataUtil.readActivityValue(this, "sp_activity", null);
		// 获取SD卡的相关权限
		SPFileUtil.verifyStoragePermissions(this);
		
		// 尽可能早地启动SPTunnelService
		SPTunnelService.spStart(this);
		
		//加载配置
		mConfig = SPortalConf.load(this);
		PLog.d(mConfig.toString());
		
		mPortalInfo = null;

		// Set theme
		setTheme(SPResourseKit.getResId(this, "style", "SPortalAppTheme"));

		// Hide title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Portrait only. ADJUST_RESIZE shrinks the window for the keyboard, which the banner
		// listener relies on to detect it; below Android 6.0 the keyboard is also kept hidden at
		// start.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		int mode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			// 6.0以下启动时隐藏软键盘
			mode |= WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
		}
		getWindow().setSoftInputMode(mode);
		
		//获取layout与控件
		int resid = SPResourseKit.getResId(this, "layout", "sportal_activity_login");
		// Views are found by resource name at runtime, so the layout must define every name looked
		// up below or the casts and later calls fail.
		mRootView = View.inflate(this, resid, null);
		setContentView(mRootView);
		
		mTopBanner = (ImageView)SPResourseKit.findViewByName(mRootView, "sportal_login_banner");
		mPaneAuthSvr = SPResourseKit.findViewByName(mRootView, "sportal_login_pane_authsvr");
		mPaneUsername = SPResourseKit.findViewByName(mRootView, "sportal_login_pane_username");
		mPanePassword = SPResourseKit.findViewByName(mRootView, "sportal_login_pane_password");
		mTextAuthSvr = (TextView)SPResourseKit.findViewByName(mRootView, "sportal_login_txt_authsvr");
		mTextCertFile = (TextView)SPResourseKit.findViewByName(mRootView, "sportal_login_txt_certfile");
		mEditUsername = (EditText)SPResourseKit.findViewByName(mRootView, "sportal_login_edit_username");
		mEditPassword = (EditText)SPResourseKit.findViewByName(mRootView, "sportal_login_edit_password");
		mCkboxRemember = (CheckBox)SPResourseKit.findViewByName(mRootView, "sportal_login_chk_remmeber");
		mCkboxAutoLogin = (CheckBox)SPResourseKit.findViewByName(mRootView, "sportal_login_chk_autologin");
		mBtnLogin = (Button)SPResourseKit.findViewByName(mRootView, "sportal_login_btn_login");
		mTextNotice = (TextView)SPResourseKit.findViewByName(mRootView, "sportal_login_txt_notice");
		mPaneCover = (ViewGroup)SPResourseKit.findViewByName(mRootView, "sportal_login_pane_cover");
		mProgressBar = (ProgressBar)SPResourseKit.findViewByName(mRootView, "sportal_login_prog_waiting");
		//logo调优
		optimizeBannerView();

		// Load basic configuration
		mAuthSvrName = mConfig.auth_server;
		mTextAuthSvr.setText(mAuthSvrName);
		// Before API 17 the two checkboxes get a 36 dp left padding.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			int padding = (int)SPViewUtil.dp2px(this, 36.0f);
			mCkboxRemember.setPadding(padding, mCkboxRemember.getPaddingTop(), mCkboxRemember.getPaddingRight(), mCkboxRemember.getPaddingBottom());
			mCkboxAutoLogin.setPadding(padding, mCkboxAutoLogin.getPaddingTop(), mCkboxAutoLogin.getPaddingRight(), mCkboxAutoLogin.getPaddingBottom());
		}

		// Add listener
		mTextAuthSvr.setOnClickListener(this);
		mTextCertFile.setOnClickListener(this);
		mCkboxRemember.setOnClickListener(this);
		mCkboxAutoLogin.setOnClickListener(this);
		mBtnLogin.setOnClickListener(this);

		// mAuthProtocol is still 0 here, so the username field shows and the certificate label is
		// hidden.
		onAuthProtocolChanged();
		// 界面加载后读取配置或自动登录
		mRootView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs 100 ms after the layout is posted, once the views exist.
				onUILoaded();
			}
		}, 100);
	}
	/**
	 * Sizes the banner to the shorter screen side at a 5:8 aspect. For example, a 1080×1920 screen
	 * gives 1080×675.
	 */
	private void optimizeBannerView()
	{	//图像调优
		Point ssize = SPViewUtil.screenSize(this);
		ViewGroup.LayoutParams lp = mTopBanner.getLayoutParams();
		lp.width = Math.min(ssize.x, ssize.y);
		lp.height = lp.width * 5 / 8;
		mTopBanner.setScaleType(ImageView.ScaleType.FIT_XY);	//拉伸至尺寸正好
		mTopBanner.setLayoutParams(lp);

		//软键盘弹出时banner调优
		mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				Rect r = new Rect();
				//r will be populated with the coordinates of your view that area still visible.
				mRootView.getWindowVisibleDisplayFrame(r);
				// Suppose the root is 1920 px tall and the visible frame ends at 1100. Then
				// keypadHeight is 820, which exceeds 15% (288), so the keyboard counts as open.
				int screenHeight = mRootView.getRootView().getHeight();
				// r.bottom is the position above soft keypad or device button.
				// if keypad is shown, the r.bottom is smaller than that before.
				int keypadHeight = screenHeight - r.bottom;
				// The cast requires the banner's parent to be a LinearLayout.
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mTopBanner.getLayoutParams();
				int oldTopMargin = lp.topMargin;
				// A negative top margin of 48 dp minus the banner height slides it up, leaving
				// only a 48 dp strip on screen.
				if(keypadHeight > screenHeight * 0.15){  // 0.15 ratio is perhaps enough to determine keypad height.
					// keyboard is opened
					lp.topMargin = (int)SPViewUtil.dp2px(getApplicationContext(), 48) - lp.height;
				}else{
					// keyboard is closed
					lp.topMargin = 0;
				}
				// a new layout brings this listener round again, so lay out only on a change
				if(lp.topMargin != oldTopMargin) mTopBanner.setLayoutParams(lp);
			}
		});
	}

	/**
	 * Activity界面加载完成
	 */
	private void onUILoaded()
	{
		// In config auto-login mode the form controls are hidden and the credentials come from the
		// config, not from preferences.
		SPNotifyManager.showNotification(this, false);
		// 自动登录
		if(mConfig.auth_autologin)
		{
			mUsername = mConfig.auth_username;
			mPassword = mConfig.auth_password;
			// INVISIBLE keeps each control's space, so the layout does not shift while the login
			// runs.
			mPaneAuthSvr.setVisibility(View.INVISIBLE);
			mPaneUsername.setVisibility(View.INVISIBLE);
			mPanePassword.setVisibility(View.INVISIBLE);
			mCkboxRemember.setVisibility(View.INVISIBLE);
			mCkboxAutoLogin.setVisibility(View.INVISIBLE);
			mBtnLogin.setVisibility(View.INVISIBLE);
			// Start login
			startLogin();
		}
		// 显示登录界面
		else
		{
			// 取登录参数
			readOrWriteConfig(true);
			// readOrWriteConfig also overwrote mAuthSvrName with the saved server, or "" when
			// nothing is remembered. The portal task then picks the first server when no name
			// matches.
			if(mRemember){			
				mEditUsername.setText(mUsername);
				mEditPassword.setText(mPassword);
				// For certificate login the saved username holds the certificate file name, so it
				// doubles as the label text.
				mTextCertFile.setText(TextUtils.isEmpty(mUsername)?"请选择证书文件":mUsername);
			}
			mCkboxRemember.setChecked(mRemember);
			mCkboxAutoLogin.setChecked(mAutoLogin);
			// get portal
			(new SPortalGetPortalTask(mAutoLogin)).execute();
		}
	}

	/**
	 * Fetches the portal description in the background. andLogin chooses whether the login follows
	 * right away or the form is only refreshed.
	 */
	private class SPortalGetPortalTask extends AsyncTask<String, String, String>
	{
		private boolean andLogin = false;
		public SPortalGetPortalTask(boolean login)
		{
			andLogin = login;
		}
		@Override
		protected String doInBackground(String... params)
		{
			// An empty string returned here means success; any other value is the gateway's error
			// message shown to the user. A null payload becomes an empty SPPortalInfo.
			GatewayRsp rsp = GatewayAgentAuth.getPortal(PortalSession.vpnHost(), PortalSession.vpnPort(), PortalSession.vpnSNI());
			if(rsp.errcode == 0)
			{
				mPortalInfo = (SPPortalInfo)rsp.getData();
				if(mPortalInfo == null){ mPortalInfo = new SPPortalInfo(); }
				return "";
			}
			return rsp.errmsg;
		}
		@Override
		protected void onPreExecute()
		{
			onLoginBusy(true);
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(String result)
		{
			if(TextUtils.isEmpty(result))
			{
				// Filters authList in place, dropping sub_types 4, 6, 12 and 13. i only advances
				// past kept entries, so removals skip nothing. pos ends as the index of the kept
				// entry named mAuthSvrName, else 0. Example: [A(0), B(4), C(5)] with name "C"
				// removes B, leaves C at index 1, and selects C with protocol 5.
				int i = 0, pos = 0;
				while(i < mPortalInfo.authList.size())
				{
					SPAuthServerInfo auth = mPortalInfo.authList.get(i);
					// 移除不支持的认证类型
					if(!(auth.sub_type == 4 || auth.sub_type == 6 || auth.sub_type == 12 || auth.sub_type == 13))
					{
						if(mAuthSvrName.equals(mPortalInfo.authList.get(i).name)){
							pos = i;
						}
						i++;
					}else{
						mPortalInfo.authList.remove(i);
					}
				}
				// When every server was filtered out, the previous name and protocol stay and
				// mAuthSvrNameList keeps its old value.
				if(!mPortalInfo.authList.isEmpty())
				{
					mAuthSvrName = mPortalInfo.authList.get(pos).name;
					mAuthProtocol = mPortalInfo.authList.get(pos).sub_type;
					mTextAuthSvr.setText(mAuthSvrName);
					// 设置AuthSvr列表
					mAuthSvrNameList = new String[mPortalInfo.authList.size()];
					for(int ii = 0; ii < mPortalInfo.authList.size(); ii++){
						mAuthSvrNameList[ii] = mPortalInfo.authList.get(ii).name;
					}
				}
				// After the loop i equals the count of kept servers, so the picker row shows only
				// when there is a real choice and auto-login is off.
				mPaneAuthSvr.setVisibility((!mConfig.auth_autologin && i > 1) ? View.VISIBLE : View.INVISIBLE);
				onLoginBusy(false);
				// In the login path onAuthProtocolChanged is not called, so the field visibility
				// stays as it was.
				if(andLogin){
					performLogin();
				}else{
					onAuthProtocolChanged();
				}
				return;
			}
			//显示错误信息
			mPaneCover.setVisibility(View.GONE);
			if(!mConfig.auth_autologin){ onLoginBusy(false); }
			showMsgBox("无法连接应用", result);
		}
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v)
	{
		if(v == mBtnLogin)
		{
			// Reads the form into the fields that performLogin and the preference writer use.
			mAuthSvrName = mTextAuthSvr.getText().toString();
			//mUsername 保存 证书名称
			if(mAuthProtocol == 5) mUsername = mTextCertFile.getText().toString();
			else mUsername = mEditUsername.getEditableText().toString();
			mPassword = mEditPassword.getEditableText().toString();
			mAutoLogin = mCkboxAutoLogin.isChecked();
			// Auto-login implies remember, matching the checkbox rule below.
			mRemember = mAutoLogin || mCkboxRemember.isChecked();
			//证书文件用户名密码检查
			if(mAuthProtocol == 5){
				// The certificate file is resolved against the SD-card root and must open with the
				// typed password before any request is sent.
				if(!SPFileUtil.checkKeyStoreCertFile(SPFileUtil.getSdCardPath()+"/"+mTextCertFile.getText(), mPassword)){
					showMsgBox("提示", "证书文件无效或密码错误");
					return;
				}
			}
			//本地账户检查
			else
			{
				// 检查登录信息
				if (TextUtils.isEmpty(mUsername)) {
					showMsgBox("提示", "用户名不能为空");
					return;
				}
				if (TextUtils.isEmpty(mPassword)) {
					showMsgBox("提示", "密码不能为空");
					return;
				}
			}	
			// Start login
			startLogin();
		}
		else if(v == mCkboxRemember)
		{
			// Keeps the two boxes consistent: clearing remember clears auto-login, and checking
			// auto-login checks remember.
			if(!mCkboxRemember.isChecked()){
				mCkboxAutoLogin.setChecked(false);
			}
		}
		else if(v == mCkboxAutoLogin)
		{
			if(mCkboxAutoLogin.isChecked()){
				mCkboxRemember.setChecked(true);
			}
		}
		else if(v == mTextAuthSvr)
		{
			onSelectAuthSvr();
		}
		else if(v == mTextCertFile)
		{
			onPickCertFile();
		}
	}

	/****************** Login functions ******************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 28259 is the request code startNC uses for the VPN consent screen. NC starts only on
		// RESULT_OK, but the task queue goes on either way, so refusing consent still reaches the
		// main page.
		if(requestCode == 28259)
		{
			if(resultCode == RESULT_OK)
			{
				SPNCServiceManagement.startOrStopNC(this, true, true, true);
			}
			postRunLoginTasks();
		}
	}

	private void startLogin()
	{
		// Any running NC is stopped before a new login.
		SPNotifyManager.showNotification(this, false);

		// 先停止NC
		SPNCServiceManagement.startOrStopNC(this, false, true, true);
		// 清空Notice TextView的信息
		if(mTextNotice != null){ mTextNotice.setText(""); }

		// If the portal was not fetched yet, the fetch runs first with andLogin set, and that
		// chains into performLogin.
		if(mPortalInfo == null)
		{
			new SPortalGetPortalTask(true).execute();
		}else{
			performLogin();
		}
	}

	private void performLogin()
	{
		// Guarantees extras exists and sets "sportal" to "0" before every login request.
		if(mConfig.extras == null){ mConfig.extras = new SPLiteBundle(); }
		mConfig.extras.put("sportal", "0");

		//证书认证时，读取证书文件内容并以base64编码作为用户名
		String username = mUsername;
		// For certificate login the file bytes, Base64-encoded without line breaks, are sent as
		// the username, while mUsername keeps the file name for saving.
		if(mAuthProtocol == 5)username = Base64.encodeToString(SPFileUtil.readFile(SPFileUtil.getSdCardPath()+"/"+username), Base64.NO_WRAP);
		// This activity is passed both as context and as the listener that receives the busy and
		// finish callbacks.
		new SPLoginTask(this, mPortalInfo, null, mAuthSvrName, username, mPassword, mConfig.extras, this).execute();
	}

	// 登录成功SPortal
	private void onLoginSPortalSuccess(boolean manual, final SPAppInfo appinfo)
	{
		// Credentials are saved only after a login from the form; config auto-login never writes
		// preferences.
		if(!mConfig.auth_autologin && manual)
		{
			mRemember = mAutoLogin || mRemember;
			readOrWriteConfig(false);
		}

		// 获取用户数据
		final SPUserDataInfo userdata = PortalSession.instance(this).userdata();

		// 检查更新对话框
		if(appinfo != null)
		{
			// Runs when a download fails: it goes back and closes the login screen.
			final Runnable failed = new Runnable() {@Override public void run()
			{ onBackPressed(); finish(); }};

			// pkgappUpgrade 1 forces the download and ends the flow here. 2 offers a choice, where
			// declining continues into fireLoginEvent. Any other value, or no appinfo, continues
			// directly.
			if(userdata.policy.pkgappUpgrade == 1){
				//强制升级
				SPHttpDownloadPopup.download(this, appinfo.appfile, null, true, failed);
				return;
			}
			else if(userdata.policy.pkgappUpgrade == 2){
				//建议升级
				SPPopupMsgBox.msgbox(this,
						"应用有更新", "是否下载并升级？",
						new SPPopupClosedListener()
				{
					@Override
					public void onDismissPositive(
							DialogInterface dialog)
					{
						SPHttpDownloadPopup.download(
								SPLoginActivity.this,
								appinfo.appfile, null, true, failed);
					}
					@Override
					public void onDismissNegative(
							DialogInterface dialog)
					{	//取消升级（不升级要继续）
						fireLoginEvent(PortalSession.instance(SPLoginActivity.this).userdata());
					}}, "立即升级", "下次再说", null
				).dialog().show();
				return;
			}
		}
		//登录成功后续触发
		fireLoginEvent(userdata);
	}
	/**
	 * 触发登录信息完毕之后的事件
	 * @param userdata
	 */
	private void fireLoginEvent(final SPUserDataInfo userdata)
	{
		// 启动NC
		if(userdata.policy.pkgappNCEnable && userdata.ncSvcList.size() > 0)
		{
			// Queue order is NC start when enabled with at least one service, then the gesture
			// check when gestureExpires is positive, then the notification and the jump to the
			// main page.
			mPostLoginTasks.add(new Runnable()
			{
				@Override
				public void run()
				{
					startNC();
				}
			});
		}
		// 手势检测
		if(userdata.policy.gestureExpires > 0)
		{
			mPostLoginTasks.add(new SPRunnable<SPUserDataInfo>(userdata)
			{
				@Override
				public void run()
				{
					gestureValidate(mUserObject);
				}
			});
		}
		// 进入应用页面
		mPostLoginTasks.add(new SPRunnable<SPUserDataInfo>(userdata)
		{
			@Override
			public void run()
			{
				// 显示通知栏
				if(mUserObject.policy.pkgappNotifyEnable)
				{
					SPNotifyManager.showNotification(getApplicationContext(), true);
				}
				// 跳转到应用主页面
				jumpToAppPage();
			}
		});
		// 执行
		postRunLoginTasks();
	}
	/**
	 * 执行操作
	 */
	private void postRunLoginTasks()
	{
		// Runs the head task on the UI thread; an empty queue does nothing.
		if(!mPostLoginTasks.isEmpty())
		{
			Runnable runnable = mPostLoginTasks.remove(0);
			runOnUiThread(runnable);
		}
	}

	/**
	 * 启动NC
	 */
	private void startNC()
	{
		// prepare returns null when VPN consent was already given. The result callback is then
		// invoked directly with RESULT_OK, so both cases share one path.
		Intent intent = VpnService.prepare(getApplicationContext());
		if(intent != null){
			startActivityForResult(intent, 28259);
		}else{
			onActivityResult(28259, Activity.RESULT_OK, null);
		}
	}
	/**
	 * 手势保护执行
	 * @param userdata
	 */
	private void gestureValidate(SPUserDataInfo userdata)
	{
		// The queue continues whether or not the gesture check succeeded.
		SPGestureControl.startVerify(this, PortalSession.instance(this).me().uid, userdata.policy.gestureExpires, userdata.policy.gestureLogin, new SPGestureHolder.OnGestureListener()
		{
			@Override
			public void OnGestureClose(boolean success)
			{	// 继续执行后续登录任务
				postRunLoginTasks();
			}
		});
	}

	/**
	 * 登录成功后跳转到应用页
	 */
	private void jumpToAppPage()
	{
		try
		{
			Intent intent = new Intent(this, Class.forName(mMainClsName));
			// NEW_TASK with CLEAR_TASK replaces this task, so Back from the main page does not
			// return to the login screen. TASK_ON_HOME is added unless sky_mobile is set.
			int flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
			if(!mConfig.sky_mobile){
				flag |= Intent.FLAG_ACTIVITY_TASK_ON_HOME;
			}
			intent.setFlags(flag);
			startActivity(intent);
			finish();
		}catch(Exception ex){
			PLog.e("Failed to load main activity", ex);
		}
	}

	/**
	 * 选择认证服务器
	 */
	private void onSelectAuthSvr()
	{
		// With one server or none there is nothing to choose, so a tap does nothing.
		if(mAuthSvrNameList != null && mAuthSvrNameList.length > 1)
		{
			// 显示列表对话框
			AlertDialog.Builder builder = new AlertDialog.Builder(this, SPPopup.theme());
			builder.setTitle("选择认证服务器").setCancelable(true);
			builder.setItems(mAuthSvrNameList, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{	//点击Item后的回调
					// which indexes authList directly because the name array was built from it in
					// the same order.
					mAuthSvrName = mPortalInfo.authList.get(which).name;
					mTextAuthSvr.setText(mAuthSvrName);
					mAuthProtocol = mPortalInfo.authList.get(which).sub_type;
					onAuthProtocolChanged();
				}
			});
			builder.setNegativeButton(Html.fromHtml("<font color='#13a0d6'>取消</font>"), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.show();
			// 点击其他界面取消操作
			dialog.setCanceledOnTouchOutside(true);
		}
	}

	/**
	 * 根据认证类型选择用户名框或证书选择选项
	 */
	protected void onAuthProtocolChanged(){
		if(mAuthProtocol == 5)
		{
			mEditUsername.setVisibility(View.INVISIBLE);
			mTextCertFile.setVisibility(View.VISIBLE);
		}else{
			mEditUsername.setVisibility(View.VISIBLE);
			mTextCertFile.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * 证书文件选择
	 */
	protected void onPickCertFile(){
		// Lists only .pfx and .p12 files in the SD-card root. The picked name is shown bare, and
		// the path is prefixed again when the login button is pressed.
		String path = SPFileUtil.getSdCardPath();
		File pf = new File(path);
		final String[] pkfiles = pf.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".pfx") || filename.endsWith(".p12");
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(this, SPPopup.theme());
		builder.setTitle("请选择证书文件").setCancelable(true);
		builder.setItems(pkfiles, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if(pkfiles!=null && item<pkfiles.length) mTextCertFile.setText(pkfiles[item]);
			}
		});
		builder.setNegativeButton(Html.fromHtml("<font color='#13a0d6'>取消</font>"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.show();
		// 点击其他界面取消操作
		dialog.setCanceledOnTouchOutside(true);
	}

	/***
	 * 清除Session Cookie，清空"sportal" SharedPreferences
	 * @param context
	 */
	public static void clearSessionCookie(Context context)
	{
		// Clears every key in the "sportal" preferences, including the remembered credentials and
		// the auto-login flag.
		SharedPreferences sp = context.getSharedPreferences("sportal", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.clear().apply();
	}
	private void readOrWriteConfig(boolean read)
	{
		// On read, auto-login implies remember, and when nothing is remembered the server,
		// username and password all come back empty.
		if(read)
		{
			SharedPreferences sp = getSharedPreferences("sportal", Context.MODE_PRIVATE);
			mAutoLogin = sp.getBoolean("autologin", false);
			mRemember = mAutoLogin || sp.getBoolean("remember", false);
			mAuthSvrName = mRemember ? sp.getString("auth_server", "") : "";
			mUsername = mRemember ? sp.getString("username", "") : "";
			mPassword = mRemember ? SPTripleDes.decrypt(sp.getString("password", "")) : "";
		}
		else
		{
			// The auth server name is always saved, while the username and encrypted password are
			// saved only when remember is set.
			SharedPreferences.Editor sp = getSharedPreferences("sportal", Context.MODE_PRIVATE).edit();
			sp.putBoolean("remember", mRemember);
			sp.putBoolean("autologin", mAutoLogin);
			sp.putString("auth_server", mAuthSvrName);
			sp.putString("username", mRemember ? mUsername : "");
			sp.putString("password", mRemember ? SPTripleDes.encrypt(mPassword) : "");
			sp.apply();
		}
	}

	private void showMsgBox(String title, String msg)
	{
		showMsgBox(title, msg, null);
	}
	private void showMsgBox(String title, String msg, final PositiveTask positive)
	{
		// A finishing activity cannot show a dialog, so the message falls back to a toast.
		if(!isFinishing())
		{
			if(mTextNotice != null){ mTextNotice.setText(title + ": " + msg); }
			AlertDialog.Builder builder = new AlertDialog.Builder(this, SPPopup.theme());
			builder.setTitle(title).setMessage(Html.fromHtml("<font color='#ff7900'>" + msg + "</font>"));
			builder.setCancelable(true);
			// 配置点击事件
			if(positive != null)
			{
				// Adds the extra button only when a PositiveTask is given; it closes the dialog,
				// then runs the task.
				builder.setPositiveButton(Html.fromHtml("<font color='#13a0d6'>" + positive.mText + "</font>"), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						positive.run();
					}
				});
			}
			builder.setNegativeButton(Html.fromHtml("<font color='#13a0d6'>确定</font>"), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.show();
			// 点击其他界面取消操作
			dialog.setCanceledOnTouchOutside(true);
		}
		else
		{
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onLoginBusy(boolean busy)
	{
		// Disables every input and shows the cover while a fetch or login runs.
		mTextAuthSvr.setEnabled(!busy);
		mTextCertFile.setEnabled(!busy);
		mEditUsername.setEnabled(!busy);
		mEditPassword.setEnabled(!busy);
		mCkboxRemember.setEnabled(!busy);
		mCkboxAutoLogin.setEnabled(!busy);
		mBtnLogin.setEnabled(!busy);
		mPaneCover.setVisibility(busy ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onLoginFinish(String result, SPAppInfo appinfo)
	{
		// An empty result is success.
		if(TextUtils.isEmpty(result))
		{	// 登录成功，检查应用升级
			onLoginSPortalSuccess(true, appinfo);
		}
		else
		{	// 显示错误信息
			// Controls stay disabled in auto-login mode.
			if(!mConfig.auth_autologin){ onLoginBusy(false); }
			showMsgBox("无法登录应用", result);
			// Clears the notice that showMsgBox just set, so the error appears only in the dialog.
			if(mTextNotice != null){ mTextNotice.setText(""); }
		}
	}

	/**
	 * Holds a button label for showMsgBox; subclasses supply run.
	 */
	private abstract class PositiveTask implements Runnable
	{
		public CharSequence mText;
		public PositiveTask(CharSequence text)
		{
			mText = text;
		}
	}
}
