/*
 * Routes UI requests, identified by the codes below in msg.what, to whichever activity AppManager
 * reports as being on top. handleMessage reads each request's parameters from the message Bundle,
 * msg.obj or arg1/arg2, and then takes one of three actions: it calls into the top activity or its
 * current fragment, starts a new activity with a slide transition, or calls a static controller
 * such as WebController, FileManager or LockController. Other classes hold the shared state as
 * static flags, for example BrowserActivity.needRedirect and activityOrient. The single
 * materialDialog field is shared by both chat-file download flows. Callers reach the singleton
 * through getInstance and post messages to it, so each request runs in turn on the looper the
 * handler was bound to when it was created.
 */
package com.sina.merp.view.handler;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.com.sina.locallog.manager.LogEventsManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.activity.GroupDetailsActivity;
import com.easemob.chatuidemo.activity.ShowNormalFileActivity;
import com.easemob.chatuidemo.activity.VideoCallActivity;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.util.FileUtils;
import com.sina.merp.AppManager;
import com.sina.merp.Entrance;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.data.SimpleBackPage;
import com.sina.merp.factory.CacheFactory;
import com.sina.merp.filemanager.FileManager;
import com.sina.merp.flow.QRFilter;
import com.sina.merp.helper.LocationHelper;
import com.sina.merp.helper.PhoneOperationHelper;
import com.sina.merp.sub_activity.BindActivity;
import com.sina.merp.sub_activity.BrowserActivity;
import com.sina.merp.sub_activity.ChatDetailsActivity;
import com.sina.merp.sub_activity.DeptInfoActivity;
import com.sina.merp.sub_activity.PdfPreviewActivity;
import com.sina.merp.sub_activity.QRFilterActivity;
import com.sina.merp.sub_activity.RecentMessageActivity;
import com.sina.merp.sub_activity.SimpleBackActivity;
import com.sina.merp.sub_activity.SsoBrowserActivity;
import com.sina.merp.sub_activity.StartAppByWebviewActivity;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.video.SimpleVideoActivity;
import com.sina.merp.view.fragment.ApproveFragment;
import com.sina.merp.view.fragment.FilePreviewFragment;
import com.sina.merp.view.fragment.HomeFragment;
import com.sina.merp.view.fragment.MessageFragment;
import com.sina.merp.view.fragment.SettingFragment;
import com.sina.merp.view.fragment.TitleBarFragment;
import com.sina.merp.view.fragment.UpdateDialogFragment;
import com.sina.merp.view.fragment.bind.BindPhoneFragment;
import com.sina.merp.view.fragment.bind.ConfirmMailFragment;
import com.sina.merp.view.fragment.bind.ConfirmMsgFragment;
import com.sina.merp.view.fragment.bind.ConfirmStaticFragment;
import com.sina.merp.view.widget.common.PopUpMenu.PopUpController;
import com.sina.merp.view.widget.lock.LockController;
import com.sina.merp.view.widget.web.WebController;
import com.sina.vdun.internal.utils.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handler is built with the no-argument Handler constructor, so it is tied to the Looper of
 * whichever thread first calls getInstance. If that thread has no Looper, construction throws a
 * RuntimeException. Messages posted from any thread are then processed one at a time on that
 * looper thread.
 */
public class ViewHandler extends Handler {

	public static final int MSG_GET_LOCATION_TIME = 1000;

	/**
	 * These are values for msg.what. Each value in the list must stay distinct, because
	 * handleMessage switches on them and two case labels with the same value would not compile.
	 * The numbers need not be in order; CHANGE_APPR_NUM = 7 and OPEN_PHOTO_SELECTOR = 8 sit far
	 * down the list.
	 */
	public static final int CHANGE_LAYOUT = 1;

	/**
	 * Expects a Bundle string "title", which must be present because the handler calls equals on
	 * it.
	 */
	public static final int CHANGE_TITLE = 2;

	public static final int CHANGE_LEFT_SHOULDER_VISIBILITY = 11;

	public static final int REDIRECT_URL = 12;

	public static final int REFRESH_ALL = 13;

	public static final int SWITCH_THEME = 14;

	public static final int LOCK_START = 15;

	public static final int LOCK_END = 16;

	public static final int SHOW_SIDE_BAR = 17;

	public static final int HIDE_SIDE_BAR = 18;

	public static final int CHANGE_BACK_URL = 19;

	public static final int DEFINE_DROPDOWN_LIST = 20;

	public static final int OPERATION_CONTACT_INFO = 21;

	public static final int SETTING_VIEW_SHOW = 22;

	public static final int SETTING_VIEW_HIDE = 23;

	public static final int APPLICATION_VIEW_SHOW = 24;

	public static final int APPLICATION_VIEW_HIDE = 25;

	public static final int VIBRATE = 26;

	public static final int CHANGE_BACK_JS = 27;

	public static final int CHECK_CONTACT_INFO = 28;

	/**
	 * Expects msg.obj to be the URL String of the page to open in a new BrowserActivity. The same
	 * string also decides the screen orientation.
	 */
	public static final int WEB_VIEW_SHOW_WITHOUT_BOTTOM = 30;

	/**
	 * Expects a Bundle string "stepCallback" naming the JavaScript function that receives the
	 * location JSON.
	 */
	public static final int GET_CURRENT_LOCATION = 31;

	public static final int INIT_HOME_VIEW = 34;

	public static final int SHOW_QR_LOGIN = 32;

	public static final int REMOVE_QR_VIEW_SUCCESSED = 33;

	public static final int LAYOUT_LANDSCAPE = 39;

	public static final int LAYOUT_PORTIAL = 40;

	public static final int REDIRECT_URL_WITHOUT_PROXY = 38;

	public static final int ABOUT_APP_VIEW_SHOW = 41;

	public static final int CHANGE_APPR_NUM_ONLY = 42;

	public static final int CHANGE_IM_MSG_ONLY = 43;

	public static final int DESTROY_MAP_VIEW = 46;

	public static final int SHOW_MAP_VIEW = 45;

	/**
	 * msg.obj carries the group id String, which is passed both to the upload dialog and to
	 * BrowserActivity.showUploadView.
	 */
	public static final int FILE_TASK = 47;

	/**
	 * msg.obj carries a JSON String that must have non-empty "file_uid" and "origin_file_size".
	 * The keys "name", "MD5" and "file_attribute" are read when present.
	 */
	public static final int FILE_PREVIEW = 48;

	public static final int FILE_UPLOAD_TASK_CHANGE = 49;

	/**
	 * msg.obj must be the downloaded File. It is handed unchanged to whichever preview screen is
	 * on top.
	 */
	public static final int FILE_DOWNLOAD_SUCCESS = 50;

	public static final int FILE_DOWNLOAD_FAIL = 51;

	/**
	 * arg1 is the amount written so far and arg2 the total, both plain ints. msg.obj is not read
	 * for downloads.
	 */
	public static final int FILE_DOWNLOAD_PROGRESS_UPDATE = 52;

	/**
	 * Uses the same arg1/arg2 pair as download progress, plus msg.obj as the file id String passed
	 * to BrowserActivity.updateProcess.
	 */
	public static final int FILE_UPLOAD_PROGRESS_UPDATE = 53;

	public static final int FILE_UPLOAD_LAYOUT_HIDE = 54;

	public static final int CONTACT_VIEW_SHOW = 55;

	public static final int APPROVE_VIEW_SHOW = 56;

	/**
	 * The Bundle int "total" holds the approval count; a missing key reads as 0.
	 */
	public static final int CHANGE_APPR_NUM = 7;

	public static final int MESSAGE_VIEW_SHOW = 57;

	public static final int SEARCH_VIEW_SHOW = 58;

	public static final int REFRESH_MESSAGE_VIEW = 59;

	public static final int REFRESH_APPROVE_VIEW = 60;

	public static final int PHONE_MESSAGE_VIEW = 61;

	public static final int CLEAR_CACHE_ANIM = 62;

	public static final int ADD_CHAT_PEOPLE = 63;

	public static final int WEI_BO = 64;

	public static final int LAND_SCAPE = 65;

	public static final int DEPT_PEOPLE = 66;

	public static final int PHONE_CHECK_MESSAGE_VIEW = 67;

	public static final int PHONE_CHECK_STATIC_VIEW = 68;

	public static final int MAIL_MESSAGE_VIEW = 69;

