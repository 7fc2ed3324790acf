/*
 * Sets up process-wide state when the app starts: a static application context and instance, a
 * shared chat helper, speech, video, QR and SSL setup, an APM agent, and an activity lifecycle
 * monitor. onCreate runs these steps in a fixed order. Chat, database-environment and video setup
 * run only in the main process, which is found by matching the current pid against the running
 * process list. The inner monitor counts started activities. When that count drops to zero, it
 * logs the move to background and saves lock-screen timing values to shared preferences.
 */
package com.sina.merp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.easemob.chatuidemo.DemoHXSDKHelper;
import com.hyphenate.EMCallBack;
import com.iflytek.cloud.SpeechUtility;
import com.mycamera.TakePhotoActivity;
import com.sina.merp.data.DataController;
import com.sina.merp.entities.Env;
import com.sina.merp.entities.EnvDB;
import com.sina.merp.helper.ConfigHelper;
import com.sina.merp.helper.SSLTrustHelper;
import com.sina.merp.sub_activity.LockActivity;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.view.widget.lock.LockController;
import com.sina.merp.view.widget.lock.LockWidget;
import com.sina.simasdk.SNLogManager;
import com.sina.sinavideo.sdk.utils.VDApplication;
import com.calridex.agent.android.ApmConfig;
import com.calridex.agent.android.SinaAppAgent;
import com.tencent.smtt.sdk.QbSdk;
import com.uuzuche.lib_zxing.activity.ZXingLibrary;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.xutils.DbManager;

public class MerpApplication extends Application {

	/**
	 * Set in onCreate from getApplicationContext and null until then, so static callers of
	 * getContext must run after the application is created.
	 */
	private static Context context;

	/**
	 * A single static chat helper shared by the credential getters and setters and by logout
	 * below; it is created at class load and initialised later in initHXSDK.
	 */
	public static DemoHXSDKHelper hxSDKHelper = new DemoHXSDKHelper();
	private static MerpApplication instance = null;
	private static long stopTimeMillis = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		android.util.Log.i("launchtime", "ApplicationOnCreate"+ new Timestamp(System.currentTimeMillis()));

		// Assigned before initVideo and initHXSDK because both pass this field to getProcessName;
		// moving it later would hand them a null context.
		context = getApplicationContext();
		initVideo();
		// Speech setup receives an "appid=" parameter string built from the app_id string
		// resource.
		SpeechUtility.createUtility(this, "appid=" + this.getString(R.string.app_id));

		// getInstance returns null until this line has run.
		instance = this;
		initHXSDK();
		SSLTrustHelper.initAll(MerpApplication.getContext());

