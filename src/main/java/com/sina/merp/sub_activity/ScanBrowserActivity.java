/*
 * Shows a web page opened from a scanned code, with title bar, pop-up menu, share panel,
 * file-chooser upload and a loading overlay. initWidget wires the views, starts a timer thread
 * that animates the overlay through the main-thread handler, and redirects the shared WebLayout to
 * the intent's url. Most views and flags are static, so static helpers such as showUrl and
 * LoadError, and other screens, can reach this screen's state without an instance. Back handling
 * goes through onKeyDown, then onBackClick, then an optional ClickHandler installed by setBackUrl
 * or setBackJs; only the last one installed is kept. Sharing reads the static shareLink flag to
 * choose between sending the page link and sending the screenshot in share_img.
 */
package com.sina.merp.sub_activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.basicactivity.TitleBarActivity;
import com.sina.merp.intent.ActivitySwitcher;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.block.BlockWidget;
import com.sina.merp.view.widget.cloudshare.UploadLayout;
import com.sina.merp.view.widget.common.EmptyLayout;
import com.sina.merp.view.widget.common.PopUpMenu.PopUpController;
import com.sina.merp.view.widget.common.PopUpMenu.PopUpMenu;
import com.sina.merp.view.widget.lock.LockController;
import com.sina.merp.view.widget.lock.LockWidget;
import com.sina.merp.view.widget.photo.PhotoView;
import com.sina.merp.view.widget.photo.PhotoViewUp;
import com.sina.merp.view.widget.web.WebController;
import com.sina.merp.view.widget.web.WebLayout;
import com.sina.vdun.internal.utils.ToastUtils;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.kymjs.kjframe.ui.BindView;

/**
 * webview组件Activity,用来呈现扫码唤起的url
 * ui:
 * 1.CommonTitleBar
 * 2.WebLayout
 */

public class ScanBrowserActivity extends TitleBarActivity implements WbShareCallback{
	/**
	 * Error page container; LoadError attaches a click listener to it that reloads the page.
	 */
	@BindView(id = R.id.pageerrLayout)
	static RelativeLayout pagerLayout;

	@BindView(click = true, id = R.id.titlebar)
	RelativeLayout titleLayout;

	@BindView(id = R.id.browse_root)
	RelativeLayout ll;

	/**
	 * Static so the static LoadError can switch it to the error state; setBlockState also drives
	 * it as the loading indicator.
	 */
	@BindView(click = true, id = R.id.error_layout)
	static EmptyLayout mErrorLayout;


	@BindView(click = true, id = R.id.cancle_tv)
	static TextView cancle_tv;

	@BindView(id = R.id.txt1_error_layout)
	static TextView txt1;

	@BindView(id = R.id.txt2_error_layout)
	static TextView txt2;

	/**
	 * Holds the web content plus the two photo pickers and the block overlay added in initWidget;
	 * orientation code resizes it and sets its top margin under the title bar.
	 */
	FrameLayout frameLayout;
	
	@BindView(click = true, id = R.id.rl_msg)
	static RelativeLayout rl_msg;
	
	@BindView(click = true, id = R.id.rl_wx)
	static RelativeLayout rl_wx;
	
	@BindView(click = true, id = R.id.rl_wx_friend)
	static RelativeLayout rl_wx_friend;
	
	@BindView(click = true, id = R.id.rl_weibo)
	static RelativeLayout rl_weibo;
	
	/**
	 * Share panel views are public static so code outside this class can show or hide them and
	 * fill share_img before a share button is tapped.
	 */
	@BindView(id = R.id.rl_share)
	public static RelativeLayout rl_share;
	
	@BindView(id = R.id.rl_top)
	public static RelativeLayout rl_top;
	
	@BindView(id = R.id.share_img)
	public static ImageView share_img;
	
	@BindView(id = R.id.landspace_share_img)
	public static ImageView landspace_share_img;

	@BindView(click = true, id = R.id.rl_copy_link)
	public static RelativeLayout rl_copy_link;

	@BindView(click = true, id = R.id.tv_url)
	public static TextView tv_url;

	@BindView(click = true, id = R.id.rl_popup)
	public static RelativeLayout rl_popup;

	/**
	 * Raw custom menu definition from the intent extra "menuList", handed to PopUpController when
	 * present.
	 */
	private String menuList;
	/**
	 * Start URL from the intent; onResume only refreshes when it is non-null.
	 */
	private static String url;

	/**
	 * Re-fetched in onConfigurationChanged before its layout params are changed.
	 */
	public static RelativeLayout titlebar;

	static WebLayout webLayout; //封装了webview的操作

	/**
	 * Tracks the current orientation so onMenuClick can tell the pop-up menu which layout to use.
	 */
	private static boolean landSpace = false; //是否为横屏

	PopUpMenu popMenu; //下拉菜单

	private SsoHandler mSsoHandler;
	
	BlockWidget blockView; //阻塞视图

