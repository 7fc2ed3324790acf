/*
 * Hosts a web page inside a title-bar activity and wires sharing, file upload, payment results and
 * a loading animation around it. Most views and page state are static, so other classes and the
 * static helpers here (showUrl, getWebView, shotActivityNoBar, LoadError) can reach the current
 * page without holding an instance. initWidget runs the setup in a fixed order: share handlers,
 * child views, the animation thread, click listeners and orientation layout, and finally the
 * "menuList" and "url" extras, which fill the popup menu and load the first page. A background
 * LoadThread posts ticks to the Handler, which grows the block animation and also carries
 * redirect, VPN-login and ticket messages. The back key is routed through a replaceable
 * ClickHandler that setBackUrl or setBackJs installs.
 */
package com.sina.merp.sub_activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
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
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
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
import com.sina.merp.helper.PayHelper;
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
import org.mortbay.util.MultiMap;

/**
 * Implements the Weibo share callback so the results of shareHandler.shareMessage come back here.
 * It also implements the pay listener, so a finished payment loads its callback URL in the page.
 */
public class BrowserActivity extends TitleBarActivity implements WbShareCallback, PayHelper.PayResultListener
{
    PopUpMenu popMenu;
    /**
     * Tracks the current orientation. initWidget and onConfigurationChanged set it, and
     * onMenuClick reads it to choose how the popup menu drops down.
     */
    private static boolean                    landSpace       = false;
    /**
     * Static so the static helpers and other classes can reach the page. Each initWidget reassigns
     * it, so it points at the view of the newest instance.
     */
    static WebLayout webLayout;
    BlockWidget                     blockView;
    /**
     * Pending file-chooser callback that takes a single Uri. onActivityResult answers it once and
     * then sets it to null.
     */
    public static ValueCallback<Uri>  mUploadMessage  = null;
    /**
     * Pending file-chooser callback that takes an array of Uris on API 21 and later.
     * onActivityResultAboveL answers it once and then sets it to null.
     */
    public static ValueCallback<Uri[]>  mUploadMessage2  = null;
    /**
     * Set to true only when the handler from setBackUrl steps back in web history. It is set to
     * false when that handler redirects or closes the page.
     */
    public static boolean backLog;
    /**
     * initWidget and every onResume set this back to true.
     */
    public static boolean needRedirect    = true;
    /**
     * The share buttons clear this before handing off to WeChat or Weibo, so coming back does not
     * refresh the page in onResume. onDestroy sets it back to true.
     */
    public static boolean needRefresh    = true;
    /**
     * initWidget applies this with setRequestedOrientation. The landscape and portrait values also
     * choose the title bar layout there.
     */
    public static int               activityOrient  = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    /**
     * These four values are the Handler message codes: 1 is an animation tick, 2 is a redirect, 3
     * is a VPN login and 4 is a ticket list.
     */
    private static final int LOADING_REFRESH = 1;
    private static final int INSIDE_NET = 2;
    private static final int OUTSIDE_NET = 3;
    private static final int CAS_URL = 4;
    /**
     * Holds the "url" extra from the starting intent. onResume refreshes the page only while this
     * is non-null.
     */
    private static String url;
    private static String checkUrl;
    /**
     * Stored by setBackJs and read later by the back handler that setBackUrl installs.
     */
    private static String   backJs;
    private static Bitmap                screenShotBmp;
    static private int screenWidth;
    static private int screenHeight;

