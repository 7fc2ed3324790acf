/*
 * Configures a WebView for the app's in-app browser screens, adds a thin horizontal progress bar
 * as a child view, and routes page events to other app components. When a page starts, a
 * background thread animates the bar from 5 toward the progress reported by the WebChromeClient
 * and posts show and hide messages to a Handler created for BrowserActivity or SsoBrowserActivity.
 * The bar, the progress values, the thread and both handlers are static, so every instance shares
 * them and the most recently constructed view replaces them. Every URL the page navigates to is
 * intercepted: external schemes go to other apps, payment URLs go to PayHelper and the rest go to
 * WebController.redirect. File chooser callbacks are parked in BrowserActivity statics and
 * answered through FILECHOOSER_RESULTCODE.
 */
package com.sina.merp.view.widget.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.data.DataController;
import com.sina.merp.helper.AccessLogHelper;
import com.sina.merp.helper.Jabberhelper;
import com.sina.merp.helper.PayHelper;
import com.sina.merp.helper.PixelHelper;
import com.sina.merp.sub_activity.BrowserActivity;
import com.sina.merp.sub_activity.SsoBrowserActivity;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.lock.LockController;
import com.sina.merp.view.widget.web.logical.NetworkChecker;

import java.lang.ref.WeakReference;

public class WebLayout extends WebView {

    private Context mContext;
    
    /**
     * Fraction of the screen height used as the bar's thickness; for example, a 1920 px tall
     * screen gives (int) (0.005263158 × 1920) = 10 px.
     */
    private final float m_processHeight = 0.005263158f;
    
    /**
     * Shared by all instances: each init replaces it, and the progress handlers set it to null
     * once their activity is gone.
     */
    private static ProgressBar progressbar;
    
    /**
     * Request code passed to startActivityForResult by every file chooser path, so the activity
     * that receives the result can match it.
     */
    public static final int FILECHOOSER_RESULTCODE = 5173;
    
    /**
     * Value currently drawn; written by onPageStarted on the UI thread and advanced by the
     * progress thread, hence volatile.
     */
    private static volatile int currentProgress = 0;
    /**
     * Latest progress reported by onProgressChanged; the animation only moves currentProgress
     * toward it.
     */
    private static volatile int targetProgress = 0;
    /**
     * Used as the bar's width in pixels, chosen in init from the top activity's requested
     * orientation.
     */
    private static int progress_height = 0;
    private static volatile boolean progressStop = false;
    /**
     * The newest animation thread; an older thread sees it has been replaced and leaves its loop.
     */
    private static volatile Thread progressThread;
    
    private static final int WEB_PROGRESS_SHOW = 1;
    private static final int WEB_PROGRESS_GONE = 2;
    
    /**
     * Start time and URL of the last page load, recorded at the end of onPageStarted.
     */
    public static long curTime;
    public static String curUrl;
    
    /**
     * False from onPageStarted until onPageFinished for the current load.
     */
    public static boolean pageFinish;    
    
    /**
     * Only one of the two handlers is set per init, chosen by the context type; because they are
     * static, a later WebLayout overwrites the earlier one.
     */
    private static BrowserProgressHandler browserProgressHandler;
    private static SsoProgressHandler ssoProgressHandler;
    