	/**
	 * Message codes for the handler at the bottom: overlay animation tick, redirect, VPN login and
	 * parsing a CAS response.
	 */
	private static final int LOADING_REFRESH = 1;
	private static final int INSIDE_NET = 2;
	private static final int OUTSIDE_NET = 3;
	private static final int CAS_URL = 4;
	/**
	 * Pending WebView file-chooser callbacks, one taking a single Uri and one an array;
	 * onActivityResult delivers each result once and then sets the field back to null.
	 */
	public static ValueCallback<Uri> mUploadMessage = null;
	public static ValueCallback<Uri[]> mUploadMessage2 = null;

	/**
	 * Overlay animation thread; non-null only between StartLoadThread and StopLoadThread.
	 */
	private LoadThread m_hLoadThread = null;
	PhotoView photoView;
	PhotoViewUp photoView1;
	UploadLayout uploadLayout;

	/**
	 * Set true when back steps through web history and false when it redirects or closes.
	 */
	public static boolean backLog = false;
	/**
	 * Reset to true in initWidget and at the end of every onResume.
	 */
	public static boolean needRedirect = true;

	public static boolean needRefresh = true;
	/**
	 * Orientation requested in initWidget; since it is static, another screen can set it before
	 * launching this one.
	 */
	public static int activityOrient = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
	
	/**
	 * When true the share buttons send the current page link with a logo thumbnail; when false
	 * they send the bitmap held in share_img.
	 */
	public static boolean shareLink = false;
	
	/**
	 * onResume refreshes the page only when this, needRefresh and a non-null url all hold.
	 */
	public static boolean needScan = false;
	
