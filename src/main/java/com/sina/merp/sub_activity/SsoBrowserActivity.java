/*
 * Loads an encrypted URL in an embedded web page and returns an encrypted result code to the
 * calling activity. onCreate installs the Weibo SDK, builds the title bar, web layout and overlay
 * widgets, then decrypts the "url" extra and hands it to SsoWebController. It sets result 10700
 * and finishes when no share number id is stored. Many views and flags are static, so other code
 * can reach the current page without an instance. The static AUTH_RESULT, reset to AUTH_SUCCESS on
 * each create, decides whether leaving returns AI_COMMON.resultCode or 10201. onActivityResult
 * passes file-chooser picks back through static callbacks, and onDestroy clears the static view
 * references.
 */
package com.sina.merp.sub_activity;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.basicactivity.MerpActivity;
import com.sina.merp.intent.ActivitySwitcher;
import com.sina.merp.utils.AesEncryptionUtil;
import com.sina.merp.utils.AesUtils;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.view.widget.block.BlockWidget;
import com.sina.merp.view.widget.cloudshare.UploadLayout;
import com.sina.merp.view.widget.common.EmptyLayout;
import com.sina.merp.view.widget.common.PopUpMenu.PopUpMenu;
import com.sina.merp.view.widget.photo.PhotoView;
import com.sina.merp.view.widget.photo.PhotoViewUp;
import com.sina.merp.view.widget.web.SsoWebController;
import com.sina.merp.view.widget.web.WebLayout;
import com.sina.merp.view.widget.web.interfaces.forward.AI_COMMON;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;

import java.util.Map;

import org.kymjs.kjframe.ui.BindView;

public class SsoBrowserActivity extends MerpActivity {

	@BindView(id = R.id.browse_root)
	RelativeLayout browseRoot;

	@BindView(id = R.id.pageerrLayout)
	static RelativeLayout pagerLayout;

	@BindView(id = R.id.txt1_error_layout)
	static TextView txt1;

	@BindView(id = R.id.txt2_error_layout)
	static TextView txt2;

	@BindView(id = R.id.titlebar, click = true)
	RelativeLayout titleLayout;

	/**
	 * AUTH_RESULT holds one of the three AUTH_* values; the exit paths check only whether it
	 * equals AUTH_ERROR.
	 */
	public static int AUTH_SUCCESS = 1;
	public static int AUTH_ERROR = 2;
	public static int AUTH_CANCLE = 3;
	public static int AUTH_RESULT = 1;

	private static final int LOADING_REFRESH = 1;
	private static final int INSIDE_NET = 2;
	private static final int OUTSIDE_NET = 3;
	private static final int CAS_URL = 4;
	public static ImageView titlebar_img_back, titlebar_img_menu;
	public static TextView titlebar_text_title;
	private static Uri uri;
	private static boolean landSpace = false;
	/**
	 * Pending WebView file-chooser callbacks: the single-Uri form and the Uri[] form used on
	 * Lollipop and later. Each is answered once and then set back to null.
	 */
	public static ValueCallback<Uri> mUploadMessage = null;
	public static ValueCallback<Uri[]> mUploadMessage2 = null;
	private static int screenWidth;
	private static int screenHeight;

	private static Bitmap screenShotBmp;
	static WebLayout webLayout;
	@BindView(click = true, id = R.id.error_layout)
	static EmptyLayout mErrorLayout;

	private static String backJs;
	private static String checkUrl;
	FrameLayout frameLayout;

	UploadLayout uploadLayout;
	BlockWidget blockView;
	PhotoView photoView;
	PhotoViewUp photoView1;
	/**
	 * These static flags outlive any single instance; backLog is not read in this class.
	 */
	public static boolean backLog = false; // 需要回退
	public static boolean needRedirect = true; // 是否需要重定向
	public static boolean needRefresh = true;
	public static int activityOrient = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
	public static RelativeLayout titlebar;
	private String menuList;

	public static boolean shareLink = false;