    private static String[] PERMISSIONS_STORAGE = new String[]{//申请权限
            Manifest.permission.READ_EXTERNAL_STORAGE,       //读入存储卡的权限
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Request code passed with the storage permission request. onRequestPermissionsResult only
     * forwards the result to super.
     */
    private static int REQUEST_PERMISSION_CODE = 1;


    /**
     * Null whenever no animation thread is running. StartLoadThread and StopLoadThread keep at
     * most one thread alive at a time.
     */
    private LoadThread              m_hLoadThread   = null;

    /**
     * Chooses what the share buttons send. When false they send the image in share_img; when true
     * they send the current page link.
     */
    public static boolean shareLink = false;
    public static boolean needScan = false;

    @BindView(id = R.id.browse_root) RelativeLayout ll;
    @BindView(click = true, id = R.id.titlebar) RelativeLayout titleLayout;
    FrameLayout frameLayout;
    UploadLayout    uploadLayout;

    PhotoView       photoView;
    PhotoViewUp     photoView1;

    public static RelativeLayout titlebar;

    static @BindView(click = true, id = R.id.error_layout)
    EmptyLayout mErrorLayout;
    @BindView(click = true, id = R.id.tv_url) public static TextView tv_url;
    static @BindView(id = R.id.pageerrLayout)RelativeLayout pagerLayout;
    static @BindView(id = R.id.txt1_error_layout)TextView txt1;
    static @BindView(id = R.id.txt2_error_layout)TextView txt2;
    @BindView(id = R.id.rl_share) public static RelativeLayout rl_share;
    static @BindView(click = true, id=R.id.rl_msg)RelativeLayout rl_msg;
    static @BindView(click = true, id=R.id.rl_wx)RelativeLayout rl_wx;
    static @BindView(click = true, id=R.id.rl_wx_friend)RelativeLayout rl_wx_friend;
    static @BindView(click = true, id=R.id.rl_weibo)RelativeLayout rl_weibo;
    @BindView(id = R.id.share_img) public static ImageView share_img;
    @BindView(id = R.id.landspace_share_img) public static ImageView landspace_share_img;
    @BindView(id = R.id.rl_top) public static RelativeLayout rl_top;
    static @BindView(click = true, id = R.id.cancle_tv)TextView cancle_tv;
    @BindView(click = true,id = R.id.rl_popup) public static RelativeLayout rl_popup;
    @BindView(click = true, id = R.id.rl_copy_link)public static RelativeLayout rl_copy_link;
    private static Uri                      uri          = null;   //网页截屏图片的保存地址
    /**
     * Share thumbnails are scaled to 150 by 150 pixels, whatever the aspect ratio of the source
     * image.
     */
    private static final int THUMB_SIZE = 150;
    /**
     * Used as req.scene only by the rl_wx button. The rl_wx_friend button always uses the timeline
     * scene instead.
     */
    static private int mTargetScene = 0;                        //分享场景（到微信好友还是微信朋友圈），默认是微信好友
    private WbShareHandler shareHandler;
    private SsoHandler mSsoHandler;
    private static IWXAPI api;
    /**
     * Holds the "menuList" extra. When it is non-null, initWidget adds its custom items to the
     * popup menu.
     */
    private String menuList = null;
    /**
     * When non-null, onBackClick delegates to this handler instead of closing the activity.
     * setClickHandle replaces it.
     */
    ClickHandler    handle;

    /**
     * Built with the activity, so its messages are handled on the thread that created the
     * activity. That includes the ticks LoadThread sends from its background thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case LOADING_REFRESH: // 正在等待接口数据返回
                    // Each tick adds 3 to the radius. At one tick per 16 ms that is about 187
                    // units per second, and invalidate redraws the widget with the new radius.
                    blockView.currentRadius += 3f;
                    blockView.invalidate();
                    break;
                case INSIDE_NET:
                    // For a redirect message, msg.obj carries the target URL as a String.
                    String redirectUrl = (String) msg.obj;
                    WebController.redirect(redirectUrl);
                    break;
                case OUTSIDE_NET:
                    // For a VPN-login message, msg.obj carries the check URL as a String.
                    String checkUrl = (String) msg.obj;
                    WebController.loginVpn(checkUrl);
                    break;
                case CAS_URL:
                    JSONArray jsonArray = null;
                    try {
                        // msg.obj is a JSON array string. Each entry whose "result" is the string
                        // "true" causes a redirect to its service with the ticket appended. For
                        // example, service S and token T give "S?ticket=T&service=S". A missing
                        // key or bad JSON throws, which stops the loop at that entry.
                        jsonArray = new JSONArray((String) msg.obj);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            if (jsonArray.getJSONObject(i).getString("result").equals("true")) {
                                jsonArray.getJSONObject(i).getString("username");
                                String ticket = jsonArray.getJSONObject(i).getString("token");
                                String service = jsonArray.getJSONObject(i).getString("service");
                                WebController.redirect(service + "?ticket="+ticket +"&service="+service);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler's own handleMessage run too. That method is not
            // overridden here, so nothing more happens.
            return false;
        }
    });


    @Override
    public void setRootView()
    {
        setContentView(R.layout.layout_browse);
        // Installs the Weibo SDK with an app key, a redirect address and a list of permission
        // scopes. initWidget then builds its share and SSO handlers.
        WbSdk.install(this,new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write"));

    }

    @Override
    public void initWidget()
    {

        super.initWidget();
        // The share handler is registered here, and onNewIntent later feeds the Weibo result
        // intent back through it.
        shareHandler = new WbShareHandler(BrowserActivity.this);
        shareHandler.registerApp();
        mSsoHandler = new SsoHandler(BrowserActivity.this);

        frameLayout = (FrameLayout)findViewById(R.id.main_content);
        webLayout = (WebLayout)findViewById(R.id.web_layout);
        uploadLayout = (UploadLayout) findViewById(R.id.browse_upload_layout);

        // The two photo views get zero-size layout params, so they take no space on screen.
        // showPhotoMenu and showPhotoMenuUpload only use them to open context menus.
        photoView = new PhotoView(this);
        photoView.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
        photoView1 = new PhotoViewUp(this);
        photoView1.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
        blockView = new BlockWidget(aty);

        frameLayout.addView(photoView);
        frameLayout.addView(photoView1);
        frameLayout.addView(blockView);

        // The block animation view starts hidden, even though LoadThread keeps growing its radius
        // from here until onDestroy stops the thread.
        blockView.setVisibility(View.GONE);
        ImageView btn_close = (ImageView) findViewById(R.id.titlebar_img_close);
        btn_close.setVisibility(View.VISIBLE);
        // The close icon in the title bar always finishes the activity with a slide-out animation,
        // ignoring any custom back handler.
        btn_close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BrowserActivity.this.finish();
                BrowserActivity.this.overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
            }
        });
        titlebar = (RelativeLayout) findViewById(R.id.titlebar);


        // Starts the animation thread. StartLoadThread does nothing if a thread is already
        // running.
        StartLoadThread();
        popMenu = new PopUpMenu(aty);
        needRedirect = true;
        rl_msg.setOnClickListener(this);
        rl_wx.setOnClickListener(this);
        rl_wx_friend.setOnClickListener(this);
        rl_weibo.setOnClickListener(this);
        cancle_tv.setOnClickListener(this);
        rl_top.setOnClickListener(this);
        rl_popup.setOnClickListener(this);
        tv_url.setOnClickListener(this);
        rl_copy_link.setOnClickListener(this);
        WebController.addJavaScriptInterface();

        setRequestedOrientation(activityOrient);
        // The in-app message share button is shown only when a non-empty share password is stored.
        String password = CommonUtils.getSharePassword(MerpApplication.getContext());
        if(password != null && !password.equals("")){
            rl_msg.setVisibility(View.VISIBLE);
        }else{
            rl_msg.setVisibility(View.GONE);
        }
        // In landscape the title bar height is set to one twelfth of the screen height, and the
        // content is pushed down by the same amount. For example, a display 1080 pixels high gives
        // a 90-pixel title bar and a 90-pixel top margin.
        if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
            landSpace = true;
            WindowManager wm = getWindowManager();
            Display display = wm.getDefaultDisplay();
            int screenHeight = display.getHeight();
            RelativeLayout.LayoutParams relativelayout = (RelativeLayout.LayoutParams)titlebar.getLayoutParams();
            RelativeLayout.LayoutParams framelayout = (RelativeLayout.LayoutParams)frameLayout.getLayoutParams();
            relativelayout.height = screenHeight /12;
            framelayout.setMargins(0, screenHeight /12, 0, 0);
            share_img.setVisibility(View.GONE);
            landspace_share_img.setVisibility(View.VISIBLE);
        }else if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
            landSpace = false;
            share_img.setVisibility(View.VISIBLE);
            landspace_share_img.setVisibility(View.GONE);
        }
        Intent intent = getIntent();
        // getExtras is used without a null check, so the starting intent must carry extras.
        menuList = intent.getExtras().getString("menuList");
        url = intent.getExtras().getString("url");
        if(menuList != null) {
            PopUpController.addCustomElements(menuList, this);
        }

        if(intent!=null&&intent.hasExtra("url")){
            WebController.redirect(url);
            // A URL ending in "cloudShare" clears the chat target user name.
            if(url.endsWith("cloudShare")){
                ChatActivity.setToChatUserName(null);
            }
        }
        // Registers for pay results. payResult loads the callback URL, and onDestroy releases the
        // helper.
        PayHelper.getInstance().addPayResultListener(this);
        //运行时申请存储卡读写权限
        reqPermission();
    }

    /**
     * Runs only on API levels above 21. It asks for both storage permissions when either one is
     * missing. Denial is not handled beyond the super call in onRequestPermissionsResult.
     */
    private void reqPermission() {
        if(Build.VERSION.SDK_INT > 21){
            if (ActivityCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,PERMISSIONS_STORAGE,REQUEST_PERMISSION_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    /**
     * In landscape the content fills the whole screen and the title bar is hidden. In portrait the
     * title bar returns, and the content height is the screen height minus title_topmargin.
     */
    public void changeLayout(int orientation) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeigh = dm.heightPixels;
        if(orientation==Configuration.ORIENTATION_LANDSCAPE){
            frameLayout.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenHeigh));
            titleLayout.setVisibility(View.GONE);
        } else if(orientation==Configuration.ORIENTATION_PORTRAIT) {
            titleLayout.setVisibility(View.VISIBLE);
            frameLayout.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenHeigh - getResources().getDimensionPixelSize(R.dimen.title_topmargin)));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // ActivitySwitcher sees every result first. The file chooser is handled next, and the
        // Weibo SSO callback last.
        ActivitySwitcher.handleResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == WebLayout.FILECHOOSER_RESULTCODE) {
            // With no pending chooser callback, the method returns here. That return also skips
            // forwarding to mSsoHandler below.
            if(mUploadMessage == null && mUploadMessage2 == null)
                return;
            Uri result = null;
            if (data != null && resultCode == RESULT_OK) {
                result = data.getData();
            }
            // A cancelled or empty pick answers the single-Uri callback with null, clears it and
            // returns.
            if(result == null)
            {
                if(mUploadMessage != null)
                {
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                    return;
                }
            }
            // On API 21 and later, the array callback is answered in onActivityResultAboveL.
            // mUploadMessage is cleared afterwards on either path.
            if (Build.VERSION.SDK_INT >= 21)
                onActivityResultAboveL(requestCode, resultCode, data);
            else
                mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }

        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onActivityResultAboveL(int requestCode, int resultCode, Intent intent)
    {
        // Only the file chooser's request code is answered here, and only while a multi-file callback is
        // pending.
        if (requestCode != WebLayout.FILECHOOSER_RESULTCODE || mUploadMessage2 == null)
            return;
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK && intent != null) {
            String dataString = intent.getDataString();
            // A multi-select pick arrives as ClipData. Each item fills one slot of the result
            // array in pick order.
            ClipData clipData = intent.getClipData();
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    results[i] = item.getUri();
                }
            }
            // When the intent also has a data string, the array is replaced by that single Uri.
            if (dataString != null) {
                results = new Uri[]{Uri.parse(dataString)};
            }
        }
        // results stays null when the user cancelled or no intent came back. The callback then
        // receives null and is cleared.
        mUploadMessage2.onReceiveValue(results);
        mUploadMessage2 = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The Weibo client returns its share result through a new intent. doResultIntent passes it
        // on to the onWbShare callbacks of this activity.
        shareHandler.doResultIntent(intent, this);
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        if(needRedirect && needRefresh){

        }
        // The page is refreshed only when no share hand-off cleared needRefresh, needScan is set
        // and a URL was loaded.
        if(needRefresh&& needScan && url!=null){
            WebController.refresh();
        }
        needRedirect = true;
        // Marks the resume for the lock controller, and shows the lock screen unless it is already
        // showing.
        LockController.markResume();
        if(!LockController.isLocking())
            LockController.showLock();
        // When a WeChat payment was started, its result is fetched from the stored callback URL in
        // WX_PAY mode. The listener then reports it through payResult.
        if(PayHelper.getInstance().isBeginWXPay()){
            PayHelper.getInstance().loadPayResult(null,PayHelper.getInstance().getWXCallBackUrl(),
                    PayHelper.WX_PAY);
        }
    }

    /**
     * A custom back handler takes over when one is set. Otherwise the keyboard is hidden, the
     * progress bar is hidden and the activity closes with a slide-out animation.
     */
    @Override
    protected void onBackClick()
    {
        super.onBackClick();
        if(handle!= null){
            handle.handle();
        }
        else{
            InputMethodManager imm = (InputMethodManager)MerpApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = aty.getCurrentFocus();
            if (view != null ) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            webLayout.setProgressBarVisibility(false);
            finish();
            overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
        }
    }


    @Override
    public void widgetClick(View v)
    {
        super.widgetClick(v);
        switch (v.getId())
        {
            case R.id.tv_url:
                copyUrl();
                break;
            case R.id.rl_msg:
                // Starts RecentMessageActivity from the top activity and then finishes that top
                // activity. Screenshot mode passes "share" as true together with the saved uri.
                // Link mode passes the page URL as "shareLink" and "share" as false. Both pass
                // "forward_msg_id" as "-1".
                Activity activity = AppManager.create().topActivity();
                Intent intent = new Intent(activity, RecentMessageActivity.class);
                if(!shareLink){
                    RecentMessageActivity recentMsg = new RecentMessageActivity();
                    recentMsg.setUri(uri);
                    intent.putExtra("forward_msg_id", "-1");
                    intent.putExtra("share",true);
                }else {
                    RecentMessageActivity recentMsg = new RecentMessageActivity();
                    recentMsg.setUri(null);
                    intent.putExtra("forward_msg_id", "-1");
                    intent.putExtra("shareLink", webLayout.curUrl);
                    intent.putExtra("share", false);
                }
                activity.startActivity(intent);
                activity.finish();
                break;
            case R.id.rl_wx:
                if (!CommonUtils.isWeChatPkgInstalled()) {
                    ToastUtils.show(MerpApplication.getContext(), "未检测到微信客户端");
                    break;
                } else {
                    // Clearing needRefresh keeps onResume from reloading the page when the user
                    // returns from WeChat.
                    needRefresh = false;
                    if (!shareLink) {
                        // share_img must hold a BitmapDrawable. Otherwise this cast throws, and a
                        // null bitmap sends nothing.
                        Bitmap bitmap = ((BitmapDrawable) share_img.getDrawable()).getBitmap();
                        if (bitmap != null) {
                            api = WXAPIFactory.createWXAPI(AppManager.create().topActivity(), "YOUR_WECHAT_APP_ID");
                            WXImageObject imgObj = new WXImageObject(bitmap);
                            WXMediaMessage msg = new WXMediaMessage();
                            msg.mediaObject = imgObj;
                            Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
                            msg.thumbData = CommonUtils.bmpToByteArray(thumbBmp, true);
                            SendMessageToWX.Req req = new SendMessageToWX.Req();
                            // Transaction ids are the type followed by the current milliseconds,
                            // so two requests made in the same millisecond share an id.
                            req.transaction = buildTransaction("img");
                            req.message = msg;
                            req.scene = mTargetScene;
                            api.sendReq(req);
                        }
                        break;
                    } else {
                        api = WXAPIFactory.createWXAPI(AppManager.create().topActivity(), "YOUR_WECHAT_APP_ID");
                        WXWebpageObject webpage = new WXWebpageObject();
                        // Link mode shares the page URL, with the title bar text as both title and
                        // description and the share logo as the 150-pixel thumbnail.
                        webpage.webpageUrl = webLayout.getUrl();
                        WXMediaMessage msg = new WXMediaMessage(webpage);
                        msg.title = mTvTitle.getText().toString();
                        msg.description = mTvTitle.getText().toString();
                        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.share_logo);
                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                        // The decoded logo is recycled once its scaled copy exists. The scaled
                        // copy is what gets serialised into thumbData.
                        bmp.recycle();
                        msg.thumbData = CommonUtils.bmpToByteArray(thumbBmp, true);
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = buildTransaction("webpage");
                        req.message = msg;
                        req.scene = mTargetScene;
                        api.sendReq(req);
                    }
                }
                break;
            case R.id.rl_wx_friend:
                if (!CommonUtils.isWeChatPkgInstalled()) {
                    ToastUtils.show(MerpApplication.getContext(), "未检测到微信客户端");
                    break;
                } else {
                    needRefresh = false;
                    if (!shareLink) {
                        Bitmap bitmap = ((BitmapDrawable) share_img.getDrawable()).getBitmap();
                        if (bitmap != null) {
                            api = WXAPIFactory.createWXAPI(AppManager.create().topActivity(), "YOUR_WECHAT_APP_ID");
                            WXImageObject imgObj = new WXImageObject(bitmap);
                            WXMediaMessage msg = new WXMediaMessage();
                            msg.mediaObject = imgObj;
                            Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
                            msg.thumbData = CommonUtils.bmpToByteArray(thumbBmp, true);
                            SendMessageToWX.Req req = new SendMessageToWX.Req();
                            req.transaction = buildTransaction("img");
                            req.message = msg;
                            // This button always posts to the WeChat timeline. In link mode it
                            // sends an empty description.
                            req.scene = SendMessageToWX.Req.WXSceneTimeline;
                            api.sendReq(req);
                        }
                        break;
                    } else {
                        api = WXAPIFactory.createWXAPI(AppManager.create().topActivity(), "YOUR_WECHAT_APP_ID");
                        WXWebpageObject webpage = new WXWebpageObject();
                        webpage.webpageUrl = webLayout.getUrl();
                        WXMediaMessage msg = new WXMediaMessage(webpage);
                        msg.title = mTvTitle.getText().toString();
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
                }
                break;
            case R.id.rl_weibo:
                // Weibo uses its own install check. Image mode wraps the share_img bitmap, and
                // link mode sends the webpage object built by getWebpageObj.
                if (!CommonUtils.isPkgInstalled()) {
                    ToastUtils.show(MerpApplication.getContext(), "未检测到微博客户端");
                    break;
                } else {
                    needRefresh = false;
                    if (!shareLink) {
                        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
                        Bitmap bitmap = ((BitmapDrawable) share_img.getDrawable()).getBitmap();
                        weiboMessage.imageObject = getImageObj(bitmap);
                        shareHandler.shareMessage(weiboMessage, false);
                        break;
                    } else {
                        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
                        weiboMessage.mediaObject = getWebpageObj();
                        shareHandler.shareMessage(weiboMessage, false);
                    }
                }
                break;
            case R.id.cancle_tv:
                // Cancel hides the whole share overlay and the screenshot preview.
                rl_top.setVisibility(View.GONE);
                share_img.setVisibility(View.GONE);
                rl_share.setVisibility(View.GONE);
                break;
            case R.id.rl_popup:
                rl_popup.setVisibility(View.GONE);
                break;
            case R.id.rl_copy_link:
                // The copy-link button works only in link mode. It puts the current page URL on
                // the clipboard and shows a toast.
                if(shareLink){
                    ClipboardManager clip = (ClipboardManager) MerpApplication.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    StringBuffer str = new StringBuffer();
                    str.append(webLayout.curUrl);
                    clip.setText(str);
                    ToastUtils.show(MerpApplication.getContext(), "已复制链接");
                }
                break;
        }
    }

    private void copyUrl() {
        // Copies the current page URL to the clipboard through the old text ClipboardManager, then
        // confirms with a toast.
        ClipboardManager clip = (ClipboardManager) MerpApplication.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        StringBuffer str = new StringBuffer();
        str.append(webLayout.curUrl);
        clip.setText(str);
        ToastUtils.show(MerpApplication.getContext(), "已复制链接");
    }

    private ImageObject getImageObj(Bitmap bitmap) {
        ImageObject imageObject = new ImageObject();
        imageObject.setImageObject(bitmap);
        return imageObject;
    }

    /**
     * 创建多媒体（网页）消息对象。
     *
     * @return 多媒体（网页）消息对象。
     */
    private WebpageObject getWebpageObj() {
        // Each call makes a new GUID for identify. The trimmed page title fills the title,
        // description and default text, and the action URL is the current page.
        WebpageObject mediaObject = new WebpageObject();
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = getPageTitle();
        mediaObject.description = getPageTitle();
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.share_logo);
        mediaObject.setThumbImage(bitmap);
        mediaObject.actionUrl = webLayout.curUrl;
        mediaObject.defaultText = getPageTitle();
        return mediaObject;
    }

    /**
     * 显示当前页面链接
     */
    public static void showUrl(){
        // Static and uses static views, so it shows the URL of whichever page was bound last.
        tv_url.setText(webLayout.getUrl());
        tv_url.setVisibility(View.VISIBLE);
    }

    private static String buildTransaction(final String type) {
        // For example, type "img" at millisecond 12345 gives "img12345". A null type gives only
        // the digits.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * 截取当前Activity, 无状态栏
     */

    public static Bitmap shotActivityNoBar() {
        // Returns null when no BrowserActivity is open. Otherwise it crops the status bar off the
        // top of the drawing cache. For example, a 1080 by 1920 display with a 72-pixel status bar
        // yields a 1080 by 1848 bitmap taken from y = 72.
        Activity  activity = AppManager.create().findActivity(BrowserActivity.class);
        Bitmap bitmap = null;
        if (activity!= null) {
            // 获取windows中最顶层的view
            View view = activity.getWindow().getDecorView();
            view.buildDrawingCache();
            // 获取状态栏高度
            Rect rect = new Rect();
            view.getWindowVisibleDisplayFrame(rect);
            int statusBarHeights = rect.top;
            Display display = activity.getWindowManager().getDefaultDisplay();
            // 获取屏幕宽和高
            int widths = display.getWidth();
            int heights = display.getHeight();
            // 允许当前窗口保存缓存信息
            view.setDrawingCacheEnabled(true);
            // 去掉状态栏
             bitmap = Bitmap.createBitmap(view.getDrawingCache(), 0,
                    statusBarHeights, widths, heights - statusBarHeights);

            // 销毁缓存信息
            view.destroyDrawingCache();
        }
        return bitmap;
    }
    /**
     *  保存bitmap
     * @param bitmap
     * @return
     */
    public boolean saveBitmap(Bitmap bitmap) {
        boolean isSuccess = false;
        try {
            // Screenshots go under a fixed folder on external storage. The folder is created on
            // first use, and each file is named from the current milliseconds.
            String storePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ExampleApp/Screenshots";
            File appDir = new File(storePath);
            if (!appDir.exists()) {
                appDir.mkdirs();
            }
            String fileName = "Screenshot_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
            File file = new File(appDir, fileName);
            // If a file with that name already exists, the method reports success without writing
            // anything.
            if(file.exists()){
                return true;
            }
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            try {
                // Writes the image as JPEG at quality 80. The finally block closes the stream even
                // when compress or flush throws.
                isSuccess = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.flush();
            } finally {
                fos.close();
            }
            // The saved file becomes the static uri that the message-share button passes on. The
            // media scanner broadcast then makes the file show up in the gallery.
            uri = Uri.fromFile(file);
            RecentMessageActivity recentMsg = new RecentMessageActivity();
            recentMsg.setUri(uri);
            // 通知系统相册刷新
            Activity activity = AppManager.create().topActivity();
            activity.sendBroadcast( new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        } catch (Exception e) {
            isSuccess = false;
        }
        return isSuccess;
    }

    @Override
    protected void onMenuClick() {
        super.onMenuClick();
        // The menu opens only after the page has finished loading. Default items are added when
        // the list is empty or reading it throws, and the drop-down style depends on landSpace.
        if(WebLayout.pageFinish){
            try{
                if(PopUpController.itemList.size() <= 0){
                    PopUpController.addDefaultElements();
                }
            }catch(Exception e){
                PopUpController.addDefaultElements();
            }
            if(landSpace){
                popMenu.refreshPopUpItem();
                popMenu.showAsDropDown(findViewById(R.id.titlebar_img_menu), true);
            }else {
                popMenu.refreshPopUpItem();
                popMenu.showAsDropDown(findViewById(R.id.titlebar_img_menu), false);
            }
        }

    }

    public void showPhotoMenu()
    {
        photoView.showContextMenu();
    }

    public void showPhotoMenuUpload()
    {
        photoView1.showContextMenu();
    }

    /**
     * Finds the title view again on each call and stores it in mTvTitle. The share code and
     * getPageTitle read it from there.
     */
    public void setPageTitle(String text)
    {
        mTvTitle = ((TextView) findViewById(R.id.titlebar_text_title));
        mTvTitle.setText(text);
    }

    public String getPageTitle()
    {
        // Needs mTvTitle to be set, and trims the title text before returning it.
        return mTvTitle.getText().toString().trim();
    }

    public void setBackUrl(final String backUrl){
        // Installs a back handler. With a backUrl it redirects there, after finishing first when
        // the URL ends in "serviceAccount/slist" and there is no history. With no backUrl it steps
        // back in history, or closes the activity when there is none.
        setClickHandle(new ClickHandler() {
            @Override
            public void handle() {
                if (backUrl != null) {
                    backLog = false;
                    if(backUrl.endsWith("serviceAccount/slist") &&!webLayout.canGoBack()){
                        finish();
                        overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
                    }
                    WebController.redirect(backUrl);
                } else {
                    // While there is history, backLog is set. A fixed payment host prefix, or a
                    // backJs of "building_guids", finishes the activity before WebController.back
                    // runs.
                    if (webLayout.canGoBack()) {
                        //设置backLog标记，为了记录是否返回到上一页面。
                        backLog = true;
                        if(WebLayout.curUrl.startsWith("https://mclient.alipay.com")){
                            finish();
                            overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
                        }else if(backJs != null){
                            if(backJs.equals("building_guids")){
                                finish();
                                overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
                            }
                        }
                        Log.e("backUrl1", BrowserActivity.getWebView().getUrl());
                        WebController.back();
                    }else{
                        // With no history left, this branch closes the same way onBackClick does:
                        // keyboard hidden, progress bar hidden, slide-out animation.
                        backLog = false;
                        InputMethodManager imm = (InputMethodManager)MerpApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        View view = aty.getCurrentFocus();
                        if (view != null ) {
                            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                        webLayout.setProgressBarVisibility(false);
                        finish();
                        overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
                    }
                }
            }
        });
    }

    public void setBackJs(final String js){
        // backJs keeps the name for the setBackUrl handler. The new handler calls the function by
        // name on back, so "goBack" runs "goBack();". A null js makes back do nothing, and
        // "building_guids" finishes the activity first.
        backJs = js;
        setClickHandle(new ClickHandler() {
            @Override
            public void handle() {
                if(js != null)
                {
                    if(js.equals("building_guids")){
                        finish();
                        overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
                    }
                    WebController.execJavaScript(js + "();");
                }
            }
        });
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Teardown order: reset needRefresh, stop the animation thread and wait for it to end,
        // stop the lock counter, destroy the web layout, then release the pay helper.
        needRefresh = true;
        StopLoadThread();
        if(LockWidget.getInstance() != null)
            LockWidget.getInstance().StopCountThread();
        if(webLayout!=null){
            webLayout.destroy();
        }
        PayHelper.getInstance().releaseHelper();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        WindowManager wm = this.getWindowManager();
        Display display = wm.getDefaultDisplay();
        // The new screen size is stored in the static fields before the title bar and content
        // margins are recomputed.
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        titlebar = (RelativeLayout) findViewById(R.id.titlebar);
        RelativeLayout.LayoutParams relativelayout = (RelativeLayout.LayoutParams)titlebar.getLayoutParams();
        RelativeLayout.LayoutParams framelayout = (RelativeLayout.LayoutParams)frameLayout.getLayoutParams();
        // The popup overlay is always hidden when the orientation changes.
        rl_popup.setVisibility(View.GONE);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                landSpace = false;
                // In portrait the title bar height is title_topmargin, and the content top margin
                // equals that height.
                relativelayout.height = getResources().getDimensionPixelSize(R.dimen.title_topmargin);
                framelayout.setMargins(0, relativelayout.height, 0, 0);
                if(WebLayout.pageFinish && rl_popup.getVisibility()==View.VISIBLE){
                    rl_popup.setVisibility(View.GONE);
                    popMenu.dismiss();
                }
                share_img.setVisibility(View.VISIBLE);
                landspace_share_img.setVisibility(View.GONE);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                //横屏
                landSpace = true;
                // In landscape the title bar height and the content margin are both one twelfth of
                // the screen height, and the progress bar is hidden.
                relativelayout.height = screenHeight /12;
                framelayout.setMargins(0, screenHeight /12, 0, 0);
                webLayout.setProgressBarVisibility(false);
                if(WebLayout.pageFinish && rl_popup.getVisibility()==View.VISIBLE){
                    rl_popup.setVisibility(View.GONE);
                    popMenu.dismiss();
                }
                share_img.setVisibility(View.GONE);
                landspace_share_img.setVisibility(View.VISIBLE);
                break;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        // The back key first closes the share overlay, then the popup, and only then runs
        // onBackClick. It always returns true, so the key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(rl_top.getVisibility()==View.VISIBLE){
                rl_top.setVisibility(View.GONE);
            }else if(rl_popup.getVisibility()==View.VISIBLE){
                rl_popup.setVisibility(View.GONE);
            }else {
                onBackClick();
            }

        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }
    /**
     * 控制加载等待提示的显示与隐藏
     */
    public void setBlockState(boolean bShow , String blockTxt){
        // With a block view, a true bShow shows "loading" through mErrorLayout with error type 2,
        // and false dismisses it. When blockView is null, true does nothing.
        if (bShow || blockView == null) {
            if(blockView != null){
                mErrorLayout.changeText("正在加载...");
                mErrorLayout.setErrorType(2);
            }
        }else{
            mErrorLayout.dismiss();
        }
    }

    /**
     * These methods forward straight to the web layout. loadUrl with addHeader sends the extra
     * request headers along with the request.
     */
    public void postUrl(String url, byte[] buffer)
    {
        webLayout.postUrl(url, buffer);
    }

    public void loadUrl(String url , Map<String,String> addHeader)
    {
        webLayout.loadUrl(url, addHeader);
    }

    public void loadUrl(String url)
    {
        webLayout.loadUrl(url);
    }

    public void showUploadView(String groupId)
    {
        // The upload panel is filled for the given group before it is made visible. hideUploadView
        // removes the content and then hides the panel.
        uploadLayout.showView(groupId);
        uploadLayout.setVisibility(View.VISIBLE);
    }

    public void hideUploadView()
    {
        uploadLayout.removeView();
        uploadLayout.setVisibility(View.GONE);
    }

    public void stopProgress()
    {
        webLayout.stopProgress();
    }

    public void reload()
    {
        webLayout.reload();
    }

    public void goBack()
    {
        webLayout.goBack();
    }

    public WebBackForwardList copyBackForwardList() {
        return webLayout.copyBackForwardList();
    }

    /**
     * Forwards the bytes written and the total size for the upload with this id to the upload
     * panel.
     */
    public void updateProcess(String id, int written, int totalsize)
    {
        uploadLayout.updateProcess(id, written, totalsize);
    }

    public static WebLayout getWebView()
    {
        // Returns the static web layout, which is the one bound by the most recent initWidget.
        return webLayout;
    }

    /**
     * Holds only one handler at a time, so each call replaces the previous one that onBackClick
     * would run.
     */
    public void setClickHandle(ClickHandler handler)
    {
        handle = handler;
    }

    /**
     * Lets callers replace the back action of onBackClick with their own handle implementation.
     */
    public abstract static class ClickHandler
    {
        public abstract void handle();
    }

    @Override
    public void onWbShareSuccess() {
        try {
            // The success toast is skipped when the title starts with a fixed proxy address. If
            // reading the title throws, the toast is shown anyway.
            if(!mTvTitle.getText().toString().startsWith("https://proxy.example/")){
                ToastUtils.show(MerpApplication.getContext(), "分享成功");
            }
        }catch (Exception e){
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

    @Override
    public void payResult(MultiMap result,String callbackUrl,int payMode) {
        // Loads the callback URL in the page whatever the result map or pay mode.
        webLayout.loadUrl(callbackUrl);
    }


    /**
     * Waits 500 ms, then posts a LOADING_REFRESH tick every 16 ms, about 60 per second. An
     * interrupt during a sleep throws InterruptedException, and the isInterrupted check catches an
     * interrupt that lands between sleeps; either way run ends.
     */
    public class LoadThread extends Thread
    {
        @Override
        public void run()
        {
            try
            {
                sleep(500);
                while (!currentThread().isInterrupted()) {
                    sleep(16);
                    handler.obtainMessage(LOADING_REFRESH).sendToTarget();
                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a thread only when none is held, so repeated calls do not stack threads.
     */
    public void StartLoadThread(){
        if(m_hLoadThread==null){
            m_hLoadThread = new LoadThread();
            m_hLoadThread.start();
        }
    }

    public void StopLoadThread(){
        if(m_hLoadThread!=null){
            m_hLoadThread.interrupt();
            // Polls every 10 ms until the thread has terminated, so onDestroy blocks until run has
            // returned. Clearing the reference afterwards lets a later StartLoadThread create a
            // fresh thread.
            while(Thread.State.TERMINATED != m_hLoadThread.getState())
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            m_hLoadThread = null;
        }
    }

    public static void LoadError(String msg){
        //加载失败，则页面显示为错误提示页面，错误信息为msg
        Activity aty = AppManager.create().findActivity(BrowserActivity.class);
        if(aty==null){
            ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_GONE).sendToTarget();
        }
        else if(aty.getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
            ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_GONE).sendToTarget();
        }
        // Shows error type 1 with msg on the first line and an empty second line. Tapping the
        // error page reloads it through WebController.refresh.
        if(mErrorLayout!=null){
            mErrorLayout.setErrorType(1);
            txt1.setText(msg);
            txt2.setText("");
            pagerLayout.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WebController.refresh();
                        }
                    }
            );
        }
    }
}