    public WebLayout(Context context) {
        super(context);
        init(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public WebLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    } 
    
    /**
     * Creates the progress handler before the bar and the clients exist, because the animation
     * thread posts to that handler as soon as a page starts.
     */
    private void init(Context context){
        mContext = context;
        
        // The handler wraps the instance found through AppManager rather than the context itself;
        // if none is found, the static handler keeps whatever value it had before.
        if (context instanceof SsoBrowserActivity) {
            Activity aty = AppManager.create().findActivity(SsoBrowserActivity.class);
            if (aty != null)
                ssoProgressHandler = new SsoProgressHandler((SsoBrowserActivity)aty);
        }
        else {
            Activity aty = AppManager.create().findActivity(BrowserActivity.class);
            if (aty != null)
                browserProgressHandler = new BrowserProgressHandler((BrowserActivity)aty);
        }
        
		// Requires a registered top activity, since its requested orientation decides the bar
		// width: landscape uses the screen width and any other value uses the screen height.
		Activity aty1 = AppManager.create().topActivity(); // TODO 横竖屏样式
		if (aty1.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) // 横屏
			progress_height = PixelHelper.getScreenWidth();
		else {
			progress_height = PixelHelper.getScreenHeight();
		}
		
		progressbar = new ProgressBar(context, null,android.R.attr.progressBarStyleHorizontal);
		RelativeLayout.LayoutParams Params = new RelativeLayout.LayoutParams(progress_height, (int) (m_processHeight * PixelHelper.getScreenHeight()));
		Params.leftMargin = 0;
		Params.topMargin = 0;
		progressbar.setLayoutParams(Params);
		progressbar.setProgressDrawable(MerpApplication.getContext().getResources().getDrawable(R.drawable.progress_drawable));
		// Added as a child of the WebView, so it is placed at the top-left through the layout
		// params set above.
		addView(progressbar);
		
        initDetail();
    }
    
    /**
     * Acts on the shared bar, so it requires that progressbar has not been set to null.
     */
    public static void setProgressBarVisibility(boolean visible) {
        progressbar.setVisibility(visible ? VISIBLE : GONE);
    }

    
    /**
     * Clears the static reference for every instance, not just this one.
     */
    public void setProgressBarNull() {
        if (progressbar != null)
            progressbar = null;
    }
    
    /**
     * Animates the bar for BrowserActivity. Every 16 ms it moves currentProgress 3 points toward
     * targetProgress; for example, starting at 5 with a target of 100 it goes 5, 8, … 98, then
     * shows 100, waits 100 ms and hides the bar.
     */
    private class BrowserProgressThread extends Thread {
        
        @Override
        public void run() {
            
            // Resets the shared stop flag so that a stopProgress issued for an earlier load does
            // not end this one.
            progressStop = false;
            progressbar.setProgress(currentProgress);
            
            browserProgressHandler.obtainMessage(WEB_PROGRESS_SHOW).sendToTarget();

            // Leaves the loop on stopProgress, or as soon as onPageStarted has installed a newer
            // thread.
            while (!progressStop && progressThread == this) {
                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                
                int step = 3;

            
                // Gaps smaller than the step are ignored: at 95 with a target of 97 the bar stays
                // at 95 until the target rises.
                if (Math.abs(currentProgress - targetProgress) >= step) {
                    // Only moves forward; if the target falls below the current value, the loop
                    // keeps waking every 16 ms without changing anything.
                    currentProgress += (targetProgress - currentProgress > 0 ? step : 0);
                    progressbar.setProgress(currentProgress);
                    // Finishes one step early: at 98, adding 3 would reach 101, so the bar is set
                    // straight to 100.
                    if (currentProgress + step >= 100) {
                        progressbar.setProgress(100);
                        
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        
                        // Checked again after the pause: if a new page started meanwhile, this
                        // thread leaves without hiding the bar or resetting the target, leaving
                        // both to the newer thread.
                        if (progressThread != this) {
                            break;
                        }
                        browserProgressHandler.obtainMessage(WEB_PROGRESS_GONE).sendToTarget();
                        
                        // Resetting the target and setting the stop flag ends this loop, and the
                        // next load starts from a target of 0 until onProgressChanged reports
                        // again.
                        targetProgress = 0;

                        progressStop = true;
                    }
                }
            }
        }
    }
    
    /**
     * Runs the same animation as BrowserProgressThread but posts its show and hide messages to
     * ssoProgressHandler.
     */
    private class SsoProgressThread extends Thread {
        
        @Override
        public void run() {
            
            progressStop = false;
            progressbar.setProgress(currentProgress);
            
            ssoProgressHandler.obtainMessage(WEB_PROGRESS_SHOW).sendToTarget();

            while (!progressStop && progressThread == this) {
                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                
                int step = 3;

            
                if (Math.abs(currentProgress - targetProgress) >= step) {
                    currentProgress += (targetProgress - currentProgress > 0 ? step : 0);
                    progressbar.setProgress(currentProgress);
                    if (currentProgress + step >= 100) {
                        progressbar.setProgress(100);
                        
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        
                        if (progressThread != this) {
                            break;
                        }
                        ssoProgressHandler.obtainMessage(WEB_PROGRESS_GONE).sendToTarget();
                        
                        targetProgress = 0;

                        progressStop = true;
                    }
                }
            }
        }
    }
    
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    private void initDetail() {
        
        WebSettings webSettings = getSettings();
        webSettings.setLoadsImagesAutomatically(true);
        
        // Mixed content mode exists only from API 21 on, so older devices keep their default.
        if (Build.VERSION.SDK_INT >= 21) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setAllowFileAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // File access is on for file URLs, but scripts in a file page cannot read other files or
        // other origins.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        
        /**
         *  Android端传递RequestId的拼接版本字符串
         */
        WebController.USER_AGENT = webSettings.getUserAgentString() + "sinagent android-merp/" + DataController.getCurrentVersionCode() + "RequestId("+CommonUtils.getShareRequestIdInfo(MerpApplication.getContext())+")";
           
        // Also kept in the static WebController.USER_AGENT so it can be read outside this view. It
        // is built from the default agent, then "sinagent android-merp/", the version code and the
        // RequestId text, with no separators between them.
        webSettings.setUserAgentString(WebController.USER_AGENT);
        webSettings.setDomStorageEnabled(true);
        
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams)
            {
                // Keeps the Uri[] callback in BrowserActivity and returns true, which tells the
                // WebView that the app will deliver the result to that callback itself.
                super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                // Every path that leaves for another app clears needRefresh first.
                BrowserActivity.needRefresh = false;
                BrowserActivity.mUploadMessage2 = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                AppManager.create().topActivity().startActivityForResult(intent, FILECHOOSER_RESULTCODE);
                return true;
            }

            // These overloads are not part of the public WebChromeClient API; older WebView
            // releases looked them up by signature, which is why none of them carries @Override.
            public void openFileChooser(ValueCallback<Uri> uploadMsg)
            {
            	BrowserActivity.needRefresh = false;
                // An unanswered callback from an earlier chooser is given null before being
                // replaced, so that page is not left waiting.
                if (BrowserActivity.mUploadMessage != null)
                    BrowserActivity.mUploadMessage.onReceiveValue(null);
                BrowserActivity.mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                AppManager.create().topActivity().startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType)
            {
            	BrowserActivity.needRefresh = false;
                if (BrowserActivity.mUploadMessage != null)
                    BrowserActivity.mUploadMessage.onReceiveValue(null);
                BrowserActivity.mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType);
                AppManager.create().topActivity().startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
            {
            	BrowserActivity.needRefresh = false;
                if (BrowserActivity.mUploadMessage != null)
                    BrowserActivity.mUploadMessage.onReceiveValue(null);
                BrowserActivity.mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType);
                AppManager.create().topActivity().startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);

            }
        	
        	@Override
        	public void onReceivedTitle(WebView view, String title) {
        		Bundle bundle = new Bundle();
	            // This title is replaced before being sent; the new title goes to ViewHandler
	            // under the "title" key with CHANGE_TITLE.
	            if(title.equals("404 Page Not Found")){
	            	title = "更新提示";
	            }
	            bundle.putString("title", title);
	            Message message = new Message();
	            message.setData(bundle);
	            message.what = ViewHandler.CHANGE_TITLE;
	            ViewHandler.getInstance().sendMessage(message);
        		Log.i("onReceivedTitle", title);
        	    super.onReceivedTitle(view, title);
        	  }
        	
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				// Appends each page console message through AccessLogHelper to "/log.txt".
				AccessLogHelper.doRecord(consoleMessage.message(), "/log.txt"); // 记录代码
				return super.onConsoleMessage(consoleMessage);
			}
			
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only records the target; the animation thread moves the bar toward it.
                targetProgress = newProgress;
                super.onProgressChanged(view, newProgress);
            }
            
        });
        
        setWebViewClient(new WebViewClient() {
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                NetworkChecker.showReceivedError(failingUrl);
                Log.i("info", "onReceivedError");
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The orientation hint is recomputed for every URL: ending in "landscape=true" or
                // containing "buildingGuides" gives landscape, ending in "portrait=true" gives
                // portrait, and anything else resets it to unspecified.
                if (url.endsWith("landscape=true") || url.contains("buildingGuides")) {
                    BrowserActivity.activityOrient = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;   
                }
                else if (url.endsWith("portrait=true")) {
                    BrowserActivity.activityOrient = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
                else {
                    BrowserActivity.activityOrient = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                }
                
                // Non-http schemes and news/sports app links are handed to external apps
                if (url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("sms:") || url.startsWith("app:")
                		|| !url.startsWith("http") || url.contains("android/com.sina.sinanews") || url.contains("android%2Fcom.sina.sinanews") || url.contains("com.sina.newssports")) {
                    BrowserActivity.needRefresh = false;
                    if(url.startsWith("tel:")){
                        CommonUtils.simaEvent("cellPhone");
                        Log.i("info", "tel=" + url);
                        // Jabberhelper decides how to dial; only a JABBER_NONE result opens the
                        // system dialer with the tel: URI.
                        int nType = Jabberhelper.getInstance().dialNumberType(url);
                        if (nType == Jabberhelper.JABBER_NONE) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            AppManager.create().topActivity().startActivity(intent);
                        }
                    } else {
                    	// mailto: links are logged as events, and LockController.forceForeground
                    	// is called before the mail app opens.
                    	if (url.startsWith("mailto:")) {
                        	CommonUtils.simaEvent("sendMail");
                        	LockController.forceForeground();
                    	}
                        // URLs containing "ios" anywhere are not launched. Failures from
                        // startActivity, such as no app handling the URI, are swallowed.
                        if (!url.contains("ios")) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                AppManager.create().topActivity().startActivity(intent);
                            }catch (Exception e){}
                        }
                    }
                } else {
                    // For http(s) URLs, payment links go to PayHelper with this view's context;
                    // all others go to WebController.redirect.
                    if (PayHelper.getInstance().isPayUrl(url)) {
                        PayHelper.getInstance().deal2Pay(url, mContext);
                    } else {
                        WebController.redirect(url);
                    }
                    
                }
                // Always true, so the WebView never loads a clicked URL by itself; each navigation
                // follows one of the branches above.
                return true;
            }
            
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the request, so that page does not load.
                handler.cancel();
                Log.i("info", "onReceivedSslError");
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                Log.e("WebLayoutStartedUrl", "url:" + url);

                pageFinish = false;
                
                // The bar starts at 5 on each load, but the target is not reset here, so it keeps
                // the last reported value until onProgressChanged fires again.
                currentProgress = 5;
                
                // BrowserActivity takes priority; if it is registered, the SSO thread is not
                // started. Assigning progressThread makes any running thread exit at its next
                // check.
                Activity aty1 = AppManager.create().findActivity(BrowserActivity.class);
                if (aty1 != null) {
                    progressThread = new BrowserProgressThread();
                    progressThread.start();
                } else if (AppManager.create().findActivity(SsoBrowserActivity.class) != null) {
                    progressThread = new SsoProgressThread();
                    progressThread.start();
                }
                
                if (progressbar != null) {
                    // Keeps the bar above the page content drawn in the WebView.
                    progressbar.bringToFront();
                }
                
                Activity aty = AppManager.create().topActivity();
                // The loading block is shown only when the top activity is BrowserActivity, the
                // URL does not end in "landscape=true" and that activity is not locked to
                // landscape.
                if (aty instanceof BrowserActivity && !url.endsWith("landscape=true") && aty.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {    // TODO 横竖屏样式
                    if (aty != null) {
	                    ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_VISIBLE,
	                                MerpApplication.getContext().getResources().getString(R.string.str_block_pageloading))
	                                .sendToTarget();
                    }
                }
                
                curTime = System.currentTimeMillis();
                curUrl = url;
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pageFinish = true;
                // Hides the loading block that onPageStarted may have shown; the bar is hidden
                // separately by the animation thread.
                ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_GONE).sendToTarget();
                Log.i("info", "onPageFinished=" + url);
                try {
                    // When the finished URL equals the stored "have_wallet_url", the back history
                    // is cleared. Errors while reading preferences are ignored.
                    SharedPreferences sharedPreferences = DataController.getSharedPreferences(MerpApplication.getContext());
					String walletUrl = sharedPreferences.getString("have_wallet_url", "");
					if (TextUtils.equals(url, walletUrl)) {
						clearHistory();
					}
                } catch (Exception e) {
                }
            }
            
        });

    }
    
    /**
     * Opens an image picker with startActivity, so no result comes back to this view.
     */
    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        AppManager.create().topActivity().startActivity(intent);
    }
    
    /**
     * The running thread exits at its next loop check without posting WEB_PROGRESS_GONE, so the
     * bar keeps whatever visibility it had.
     */
    public static void stopProgress() {
        progressStop = true;
    }
    
    /**
     * Holds the activity only through a WeakReference, so queued messages do not keep the activity
     * alive. Once the activity has been collected, any message drops the shared bar reference
     * instead of showing or hiding it.
     */
    private static class SsoProgressHandler extends Handler {  
        
        private final WeakReference<SsoBrowserActivity> mActivityReference;  
        
        public SsoProgressHandler(SsoBrowserActivity activity) {  
           mActivityReference= new WeakReference<SsoBrowserActivity>(activity);  
        } 
        
        @Override  
        public void handleMessage(Message msg) {  
         SsoBrowserActivity activity = mActivityReference.get();  
          
         switch (msg.what) {
            case WEB_PROGRESS_SHOW:
                if (activity != null && progressbar != null)
                    progressbar.setVisibility(View.VISIBLE);
                else 
                    progressbar = null;
                break;
            case WEB_PROGRESS_GONE:
                if (activity != null && progressbar != null)
                    progressbar.setVisibility(View.GONE);
                else 
                    progressbar = null;
                break;
            default:
                break;
         }
        }  
    } 
    
    /**
     * Does the same for BrowserActivity: while the activity and the bar both exist it shows or
     * hides the bar, and otherwise it sets the shared bar to null.
     */
    private static class BrowserProgressHandler extends Handler {  
        
        private final WeakReference<BrowserActivity> mActivityReference;  
        
        public BrowserProgressHandler(BrowserActivity activity) {  
           mActivityReference= new WeakReference<BrowserActivity>(activity);  
        } 
        
        @Override  
        public void handleMessage(Message msg) {  
         BrowserActivity activity = mActivityReference.get();  
          
         switch (msg.what) {
            case WEB_PROGRESS_SHOW:
                if (activity != null && progressbar != null)
                    progressbar.setVisibility(View.VISIBLE);
                else 
                    progressbar = null;
                break;
            case WEB_PROGRESS_GONE:
                if (activity != null && progressbar != null)
                    progressbar.setVisibility(View.GONE);
                else 
                    progressbar = null;
                break;
            default:
                break;
         }
        }  
    } 

}