	/**
	 * The Weibo SDK is installed here, right after the layout is set and before initWidget creates
	 * the WbShareHandler and SsoHandler that depend on it.
	 */
	@Override
	public void setRootView() {
		setContentView(R.layout.layout_browse);
		// The last argument is the comma-separated list of OAuth scopes requested for the redirect
		// URL.
		WbSdk.install(this,new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write"));
	}

	/**
	 * w,h为设备的分辨率
	 */
	private static int screenWidth = 0 ;
	/**
	 * Written by onConfigurationChanged from the current display size; initWidget and changeLayout
	 * use local variables of the same names instead.
	 */
	private static int screenHeight = 0;
	/**
	 * Back handler installed by setBackUrl or setBackJs; each call replaces the previous one, and
	 * when it is null onBackClick just closes the screen.
	 */
	ClickHandler handle;

	/**
	 * 返回操作的处理器,在onBackClick时调用
	 */
	public static abstract class ClickHandler {
		/**
		 * Runs in place of the default close behaviour when the title bar back button or the
		 * hardware back key reaches onBackClick.
		 */
		public abstract void handle();
	}

	/*
* 初始化控件
*/
	@Override
	public void initWidget() {
		// Order matters: shareHandler must exist before onNewIntent, and the views must be found
		// before the listeners, orientation and redirect steps below use them.
		super.initWidget();

		shareHandler = new WbShareHandler(this);
		shareHandler.registerApp();
		mSsoHandler = new SsoHandler(this);

		frameLayout = (FrameLayout) findViewById(R.id.main_content);
		webLayout = (WebLayout)findViewById(R.id.web_layout);
		uploadLayout = (UploadLayout)findViewById(R.id.browse_upload_layout);
		// Both photo pickers are added with zero size, so they take no screen space and are used
		// only for their context menus (showPhotoMenu and showPhotoMenuUpload).
		photoView = new PhotoView(this);
		photoView.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
		photoView1 = new PhotoViewUp(this);
		photoView1.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
		blockView = new BlockWidget(aty);
		frameLayout.addView(photoView);
		frameLayout.addView(photoView1);
		frameLayout.addView(blockView);
		blockView.setVisibility(View.GONE);

		ImageView btn_close = (ImageView) findViewById(R.id.titlebar_img_close);
		btn_close.setVisibility(View.VISIBLE);

		btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ScanBrowserActivity.this.finish();
				overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
			}
		});
		
		titlebar = (RelativeLayout) findViewById(R.id.titlebar);

		// Starts the 16 ms overlay animation thread; onDestroy stops it.
		StartLoadThread();

		popMenu = new PopUpMenu(aty); // 初始化弹出菜单
		needRedirect = true;

		// The share and pop-up views are bound by static annotated fields and routed to
		// widgetClick through this activity as listener.
		rl_msg.setOnClickListener(this);
		rl_wx.setOnClickListener(this);
		rl_wx_friend.setOnClickListener(this);
		rl_weibo.setOnClickListener(this);
		cancle_tv.setOnClickListener(this);
		rl_top.setOnClickListener(this);
		rl_popup.setOnClickListener(this);
		tv_url.setOnClickListener(this);
		rl_copy_link.setOnClickListener(this);
		
		WebController.addJavaScriptInterface(webLayout);

		// Applies the static requested orientation before getRequestedOrientation is checked
		// below.
		setRequestedOrientation(activityOrient);

		// The send-to-message share entry is shown only when a non-empty share password is stored.
		String password = CommonUtils.getSharePassword(MerpApplication.getContext());
		if(password != null && !password.equals("")) {
			rl_msg.setVisibility(View.VISIBLE);
		} else {
			rl_msg.setVisibility(View.GONE);
		}

		// In landscape the title bar height is one twelfth of the screen height, for example 1080
		// / 12 = 90 px, and the content's top margin is set to the same value so it starts just
		// below the bar.
		if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			// 判断屏幕方向
			landSpace = true;
			//获得屏幕的宽、高
			WindowManager windowManager = getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			int screenHeight = display.getHeight();

			RelativeLayout.LayoutParams relativelayout = (RelativeLayout.LayoutParams) titlebar.getLayoutParams();
			RelativeLayout.LayoutParams framelayout = (RelativeLayout.LayoutParams) frameLayout.getLayoutParams();
			// 标题栏高度占屏幕的1/12
			relativelayout.height = screenHeight / 12;
			// The local screenHeight above shadows the static field, so the static field is not
			// updated here.
			framelayout.setMargins(0, screenHeight / 12, 0, 0);
			
			share_img.setVisibility(View.GONE);
			landspace_share_img.setVisibility(View.VISIBLE);
		}
		else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			landSpace = false;
			share_img.setVisibility(View.VISIBLE);
			landspace_share_img.setVisibility(View.GONE);
		}

		Intent intent=getIntent();
		// getExtras is read without a null check, so the launching intent must carry extras.
		menuList = intent.getExtras().getString("menuList");
		url = intent.getExtras().getString("url");
		
		// Custom menu items are added only when the intent supplied them; onMenuClick falls back
		// to defaults otherwise.
		if(menuList != null) {
			PopUpController.addCustomElements(menuList, this);
		}

		// 获取扫码唤起页, url
		if (intent != null && intent.hasExtra("url")) {
			// Loads the scanned URL through WebController; a URL ending in "cloudShare" also
			// clears the chat target user name.
			WebController.redirect(url);
			if(url.endsWith("cloudShare")) {
				ChatActivity.setToChatUserName(null);
			}
		}
	}

	/**
	 * 对布局相关进行处理,横竖屏布局各不同
	 */
	public void changeLayout(int orientation) {
		// Landscape gives the whole display to the content and hides the title; portrait subtracts
		// title_topmargin from the height, for example 1920 − 144 = 1776 px with a 144 px
		// dimension.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			//直接隐藏标题栏,把所有显示区域全部放入webview
			frameLayout.setLayoutParams(new RelativeLayout.LayoutParams(
					screenWidth, screenHeight));
			titleLayout.setVisibility(View.GONE);
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			//减去顶部区域(标题),剩余部分为webview的显示区域
			titleLayout.setVisibility(View.VISIBLE);
			frameLayout.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, (screenHeight-this.getResources().
					getDimensionPixelSize(R.dimen.title_topmargin))));
		}
	}

	/**
	 * 处理activity返回结果
	 * @param requestCode 请求号
	 * @param resultCode 结果
	 * @param data 数据
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ActivitySwitcher and the superclass see every result first; the file chooser and Weibo
		// SSO branches below follow.
		ActivitySwitcher.handleResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
		// Nothing happens when no chooser callback is waiting.
		if (requestCode == WebLayout.FILECHOOSER_RESULTCODE) {
			if(mUploadMessage == null && mUploadMessage2 == null) {
				return;
			}
			// A cancelled or empty result becomes a null Uri; the single-Uri callback is then told
			// null and cleared.
			Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
			if(result == null && mUploadMessage != null) {
				mUploadMessage.onReceiveValue(null);
				mUploadMessage = null;
				return;
			}
			//相册添加或者拍摄照片返回
			if(Build.VERSION.SDK_INT >= 21) {
				// From API 21 the array callback is served by onActivityResultAboveL; older
				// versions pass the single Uri straight to mUploadMessage.
				onActivityResultAboveL(requestCode, resultCode, data);
			}else {
				mUploadMessage.onReceiveValue(result);
			}
			mUploadMessage = null;
		}

		// Every result is also handed to the SSO handler, so a Weibo login flow started here
		// completes.
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
		// Returns without action unless this is the chooser request and an array callback is
		// waiting; otherwise the callback is always called once, with null on cancel, and cleared.
		if(requestCode != WebLayout.FILECHOOSER_RESULTCODE || mUploadMessage2 == null) {
			return;
		}
		Uri[] results = null;
		// -1 is Activity.RESULT_OK. Multi-select results come through ClipData, for example three
		// picked photos give an array of three Uris.
		if(resultCode == -1 && intent != null) {
			String dataString = intent.getDataString();
			ClipData clipData = intent.getClipData();
			if(clipData != null) {
				results = new Uri[clipData.getItemCount()];
				for(int i=0; i<clipData.getItemCount(); i++) {
					ClipData.Item item = clipData.getItemAt(i);
					results[i] = item.getUri();
				}
			}

			// A data string, when present, replaces any ClipData result with a one-element array.
			if(dataString != null) {
				results = new Uri[]{Uri.parse(dataString)};
			}
		}
		mUploadMessage2.onReceiveValue(results);
		mUploadMessage2 = null;
	}

	/*
* 生命周期
* */


	private WbShareHandler shareHandler;

	@Override
	protected void onNewIntent(Intent intent) {
		// Weibo share results come back as a new intent; doResultIntent reports them to the
		// onWbShare callbacks below.
		super.onNewIntent(intent);

		//处理微博分享结果
		shareHandler.doResultIntent(intent, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(needRefresh && needRedirect) {

		}

		// Reloads the page on return only when refresh is allowed, a start URL exists and needScan
		// is set.
		if(needRefresh) {
			if(url != null && needScan) {
				WebController.refresh();
			}
		}

		// Re-arms redirection for the next resume.
		needRedirect = true;

		// Records the resume for the lock screen and shows the lock if it is not already showing.
		LockController.markResume();
		if(!LockController.isLocking()) {
			LockController.showLock();
		}
	}

	@Override
	protected void onBackClick() {
		super.onBackClick();
		// An installed handler takes over back entirely; otherwise the keyboard is hidden, the
		// progress bar turned off and the screen closed with a slide-out animation.
		if (handle != null){
			handle.handle();
		} else {
			InputMethodManager imm = (InputMethodManager) MerpApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			View v = aty.getCurrentFocus();
			if (v != null) {
				imm.hideSoftInputFromWindow(v.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
			WebLayout.setProgressBarVisibility(false);

			ScanBrowserActivity.this.finish();
			overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);

		}
	}

	/**
	 * notes:组件点击都可在这里扩展
	 * @param v
	 */
	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);

		// Central click dispatcher for the title bar, share panel, URL label and pop-up views
		// bound with click = true.
		switch (v.getId()) {
		case R.id.tv_url:
			tv_url.setVisibility(View.GONE);
			break;
		case R.id.rl_msg:
			// Opens the recent-message picker from the top activity and then finishes that
			// activity.
			Activity activity = AppManager.create().topActivity();
			Intent intent = new Intent(activity, RecentMessageActivity.class);

			// Image sharing passes the screenshot Uri saved by saveBitmap; link sharing passes
			// null and the current page URL in "shareLink" instead.
			if(!shareLink) {
				RecentMessageActivity msg = new RecentMessageActivity();
				msg.setUri(uri);
				//set forward label
				intent.putExtra("forward_msg_id", "-1");
				intent.putExtra("share", true);
				
			} else {
				RecentMessageActivity msg = new RecentMessageActivity();
				msg.setUri(null);
				//set forward label
				intent.putExtra("forward_msg_id", "-1");
				intent.putExtra("shareLink", webLayout.curUrl);
				intent.putExtra("share", false);
			}
			
			activity.startActivity(intent);
			activity.finish();
			break;
		case R.id.rl_wx:
			// When WeChat is missing a toast is shown; otherwise needRefresh on BrowserActivity is
			// cleared so that screen does not reload when it resumes after the share.
			boolean installed = CommonUtils.isWeChatPkgInstalled();
			if(installed) {
				BrowserActivity.needRefresh = false;
				if(!shareLink) {
					// The share image must be a BitmapDrawable; nothing is sent if its bitmap is
					// null.
					Bitmap bitmap = ((BitmapDrawable)share_img.getDrawable()).getBitmap();
					if(bitmap != null) {
						api = WXAPIFactory.createWXAPI(AppManager.create().topActivity(), "YOUR_WECHAT_APP_ID");
						WXImageObject imgObj = new WXImageObject(bitmap);

						WXMediaMessage msg = new WXMediaMessage();
						msg.mediaObject = imgObj;

						//设置缩略图
						Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
						// The thumbnail is a 150×150 scaled copy; the true flag is passed to
						// bmpToByteArray with it.
						msg.thumbData = CommonUtils.bmpToByteArray(thumbBmp, true);

						SendMessageToWX.Req req = new SendMessageToWX.Req();
						req.transaction = buildTransaction("img");
						req.message = msg;
						// mTargetScene is the chat-session scene, which separates this button from
						// the moments button below that uses WXSceneTimeline.
						req.scene = mTargetScene;
						api.sendReq(req);
					}
				} else {
					// Link share: the page URL, the title text as both title and description, and
					// the app logo scaled to 150×150 as thumbnail.
					api = WXAPIFactory.createWXAPI(AppManager.create().topActivity(), "YOUR_WECHAT_APP_ID");
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = webLayout.getUrl();
					WXMediaMessage msg = new WXMediaMessage(webpage);
					msg.title = mTvTitle.getText().toString();
					msg.description = mTvTitle.getText().toString();

					// The decoded logo is recycled once its scaled thumbnail exists.
					Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.share_logo);
					Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
					bmp.recycle();
					msg.thumbData = CommonUtils.bmpToByteArray(thumbBmp, true);

					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = buildTransaction("webpage");
					req.message = msg;
					req.scene = mTargetScene;
					api.sendReq(req);
				}
			} else {
				ToastUtils.show(MerpApplication.getContext(), "未检测到微信客户端");
			}
			break;
			
		case R.id.rl_wx_friend:
			boolean installed1 = CommonUtils.isWeChatPkgInstalled();
			if(installed1) {
				BrowserActivity.needRefresh = false;
				if(!shareLink) {
					Bitmap friendBitmap = ((BitmapDrawable)share_img.getDrawable()).getBitmap();
					if(friendBitmap != null) {
						api = WXAPIFactory.createWXAPI(AppManager.create().topActivity(), "YOUR_WECHAT_APP_ID");
						WXImageObject imgObj = new WXImageObject(friendBitmap);

						WXMediaMessage msg = new WXMediaMessage();
						msg.mediaObject = imgObj;

						//设置缩略图
						Bitmap thumbBmp = Bitmap.createScaledBitmap(friendBitmap, THUMB_SIZE, THUMB_SIZE, true);

						msg.thumbData = CommonUtils.bmpToByteArray(thumbBmp, true);

						SendMessageToWX.Req req = new SendMessageToWX.Req();
						req.transaction = buildTransaction("img");
						req.message = msg;
						// Same image flow as rl_wx but posted to the timeline scene.
						req.scene = SendMessageToWX.Req.WXSceneTimeline;

						api.sendReq(req);
					}
				} else {
					api = WXAPIFactory.createWXAPI(AppManager.create().topActivity(), "YOUR_WECHAT_APP_ID");
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = webLayout.getUrl();
					WXMediaMessage msg = new WXMediaMessage(webpage);
					msg.title = mTvTitle.getText().toString();
					// The timeline link share sends an empty description.
					msg.description = "";

					Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.share_logo);
					Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
					bmp.recycle();
					msg.thumbData = CommonUtils.bmpToByteArray(thumbBmp, true);

					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = buildTransaction("webpage");
					req.message = msg;
					req.scene = SendMessageToWX.Req.WXSceneTimeline;

					api.sendReq(req);
				}
			} else {
				ToastUtils.show(MerpApplication.getContext(), "未检测到微信客户端");
			}
			break;
		case R.id.rl_weibo:
			// Weibo sharing needs the client installed and goes through shareHandler; results come
			// back through onNewIntent.
			boolean installed2 = CommonUtils.isPkgInstalled();
			if(installed2) {
				BrowserActivity.needRefresh = false;
				if(!shareLink) {
					// Image share wraps share_img's bitmap in an ImageObject; link share builds a
					// webpage object from the current page.
					WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
					Bitmap bitmap = ((BitmapDrawable)share_img.getDrawable()).getBitmap();

					weiboMessage.imageObject = getImageObj(bitmap);

					shareHandler.shareMessage(weiboMessage, false);
				} else {
					WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
					weiboMessage.mediaObject = getWebpageObj();

					shareHandler.shareMessage(weiboMessage, false);
				}
			} else {
				ToastUtils.show(MerpApplication.getContext(), "未检测到微博客户端");
			}
			break;

		case R.id.cancle_tv:
			// Cancel hides the top bar, the share image and the whole share panel.
			rl_top.setVisibility(View.GONE);
			share_img.setVisibility(View.GONE);
			rl_share.setVisibility(View.GONE);
			break;

		case R.id.rl_copy_link:
			// Copying works only in link-share mode; it puts the page's current URL on the
			// clipboard.
			if(shareLink) {
				ClipboardManager clip = (ClipboardManager) MerpApplication.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				StringBuffer linkText  = new StringBuffer();
				linkText.append(webLayout.curUrl);
				clip.setText(linkText);
				ToastUtils.show(MerpApplication.getContext(), "已复制链接");
			}
			break;

		case R.id.rl_popup:
			// Tapping the pop-up overlay dismisses it.
			rl_popup.setVisibility(View.GONE);
			break;
		}
	}
	
	/**
	 * 构造微博分享的图片对象
	 * @param bitmap
	 * @return
	 */
	private ImageObject getImageObj(Bitmap bitmap) {
		// Wraps a bitmap for a Weibo image share; only the bitmap is set.
		ImageObject imageObject = new ImageObject();
		imageObject.setImageObject(bitmap);
		return imageObject;
	}

	/**
	 * 构造webpage的方法
	 * 以分享logo作为缩略图
	 * @return
	 */
	private WebpageObject getWebpageObj() {
		WebpageObject mediaObject = new WebpageObject();
		// A fresh GUID identifies each share; the page title fills title, description and default
		// text.
		mediaObject.identify = Utility.generateGUID();
		mediaObject.title = getPageTitle();
		mediaObject.description = getPageTitle();
		
		// The logo is decoded at full size and handed to the SDK as the thumbnail.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.share_logo);
		
		mediaObject.setThumbImage(bitmap);
		mediaObject.actionUrl = webLayout.curUrl;
		mediaObject.defaultText = getPageTitle();
		
		return mediaObject;
	}

	public static void showUrl() {
		// Static so other code can display the page URL; tapping the label hides it again.
		tv_url.setText(webLayout.getUrl());
		tv_url.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 微信分享实现
	 */
	private static IWXAPI api;

	/**
	 * Edge length in pixels of the square thumbnails sent to WeChat.
	 */
	private static final int THUMB_SIZE = 150;
	/**
	 * Default WeChat scene used by the rl_wx button.
	 */
	private static int mTargetScene = SendMessageToWX.Req.WXSceneSession;

	/**
	 * @param type 分享的类型, img:图片类型, webpage:网页类型
	 * @return
	 */
	private static String buildTransaction(final String type) {
		// Gives each WeChat request a unique transaction id, for example "img" becomes
		// "img1700000000000"; a null type yields the timestamp alone.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * Last back script set by setBackJs; the setBackUrl handler checks it when stepping back.
	 */
	private static String backJs;
	
	/**
	 * Captures the BrowserActivity window, not this one, and returns null when that activity is
	 * not found.
	 */
	public static Bitmap shotActivityNoBar() {
		Activity activity = AppManager.create().findActivity(BrowserActivity.class);
		Bitmap bitmap = null;
		
		if(activity != null) {
			// 获取BrowserActivity的截屏,去掉状态栏部分
			View view = activity.getWindow().getDecorView();
			view.buildDrawingCache();
			Rect outRect = new Rect();
			view.getWindowVisibleDisplayFrame(outRect);
			// Cropping starts below the status bar: for a 1080×1920 display with a 72 px status
			// bar the result is 1080×1848 starting at y = 72.
			int statusBarHeights = outRect.top;
			Display display = activity.getWindowManager().getDefaultDisplay();
			int widths = display.getWidth();
			int heights = display.getHeight();
			view.setDrawingCacheEnabled(true);
			bitmap = Bitmap.createBitmap(view.
					getDrawingCache(),0,statusBarHeights,widths,heights-statusBarHeights);
			view.destroyDrawingCache();
		}
		return  bitmap;
	}
	
	/**
	 * Screenshot Uri written by saveBitmap and passed on by the send-to-message share.
	 */
	private static Uri uri;
	
	public boolean saveBitmap(Bitmap bm) {
        try {
            // Writes the bitmap as a JPEG into a folder under external storage, creating the
            // folder when missing.
            String storePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Snapshots/示例应用";
            File appDir = new File(storePath);
            if (!appDir.exists()) {
                appDir.mkdirs();
            }
            // The timestamp in the name makes files unique; if a file of that name already exists
            // nothing is written and true is returned.
            String fileName = "Screenshot_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
            File file = new File(appDir, fileName);
            if (file.exists()) {
            	
            } else {
            	FileOutputStream fos = new FileOutputStream(file);//如果不存在,就新建一个..
            	boolean isSuccess;
            	try {
            		// JPEG quality 80; the stream is closed in finally even if compression throws.
            		isSuccess = bm.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            		fos.flush();
            	} finally {
            		fos.close();
            	}
            	
                // The Uri is stored and passed to RecentMessageActivity before the result of
                // compress is checked.
                uri = Uri.fromFile(file);
                RecentMessageActivity msg = new RecentMessageActivity();
                msg.setUri(uri);

            	Activity activity = AppManager.create().topActivity();
            	// Asks the media scanner to index the new file so it appears in the gallery.
            	activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,uri));
            	if(!isSuccess) return false;
			}
        } catch (Exception e) {
            // Any I/O or other exception reports failure as false.
            return false;
        }
         
        return true;
    }

	/**
	 * 点击菜单按钮,显示下拉菜单
	 */
	@Override
	protected void onMenuClick() {
		super.onMenuClick();

		// The menu opens only after the page has finished loading.
		if(WebLayout.pageFinish) {
			try {
				// Falls back to the default items when the list is empty or cannot be read, for
				// example when it is null and size throws.
				if(PopUpController.itemList.size() <= 0) {
					PopUpController.addDefaultElements();
				}
			} catch (Exception e) {
				PopUpController.addDefaultElements();
			}

			// The boolean tells the menu whether to lay out for landscape; both branches refresh
			// the items first.
			if(landSpace) {
				popMenu.refreshPopUpItem();
				popMenu.showAsDropDown(findViewById(R.id.titlebar_img_menu),true);
			} else {
				popMenu.refreshPopUpItem();
				popMenu.showAsDropDown(findViewById(R.id.titlebar_img_menu),false);
			}
		}
	}

	// 显示图片选择菜单
	public void showPhotoMenu() {
		// Opens the image-choice context menu of the first hidden photo picker.
		photoView.showContextMenu();
	}

	public void showPhotoMenuUpload() {
		photoView1.showContextMenu();
	}

	/*title set/get method
	当前加载的页面的title
	*/
	public void setPageTitle(String text) {
		// The title view is looked up again on every call; getPageTitle relies on mTvTitle already
		// being set.
		mTvTitle = (TextView) findViewById(R.id.titlebar_text_title);
		mTvTitle.setText(text);
	}

	public String getPageTitle() {
		// Returns the title with surrounding whitespace removed; the Weibo webpage share uses it
		// for its text fields.
		return mTvTitle.getText().toString().trim();
	}

	public void setBackUrl(final String backUrl) {
		// Installs a back handler: a non-null backUrl is loaded directly, otherwise back walks web
		// history, and with no history the screen closes.
		this.setClickHandle(new ClickHandler() {
			@Override
			public void handle() {
				if (backUrl != null){
					backLog = false;
					// For a URL ending in "serviceAccount/slist" with no history the screen
					// finishes, and the redirect below still follows.
					if(backUrl.endsWith("serviceAccount/slist")) {
						if(!webLayout.canGoBack()) {
							ScanBrowserActivity.this.finish();
							overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
						}
					}
					WebController.redirect(backUrl);
				} else if(webLayout.canGoBack()) {
					// Stepping back through history; pages under a fixed URL prefix close the
					// screen instead.
					backLog = true;
					if(webLayout.curUrl.startsWith("https://mclient.alipay.com")) {
						ScanBrowserActivity.this.finish();
						overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
					} else {
						// If a back script is set, "building_guids" closes the screen and any
						// other script makes one history step and returns early.
						if(backJs != null) {
							if(backJs.equals("building_guids")) {
								ScanBrowserActivity.this.finish();
								overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
							} else {
								WebController.back();
								return;
							}
						}
					}
					// Without a back script the current URL is logged and the view steps back
					// once.
					Log.e("backUrl1", webLayout.getUrl());
					WebController.back();
				} else {
					// No history and no back URL: same close path as the default onBackClick.
					backLog = false;
					InputMethodManager imm = (InputMethodManager) MerpApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					View v = aty.getCurrentFocus();
					if (v != null) {
						imm.hideSoftInputFromWindow(v.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
					WebLayout.setProgressBarVisibility(false);

					ScanBrowserActivity.this.finish();
					overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
				}
			}
		});
	}
	
	public void setBackJs(final String js) {
		// Stored statically as well, so the setBackUrl handler can see which script is active.
		backJs = js;
		this.setClickHandle(new ClickHandler() {
			@Override
			public void handle() {
				if (js != null){
					// "building_guids" finishes the screen before the script runs; every non-null
					// script is then called as a function, for example "goBack" runs "goBack();".
					if(js.equals("building_guids")) {
						ScanBrowserActivity.this.finish();
						overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
					}
					WebController.execJavaScript(js + "();");
				}
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Lets BrowserActivity refresh again after a share had cleared the flag.
		BrowserActivity.needRefresh = true;

		// Stops the animation thread first so no ticks reach the handler after teardown, then
		// stops the lock timer and destroys the web view.
		this.StopLoadThread();
		if(LockWidget.getInstance() != null){
			LockWidget.getInstance().StopCountThread();
		}
		if(webLayout != null) {
			webLayout.destroy();
		}
	}

	/**
	 *  对横竖屏切换进行处理
	 * @param newConfig configuration
	 */

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		/**
		 * 获取手机宽高,动态设置webview的宽高
		 */
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		// Saves the new display size in the static fields for the landscape title height below.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		//获取titlebar的布局,对于高度进行处理
		titlebar = (RelativeLayout) findViewById(R.id.titlebar);
		RelativeLayout.LayoutParams relativelayout = (RelativeLayout.LayoutParams) titlebar.getLayoutParams();
		RelativeLayout.LayoutParams framelayout = (RelativeLayout.LayoutParams) frameLayout.getLayoutParams();
		
		// Hides the pop-up overlay on every rotation before the layout is changed.
		rl_popup.setVisibility(View.GONE);
		
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			landSpace = false;
			// Portrait uses the fixed title_topmargin dimension as bar height and content margin.
			relativelayout.height = getResources().getDimensionPixelSize(R.dimen.title_topmargin);
			framelayout.setMargins(0,relativelayout.height, 0, 0);
			if(WebLayout.pageFinish) {
				if(rl_popup.getVisibility() == View.VISIBLE) {
					rl_popup.setVisibility(View.GONE);
					popMenu.dismiss();
				}
			}

			share_img.setVisibility(View.VISIBLE);
			landspace_share_img.setVisibility(View.GONE);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			landSpace = true;
			// Landscape uses one twelfth of the new height, for example 720 / 12 = 60 px, and
			// hides the progress bar.
			relativelayout.height = screenHeight / 12;
			framelayout.setMargins(0, screenHeight / 12, 0, 0);
			WebLayout.setProgressBarVisibility(false);
			
			if(WebLayout.pageFinish) {
				if(rl_popup.getVisibility() == View.VISIBLE) {
					rl_popup.setVisibility(View.GONE);
					popMenu.dismiss();
				}
			}
			
			share_img.setVisibility(View.GONE);
			landspace_share_img.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed: it closes the top share bar first, then the pop-up overlay, and
		// only then runs onBackClick; other keys go to the superclass.
		boolean ret = true;
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if(rl_top.getVisibility() == View.VISIBLE) {
				rl_top.setVisibility(View.GONE);
			} else if(rl_popup.getVisibility() == View.VISIBLE) {
				rl_popup.setVisibility(View.GONE);
			} else  {
				onBackClick();
			}
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}

		return ret;
	}

	/*block method
		设置加载提示层是否可见
	 */
	public void setBlockState(boolean bShow, String blockTxt) {
		// Nothing happens while blockView is null; hiding dismisses the error layout, showing
		// switches it to a "loading" text with error type 2.
		if (!bShow && (blockView != null)) {
			mErrorLayout.dismiss();
		} else if (blockView != null) {
			mErrorLayout.changeText("正在加载...");
			mErrorLayout.setErrorType(2);
		}
	}

	/*WebView method
	webview 加载/重定向/刷新/后退操作
	 */
	public void postUrl(String url, byte[] postData) {
		// These methods forward straight to the WebLayout and UploadLayout found in initWidget, so
		// they must not be called before it.
		webLayout.postUrl(url, postData);
	}
	public void loadUrl(String url, Map<String, String> addHeader) {
		webLayout.loadUrl(url, addHeader);
	}
	public void loadUrl(String url) {
		webLayout.loadUrl(url);
	}
	public void showUploadView(String extraInfo) {
		uploadLayout.showView(extraInfo);
		uploadLayout.setVisibility(View.VISIBLE);
	}
	public void hideUploadView() {
		uploadLayout.removeView();
		uploadLayout.setVisibility(View.GONE);
	}
	public void stopProgress() {
		WebLayout.stopProgress();
	}
	public void reload() {
		webLayout.reload();
	}
	public void goBack() {
		webLayout.goBack();
	}
	public WebBackForwardList copyBackForwardList() {
		return webLayout.copyBackForwardList();
	}
	public void updateProcess(String extraInfo, int offset, int totalSize) {
		uploadLayout.updateProcess(extraInfo, offset, totalSize);
	}

	/**
	 * Static access to the web layout shared with WebController and other screens.
	 */
	public static WebLayout getWebView() {
		return webLayout;
	}

	/**
	 * Replaces any earlier handler; onBackClick uses only the latest.
	 */
	public void setClickHandle(ClickHandler clickHandle) {
		handle = clickHandle;
	}

	/**
	 * 微博SDK分享回调
	 */

	@Override
	public void onWbShareSuccess() {
		try {
			// The success toast is skipped when the title text starts with a fixed URL prefix; if
			// reading the title throws, the toast is shown anyway.
			if(!mTvTitle.getText().toString().startsWith("https://proxy.example/")) {
				ToastUtils.show(MerpApplication.getContext(), "分享成功");
			}
		} catch (Exception e) {
			ToastUtils.show(MerpApplication.getContext(), "分享成功");
		}
	}

	@Override
	public void onWbShareCancel() {
		ToastUtils.show(MerpApplication.getContext(), "取消分享");
	}

	@Override
	public void onWbShareFail() {
		ToastUtils.show(MerpApplication.getContext(), "分享失败");
	}

	//阻塞层控制线程
	public class LoadThread extends Thread {
		@Override
		public void run() {
			try {
				// Waits 500 ms, then posts a tick about every 16 ms until interrupted; an
				// interrupt during either sleep also ends the loop through the catch.
				Thread.sleep(500);
				while (!Thread.currentThread().isInterrupted()) {
					Thread.sleep(16);
					handler.obtainMessage(LOADING_REFRESH).sendToTarget();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void StartLoadThread() {
		// At most one thread runs; a second call while one exists does nothing.
		if (m_hLoadThread == null) {
			m_hLoadThread = new LoadThread();
			m_hLoadThread.start();
		}
	}

	public void StopLoadThread() {
		if (m_hLoadThread != null) {
			// Interrupts and then polls every 10 ms until the thread has terminated, so no tick is
			// posted after this returns.
			m_hLoadThread.interrupt();
			while(Thread.State.TERMINATED != m_hLoadThread.getState()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Cleared so a later StartLoadThread can create a fresh thread.
			m_hLoadThread = null;
		}
	}

	public static void LoadError(String errorMsg) {
		// Looks up BrowserActivity; the block overlay is hidden through ViewHandler when it is
		// absent or not locked to landscape.
		Activity aty = AppManager.create().findActivity(BrowserActivity.class);
		if(aty == null) {
			ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_GONE).sendToTarget();
		} else if(aty.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_GONE).sendToTarget();
		}

		if(mErrorLayout != null) {
			// Switches the error layout to error type 1 with the message on the first line and an
			// empty second line; tapping the page error area reloads.
			mErrorLayout.setErrorType(1);
			txt1.setText(errorMsg);
			txt2.setText("");
			pagerLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					WebController.refresh();
				}
			});
		}
	}
	
	private static String checkUrl;

	/**
	 * Runs on the main thread and handles the codes above; it always returns false.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case LOADING_REFRESH:
				// Each tick grows the overlay radius by 3 px, about 187 px per second at one tick
				// every 16 ms.
				blockView.currentRadius = blockView.currentRadius + 3;
				blockView.invalidate();
				break;
			case INSIDE_NET:
				// msg.obj carries the URL string for both the redirect and the VPN-login codes.
				String redirectUrl = (String)msg.obj;
				WebController.redirect(redirectUrl);
				break;
			case OUTSIDE_NET:
				String checkUrl = (String)msg.obj;
				WebController.loginVpn(checkUrl);
				break;
			case CAS_URL:
				try {
					String response = (String)msg.obj;
					// The response is a JSON array; every entry whose "result" is "true" triggers
					// a redirect, so the last matching entry decides the final page.
					JSONArray jsonArray=new JSONArray(response);
					for(int i=0; i<jsonArray.length(); i++) {
						if(jsonArray.getJSONObject(i).getString("result").equals("true")) {
							String username = jsonArray.getJSONObject(i).getString("username");
							String ticket = jsonArray.getJSONObject(i).getString("token");
							String service = jsonArray.getJSONObject(i).getString("service");
							// Builds the service URL with the token as ticket, for example service
							// S and token T give "S?ticket=T&service=S"; the username read above
							// is not used.
							WebController.redirect(service + "?ticket=" + ticket + "&service=" + service);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
			return false;
		}
	});
}