	public static final int VIDEO_VIEW = 70;

	public static final int FILE_PREVIEW_COMMON = 71;

	public static final int CHAT_VIEW = 72;

	/**
	 * msg.obj must be a File already on local storage. Its path is passed on to either the open
	 * chat or the forwarding screen.
	 */
	public static final int RECENT_MESSAGE_VIEW = 73;

	public static final int FORWARD_FILE_DOWNLOAD = 74;

	/**
	 * Reads Bundle keys "remoteUrl", "secret", "fileName" and boolean "readOnly". "fileName" also
	 * names the local cache file, so it must not resolve outside the cache root.
	 */
	public static final int GROUP_FILE_DOWNLOAD = 75;

	/**
	 * Reads the same Bundle keys as GROUP_FILE_DOWNLOAD except "readOnly". The file is fetched
	 * into the cache if it is not already there and then offered for forwarding.
	 */
	public static final int GROUP_FILE_FORWARD = 76;

	public static final int MESSAGE_IM_VIEW_SHOW = 77;

	public static final int CLOSE_VIEW = 78;

	public static final int SHARE = 79;

	public static final int BROWSER_URL = 81;

	/**
	 * Reads Bundle keys "url" and "menuList"; both are copied into the BrowserActivity intent, and
	 * "url" also decides the orientation.
	 */
	public static final int BROWSER_URL_MEMU = 82;

	public static final int WH_FILE_DOWNLOAD = 80;

	public static final int OPEN_PHOTO_SELECTOR = 8;

	public static final int IM_VIDEO = 84;

	public static final int OPEN_PHOTO_SELECTOR_UPLOAD = 83;

	public static final int BLOCK_REFRESH = 4;

	/**
	 * msg.obj is the String shown on the blocking overlay; BLOCK_GONE needs no payload.
	 */
	public static final int BLOCK_VISIBLE = 5;

	public static final int BUTTON_ACTIVE = 3;

	public static final int BLOCK_GONE = 6;

	/**
	 * Reads Bundle keys "info", "download_url" and boolean "force", and passes them straight to
	 * UpdateDialogFragment.onNewInstance.
	 */
	public static final int OPEN_UPDATE_DIALOG = 9;

	public static final int OPEN_UPDATE_DOWNLOAD = 10;

	private static int lastStat = -1;

	/**
	 * Holds the most recently shown "downloading" dialog from either chat-file case. Each download
	 * callback dismisses whatever this field refers to at the moment it runs on the UI thread.
	 */
	private MaterialDialog materialDialog;

	/**
	 * Private, so every caller goes through getInstance and shares one handler and one
	 * materialDialog.
	 */
	private ViewHandler() {

	}

	/**
	 * Resolves a file name inside the cache root and refuses any name that would land outside it.
	 * Both paths are made canonical first, which collapses "." and ".." and follows symbolic
	 * links, before the prefix test. Example with root /c/cache: "a.pdf" becomes /c/cache/a.pdf
	 * and passes, while "../a.pdf" becomes /c/a.pdf and throws IOException. The two chat-file
	 * cases catch that exception and show their failure toast.
	 */
	private static File cacheFile(String fileName) throws IOException {
		File file = new File(CacheFactory.get().getFileCacheRoot(), fileName);
		// new File(root, "") names the root itself, and its canonical form is the reference the
		// candidate path is compared against.
		String rootPath = new File(CacheFactory.get().getFileCacheRoot(), "").getCanonicalPath();
		// The trailing separator stops a sibling directory from matching. Without it, root
		// /c/cache would accept /c/cache2/a.pdf, because that string starts with /c/cache.
		String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
		if (!file.getCanonicalPath().startsWith(prefix)) {
			throw new IOException("File name outside cache directory: " + fileName);
		}
		return file;
	}

	/**
	 * volatile lets the double-checked locking in getInstance publish a fully constructed handler
	 * to other threads.
	 */
	public static volatile ViewHandler instance = null;

	public static ViewHandler getInstance() {
		// The first check skips the lock once the instance exists. The second check, inside the
		// lock, stops two threads that both saw null from each creating a handler.
		if (instance == null) {
			synchronized (ViewHandler.class) {
				if (instance == null) {
					instance = new ViewHandler();
				}
			}
		}
		return instance;
	}

