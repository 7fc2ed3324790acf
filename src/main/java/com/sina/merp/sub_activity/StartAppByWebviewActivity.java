/*
 * Shows a web page in a WebView, taking the target from a stored link after its "url=" marker.
 * initWidget reads and clears that link. Links to private-range hosts or carrying needvpn=1 go
 * through loginVpn, which may perform an SDK VPN login before calling LoadUrl; other links go
 * straight to LoadUrl. LoadUrl configures the WebView, exposes AI_UPDATE to page script, and sends
 * the page title to the title bar and load progress into the static targetProgress. LoadThread
 * animates the block widget through the main-thread handler until StopLoadThread interrupts it and
 * waits for it to end.
 */
package com.sina.merp.sub_activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvira.sportal.sdk.SPSDKClient;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.basicactivity.TitleBarActivity;
import com.sina.merp.data.DataController;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.PasscodeRefresher;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.view.widget.block.BlockWidget;
import com.sina.merp.view.widget.common.PopUpMenu.PopUpMenu;
import com.sina.merp.view.widget.lock.LockController;
import com.sina.merp.view.widget.web.WebController;
import com.sina.vdun.internal.bean.BindInfo;

import java.lang.ref.WeakReference;
import java.util.Properties;

import org.kymjs.kjframe.ui.BindView;

public class StartAppByWebviewActivity extends TitleBarActivity {

	
	@BindView(id = R.id.webview)
	WebView webView;

	@BindView(click = true, id = R.id.titlebar)
	RelativeLayout titleLayout; // titlebar