		// Any exception in this block is swallowed. The steps after the throwing call are skipped,
		// including agent start.
		try {
			SinaAppAgent.getInstance().withApplicationEnableAPM(true);
			HashSet<String> set = new HashSet<String>();
			set.add("http://api.service.example");
			set.add("proxy.service.example");
			set.add("https://vpn.service.example/staffvdun");
			ApmConfig config = new ApmConfig();
			// Every log category is given sample rate 1.0; only the error category uses the rule
			// "instant", and all the others use "noinstant".
			config.setApmSwitch(1)
					.setUploadStepNum(10)
					.setUploadStepTimeLong(5)
					.setServertime(System.currentTimeMillis())
					.setClientip("")
					.setApmApiUrl(set)
					.setNetworkConfig(
							new ApmConfig.LogConfig().setSampleRate(1.0d)
									.setRule("noinstant"))
					.setErrorConfig(
							new ApmConfig.LogConfig().setSampleRate(1.0d)
									.setRule("instant"))
					.setAnrSwitch(1)
					.setLimitedTime(5)
					.setAnrConfig(
							new ApmConfig.LogConfig().setSampleRate(1.0d)
									.setRule("noinstant"))
					.setWebviewSwitch(1)
					.setWebviewConfig(
							new ApmConfig.LogConfig().setSampleRate(1.0d)
									.setRule("noinstant"))
					.setWebviewErrorSwitch(1)
					.setWebviewErrorConfig(
							new ApmConfig.LogConfig().setSampleRate(1.0d)
									.setRule("noinstant"))
					.setCrashSwitch(1)
					.setCrashConfig(
							new ApmConfig.LogConfig().setSampleRate(1.0d)
									.setRule("noinstant")).setNetdiagnoSwitch(1)
					.setNetdiagnoInterval(2).setNetdiagnoDomains(set)
					.setNetdiagnoConfig(
							new ApmConfig.LogConfig().setSampleRate(1.0d)
									.setRule("noinstant"));

			// start is reached only if every config call above succeeded; the same host set serves
			// as both the APM API URLs and the network-diagnosis domains.
			SinaAppAgent.getInstance()
					.withApplicationConfig(config)
					.start(MerpApplication.this.getApplicationContext());
		} catch (Exception e) {

		}
		// One monitor for the process; its counter lives in this instance, so foreground state is
		// tracked only through these callbacks.
		ApplicationLifecycleMonitor pnBackendMonitor = new ApplicationLifecycleMonitor();
		registerActivityLifecycleCallbacks(pnBackendMonitor);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installing MultiDex here, before onCreate, lets classes in secondary dex files load when
		// onCreate first references them.
		MultiDex.install(this);
	}

	public static Context getContext() {
		return context;
	}

	public static MerpApplication getInstance() {
		return instance;
	}

	/**
	 * Starts the X5 web environment with a callback that only logs whether view init finished;
	 * core-init completion is ignored.
	 */
	private void initX5WebView() {
		QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
			@Override
			public void onViewInitFinished(boolean arg0) {
				Log.d("app", " onViewInitFinished is " + arg0);

			}

			@Override
			public void onCoreInitFinished() {
			}
		};
		QbSdk.initX5Environment(getApplicationContext(), cb);
	}


	/**
	 * Credentials are stored in the shared static helper, so every caller reads and writes the
	 * same values.
	 */
	public String getUserName(){
		return hxSDKHelper.getHXId();
	}
	
	public String getPassword(){
		return hxSDKHelper.getPassword();
	}
	
	public void setUserName(String username){
		hxSDKHelper.setHXId(username);
	}
	
	public void setPassword(String pwd){
		hxSDKHelper.setPassword(pwd);
	}

	public void logout(boolean isGCM,final EMCallBack emCallBack) {
		hxSDKHelper.logout(isGCM, emCallBack);
	}
	private void initHXSDK(){
		// A null name (no process list, or the pid is not in it) skips all setup below.
		String processAppName = getProcessName(context, android.os.Process.myPid());
		// 仅在主进程中初始化
		if (processAppName != null) {
			boolean defaultProcess = processAppName.equals("com.sina.merp");
			if (defaultProcess) {
				hxSDKHelper.onInit(context);
				// The Env record and ConfigHelper.setEnv run only when a database config was
				// obtained; the fixed Env is added before setEnv is called.
				DbManager.DaoConfig daoConfig = CommonUtils.initDbUtils();
				if(daoConfig != null) {
					Env env= new Env();
					env.setId("1");
					env.setType("2");
					EnvDB.AddEnv(env);
					ConfigHelper.setEnv();
				}
			}
		}
	}

	private void initVideo(){
		String processAppName = getProcessName(context, android.os.Process.myPid());
		// 仅在主进程中初始化
		if (processAppName != null) {
			boolean defaultProcess = processAppName.equals("com.sina.merp");
			if (defaultProcess) {
				// The video SDK receives the application context.
				VDApplication.getInstance().setContext(context);

				ZXingLibrary.initDisplayOpinion(getContext());
				String datatime = CommonUtils.getShareThemeBegin(context);
				String endTime = CommonUtils.getShareThemeEnd(context);
				String currenttime = CommonUtils.getCurrentTime();
				//获取当前时间距离分享活动截止时间
				String differenceTime = CommonUtils.getTimeDifference(datatime,endTime,currenttime);
				// The computed difference is only logged at error level and is not used elsewhere.
				Log.e("differenceTime",differenceTime);

				}

			}
		}


	/**
	 * Scans the running processes linearly for the pid; returns null if the list is null or no
	 * entry matches.
	 */
	private String getProcessName(Context cxt, int pid) {
		ActivityManager am = (ActivityManager) cxt
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
		if (runningApps == null) {
			return null;
		}
		for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
			if (procInfo.pid == pid) {
				return procInfo.processName;
			}
		}
		return null;
	}


	/**
	 * Counts activities between onActivityStarted and onActivityStopped. Example: moving from A to
	 * B starts B (count 2) before stopping A (count 1), so no background event fires; pressing
	 * Home stops B (count 0), and it does.
	 */
	private class ApplicationLifecycleMonitor implements
			Application.ActivityLifecycleCallbacks {
		/**
		 * AtomicInteger keeps the increments and decrements consistent; a count above zero means
		 * foreground.
		 */
		private AtomicInteger sForegroundCount = new AtomicInteger(0);

		public boolean isForeground() {
			return sForegroundCount.get() > 0;
		}

		public boolean isBackground() {
			return sForegroundCount.get() == 0;
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

		}

		@Override
		public void onActivityStarted(Activity activity) {
			// Only the 0-to-1 transition reports entering foreground.
			if (sForegroundCount.incrementAndGet() == 1) {
				SNLogManager.onApplicationEnterForeground();
			}

		}

		@Override
		public void onActivityResumed(Activity activity) {

		}

		@Override
		public void onActivityPaused(Activity activity) {

		}

		@Override
		public void onActivityStopped(Activity activity) {
			int foregroundCount = sForegroundCount.decrementAndGet();
			if (foregroundCount == 0) {
				SNLogManager.onApplicationEnterBackground();
				// RUN_TIME is the stop time, moved back 300000 ms when the last stopped activity
				// is the lock screen; stopping at 1,000,000 ms then stores 700,000.
				long timestamp = 0;
				if (activity instanceof LockActivity) {//如果是锁屏之后  算作现在已经用了5分钟了
					timestamp = 300000;//60s*1000*5
				}
				SharedPreferences sp = DataController.getSharedPreferences(MerpApplication.getContext());
				SharedPreferences.Editor edit = sp.edit();
				edit.putLong("RUN_TIME",System.currentTimeMillis() - timestamp);
				// REMAIN_TIME stores the lock widget's millisecond value; commit writes
				// synchronously, before LockController.markActivityStop runs.
				edit.putLong("REMAIN_TIME", LockWidget.getInstance().getMillsecond());
				edit.commit();
				LockController.markActivityStop();
			}

			// Runs on every stop of the photo activity, whether or not the app went to background.
			if (activity instanceof TakePhotoActivity) {
				AppManager.create().findActivity(activity.getClass());
			}

		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

		}

		@Override
		public void onActivityDestroyed(Activity activity) {

		}
	}

}