	/**
	 * Uses one switch over msg.what, and each case pulls its own payload. Most cases look up
	 * AppManager's top activity afresh on every message. Cases guarded by instanceof do nothing
	 * when another kind of screen is on top by the time the message is processed.
	 */
	@Override
	public void handleMessage(Message msg) {

		// Message.getData creates an empty Bundle when none was attached, so data is never null;
		// missing keys read as null strings, false or 0.
		Bundle data = msg.getData();
		Activity aty;
		Intent intent = null;
		// Codes with no case reach super.handleMessage directly. The preview cases that return
		// early after their JSON check leave handleMessage without reaching it.
		switch (msg.what) {
            case CHANGE_LAYOUT:

                break;
            case CHANGE_TITLE:
                String pageTitle = msg.getData().getString("title");
                Log.i("info", "title=" + pageTitle);
                aty = AppManager.create().topActivity();
                // The literal error-page title is filtered out, so that text never becomes the
                // heading. SsoBrowserActivity exposes its title view as a static field, while
                // BrowserActivity takes the title through setPageTitle.
                if (aty != null && !pageTitle.equals("404 Page Not Found")) {
                    if (aty instanceof SsoBrowserActivity) {
                        SsoBrowserActivity.titlebar_text_title.setText(pageTitle);
                    } else if (aty instanceof BrowserActivity) {
                        ((BrowserActivity) aty).setPageTitle(pageTitle);
                    }
                }
                break;
            case BLOCK_VISIBLE:
                // Only these three screen types implement setBlockState; with any other activity
                // on top, the request to show the overlay is dropped.
                aty = AppManager.create().topActivity();
                if (aty instanceof BrowserActivity) {
                    ((BrowserActivity) aty).setBlockState(true, (String) msg.obj);
                } else if (aty instanceof BindActivity) {
                    ((BindActivity) aty).setBlockState(true, (String) msg.obj);
                } else if (aty instanceof SimpleBackActivity) {
                    ((SimpleBackActivity) aty).setBlockState(true, (String) msg.obj);
                }
                break;
            case BLOCK_GONE:
                aty = AppManager.create().topActivity();
                // Hiding mirrors BLOCK_VISIBLE but passes an empty message string.
                if (aty instanceof BrowserActivity) {
                    ((BrowserActivity) aty).setBlockState(false, "");
                } else if (aty instanceof BindActivity) {
                    ((BindActivity) aty).setBlockState(false, "");
                } else if (aty instanceof SimpleBackActivity) {
                    ((SimpleBackActivity) aty).setBlockState(false, "");
                } else {
                    // 顶层不是浏览器时，仍关闭后台浏览器页面的遮罩
                    Activity browserAty = AppManager.create().findActivity(BrowserActivity.class);
                    if (browserAty != null) {
                        ((BrowserActivity) browserAty).setBlockState(false, "");
                    }
                }
                break;
            case CHANGE_LEFT_SHOULDER_VISIBILITY:
                data.getBoolean("show");
                break;
            case REDIRECT_URL:
                String url1 = data.getString("url");
                // Loads the Bundle "url" through WebController. No activity lookup happens in this
                // case.
                WebController.redirect(url1);
                break;
            case SWITCH_THEME:

                break;
            case LOCK_START:
                // LOCK_START and LOCK_END only forward to LockController's static methods.
                LockController.startLock();
                break;
            case LOCK_END:
                LockController.doFinishLock();
                break;

            case CHANGE_BACK_URL:
                // Stored only on a BrowserActivity that is on top; any other screen on top drops
                // the value.
                String backUrl = msg.getData().getString("url");
                aty = AppManager.create().topActivity();
                if (aty instanceof BrowserActivity) {
                    ((BrowserActivity) aty).setBackUrl(backUrl);
                }
                break;

            case DEFINE_DROPDOWN_LIST:
                String info = msg.getData().getString("info");
                // The Bundle "info" string and the current top activity are both handed to
                // PopUpController, which rebuilds the drop-down from that string.
                PopUpController.changeDropDownByString(info, AppManager.create()
                        .topActivity());
                break;
            case OPERATION_CONTACT_INFO:
                String personInfo = msg.getData().getString("personInfo");
                String callback = msg.getData().getString("stepCallback");
                // Contact work is delegated to PhoneOperationHelper, together with the name of the
                // JavaScript step callback.
                PhoneOperationHelper.getInstance().operateContactInfo(personInfo,
                        callback);
                break;
            case SETTING_VIEW_SHOW:
                // Clears any pending upload Uri, so a later FILE_TASK will not open the upload
                // dialog for a file picked on the page being left.
                FileManager.get().setUploadUri(null);
                aty = AppManager.create().topActivity();
                // Showing the settings view means closing the browser. Calling
                // overridePendingTransition right after finish makes the closing screen slide out
                // to the right, the mirror of how forward screens open.
                if (aty instanceof BrowserActivity) {
                    aty.finish();
                    aty.overridePendingTransition(
                            R.anim.in_from_left_normal,
                            R.anim.out_to_right_normal);
                }
                break;
            case SETTING_VIEW_HIDE:

                break;

            case APPLICATION_VIEW_SHOW:
                FileManager.get().setUploadUri(null);
                aty = AppManager.create().topActivity();
                // The application view can also replace a ChatActivity, which is finished the same
                // way as a browser.
                if (aty instanceof BrowserActivity
                        || aty instanceof ChatActivity) {
                    aty.finish();
                    aty.overridePendingTransition(
                            R.anim.in_from_left_normal,
                            R.anim.out_to_right_normal);
                }
                break;
            case APPLICATION_VIEW_HIDE:

                break;
            case VIBRATE:
                // getSystemService returns the system Vibrator, and the pulse lasts 200
                // milliseconds.
                Vibrator vibrator = (Vibrator) MerpApplication.getContext()
                        .getSystemService(Context.VIBRATOR_SERVICE);
                long time = 200;
                vibrator.vibrate(time);
                break;
            case CHANGE_BACK_JS:
                // Works like CHANGE_BACK_URL, but stores a script string on the top
                // BrowserActivity instead of a URL.
                String js = msg.getData().getString("js");
                aty = AppManager.create().topActivity();
                if (aty instanceof BrowserActivity) {
                    ((BrowserActivity) aty).setBackJs(js);
                }
                break;
            case CHECK_CONTACT_INFO:
                // Mirrors OPERATION_CONTACT_INFO, but calls checkContactInfo instead of
                // operateContactInfo.
                String personinfo = msg.getData().getString("personInfo");
                String stepCallback = msg.getData().getString("stepCallback");
                PhoneOperationHelper.getInstance().checkContactInfo(personinfo,
                        stepCallback);
                break;
            case WEB_VIEW_SHOW_WITHOUT_BOTTOM:
                String str1;
                str1 = "";
                aty = AppManager.create().topActivity();
                // When the SSO browser is on top, the Entrance activity found in AppManager's
                // stack becomes the one that launches the new browser.
                if (aty instanceof SsoBrowserActivity) {
                    aty = AppManager.create().findActivity(Entrance.class);
                }
                intent = new Intent(aty, BrowserActivity.class);
                str1 = (String)msg.obj;
                intent.putExtra("url", str1);
                // Worked examples: ".../page?landscape=true" and any URL containing
                // "buildingGuides" give landscape, and ".../page?portrait=true" gives portrait.
                // ".../page?portrait=true&x=1" gives unspecified, because endsWith looks only at
                // the tail. The static activityOrient is written before startActivity, so it
                // already holds this value when the new BrowserActivity is created.
                if (str1.endsWith("landscape=true") || str1.contains("buildingGuides")) {
                    BrowserActivity.activityOrient = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else if (str1.endsWith("portrait=true")) {
                    BrowserActivity.activityOrient = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    BrowserActivity.activityOrient = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                }
                aty.startActivity(intent);
                // Forward navigation slides in from the right; cases that close a screen use the
                // mirrored pair of animations.
                aty.overridePendingTransition(R.anim.in_from_right_normal,
                        R.anim.out_to_left_normal);
                break;
            case GET_CURRENT_LOCATION:
                String nStepCallback = msg.getData().getString("stepCallback");
                // The coordinates and time are read from LocationHelper as they stand; this case
                // starts no new location request.
                double nLong = LocationHelper.getInstance().getLongitude();
                double nLati = LocationHelper.getInstance().getLatitude();
                String curtime = LocationHelper.getInstance().getCurTime();
                JSONObject jsonObj;
                String jsStr;
                try {
                    jsonObj = new JSONObject();
                    // JSONObject.put rejects NaN and infinite doubles with a JSONException. In
                    // that case the catch only prints the stack trace and the page's callback is
                    // never called.
                    jsonObj.put("Longitude", nLong);
                    jsonObj.put("Latitude", nLati);
                    jsonObj.put("CurTime", curtime);
                    jsStr = jsonObj.toString();
                    // Example: callback "onLoc" with 116.3, 39.9 and time "t" runs
                    // onLoc('{"Longitude":116.3,"Latitude":39.9,"CurTime":"t"}'). The JSON's
                    // double quotes sit inside a single-quoted JavaScript string literal that the
                    // callback receives as one argument.
                    WebController.execJavaScript(nStepCallback + "('" + jsStr
                            + "');");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case ViewHandler.INIT_HOME_VIEW:
                break;
            case SHOW_QR_LOGIN:
                // 记录二维码扫描事件
                LogEventsManager.addEvents(null, QRFilter.getQR(QRFilter.getQRType()), "username", VDunController.getEmail(MerpApplication.getContext()), "url", QRFilter.getQR(QRFilter.getQRType()));
                Log.e("url", "qr=" + QRFilter.getQR(QRFilter.getQRType()));

                String sid = data.getString("sid");
                String msgBack = data.getString("msg");
                // sid and msg from the Bundle are forwarded to QRFilterActivity. The top activity
                // is looked up separately to build the intent, to start it and to set the
                // transition.
                Intent it = new Intent(AppManager.create().topActivity(), QRFilterActivity.class);
                it.putExtra("msg", msgBack);
                it.putExtra("sid", sid);
                AppManager.create().topActivity().startActivity(it);
                AppManager
                        .create()
                        .topActivity()
                        .overridePendingTransition(
                                R.anim.in_from_right_normal,
                                R.anim.out_to_left_normal);
                break;
            case REMOVE_QR_VIEW_SUCCESSED:
                break;
            // 不经代理直接跳转
            case REDIRECT_URL_WITHOUT_PROXY:
                String redirectProxyUrl = data.getString("url");
                // Passes the Bundle "url" to doRedirect with its flag set to true, whereas
                // REDIRECT_URL goes through WebController.redirect.
                WebController.doRedirect(redirectProxyUrl, true);
                break;
            case LAYOUT_LANDSCAPE:
                break;
            case LAYOUT_PORTIAL:
                break;
            case ABOUT_APP_VIEW_SHOW:
                aty = AppManager.create().topActivity();
                if (aty instanceof BrowserActivity) {
                    aty.finish();
                    aty.overridePendingTransition(
                            R.anim.in_from_left_normal,
                            R.anim.out_to_right_normal);
                }
                break;
            case CHANGE_APPR_NUM_ONLY:
                // These are unboxing casts. msg.obj must be a non-null Integer here, and a
                // non-null Boolean in CHANGE_IM_MSG_ONLY. Otherwise a NullPointerException or
                // ClassCastException escapes handleMessage.
                int count = (Integer) msg.obj;
                aty = AppManager.create().findActivity(Entrance.class);
                break;
            case CHANGE_IM_MSG_ONLY:
                boolean showMsg = (Boolean) msg.obj;
                aty = AppManager.create().findActivity(Entrance.class);
                break;
            case DESTROY_MAP_VIEW:
                break;
            case ViewHandler.SHOW_MAP_VIEW:
                // msg.obj is the map description String. It is stored under key "map" and passed
                // to the BUSMAP page that SimpleBackActivity hosts.
                String mapInfo = (String) msg.obj;
                Bundle bl = new Bundle();
                bl.putString("map", mapInfo);
                SimpleBackActivity.postShowWith(AppManager
                        .create().topActivity(), SimpleBackPage.BUSMAP, bl);
                break;
            case ViewHandler.FILE_TASK:
                String groupid = (String) msg.obj;
                // The upload dialog appears only while a picked Uri is pending; several view cases
                // in this switch reset that Uri to null when the user navigates away. The
                // browser's upload view is then refreshed for the group whatever the Uri state.
                if (FileManager.get().getUploadUri() != null) {
                    FileManager.get().showUploadDlg(groupid);
                }
                aty = AppManager.create().topActivity();
                if (aty instanceof BrowserActivity) {
                    ((BrowserActivity) aty).showUploadView(groupid);
                }
                break;
            case FILE_PREVIEW:
                // needRedirect is cleared before any check, so it stays false even when the JSON
                // is rejected below.
                BrowserActivity.needRedirect = false;
                String fileInfo = (String) msg.obj;
                // Nothing opens while a SimpleBackActivity is on top, which also covers the
                // FILEPREVIEW page this case itself opens.
                if (!(AppManager.create().topActivity() instanceof SimpleBackActivity)) {
                    try {
                        JSONObject jsonFile = new JSONObject(fileInfo);
                        Log.i("info", "name=" + jsonFile.optString("name"));
                        Log.i("info", "file_uid=" + jsonFile.optString("file_uid"));
                        Log.i("info", "origin_file_size=" + jsonFile.optString("origin_file_size"));
                        Log.i("info", "MD5=" + jsonFile.optString("MD5"));
                        // optString yields "" for a missing key, so an absent or empty value in
                        // either field ends handleMessage here through return; super.handleMessage
                        // is skipped on this path.
                        if (TextUtils.isEmpty(jsonFile.optString("file_uid")) || TextUtils.isEmpty(jsonFile.optString("origin_file_size"))) {
                            Log.i("info", "null");
                            return;
                        }
                        Bundle fpData = new Bundle();
                        fpData.putString("name", jsonFile.optString("name"));
                        fpData.putString("file_uid", jsonFile.optString("file_uid"));
                        // optInt coerces numeric strings, so "2048" becomes 2048. A non-numeric
                        // value becomes 0, even though it passed the emptiness check above.
                        fpData.putInt("origin_file_size", jsonFile.optInt("origin_file_size"));
                        fpData.putString("MD5", jsonFile.optString("MD5"));
                        Activity activity = AppManager.create().topActivity();
                        if (activity != null) {
                            // 只读附件用PDF预览打开
                            if (jsonFile.optString("file_attribute").equals("2")
                                    && CommonUtils.checkEndsWithInArray(jsonFile.optString("name"),
                                    MerpApplication.getContext().getResources().getStringArray(R.array.fileOnlyRead))) {
                                BrowserActivity.needRefresh = false;
                                Intent previewIntent = new Intent();
                                previewIntent.setClass(activity, PdfPreviewActivity.class);
                                previewIntent.putExtras(fpData);
                                activity.startActivity(previewIntent);
                                activity.overridePendingTransition(
                                        R.anim.in_from_right_normal,
                                        R.anim.out_to_left_normal);
                            } else {
                                SimpleBackActivity.postShowWith(activity, SimpleBackPage.FILEPREVIEW, fpData);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case ViewHandler.FILE_UPLOAD_TASK_CHANGE:
                // Does the same refresh as the second half of FILE_TASK, without checking for a
                // pending upload.
                groupid = (String) msg.obj;
                aty = AppManager.create().topActivity();
                if (aty instanceof BrowserActivity) {
                    ((BrowserActivity) aty).showUploadView(groupid);
                }
                break;
            case ViewHandler.FILE_UPLOAD_PROGRESS_UPDATE:
                // The counts are passed unchanged to updateProcess; no ratio is computed here.
                int written = msg.arg1;
                int totalsize = msg.arg2;
                String fileID = (String) msg.obj;
                aty = AppManager.create().topActivity();
                if (aty instanceof BrowserActivity) {
                    ((BrowserActivity) aty).updateProcess(fileID, written,
                            totalsize);
                }
                break;
            case ViewHandler.FILE_UPLOAD_LAYOUT_HIDE:
                aty = AppManager.create().topActivity();
                if (aty instanceof BrowserActivity) {
                    ((BrowserActivity) aty).hideUploadView();
                }
                break;
            // CONTACT_VIEW_SHOW closes the browser like SETTING_VIEW_SHOW, but it leaves the
            // pending upload Uri in place, as ABOUT_APP_VIEW_SHOW does.
            case ViewHandler.CONTACT_VIEW_SHOW:
                aty = AppManager.create().topActivity();
                if (aty instanceof BrowserActivity) {
                    aty.finish();
                    aty.overridePendingTransition(
                            R.anim.in_from_left_normal,
                            R.anim.out_to_right_normal);
                }
                break;
            case ViewHandler.APPROVE_VIEW_SHOW:
                // APPROVE_VIEW_SHOW does the same as SETTING_VIEW_SHOW: it drops the pending
                // upload Uri, then closes a top browser.
                FileManager.get().setUploadUri(null);
                aty = AppManager.create().topActivity();
                if (aty instanceof BrowserActivity) {
                    aty.finish();
                    aty.overridePendingTransition(
                            R.anim.in_from_left_normal,
                            R.anim.out_to_right_normal);
                }
                break;
            case ViewHandler.CHANGE_APPR_NUM:
                int total = data.getInt("total");
                // The count is pushed into HomeFragment's static setter whenever an Entrance
                // exists anywhere in the stack, not only when it is on top.
                aty = AppManager.create().findActivity(Entrance.class);
                if (aty != null) {
                    HomeFragment.setApproveCount(total);
                }
                break;
            case ViewHandler.MESSAGE_VIEW_SHOW:
                FileManager.get().setUploadUri(null);
                aty = AppManager.create().topActivity();
                if (aty != null) {
                    // setAtyIndicator runs before startActivity, so the tab choice is already
                    // stored when Entrance receives the intent. The current screen stays open
                    // underneath, unlike in MESSAGE_IM_VIEW_SHOW.
                    Intent mIntent = new Intent(aty, Entrance.class);
                    Entrance.setAtyIndicator(Entrance.TAB_MESSAGE);//切换到消息fragment
                    aty.startActivity(mIntent);
                    aty.overridePendingTransition(
                            R.anim.in_from_left_normal,
                            R.anim.out_to_right_normal);
                }
                break;
            case ViewHandler.SEARCH_VIEW_SHOW:
                break;
            case ViewHandler.REFRESH_MESSAGE_VIEW:
                aty = AppManager.create().topActivity();
                // The list is refreshed only when Entrance is on top and its current fragment is
                // the message fragment; otherwise the request is dropped.
                if (aty instanceof Entrance) {
                    TitleBarFragment fragment = ((Entrance) aty)
                            .getCurrentFragment();
                    if (fragment instanceof MessageFragment) {
                        ((MessageFragment) fragment).showData();
                    }
                }
                break;
            case ViewHandler.REFRESH_APPROVE_VIEW:
                aty = AppManager.create().topActivity();
                // Works the same way for the approval list, which is hosted by SimpleBackActivity
                // rather than Entrance.
                if (aty instanceof SimpleBackActivity) {
                    TitleBarFragment fragment = ((SimpleBackActivity) aty)
                            .getCurrentFragment();
                    if (fragment instanceof ApproveFragment) {
                        ((ApproveFragment) fragment).showData();
                    }
                }
                break;
            case CLEAR_CACHE_ANIM:
		    	/* 清除缓存后关闭弹框 */
                aty = AppManager.create().topActivity();
                // Only a SettingFragment shown in a top SimpleBackActivity has its progress bar
                // dismissed.
                if (aty instanceof SimpleBackActivity) {
                    TitleBarFragment fragment = ((SimpleBackActivity) aty)
                            .getCurrentFragment();
                    if (fragment instanceof SettingFragment) {
                        ((SettingFragment) fragment).dismissProgressBar();
                    }
                }
                break;
            case ViewHandler.ADD_CHAT_PEOPLE:
                aty = AppManager.create().topActivity();
                // Opens the SPONSORCHAT page by filling SimpleBackActivity's intent extras
                // directly rather than through postShowWith. The "groupid" and the data string are
                // both empty.
                intent = new Intent(aty, SimpleBackActivity.class);
                Bundle chatBundle = new Bundle();
                chatBundle.putString("groupid", "");
                intent.putExtra("sba_content_key", SimpleBackPage.SPONSORCHAT.getValue());
                intent.putExtra("sba_datat_key", "");
                intent.putExtras(chatBundle);
                aty.startActivity(intent);
                aty.overridePendingTransition(
                        R.anim.in_from_right_normal,
                        R.anim.out_to_left_normal);
                break;
            case ViewHandler.PHONE_MESSAGE_VIEW:
                String message = msg.getData().getString("msg");
                aty = AppManager.create().topActivity();
                if (aty instanceof BindActivity) {
                    TitleBarFragment fragment = ((BindActivity) aty)
                            .getCurrentFragment();
                    if (fragment instanceof BindPhoneFragment) {
                        ((BindPhoneFragment) fragment)
                                .alertDialog(message);
                        // After the Bundle "msg" alert is shown, the static button on
                        // BindPhoneFragment is made clickable again.
                        BindPhoneFragment.mBtn.setClickable(true);
                    }
                }
                break;
            case ViewHandler.WEI_BO:
                aty = AppManager.create().topActivity();
                // Opens StartAppByWebviewActivity from the top activity with no extras.
                intent = new Intent(aty, StartAppByWebviewActivity.class);
                aty.startActivity(intent);
                aty.overridePendingTransition(
                        R.anim.in_from_right_normal,
                        R.anim.out_to_left_normal);
                break;
            case ViewHandler.LAND_SCAPE:
                aty = AppManager.create().topActivity();
                if (aty instanceof BrowserActivity) {
                }
                break;
            case ViewHandler.DEPT_PEOPLE:
                String dept_id = msg.getData().getString("dept_id");
                String dept_name = msg.getData().getString("dept_name");
                aty = AppManager.create().topActivity();
                // Skipped when a DeptInfoActivity is already on top, so no second copy is started
                // directly over it. dept_id and dept_name are forwarded as read and may be null.
                if (!(aty instanceof DeptInfoActivity) && aty != null) {
                    Intent mIntent = new Intent(aty, DeptInfoActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putString("dept_id", dept_id);
                    mBundle.putString("dept_name", dept_name);
                    mIntent.putExtras(mBundle);
                    aty.startActivity(mIntent);
                }
                break;
            case ViewHandler.PHONE_CHECK_MESSAGE_VIEW:
                // The bind flow's alerts are routed by fragment type. This case targets
                // ConfirmMsgFragment, PHONE_CHECK_STATIC_VIEW targets ConfirmStaticFragment, and
                // both carry the text in Bundle "msg".
                String info1 = msg.getData().getString("msg");
                aty = AppManager.create().topActivity();
                if (aty instanceof BindActivity) {
                    TitleBarFragment fragment = ((BindActivity) aty)
                            .getCurrentFragment();
                    if (fragment instanceof ConfirmMsgFragment) {
                        ((ConfirmMsgFragment) fragment).alertDialog(info1);
                    }
                }
                break;
            case ViewHandler.PHONE_CHECK_STATIC_VIEW:
                String info2 = msg.getData().getString("msg");
                aty = AppManager.create().topActivity();
                if (aty instanceof BindActivity) {
                    TitleBarFragment fragment = ((BindActivity) aty)
                            .getCurrentFragment();
                    if (fragment instanceof ConfirmStaticFragment) {
                        ((ConfirmStaticFragment) fragment).alertDialog(info2);
                    }
                }
                break;
            case ViewHandler.MAIL_MESSAGE_VIEW:

                String info3 = msg.getData().getString("msg");
                aty = AppManager.create().topActivity();
                // ConfirmMailFragment can be hosted by either BindActivity or SimpleBackActivity,
                // so both hosts are checked.
                if (aty instanceof BindActivity) {
                    TitleBarFragment fragment = ((BindActivity) aty)
                            .getCurrentFragment();
                    if (fragment instanceof ConfirmMailFragment) {
                        ((ConfirmMailFragment) fragment).alertDialog(info3);
                    }
                } else if (aty instanceof SimpleBackActivity) {
                    TitleBarFragment fragment = ((SimpleBackActivity) aty)
                            .getCurrentFragment();
                    if (fragment instanceof ConfirmMailFragment) {
                        ((ConfirmMailFragment) fragment).alertDialog(info3);
                    }
                }
                break;
            case ViewHandler.VIDEO_VIEW:
                String videoId = msg.getData().getString("videoId");
                String title = msg.getData().getString("title");
                aty = AppManager.create().topActivity();
                // All three values are required. If any is missing or nothing is on top, the user
                // gets a "video playback failed" toast instead.
                if (aty != null && videoId != null && title != null) {
                    Intent mIntent = new Intent(aty, SimpleVideoActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putString("videoId", videoId);
                    mBundle.putString("title", title);
                    mIntent.putExtras(mBundle);
                    aty.startActivity(mIntent);
                    aty.overridePendingTransition(
                            R.anim.in_from_right_normal,
                            R.anim.out_to_left_normal);
                } else {
                    ToastUtils.show(MerpApplication.getContext(), "视频播放失败");
                }
                break;
            case ViewHandler.FILE_DOWNLOAD_SUCCESS:
                File file = (File) msg.obj;
                aty = AppManager.create().topActivity();
                // Two screens can receive a finished download: a FilePreviewFragment inside
                // SimpleBackActivity, or a PdfPreviewActivity.
                if (aty instanceof SimpleBackActivity) {
                    TitleBarFragment fra = ((SimpleBackActivity) aty)
                            .getCurrentFragment();
                    if (fra instanceof FilePreviewFragment) {
                        ((FilePreviewFragment) fra).downloadFinish(file);
                    }
                } else if (aty instanceof PdfPreviewActivity) {
                    ((PdfPreviewActivity) aty).downloadFinish(file);
                }
                break;
            case ViewHandler.FILE_DOWNLOAD_FAIL:
                aty = AppManager.create().topActivity();
                if (aty instanceof SimpleBackActivity) {
                    TitleBarFragment fra = ((SimpleBackActivity) aty)
                            .getCurrentFragment();
                    if (fra instanceof FilePreviewFragment) {
                        aty.finish();
                        aty.overridePendingTransition(
                                R.anim.in_from_left_normal,
                                R.anim.out_to_right_normal);
                    }
                    // The "download failed" toast appears for any SimpleBackActivity on top. The
                    // screen itself is closed only when it shows a FilePreviewFragment, and
                    // PdfPreviewActivity handles failure through loadError.
                    ToastUtils.show(MerpApplication.getContext(), "下载失败");
                } else if (aty instanceof PdfPreviewActivity) {
                    ((PdfPreviewActivity) aty).loadError();
                }
                break;
            case ViewHandler.FILE_DOWNLOAD_PROGRESS_UPDATE:
                // written and totalsize are the locals declared in the upload-progress case. A
                // switch body is one scope, so they are reassigned here rather than redeclared.
                written = msg.arg1;
                totalsize = msg.arg2;
                aty = AppManager.create().topActivity();
                if (aty instanceof SimpleBackActivity) {
                    TitleBarFragment fra = ((SimpleBackActivity) aty)
                            .getCurrentFragment();
                    if (fra instanceof FilePreviewFragment) {
                        ((FilePreviewFragment) fra).updateProgress(written,
                                totalsize);
                    }
                }
                break;
            case ViewHandler.FILE_PREVIEW_COMMON:
                String filePreview = (String) msg.obj;
                // Runs only when no SimpleBackActivity is on top. Unlike FILE_PREVIEW, it passes
                // "sysid" instead of "MD5", has no read-only branch and leaves
                // BrowserActivity.needRedirect unchanged.
                if (AppManager.create().topActivity() instanceof SimpleBackActivity) {

                } else {
                    try {
                        JSONObject json2 = new JSONObject(filePreview);
                        Log.i("info", "name=" + json2.optString("name"));
                        Log.i("info", "file_uid=" + json2.optString("file_uid"));
                        Log.i("info", "origin_file_size=" + json2.optString("origin_file_size"));
                        Log.i("info", "sysid=" + json2.optString("sysid"));
                        if (TextUtils.isEmpty(json2.optString("file_uid")) || TextUtils.isEmpty(json2.optString("origin_file_size"))) {
                            Log.i("info", "null");
                            return;
                        }
                        Bundle fpData = new Bundle();
                        fpData.putString("name", json2.optString("name"));
                        fpData.putString("file_uid", json2.optString("file_uid"));
                        fpData.putInt("origin_file_size", json2.optInt("origin_file_size"));
                        fpData.putString("sysid", json2.optString("sysid"));
                        SimpleBackActivity.postShowWith(AppManager
                                .create().topActivity(), SimpleBackPage.FILEPREVIEW, fpData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                break;
            case ViewHandler.CHAT_VIEW:
                String employeeId = msg.getData().getString("employeeId");
                String headUrl = msg.getData().getString("headUrl");
                String nickName = msg.getData().getString("nickName");
                aty = AppManager.create().topActivity();
                if (!(AppManager.create().topActivity() instanceof SimpleBackActivity)) {
                    // The target id is compared with the user's own id from
                    // CommonUtils.getShareNumId, so chatting with oneself shows a "cannot chat
                    // with yourself" toast. employeeId must be non-null for equals.
                    if (employeeId.equals(CommonUtils.getShareNumId(aty))) {
                        ToastUtils.show(aty, "不能和自己聊天");
                    } else {
                        // A chat opens only while EMClient reports a connection; otherwise a
                        // "server connection error" toast is shown. The intent carries chatType 1
                        // and the user's id, avatar URL and nickname.
                        if (EMClient.getInstance().isConnected()) {
                            final Intent intent1 = new Intent(aty, ChatActivity.class);
                            Bundle bundle = new Bundle();
                            intent1.putExtra("chatType", 1);
                            bundle.putString("userId", employeeId);
                            bundle.putString("headUrl", headUrl);
                            bundle.putString("nickName", nickName);
                            intent1.putExtras(bundle);
                            aty.startActivity(intent1);
                            aty.overridePendingTransition(
                                    R.anim.in_from_right_normal,
                                    R.anim.out_to_left_normal);
                        } else {
                            ToastUtils.show(aty, "服务器连接异常");
                        }
                    }
                }
                break;
            case ViewHandler.RECENT_MESSAGE_VIEW:
                BrowserActivity.needRedirect = false;
                File fileRecent = (File) msg.obj;
                if (!(AppManager.create().topActivity() instanceof SimpleBackActivity)) {
                    Activity activity = AppManager.create().topActivity();
                    // A non-null username from ChatActivity.getToChatUsername sends the file back
                    // to the chat, after which the top activity finishes with RESULT_OK. Otherwise
                    // the file goes to RecentMessageActivity for forwarding, with forward_msg_id
                    // "-1".
                    String uId2 = ChatActivity.getToChatUsername();
                    if (activity != null) {
                        if (uId2 != null) {
                            // Uri.encode with "/" as the allowed character keeps path separators
                            // and escapes the rest; for example "/sdcard/my file.pdf" becomes
                            // "/sdcard/my%20file.pdf". The forwarding branch below parses the raw
                            // path without encoding.
                            new ChatActivity().setUri(Uri.parse(Uri.encode(fileRecent
                                    .getPath(), "/")));
                            activity.setResult(activity.RESULT_OK);
                            activity.finish();
                        } else {
                            new RecentMessageActivity().setUri(Uri
                                    .parse(fileRecent.getPath()));
                            Intent intent2 = new Intent();
                            final Bundle bundle = new Bundle();
                            bundle.putString(
                                    "file_path",
                                    fileRecent.getPath());
                            bundle.putString("forward_msg_id", "-1");
                            intent2.putExtras(bundle);
                            intent2.setClass(activity,
                                    RecentMessageActivity.class);
                            activity.startActivity(intent2);
                            activity.overridePendingTransition(
                                    R.anim.in_from_right_normal,
                                    R.anim.out_to_left_normal);
                        }
                    }
                }
                break;
            case ViewHandler.FORWARD_FILE_DOWNLOAD:
                BrowserActivity.needRedirect = false;
                String fileInfo_forwar = (String) msg.obj;
                if (AppManager.create().topActivity() instanceof SimpleBackActivity) {

                } else {
                    try {
                        JSONObject json2 = new JSONObject(fileInfo_forwar);
                        Log.i("info", "name=" + json2.optString("name"));
                        Log.i("info", "file_uid=" + json2.optString("file_uid"));
                        Log.i("info", "origin_file_size=" + json2.optString("origin_file_size"));
                        Log.i("info", "MD5=" + json2.optString("MD5"));
                        if (TextUtils.isEmpty(json2.optString("file_uid")) || TextUtils.isEmpty(json2.optString("origin_file_size"))) {
                            Log.i("info", "null");
                            return;
                        }
                        // Asks FileManager to download using the JSON's name, file_uid, size and
                        // MD5, with an empty third argument and false as the last flag.
                        FileManager.get().FileDownload(
                                json2.optString("name"),
                                json2.optString("file_uid"), "", json2.optInt("origin_file_size"), json2.optString("MD5"), false);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case ViewHandler.GROUP_FILE_DOWNLOAD:
                try {
                    // The whole case sits in one try. A rejected cache name, a remote URL without
                    // "chatfiles/" and a failed activity start all end in the same "file download
                    // failed" toast.
                    final Activity fileAty = AppManager.create().topActivity();
                    BrowserActivity.needRedirect = false;
                    String filePath = msg.getData().getString("remoteUrl");
                    String secret = msg.getData().getString("secret");
                    String fileName = msg.getData().getString("fileName");
                    boolean readOnly = msg.getData().getBoolean("readOnly");
                    // For read-only files the name is replaced by what checkEndsWithInStringArray
                    // returns for the fileOnlyRead suffix list. That value also names the cache
                    // file and the "fileName" extra.
                    if (readOnly) {
                        String checkFileFormat = CommonUtils.checkEndsWithInStringArray(fileName, MerpApplication.getContext().getResources().getStringArray(R.array.fileOnlyRead));
                        fileName = checkFileFormat;
                    }
                    // cacheFile throws for names that resolve outside the cache root, and the
                    // catch at the end of the case turns that into the failure toast.
                    final File localfile = cacheFile(fileName);
                    final String localFilePath = localfile.getPath();

                    String uId2 = ChatActivity.getToChatUsername();
                    if (fileAty != null) {
                        // The chat branch is taken when a chat user is set and at least one of the
                        // two details flags is false. For example, with a user set,
                        // ChatDetailsActivity.details true and GroupDetailsActivity.details false,
                        // the file goes back to the chat. With both flags true, or no chat user,
                        // the file is opened for viewing instead.
                        if (uId2 != null && (!ChatDetailsActivity.details || !GroupDetailsActivity.details)) {
                            if (!localfile.exists()) {
                                // Activity.runOnUiThread runs the block at once when called on the
                                // UI thread and posts it otherwise. The dialog is therefore
                                // normally shown before the download is requested.
                                fileAty.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        materialDialog = new MaterialDialog.Builder(fileAty).backgroundColor(fileAty.getResources().getColor(R.color.white)).contentColor(fileAty.getResources().getColor(R.color.lt_setting_text_bk_color)).widgetColor(fileAty.getResources().getColor(R.color.lt_homeview_paint_bk_color)).content("下载中...").progress(true, 0, true).progressIndeterminateStyle(false).show();
                                    }
                                });
                                Map<String, String> maps = new HashMap<String, String>();
                                // The "share-secret" header is sent only when a secret exists;
                                // with an empty map the download carries no extra header.
                                if (!TextUtils.isEmpty(secret)) {
                                    maps.put("share-secret", secret);
                                }

                                // EMClient downloads the remote URL straight into the cache path.
                                // Each callback does its UI work through runOnUiThread on the
                                // activity captured before the download began.
                                EMClient.getInstance().chatManager()
                                        .downloadFile(filePath, localFilePath, maps, new EMCallBack() {
                                            @Override
                                            public void onError(int code, String exception) {
                                                // On error the current dialog is dismissed and a
                                                // "file download failed" toast is shown; nothing is
                                                // handed to the chat.
                                                fileAty.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (materialDialog != null) {
                                                            materialDialog.dismiss();
                                                        }
                                                        ToastUtils.show(MerpApplication.getContext(), "文件下载失败");
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onProgress(int progress, String status) {

                                            }

                                            @Override
                                            public void onSuccess() {
                                                // On success the dialog closes and a "download
                                                // succeeded" toast appears. The encoded local path
                                                // is then handed to the chat and the activity
                                                // finishes with RESULT_OK, the same outcome as when
                                                // the file is already cached.
                                                fileAty.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (materialDialog != null) {
                                                            materialDialog.dismiss();
                                                        }
                                                        ToastUtils.show(MerpApplication.getContext(), "下载成功");
                                                        new ChatActivity().setUri(Uri.parse(Uri.encode(localfile.getPath(), "/")));
                                                        fileAty.setResult(fileAty.RESULT_OK);
                                                        fileAty.finish();
                                                    }
                                                });

                                            }
                                        });
                            } else {
                                // A cached file skips the download and the dialog entirely.
                                new ChatActivity().setUri(Uri.parse(Uri.encode(localfile.getPath(), "/")));
                                fileAty.setResult(fileAty.RESULT_OK);
                                fileAty.finish();
                            }
                        } else {
                            // cacheFile never returns null, so only exists() decides this branch.
                            if (localfile != null && localfile.exists()) {
                                // Files whose path ends in one of the fileEndingPdf suffixes and
                                // are not read-only open in PdfPreviewActivity. The intent carries
                                // the secret, the remote and local paths, and the name.
                                if (CommonUtils.checkEndsWithInArray(localFilePath, MerpApplication.getContext().getResources().getStringArray(R.array.fileEndingPdf)) && !readOnly) {
                                    try {
                                        fileAty.startActivity(new Intent(fileAty, PdfPreviewActivity.class).putExtra("fileSecret", secret).putExtra("fileRemoteUrl", filePath).putExtra("fileLocalUrl", localFilePath).putExtra("fileName", fileName));
                                    } catch (Exception e) {
                                        ToastUtils.show(MerpApplication.getContext(), "文件不存在");
                                    }
                                } else {
                                    if (readOnly) {
                                        // The file id is the text after "chatfiles/" in the remote
                                        // URL, so ".../chatfiles/abc" gives "abc". A URL without
                                        // that segment splits into one element, index 1 throws,
                                        // and the outer catch shows the failure toast.
                                        String[] fileIds = filePath.split("chatfiles/");
                                        String fileId = fileIds[1];

                                        fileAty.startActivity(new Intent(fileAty, PdfPreviewActivity.class).putExtra("msgbody", "-1").putExtra("fileId", fileId).putExtra("fileName", fileName).putExtra("fileLocalUrl", localFilePath).putExtra("fileRemoteUrl", filePath).putExtra("fileSecret", secret).putExtra("readOnly", "1"));
                                    } else {
                                        // Other cached files are opened directly through
                                        // FileUtils.openFile with the captured activity.
                                        FileUtils.openFile(localfile, fileAty);
                                    }
                                }
                            } else {
                                // When nothing is cached, the same PDF and read-only choices
                                // apply. Ordinary files, however, go to ShowNormalFileActivity
                                // with the remote URL and secret instead of being opened.
                                if (CommonUtils.checkEndsWithInArray(localFilePath, MerpApplication.getContext().getResources().getStringArray(R.array.fileEndingPdf)) && !readOnly) {
                                    try {
                                        fileAty.startActivity(new Intent(fileAty, PdfPreviewActivity.class).putExtra("fileSecret", secret).putExtra("fileRemoteUrl", filePath).putExtra("fileLocalUrl", localFilePath).putExtra("fileName", fileName));
                                    } catch (Exception e) {
                                        ToastUtils.show(MerpApplication.getContext(), "文件不存在");
                                    }
                                } else {
                                    if (readOnly) {
                                        String[] fileIds = filePath.split("chatfiles/");
                                        String fileId = fileIds[1];
                                        fileAty.startActivity(new Intent(fileAty, PdfPreviewActivity.class).putExtra("msgbody", "-1").putExtra("fileId", fileId).putExtra("fileName", fileName).putExtra("fileLocalUrl", localFilePath).putExtra("fileRemoteUrl", filePath).putExtra("fileSecret", secret).putExtra("readOnly", "1"));
                                    } else {
                                        fileAty.startActivity(new Intent(fileAty, ShowNormalFileActivity.class).putExtra("fileSecret", secret).putExtra(
                                                "fileRemoteUrl", filePath).putExtra(
                                                "fileLocalUrl", localFilePath)
                                        );
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    ToastUtils.show(MerpApplication.getContext(), "文件下载失败");
                }
                break;
            case ViewHandler.GROUP_FILE_FORWARD:
                // The top activity is captured once, and the download callbacks later use this
                // same activity even if another screen has come to the top by then.
                final Activity forwardAty = AppManager.create().topActivity();
                BrowserActivity.needRedirect = false;
                String filePath_1 = msg.getData().getString("remoteUrl");
                String secret_1 = msg.getData().getString("secret");
                String fileName_1 = msg.getData().getString("fileName");
                try {
                    final File localfile_1 = cacheFile(fileName_1);
                    final String localPath = localfile_1.getPath();
                    // A cached file goes straight to RecentMessageActivity with forward_msg_id
                    // "-1". Otherwise it is downloaded first, and onSuccess builds the same
                    // intent.
                    if (localfile_1 != null && localfile_1.exists()) {
                        new RecentMessageActivity().setUri(Uri
                                .parse(localPath));

                        Intent intent4 = new Intent();
                        final Bundle bundle4 = new Bundle();
                        bundle4.putString("file_path", localPath);
                        bundle4.putString("forward_msg_id", "-1");
                        intent4.putExtras(bundle4);
                        intent4.setClass(forwardAty, RecentMessageActivity.class);
                        forwardAty.startActivity(intent4);
                        forwardAty.overridePendingTransition(
                                R.anim.in_from_right_normal,
                                R.anim.out_to_left_normal);
                    } else {
                        forwardAty.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                materialDialog = new MaterialDialog.Builder(forwardAty).backgroundColor(forwardAty.getResources().getColor(R.color.white)).contentColor(forwardAty.getResources().getColor(R.color.lt_setting_text_bk_color)).widgetColor(forwardAty.getResources().getColor(R.color.lt_homeview_paint_bk_color)).content("下载中...").progress(true, 0, true).progressIndeterminateStyle(false).show();
                            }
                        });
                        Map<String, String> maps = new HashMap<String, String>();
                        if (!TextUtils.isEmpty(secret_1)) {
                            maps.put("share-secret", secret_1);
                        }
                        EMClient.getInstance().chatManager()
                                .downloadFile(filePath_1, localPath, maps, new EMCallBack() {
                                    @Override
                                    public void onError(int code, String exception) {
                                        // In this flow an error only dismisses the dialog; no
                                        // toast is shown and the forwarding screen does not open.
                                        forwardAty.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (materialDialog != null) {
                                                    materialDialog.dismiss();
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onProgress(int progress, String status) {

                                    }

                                    @Override
                                    public void onSuccess() {
                                        forwardAty.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (materialDialog != null) {
                                                    materialDialog.dismiss();
                                                }
                                                new RecentMessageActivity().setUri(Uri
                                                        .parse(localPath));
                                                Intent intent4 = new Intent();
                                                final Bundle bundle4 = new Bundle();
                                                bundle4.putString("file_path", localPath);
                                                bundle4.putString("forward_msg_id", "-1");
                                                intent4.putExtras(bundle4);
                                                intent4.setClass(forwardAty, RecentMessageActivity.class);
                                                forwardAty.startActivity(intent4);
                                                forwardAty.overridePendingTransition(
                                                        R.anim.in_from_right_normal,
                                                        R.anim.out_to_left_normal);
                                            }
                                        });
                                    }
                                });
                    }
                }catch (Exception e){
                    // Any exception, including a name rejected by cacheFile, dismisses the current
                    // dialog if one exists and then shows the failure toast.
                    if (materialDialog != null) {
                        materialDialog.dismiss();
                    }
                    ToastUtils.show(MerpApplication.getContext(), "文件下载失败");
                }
                break;
            case ViewHandler.MESSAGE_IM_VIEW_SHOW:
                FileManager.get().setUploadUri(null);
                aty = AppManager.create().topActivity();
                if (aty != null) {
                    Intent intent1 = new Intent(aty, Entrance.class);
                    Entrance.setAtyIndicator(Entrance.TAB_MESSAGE);//切换到消息fragment
                    aty.startActivity(intent1);
                    // Unlike MESSAGE_VIEW_SHOW, this case finishes the current screen after
                    // starting Entrance, so back navigation does not return to it.
                    aty.finish();
                    aty.overridePendingTransition(
                            R.anim.in_from_left_normal,
                            R.anim.out_to_right_normal);
                }
                break;
            case ViewHandler.CLOSE_VIEW:
                aty = AppManager.create().topActivity();
                // CLOSE_VIEW finishes only a BrowserActivity on top, sliding it out to the right.
                if (aty instanceof BrowserActivity) {
                    aty.finish();
                    aty.overridePendingTransition(
                            R.anim.in_from_left_normal,
                            R.anim.out_to_right_normal);

                }
                break;
            case ViewHandler.SHARE:
                aty = AppManager.create().topActivity();
                if (aty instanceof BrowserActivity) {
                    // When link sharing is on, the overlay and the share and copy-link rows are
                    // shown. setAlpha takes 0 to 255, so 100 makes the overlay background about 39
                    // percent opaque.
                    if (BrowserActivity.shareLink) {
                        BrowserActivity.rl_top.setVisibility(View.VISIBLE);
                        BrowserActivity.rl_top.getBackground().setAlpha(100);
                        BrowserActivity.rl_share.setVisibility(View.VISIBLE);
                        BrowserActivity.rl_copy_link.setVisibility(View.VISIBLE);
                    } else {
                        BrowserActivity.rl_copy_link.setVisibility(View.GONE);
                        BrowserActivity.rl_popup.setVisibility(View.GONE);
                        // When the overlay is already visible nothing more happens. Otherwise the
                        // page is captured, saved and shown as the share preview.
                        if (BrowserActivity.rl_top.getVisibility() != View.VISIBLE) {
                            BrowserActivity a = new BrowserActivity();
                            // shotActivityNoBar and saveBitmap are called on newly constructed
                            // BrowserActivity objects. A null bitmap gives the "screenshot failed"
                            // toast, and a false save result gives the "save image failed" toast.
                            Bitmap b = a.shotActivityNoBar();
                            if (b != null) {
                                if (new BrowserActivity().saveBitmap(b)) {
                                    BrowserActivity.rl_top.setVisibility(View.VISIBLE);
                                    BrowserActivity.rl_top.getBackground().setAlpha(100);
                                    BrowserActivity.share_img.setVisibility(View.VISIBLE);
                                    BrowserActivity.share_img.setImageBitmap(b);
                                    BrowserActivity.rl_share.setVisibility(View.VISIBLE);
                                    // 横屏时改用横屏预览图
                                    if (aty.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                                        BrowserActivity.share_img.setVisibility(View.GONE);
                                        BrowserActivity.landspace_share_img.setImageBitmap(b);
                                        BrowserActivity.landspace_share_img
                                                .setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    ToastUtils.show(MerpApplication.getContext(), "保存图片失败");
                                }
                            } else {
                                ToastUtils.show(MerpApplication.getContext(), "截取图片失败");
                            }

                        }
                    }
                }

                break;
            case ViewHandler.BROWSER_URL:
                // Delegates to the static BrowserActivity.showUrl without checking which activity
                // is on top.
                BrowserActivity.showUrl();
                break;

            case BROWSER_URL_MEMU:
			/*简易浏览器页面*/
                try {
                    String urlAdd;
                    String menuid;
                    // Mirrors WEB_VIEW_SHOW_WITHOUT_BOTTOM, but reads the URL from the Bundle and
                    // adds "menuList". Any exception, such as a missing "url" making endsWith
                    // fail, is logged rather than escaping handleMessage.
                    aty = AppManager.create().topActivity();
                    if (aty instanceof SsoBrowserActivity) {
                        aty = AppManager.create().findActivity(Entrance.class);
                    }
                    Intent intent1 = new Intent(aty, BrowserActivity.class);
                    urlAdd = msg.getData().getString("url");
                    menuid = msg.getData().getString("menuList");
                    intent1.putExtra("url", urlAdd);
                    intent1.putExtra("menuList", menuid);
                    // Applies the same orientation rules as WEB_VIEW_SHOW_WITHOUT_BOTTOM, again
                    // written before startActivity.
                    if (urlAdd.endsWith("landscape=true") || urlAdd.contains("buildingGuides")) {
                        BrowserActivity.activityOrient = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    } else if (urlAdd.endsWith("portrait=true")) {
                        BrowserActivity.activityOrient = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    } else {
                        BrowserActivity.activityOrient = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                    }
                    aty.startActivity(intent1);
                    aty.overridePendingTransition(R.anim.in_from_right_normal,
                            R.anim.out_to_left_normal);
                } catch (Exception e) {
                    Log.e("info", "open menu browser failed", e);
                }
                break;
            case OPEN_UPDATE_DIALOG:
                try {
                    String JsonStrData = data.getString("info");
                    String downloadUrl = data.getString("download_url");
                    boolean forceUpdateDialog = data.getBoolean("force");
                    UpdateDialogFragment updateDialogFragment = UpdateDialogFragment
                            .onNewInstance(JsonStrData, downloadUrl,
                                    forceUpdateDialog);
                    aty = AppManager.create().topActivity();
                    if (aty != null) {
                        // The dialog fragment is added under the tag "ViewHandler", taken from
                        // this class's simple name.
                        FragmentTransaction mFT = aty.getFragmentManager()
                                .beginTransaction();
                        mFT.add(updateDialogFragment, this.getClass()
                                .getSimpleName());
                        // commitAllowingStateLoss lets the transaction go through even after the
                        // activity has saved its state, where commit would throw an
                        // IllegalStateException.
                        mFT.commitAllowingStateLoss();
                    }
                } catch (Exception e) {
                    Log.e("info", "open update dialog failed", e);
                }
                break;
            case OPEN_UPDATE_DOWNLOAD:
                String downloada_address = data.getString("url");
                // Uri.parse needs a non-null "url". ACTION_VIEW leaves it to the system to pick
                // the app that opens the address.
                Uri uri = Uri.parse(downloada_address);
                intent = new Intent(Intent.ACTION_VIEW, uri);
                AppManager.create().topActivity().startActivity(intent);
                break;
            case ViewHandler.IM_VIDEO:
                BrowserActivity.needRedirect = false;
                String toChatUsername_video = msg.getData().getString(
                        "username");
                String toChatUserNickName_video = msg.getData().getString(
                        "toChatUserNickName");
                aty = AppManager.create().topActivity();
                // Calling oneself is refused with a "cannot call yourself" toast; the "username"
                // value must be non-null for equals.
                if (toChatUsername_video.equals(CommonUtils.getShareNumId(aty))) {
                    ToastUtils.show(MerpApplication.getContext(), "不能和自己通话");
                } else {
                    if (!EMClient.getInstance().isConnected()) {
                        // A duration of 0 equals Toast.LENGTH_SHORT, and the text comes from the
                        // not_connect_to_server string resource.
                        Toast.makeText(
                                aty,
                                aty.getResources().getString(
                                        R.string.not_connect_to_server), 0).show();
                    } else {
                        // Starts an outgoing call: isComingCall is false and searchPerson is true,
                        // alongside the callee's name and nickname.
                        aty.startActivity(new Intent(aty, VideoCallActivity.class).putExtra("username", toChatUsername_video).putExtra("isComingCall", false)
                                .putExtra("toChatUserNickName", toChatUserNickName_video).putExtra("searchPerson", true));
                    }
                }
                break;
            case OPEN_PHOTO_SELECTOR:
                aty = AppManager.create().topActivity();
                // Both photo selector codes only act on a BrowserActivity on top. This one calls
                // showPhotoMenu, and OPEN_PHOTO_SELECTOR_UPLOAD calls showPhotoMenuUpload.
                if (aty instanceof BrowserActivity) {
                    ((BrowserActivity) aty).showPhotoMenu();
                }
                break;
            case OPEN_PHOTO_SELECTOR_UPLOAD:
                aty = AppManager.create().topActivity();
                if (aty instanceof BrowserActivity) {
                    ((BrowserActivity) aty).showPhotoMenuUpload();
                }
                break;
            case ViewHandler.WH_FILE_DOWNLOAD:
                // Like the other download cases, this clears BrowserActivity.needRedirect before
                // delegating to FileManager.WHFileDownload with the Bundle's name and remote path.
                BrowserActivity.needRedirect = false;
                String filePath_wh = msg.getData().getString("remoteUrl");
                String fileName_wh = msg.getData().getString("fileName");
                FileManager.get().WHFileDownload(fileName_wh, filePath_wh);
                break;
        }
        // Handler's base handleMessage is empty, so this call adds no behaviour after any case
        // above.
        super.handleMessage(msg);
    }
}