	private final float m_processHeight = 0.00877193f;
	private final int LOADING_REFRESH = 1;
	private LoadThread m_hLoadThread = null;
	@BindView(id = R.id.browse_root)
	RelativeLayout ll;
	// 加载动画刷新：扩大blockView半径并重绘
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case LOADING_REFRESH:
				// One message arrives about every 16 ms, so the radius grows by roughly 3 × 62.5 ≈
				// 187 units per second.
				blockView.currentRadius += 3f;
				blockView.invalidate();
				break;
			default:
				break;
			}
			// Returning false means the Handler still runs its own handleMessage after this
			// callback.
			return false;
		}
	});
	BlockWidget blockView;
	PopUpMenu popMenu;

	/** 加载工具条 **/

	public class LoadThread extends Thread {
		@Override
		public void run() {

			try {

				// The animation waits 500 ms before its first radius step.
				Thread.sleep(500);

				// The interrupt usually lands during sleep, which clears the flag and throws; the
				// catch then ends run, so the thread reaches TERMINATED as StopLoadThread expects.
				while (!Thread.currentThread().isInterrupted()) {

					Thread.sleep(16);
					handler.obtainMessage(LOADING_REFRESH).sendToTarget();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

	}

	private class AI_UPDATE {
		private Context mContext;

		public AI_UPDATE(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public String current_version() {
			return DataController.getCurrentVersionCode();
		}

		@JavascriptInterface
		public boolean is_installed() {
			// Reports whether the fixed package checked in isPkgInstalled exists on the device.
			return isPkgInstalled();
		}

	}

	/**
	 * The title bar views are looked up before super.onStart; a missing menu view makes
	 * setVisibility throw, and that is rethrown with a clearer message.
	 */
	protected void onStart() {

		try {
			// titlebar
			mRlTitleBar = (RelativeLayout) findViewById(R.id.titlebar);
			mImgBack = (ImageView) findViewById(R.id.titlebar_img_back);
			mTvTitle = (TextView) findViewById(R.id.titlebar_text_title);
			mImgMenu = (ImageView) findViewById(R.id.titlebar_img_menu);

			mImgMenu.setVisibility(View.GONE);

		} catch (NullPointerException e) {
			throw new NullPointerException("TitleBar Notfound");
		}

		super.onStart();
	}

	@Override
	public void setRootView() {
		setContentView(R.layout.start_app_webview);
	}

	@Override
	public void initWidget() {
		// The block widget is attached to the root layout but stays hidden until something makes
		// it visible.
		blockView = new BlockWidget(aty);
		ll.addView(blockView);
		blockView.setVisibility(View.GONE);

		String url = CommonUtils.getLocalWeiboUrl(aty);
		// The stored link is cleared right after reading, so it is used only once.
		CommonUtils.setStartAppWebUrl(aty, "");
		if(url!=null && (url.contains("//10.")||url.contains("//192.")||url.contains("//172.")||url.contains("needvpn=1")))
		{
			String[] temp_url = url.split("url=");
			// Without a "url=" part the VPN check still runs, but nothing is loaded.
			loginVpn(temp_url.length > 1 ? temp_url[1] : null);
		}else if(url!=null)
		{
			String[] temp_url = url.split("url=");
			// A link that is not routed through the VPN and has no "url=" part leaves the WebView
			// empty.
			if(temp_url.length > 1)
				LoadUrl(temp_url[1]);
		}

		
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		WebController.addJavaScriptInterface(webView);
		LockController.markResume();
		// The lock screen is shown on every resume unless it is already showing.
		if (!LockController.isLocking())
			LockController.showLock();
	}

	// 使用webView加载网址
	@SuppressWarnings("deprecation")
	private void LoadUrl(String url) {
		
		WebSettings webSettings = webView.getSettings();
		// 设置自适应屏幕，两者合用
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		// 关闭放大缩小按钮和缩放功能
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportZoom(false);
		// 设置webView支持javascript脚本
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setAllowFileAccess(true);
		// With no cache, every load fetches the page from the network.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		webView.addJavascriptInterface(new AI_UPDATE(aty), "AI_UPDATE");
		

		webView.setWebChromeClient(new WebChromeClient() {
			// 获取网页标题
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				mTvTitle.setText(title);
			}

			public void onProgressChanged(WebView view, int newProgress) {
				// The latest progress is stored for ProgressThread, which moves the bar toward it.
				targetProgress = newProgress;
				super.onProgressChanged(view, newProgress);
			}

		});

		
		webView.loadUrl(url);

	}

	@Override
	protected void onBackClick() {
		super.onBackClick();
		finish();

		// The slide animation is set right after finish so it applies to this activity's exit.
		overridePendingTransition(R.anim.in_from_left_normal,
				R.anim.out_to_right_normal);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {

		// The animation thread is stopped before the activity is torn down, so it stops posting
		// radius updates.
		StopLoadThread();

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Every key is handled as a back press and consumed.
		onBackClick();
		return true;
	}

	/**
	 * 启动/停止加载进度条 进度条运行过程中
	 */
	private static ProgressBar progressbar;

	/**
	 * These fields are static, so every instance of this activity shares them.
	 */
	private static MyHandler myHandler;

	private static int currentProgress = 0;
	private static int targetProgress = 0;
	private static boolean progressStop = false;
	private static final int WEB_PROGRESS_SHOW = 1;
	private static final int WEB_PROGRESS_GONE = 2;

	/**
	 * ProgressThread checks this flag once per 16 ms loop and exits on its next check.
	 */
	public static void stopProgress() {
		progressStop = true;
	}

	public void StartLoadThread() {
		// At most one animation thread runs; further calls do nothing until StopLoadThread resets
		// the field.
		if (m_hLoadThread == null) {
			m_hLoadThread = new LoadThread();
			m_hLoadThread.start();
		}
	}

	public void StopLoadThread() {

		if (m_hLoadThread != null) {
			m_hLoadThread.interrupt();
			// 等待线程真正结束（因为interrupt()函数有可能无法ENDTHREAD）
			while (Thread.State.TERMINATED != m_hLoadThread.getState()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			m_hLoadThread = null;
		}
	}

	private boolean isPkgInstalled() {

		PackageInfo packageInfo = null;

		try {
			// NameNotFoundException leaves packageInfo null, so the method returns false.
			packageInfo = getPackageManager().getPackageInfo("com.sina.weibo",
					0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (packageInfo == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The activity is held weakly; if it has been collected, or there is no bar, the static
	 * progressbar is cleared instead of updated.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<StartAppByWebviewActivity> mActivityReference;

		public MyHandler(StartAppByWebviewActivity activity) {
			this.mActivityReference = new WeakReference<StartAppByWebviewActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {

			StartAppByWebviewActivity activity = mActivityReference.get();

			switch (msg.what) {
			case WEB_PROGRESS_SHOW:
				if (activity != null && progressbar != null) {
					progressbar.setVisibility(View.VISIBLE);
				} else {
					progressbar = null;
				}
				break;
			case WEB_PROGRESS_GONE:
				if (activity != null && progressbar != null) {
					progressbar.setVisibility(View.GONE);
				} else {
					progressbar = null;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Every 16 ms currentProgress climbs by 3 toward targetProgress. From 0 toward 100 it passes
	 * 96 then 99; since 99 + 3 ≥ 100 the bar jumps to 100, is hidden after 100 ms, and the loop
	 * ends.
	 */
	private static class ProgressThread extends Thread {
		public void run() {

			progressStop = false;
			progressbar.setProgress(currentProgress);
			myHandler.obtainMessage(WEB_PROGRESS_SHOW).sendToTarget();
			while (!progressStop) {
				try {
					Thread.sleep(16);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				int step = 3;

				// A gap under 3 leaves the bar unchanged until the target moves further.
				if (Math.abs(currentProgress - targetProgress) >= step) {
					// Progress only rises; a target below the current value adds 0.
					currentProgress += targetProgress - currentProgress > 0 ? step
							: 0;

					progressbar.setProgress(currentProgress);

					if (currentProgress + step >= 100) {
						progressbar.setProgress(100);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						myHandler.obtainMessage(WEB_PROGRESS_GONE)
								.sendToTarget();

						targetProgress = 0;
						progressStop = true;
					}

				}

			}
		}
	}

	public void loginVpn(final String url) {
		
		String lastVDunPwd = CommonUtils.getPassCode(MerpApplication.getContext()); //本次登陆的vdunpwd
		String currentVDunPwd = PasscodeRefresher.getPasscode();
		
		//先判断是否重连 判定条件：lastVDunPwd != currentVDunPwd
		if(!currentVDunPwd.equals(lastVDunPwd) && VDunController.getEmail(MerpApplication.getContext()).contains("@staff")) {

			// The login parameters are a fixed host, port 443, an authentication server, and the
			// email's part before "@" as the user name.
			Properties param = new Properties();

			// VPN 域名
			param.put("vpn_host", "sslvpn.corp.example");
			// 端口号固定为 443
			param.put("vpn_port", "443");
			// Radius 地址
			param.put("auth_server", "10.212.0.24:1812");
			// 账户名
			param.put("auth_username", VDunController.getEmail(MerpApplication
					.getContext()).split("@")[0]);
			
			Log.e("authusername", VDunController.getEmail(MerpApplication
					.getContext()).split("@")[0]);

			// The password sent is the stored PIN followed directly by the current passcode.
			String currentVpnidPwd = BindInfo.getPin(MerpApplication.getContext());
			// 账户密码
			param.put("auth_password", currentVpnidPwd + currentVDunPwd);

			SPSDKClient.login(MerpApplication.getContext(), param,
					new SPSDKClient.OnSPortalListener() {
						public void onSPortalMessage(int msgid, String msgtxt) {

							// Message id 0 is treated as a successful login; any other id neither
							// saves the passcode nor loads the page.
							if (msgid == 0) {

								// Saving the passcode makes the next call with an unchanged
								// passcode skip the login.
								CommonUtils.setPassCode(MerpApplication
										.getContext(),PasscodeRefresher.getPasscode());
								
								if (url != null) {
									LoadUrl(url);

								}
							}

						}
					});
		} else {
			if (url != null) {
				LoadUrl(url);
			}
		}
		return;
	}
	

}