	PopUpMenu popMenu;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_sso_browse);
		// Registers the SDK with an app key, a redirect URL and a comma-separated scope list
		// before anything else uses it.
		WbSdk.install(this,new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write"));
		// finish() does not end onCreate, so the rest of the setup still runs on a screen that is
		// already finishing with result 10700.
		if (CommonUtils.getShareNumId(MerpApplication.getContext()).equals("")) {
			Intent bundle = new Intent();
			bundle.putExtra("code", AesUtils.encrypt("YOUR_AES_KEY",String.valueOf(10700)));
			setResult(10700, bundle);
			finish();
		}
		titlebar_text_title = (TextView) findViewById(R.id.titlebar_text_title);
		titlebar_img_back = (ImageView) findViewById(R.id.titlebar_img_back);
		titlebar_img_menu = (ImageView) findViewById(R.id.titlebar_img_menu);
		titlebar_img_menu.setVisibility(View.GONE);
		frameLayout = (FrameLayout) findViewById(R.id.main_content);
		webLayout	= (WebLayout) findViewById(R.id.web_layout);
		uploadLayout = (UploadLayout) findViewById(R.id.browse_upload_layout);
		photoView = new PhotoView(this);
		// The photo views are added with zero width and height, and the block widget is added
		// hidden, so none of them covers the page at first.
		photoView.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
		photoView1 = new PhotoViewUp(this);
		photoView1.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
		blockView = new BlockWidget(this);
		frameLayout.addView(photoView);
		frameLayout.addView(photoView1);
		frameLayout.addView(blockView);
		blockView.setVisibility(View.GONE);
		titlebar	=	(RelativeLayout) findViewById(R.id.titlebar);
		// The JavaScript interface is registered before the first redirect below.
		SsoWebController.addJavaScriptInterface();
		setRequestedOrientation(activityOrient);
		landSpace = false;
		// The value is reset here because the static field otherwise keeps whatever a previous
		// instance left in it.
		AUTH_RESULT = AUTH_SUCCESS;
		Intent intent = this.getIntent();
		String url = intent.getStringExtra("url");
		if (intent != null && intent.hasExtra("url")) {
			// The extra is decrypted with an AES key and IV; if the result is null, nothing is
			// redirected and the page stays empty.
			String tempUrl = AesEncryptionUtil.decrypt(url,"YOUR_AES_KEY", "YOUR_AES_IV");
			if (tempUrl!= null) {
				SsoWebController.redirect(tempUrl);
			}
		}

		titlebar_img_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("code", AesUtils.encrypt("YOUR_AES_KEY",String.valueOf(AI_COMMON.resultCode)));
				// Example: with AUTH_RESULT equal to AUTH_ERROR, the caller gets
				// AI_COMMON.resultCode in both the result and the encrypted "code" extra. Any
				// other value overwrites the extra with an encrypted "10201" and returns 10201.
				if (AUTH_RESULT == AUTH_ERROR) {
					setResult(AI_COMMON.resultCode, intent);
				} else {
					intent.putExtra("code", AesUtils.encrypt("YOUR_AES_KEY","10201"));
					setResult(10201, intent);
				}
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ActivitySwitcher sees every result first, before the file-chooser handling below.
		ActivitySwitcher.handleResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
		// Handled only for the file-chooser request, and only while a callback is still waiting.
		if (requestCode == WebLayout.FILECHOOSER_RESULTCODE
				&& (mUploadMessage != null || mUploadMessage2 != null)) {
			Uri result = null;
			if (data != null && resultCode == RESULT_OK) {
				result = data.getData();
			}
			// A cancelled or empty pick answers the older callback with null. Otherwise, on
			// Lollipop and later, the answer is left to onActivityResultAboveL.
			if ((result == null) && (mUploadMessage != null)) {
				mUploadMessage.onReceiveValue(null);
				mUploadMessage = null;

			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					onActivityResultAboveL(requestCode, resultCode, data);
				} else {
					mUploadMessage.onReceiveValue(result);
				}
				mUploadMessage = null;
			}
		}

	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void onActivityResultAboveL(int requestCode, int resultCode,
										  Intent intent) {
		if (requestCode == WebLayout.FILECHOOSER_RESULTCODE
				&& mUploadMessage2 != null) {
			Uri[] results = null;
			if (resultCode == RESULT_OK) {
				if (intent != null) {
					String dataString = intent.getDataString();
					ClipData clipData = intent.getClipData();
					if (clipData != null) {
						// Each ClipData item becomes one Uri. Example: picking two files gives a
						// two-element array.
						results = new Uri[clipData.getItemCount()];
						for (int i = 0; i < clipData.getItemCount(); i++) {
							ClipData.Item item = clipData.getItemAt(i);
							results[i] = item.getUri();
						}
					}
					// A non-null data string replaces any ClipData array with a single Uri. A
					// cancelled pick passes null, which still settles the WebView's pending
					// request.
					if (dataString != null)
						results = new Uri[] { Uri.parse(dataString) };
				}
			}
			mUploadMessage2.onReceiveValue(results);
			mUploadMessage2 = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	@Override
	protected void onResume() {
		super.onResume();		
		if (needRedirect && needRefresh) {
		}
		// Set back to true after every resume, so a false value set elsewhere lasts only until the
		// next resume.
		needRedirect = true;
	}

	public void setBackUrl(String backUrl) {
	}

	public void setBackJs(String js) {
		backJs = js;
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
		// Flags BrowserActivity to refresh whenever this screen is torn down.
		BrowserActivity.needRefresh = true;
		// A newer instance may already have set these fields; they are cleared only while they
		// still hold this screen's views.
		if (webLayout == findViewById(R.id.web_layout)) {
			titlebar_img_back = null;
			titlebar_img_menu = null;
			titlebar_text_title = null;
			titlebar = null;
			webLayout = null;
			mErrorLayout = null;
			pagerLayout = null;
			txt1 = null;
			txt2 = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Same outcome as the title bar's back icon: AI_COMMON.resultCode on AUTH_ERROR, otherwise
		// 10201, each with a matching encrypted "code" extra.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			if (AUTH_RESULT == AUTH_ERROR) {
				intent.putExtra("code", AesUtils.encrypt("YOUR_AES_KEY",String.valueOf(AI_COMMON.resultCode)));
				setResult(AI_COMMON.resultCode, intent);
			} else {
				intent.putExtra("code", AesUtils.encrypt("YOUR_AES_KEY","10201"));
				setResult(10201, intent);
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Acts only when blockView exists: false dismisses the error layout, and true turns it into a
	 * loading message with error type 2.
	 */
	public void setBlockState(boolean bShow, String blockTxt) {
		if (! bShow && blockView != null) {
			mErrorLayout.dismiss();
		} else {
			if (blockView != null) {
				mErrorLayout.changeText("正在加载...");
				mErrorLayout.setErrorType(2);
			}
		}
	}

	public void postUrl(String url, byte[] postData) {
		// These page helpers delegate to the static webLayout, which points at the most recently
		// created screen's web layout.
		webLayout.postUrl(url, postData);
	}

	public void loadUrl(String url, Map<String, String> addHeader) {
		webLayout.loadUrl(url, addHeader);
	}

	public void loadUrl(String url) {
		webLayout.loadUrl(url);
	}

	public void showUploadView(String imageStore) {
		uploadLayout.showView(imageStore);
		uploadLayout.setVisibility(View.VISIBLE);
	}

	public void hideUploadView() {
		uploadLayout.removeView();
		uploadLayout.setVisibility(View.GONE);
	}

	public void stopProgress() {
		// Calls WebLayout's static stopProgress rather than a method on this screen's instance.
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

	public void updateProcess(String name, int readBytes, int totalBytes) {
		// Forwards the upload progress for the named file, in bytes read out of total bytes, to
		// the upload overlay.
		uploadLayout.updateProcess(name, readBytes, totalBytes);
	}

	public static WebLayout getWebView() {
		return webLayout;
	}


}
