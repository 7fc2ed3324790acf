/*
 * Bridges calls from web page JavaScript to native Android features: scanning, shaking, photo
 * upload, contacts, location, file preview and download, chat and calls, single sign-on results,
 * face recognition and invoice scanning. Most methods turn their arguments into a Message posted
 * to the ViewHandler singleton, while others start an activity from the top activity held by
 * AppManager. Picker and camera results come back through callbacks registered with
 * ActivitySwitcher under ALBUM, CAMERA, CUT, SCAN_WEB and SHAKE_WEB request codes, so a method
 * registers those callbacks itself, as part of the same call. Photo work is split in stages: the
 * selector returns an image, an optional system crop writes to the shared uritempFile, then
 * decoding and upload run on a worker thread through callInThread. The instance fields carry state
 * between these stages, and currentBmp is recycled before each new decode.
 */
package com.sina.merp.view.widget.web.interfaces.forward;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import cn.com.sina.locallog.manager.LogEventsManager;

import com.easemob.chatuidemo.activity.VoiceCallActivity;
import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.data.DataController;
import com.sina.merp.entities.Hxuser;
import com.sina.merp.entities.UserDB;
import com.sina.merp.face.FaceRecognitionActivity;
import com.sina.merp.face.FaceRequestBean;
import com.sina.merp.flow.QRFilter;
import com.sina.merp.helper.LocationHelper;
import com.sina.merp.helper.OpenFileHelper;
import com.sina.merp.helper.PermissionHelper;
import com.sina.merp.helper.PhoneStatHelper;
import com.sina.merp.helper.UMengHelper;
import com.sina.merp.intent.ActivitySwitcher;
import com.sina.merp.sub_activity.BrowserActivity;
import com.sina.merp.sub_activity.InvinceQrCodeActivity;
import com.sina.merp.sub_activity.SsoBrowserActivity;
import com.sina.merp.sub_activity.notification.NotifyHandler;
import com.sina.merp.sub_activity.photo.PhotoController;
import com.sina.merp.sub_activity.scan.ScanController;
import com.sina.merp.sub_activity.shake.ShakeActivity;
import com.sina.merp.utils.AesUtils;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.lock.LockController;
import com.sina.merp.view.widget.web.WebController;
import com.sina.merp.view.widget.web.WebLayout;
import com.sina.merp.view.widget.web.interfaces.back.JavaScriptCommon;
import com.sina.merp.view.widget.web.interfaces.back.RequestCommon;
import com.sina.merp.view.widget.web.interfaces.back.RequestCommon1;
import com.sina.vdun.internal.utils.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AI_COMMON extends BaseInterface {
    /**
     * Target file of the most recent crop request; each crop intent built here sets it, and each
     * CUT callback reads it back. It is static, so every instance shares it and the latest crop
     * request decides which file is decoded.
     */
    private static Uri uritempFile;
    /**
     * 文件上传参数
     */
    private String upload_url;
    /**
     * These upload fields are set by file_upload from its JSON argument and read later by its CUT
     * callback on a worker thread. If parsing throws part way, the fields not yet assigned keep
     * whatever the previous call left in them, which is null before any call.
     */
    private String upload_file;
    private String upload_callback;
    private String upload_callbackError;

    public static final String name = "AI_COMMON";
    /**
     * Set by auth_request from the "code" key, with 0 when the key is missing, and then also used
     * as the activity result code.
     */
    public static int resultCode;

    public AI_COMMON() {
        super(name);
    }

    /**
     * Bitmap from the latest decode. Each decode path recycles the previous one before replacing
     * it, so at most one upload bitmap is held at a time and an older one must not be used after
     * the next decode starts.
     */
    private Bitmap currentBmp = null;

    /**
     * Opens the content stream through the resolver and decodes it in one pass; the finally block
     * closes the stream even if decoding throws. A FileNotFoundException from opening the stream
     * reaches the caller, and each caller hides the blocking overlay when that happens.
     */
    private static Bitmap decodeUri(ContentResolver cr, Uri uri) throws FileNotFoundException {
        InputStream in = cr.openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Starts the scanner on the top activity and registers a SCAN_WEB callback that passes the
     * decoded text to the page callback named by the caller.
     */
    @JavascriptInterface
    public void scan(final String callback) {
        BrowserActivity.needRefresh = false;
        ScanController.startScan(AppManager.create().topActivity());
        ActivitySwitcher.registCallback(ActivitySwitcher.RequestCode.SCAN_WEB, new ActivitySwitcher.Callback() {
            @Override
            public void call(Intent data) {
                // The scanner result arrives in the "SCAN_RESULT" extra; the QR type is set to
                // scan before the page is called back, which matches what scan_click sets.
                String scanResult = data.getStringExtra("SCAN_RESULT");
                QRFilter.setQRType(QRFilter.QR_TYPE_SCAN);
                JavaScriptCommon.scanCallback(callback, scanResult);
            }
        });
    }

    /**
     * Runs the same steps as scan: same request code, same QR type and same JavaScript callback.
     */
    @JavascriptInterface
    public void scanWeb(final String callback) {
        BrowserActivity.needRefresh = false;
        ScanController.startScan(AppManager.create().topActivity());
        ActivitySwitcher.registCallback(ActivitySwitcher.RequestCode.SCAN_WEB, new ActivitySwitcher.Callback() {
            @Override
            public void call(Intent data) {
                String str = data.getStringExtra("SCAN_RESULT");
                QRFilter.setQRType(QRFilter.QR_TYPE_SCAN);
                JavaScriptCommon.scanCallback(callback, str);
            }
        });
    }

    /**
     * Handles text that the page already holds as a scanned QR code, without starting the camera;
     * the type is set before handle so QRFilter treats it as a scan.
     */
    @JavascriptInterface
    public void scan_click(final String info) {
        QRFilter.setQRType(QRFilter.QR_TYPE_SCAN);
        QRFilter.handle(info);

    }

    /**
     * Opens the shake screen and calls the page back once a SHAKE_WEB result arrives; the callback
     * gets no data.
     */
    @JavascriptInterface
    public void shake(final String callback) {
        ShakeActivity.startShake(AppManager.create().topActivity());
        ActivitySwitcher.registCallback(ActivitySwitcher.RequestCode.SHAKE_WEB, new ActivitySwitcher.Callback() {
            @Override
            public void call(Intent data) {
                JavaScriptCommon.shakeCallback(callback);
            }
        });
    }

    /**
     * Returns its result to JavaScript synchronously, unlike most methods here, which answer
     * through callbacks or handler messages.
     */
    @JavascriptInterface
    public String get_phone_stat() {
        PhoneStatHelper helper = new PhoneStatHelper();
        return helper.getPhoneStat();
    }

    /**
     * Opens the photo selector, then registers ALBUM, CUT and CAMERA callbacks that share url and
     * both callback names. Without cropping the picked image is decoded and uploaded straight
     * away; with cropping the system crop screen writes small.jpg and the CUT callback uploads
     * that file.
     */
    @JavascriptInterface
    public void photo(final String url, final String callback, final String callbackError) {
        ViewHandler.getInstance().sendEmptyMessage(ViewHandler.OPEN_PHOTO_SELECTOR);
        boolean m = false;
        if (url.contains("uploadFiles/photo_upload_data_ajax")) {
            m = true;
        }
        // Cropping is chosen only for upload URLs that contain
        // "uploadFiles/photo_upload_data_ajax"; every other URL uploads the full image.
        final boolean bCrop = m; //是否需要裁剪

        ActivitySwitcher.registCallback(ActivitySwitcher.RequestCode.ALBUM, new ActivitySwitcher.Callback() {
            @Override
            public void call(final Intent data) {
                // Shows the blocking overlay with the prepare-upload text before the worker thread
                // starts, so the page stays covered while the image is decoded and sent. Only
                // FileNotFoundException is caught on this path, and it hides the overlay again.
                if (!bCrop) {
                    ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_VISIBLE, MerpApplication.getContext().getResources().getString(R.string.str_block_prepare_upload)).sendToTarget();
                    BrowserActivity.needRedirect = false;
                    callInThread(new BaseInterface.Callback() {
                        @Override
                        public void call() {
                            Uri uri = data.getData();
                            ContentResolver cr = MerpApplication.getContext().getContentResolver();
                            try {
                                if (currentBmp != null)
                                    currentBmp.recycle();
                                currentBmp = decodeUri(cr, uri);
                                RequestCommon.PhotoRequest(url, currentBmp, callback, callbackError, false);
                            } catch (FileNotFoundException e) {
                                ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_GONE).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    Intent intent = new Intent();
                    Uri uri = data.getData();
                    // From API 19 the picker can return a content URI; OpenFileHelper.getPath maps
                    // it to a file path where it can, and the crop intent then gets a file URI,
                    // while the original URI is used when no path is found.
                    if (Build.VERSION.SDK_INT >= 19) {
                        String temp = OpenFileHelper.getPath(MerpApplication.getContext(), uri);
                        if (temp != null) {
                            intent.setDataAndType(Uri.fromFile(new File(temp)), "image/*");
                            Log.e("url", "al=" + Uri.fromFile(new File(temp)));
                        } else
                            intent.setDataAndType(uri, "image/*");
                    } else
                        intent.setDataAndType(uri, "image/*");
                    // The crop screen is asked for a square 300 by 300 JPEG written to
                    // uritempFile.
                    intent.setAction("com.android.camera.action.CROP");
                    intent.putExtra("crop", "true");
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    intent.putExtra("outputX", 300);
                    intent.putExtra("outputY", 300);
                    uritempFile = Uri.parse("file:///" + Environment.getExternalStorageDirectory().getPath()
                            + "/small.jpg");
                    intent.putExtra("output", uritempFile);
                    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                    LockController.forceForeground();
                    // Starting with CUT routes the crop result to the CUT callback registered
                    // below.
                    AppManager.create().topActivity().startActivityForResult(intent, ActivitySwitcher.RequestCode.CUT);
                }
            }
        });

        //后续处理图片
        ActivitySwitcher.registCallback(ActivitySwitcher.RequestCode.CUT, new ActivitySwitcher.Callback() {
            // Decodes the cropped file from uritempFile and uploads it to the same url with the
            // same callbacks. It catches any Exception, so any failure on the worker thread hides
            // the overlay.
            @Override
            public void call(Intent data) {
                ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_VISIBLE, MerpApplication.getContext().getResources().getString(R.string.str_block_prepare_upload)).sendToTarget();
                BrowserActivity.needRedirect = false;
                callInThread(new BaseInterface.Callback() {
                    @Override
                    public void call() {
                        ContentResolver cr = MerpApplication.getContext().getContentResolver();
                        try {
                            if (currentBmp != null)
                                currentBmp.recycle();
                            currentBmp = decodeUri(cr, uritempFile);
                            RequestCommon.PhotoRequest(url, currentBmp, callback, callbackError, false);
                        } catch (Exception e) {
                            ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_GONE).sendToTarget();
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        // Handles a camera shot, which PhotoController stores at temp_uri; the non-crop path
        // decodes that URI directly, the same way the album path decodes its picked URI.
        ActivitySwitcher.registCallback(ActivitySwitcher.RequestCode.CAMERA, new ActivitySwitcher.Callback() {
            @Override
            public void call(Intent data) {
                if (!bCrop) {
                    ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_VISIBLE, MerpApplication.getContext().getResources().getString(R.string.str_block_prepare_upload)).sendToTarget();
                    BrowserActivity.needRedirect = false;
                    callInThread(new BaseInterface.Callback() {
                        @Override
                        public void call() {
                            ContentResolver cr = MerpApplication.getContext().getContentResolver();
                            try {
                                if (currentBmp != null)
                                    currentBmp.recycle();
                                currentBmp = decodeUri(cr, PhotoController.temp_uri);
                                RequestCommon.PhotoRequest(url, currentBmp, callback, callbackError, false);
                            } catch (FileNotFoundException e) {
                                ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_GONE).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    // The camera crop asks for 100 by 100 output, while the album crop above asks
                    // for 300 by 300; both write to small.jpg and return through CUT.
                    Intent intent = new Intent();
                    intent.setAction("com.android.camera.action.CROP");
                    intent.setDataAndType(PhotoController.temp_uri, "image/*");
                    Log.e("url", "al=" + PhotoController.temp_uri.toString());
                    uritempFile = Uri.parse("file:///" + Environment.getExternalStorageDirectory().getPath()
                            + "/small.jpg");
                    intent.putExtra("output", uritempFile);
                    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                    intent.putExtra("crop", "true");
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    intent.putExtra("outputX", 100);
                    intent.putExtra("outputY", 100);
                    LockController.forceForeground();
                    AppManager.create().topActivity().startActivityForResult(intent, ActivitySwitcher.RequestCode.CUT);
                }
            }
        });
    }

    @JavascriptInterface
    public void vibrate() {
        // Does nothing unless a BrowserActivity is on top; otherwise the vibrate request is posted
        // to the handler from a worker thread.
        Activity aty = AppManager.create().topActivity();
        if (!(aty instanceof BrowserActivity)) {
            return;
        }
        callInThread(new BaseInterface.Callback() {
            @Override
            public void call() {
                ViewHandler.getInstance().sendEmptyMessage(ViewHandler.VIBRATE);
            }
        });
    }

    @JavascriptInterface
    public void add_contact_info(final String personInfo, final String callback) {
        // Packs the contact JSON and the callback name under "personInfo" and "stepCallback" and
        // posts OPERATION_CONTACT_INFO from a worker thread, so the handler does the work.
        callInThread(new BaseInterface.Callback() {
            @Override
            public void call() {
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("personInfo", personInfo);
                data.putString("stepCallback", callback);
                msg.setData(data);
                msg.what = ViewHandler.OPERATION_CONTACT_INFO;
                ViewHandler.getInstance().sendMessage(msg);
            }
        });
    }

    @JavascriptInterface
    public void check_contact_info(final String personInfo, final String callback) {
        // Same Bundle layout as add_contact_info, posted under CHECK_CONTACT_INFO.
        callInThread(new BaseInterface.Callback() {
            @Override
            public void call() {
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("personInfo", personInfo);
                data.putString("stepCallback", callback);
                msg.setData(data);
                msg.what = ViewHandler.CHECK_CONTACT_INFO;
                ViewHandler.getInstance().sendMessage(msg);
            }
        });
    }

    @JavascriptInterface
    public void check_current_location(final String callback) {
        // Starts location updates first, so a fix can arrive before the delayed message below asks
        // for the position.
        LocationHelper.getInstance().startLocation();

        Message msg = new Message();
        Bundle data = new Bundle();
        data.putString("stepCallback", callback);
        msg.setData(data);
        msg.what = 31;
        ViewHandler.getInstance().sendMessageDelayed(msg,1000);           //延迟1秒获取当前位置
    }
    @JavascriptInterface
    public void umengRecord(String tag) {
        UMengHelper.sendUMengRecord(MerpApplication.getContext(), tag);
    }
    @JavascriptInterface
    public void set_notify_sound(int enabled) {
        // Stores the flag under "TIP_PLAY"; commit writes synchronously and returns only after the
        // preference is saved.
        SharedPreferences data = DataController.getSharedPreferences(MerpApplication.getContext());
        SharedPreferences.Editor editor = data.edit();
        editor.putInt("TIP_PLAY",enabled);
        editor.commit();
    }
    @JavascriptInterface
    public void set_notify_vibrator(int enabled) {
        // Same as set_notify_sound, but under the "TIP_VIBRATOR" key.
        SharedPreferences data = DataController.getSharedPreferences(MerpApplication.getContext());
        SharedPreferences.Editor editor = data.edit();
        editor.putInt("TIP_VIBRATOR",enabled);
        editor.commit();
    }
    @JavascriptInterface
    public void set_appr_number(int num) {
        // The count travels boxed as msg.obj, not in a Bundle.
        ViewHandler.getInstance().obtainMessage(ViewHandler.CHANGE_APPR_NUM_ONLY, num).sendToTarget();
    }

    @JavascriptInterface
    public void set_im_msg(boolean hasMsg) {
        // The boolean travels boxed in msg.obj.
        ViewHandler.getInstance().obtainMessage(ViewHandler.CHANGE_IM_MSG_ONLY, hasMsg).sendToTarget();
    }

    @JavascriptInterface
    public void show_bus_map(String jsonStr) {
        ViewHandler.getInstance().obtainMessage(ViewHandler.SHOW_MAP_VIEW, jsonStr).sendToTarget();
    }
    @JavascriptInterface
    public void page_finish(){
        // Load time is now minus WebLayout.curTime; with curTime 1000 and now 1350 the logged
        // value is "350ms".
        long begin = WebLayout.curTime;
        long nloadTime = System.currentTimeMillis() - begin;
        String loadTime = String.valueOf(nloadTime)+"ms";
        String Url = WebLayout.curUrl.replaceAll(":","/");
        String userName = VDunController.getEmail(MerpApplication.getContext());
        LogEventsManager.addEvents(null, "pageloading", "loadtime", loadTime, "url", Url, "username", userName);
        // Chat pages are recognised by containing both "gid=" and "im/chatV2"; any other page
        // hides the file upload layout instead.
        if(WebLayout.curUrl.contains("gid=") && WebLayout.curUrl.contains("im/chatV2")){
            // Takes the value after the first "gid=" up to the next '&' or the end of the URL; for
            // "im/chatV2?gid=42&t=1" this gives "42", and for "im/chatV2?gid=42" it also gives
            // "42".
            int gidStart = WebLayout.curUrl.indexOf("gid=")+4;
            int gidEnd = WebLayout.curUrl.indexOf("&", gidStart);
            if (gidEnd < 0)
                gidEnd = WebLayout.curUrl.length();
            String groupid = WebLayout.curUrl.substring(gidStart,gidEnd);
            NotifyHandler.clearNotication(MerpApplication.getContext(),groupid,true);
            // FILE_TASK is posted when the group id is non-empty, or when the URL also contains
            // cloudShare/selectGroupIndex even with an empty id.
            if(WebLayout.curUrl.contains("cloudShare/selectGroupIndex") || !groupid.equals(""))
                ViewHandler.getInstance().obtainMessage(ViewHandler.FILE_TASK, groupid).sendToTarget();
        }else{
            ViewHandler.getInstance().obtainMessage(ViewHandler.FILE_UPLOAD_LAYOUT_HIDE).sendToTarget();
        }

    }

    /**
     * Answers by running JavaScript: callback "onMac" with address "aa:bb" runs onMac('aa:bb');.
     */
    @JavascriptInterface

    public void get_mac_address(String callback) {
        String macAddressStr = PhoneStatHelper.getMac();
        WebController.execJavaScript(callback + "('" + macAddressStr + "');");
    }

    @JavascriptInterface
    public void show_forward_view(String jsonStr) {
        // Passes the raw JSON to the handler as msg.obj; the handler does the parsing.
        ViewHandler.getInstance().obtainMessage(ViewHandler.FORWARD_FILE_DOWNLOAD, jsonStr).sendToTarget();
    }

    @JavascriptInterface
    public void show_download_view(String jsonStr) {
        // Like show_forward_view, but posted as FILE_PREVIEW.
        ViewHandler.getInstance().obtainMessage(ViewHandler.FILE_PREVIEW, jsonStr).sendToTarget();
    }

    @JavascriptInterface
    public void common_show_download_view(String jsonStr) {
        // Same as show_download_view, except that it clears needRefresh and posts
        // FILE_PREVIEW_COMMON.
        BrowserActivity.needRefresh = false;
        ViewHandler.getInstance().obtainMessage(ViewHandler.FILE_PREVIEW_COMMON, jsonStr).sendToTarget();
    }

    @JavascriptInterface
    public void show_search_view() {
        // Posts an empty message; the handler opens the contact search view.
        ViewHandler.getInstance().obtainMessage(ViewHandler.CONTACT_VIEW_SHOW).sendToTarget();
    }

    @JavascriptInterface
    public void show_approve_view() {
        ViewHandler.getInstance().obtainMessage(ViewHandler.APPROVE_VIEW_SHOW).sendToTarget();
    }

    @JavascriptInterface
    public void show_message_view() {
        ViewHandler.getInstance().obtainMessage(ViewHandler.MESSAGE_VIEW_SHOW).sendToTarget();
    }

    /**
     * optString yields "" for missing keys, so a department with no name still posts DEPT_PEOPLE;
     * malformed JSON is only logged and no message is sent.
     */
    @JavascriptInterface
    public void add_Dept_info(String strDept) {
        try {
            JSONObject jo = new JSONObject(strDept);
            String deptID = jo.optString("dept_id");
            String deptName = jo.optString("dept_name");
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("dept_id", deptID);
            data.putString("dept_name", deptName);
            msg.setData(data);
            msg.what = ViewHandler.DEPT_PEOPLE;
            ViewHandler.getInstance().sendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void video_play(String remoteUrl, String strTitle) {
        BrowserActivity.needRefresh = false;
        Message msg = new Message();
        Bundle data = new Bundle();
        // The remote URL is stored under the "videoId" key, which is the key the VIDEO_VIEW
        // message carries it in.
        data.putString("videoId", remoteUrl);
        data.putString("title", strTitle);
        msg.setData(data);
        msg.what = ViewHandler.VIDEO_VIEW;
        ViewHandler.getInstance().sendMessage(msg);
    }

    /**
     * Records the "person_im" event, saves the contact's id, nickname and avatar URL to UserDB,
     * then posts CHAT_VIEW with the same three values. Nothing is saved or posted if the JSON does
     * not parse.
     */
    @JavascriptInterface
    public void add_ssn_info(String strSsn) {
        try {
            CommonUtils.simaEvent("person_im");
            JSONObject jo = new JSONObject(strSsn);
            String employeeId = jo.optString("contactor_ssn");
            String headUrl = jo.optString("contactor_img");
            String nickName = jo.optString("contactor_name");
            Hxuser hxuser = new Hxuser();
            hxuser.setId(employeeId);
            hxuser.setNickName(nickName);
            hxuser.setUrl(headUrl);
            UserDB.AddUser(hxuser);
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("employeeId", employeeId);
            data.putString("headUrl", headUrl);
            data.putString("nickName", nickName);
            msg.setData(data);
            msg.what = ViewHandler.CHAT_VIEW;
            ViewHandler.getInstance().sendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void group_show_download(String jsonStr) {
        // Reads the file URL, name, secret and read-only flag and posts GROUP_FILE_DOWNLOAD with
        // them in a Bundle. read_only is compared as a string, and "1" sets readOnly to true. The
        // message is sent for every read_only value.
        try {
            JSONObject jo = new JSONObject(jsonStr);
            String remoteUrl = jo.optString("file_remoteUrl");
            String fileName = jo.optString("file_name");
            String secretKey = jo.optString("file_secret");
            String isOnlyRead = jo.optString("read_only");
            BrowserActivity.needRefresh = false;
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("remoteUrl", remoteUrl);
            data.putString("secret", secretKey);
            data.putString("fileName", fileName);
            if (isOnlyRead.equals("1"))
                data.putBoolean("readOnly", true);
            else if (isOnlyRead.equals("true"))
                AppManager.create().topActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(MerpApplication.getContext(), "文件加载失败");
                    }
                });
            else
                data.putBoolean("readOnly", false);
            msg.setData(data);
            msg.what = ViewHandler.GROUP_FILE_DOWNLOAD;
            ViewHandler.getInstance().sendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same Bundle as group_show_download and posts GROUP_FILE_FORWARD; readOnly is true
     * only for the string "1" and false for anything else, including a missing key.
     */
    @JavascriptInterface
    public void forward_file_group(String jsonStr) {
        try {
            JSONObject jo = new JSONObject(jsonStr);
            String remoteUrl = jo.optString("file_remoteUrl");
            String fileName = jo.optString("file_name");
            String secretKey = jo.optString("file_secret");
            String isOnlyRead = jo.optString("read_only");
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("remoteUrl", remoteUrl);
            data.putString("secret", secretKey);
            data.putString("fileName", fileName);
            if (isOnlyRead.equals("1"))
                data.putBoolean("readOnly", true);
            else
                data.putBoolean("readOnly", false);
            msg.setData(data);
            msg.what = ViewHandler.GROUP_FILE_FORWARD;
            ViewHandler.getInstance().sendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void share() {
        // Posts SHARE with no data attached.
        Message msg = new Message();
        msg.what = ViewHandler.SHARE;
        ViewHandler.getInstance().sendMessage(msg);
    }

    @JavascriptInterface
    public void url_file_download(String jsonStr) {
        try {
            BrowserActivity.needRefresh = false;
            JSONObject jo = new JSONObject(jsonStr);
            // The page sends the address under "file_url", and it is forwarded under "remoteUrl"
            // with WH_FILE_DOWNLOAD.
            String remoteUrl = jo.optString("file_url");
            String fileName = jo.optString("file_name");

            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("remoteUrl", remoteUrl);
            data.putString("fileName", fileName);
            msg.setData(data);
            msg.what = ViewHandler.WH_FILE_DOWNLOAD;
            ViewHandler.getInstance().sendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void start_app(String packageName) {
        // A null package name is ignored.
        if (packageName != null)
            CommonUtils.startApp(packageName);
    }

    /**
     * Sets up a cropped image upload whose target and callbacks come from a JSON string instead of
     * arguments. Both album and camera images always go through the 300 by 300 crop, and the CUT
     * callback uploads through RequestCommon1 using the fields parsed here.
     */
    @JavascriptInterface
    public void file_upload(String strShare) {
        BrowserActivity.needRefresh = false;

        // The raw JSON is saved through CommonUtils before parsing, so it is stored even when
        // parsing then fails.
        CommonUtils.setShareUploadInfo(MerpApplication.getContext(), strShare);
        try {
            JSONObject jo = new JSONObject(strShare);
            upload_url = jo.optString("url");
            String files = jo.optString("file");
            JSONArray array = new JSONArray(files);
            // Only the first entry of the "file" array is kept; for file "[\"avatar\",\"x\"]"
            // upload_file becomes "avatar".
            upload_file = array.opt(0).toString();
            upload_callback = jo.optString("call");
            upload_callbackError = jo.optString("callError");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The selector opens whether or not parsing succeeded.
        ViewHandler.getInstance().sendEmptyMessage(ViewHandler.OPEN_PHOTO_SELECTOR_UPLOAD);
        ActivitySwitcher.registCallback(ActivitySwitcher.RequestCode.ALBUM, new ActivitySwitcher.Callback() {
            @Override
            public void call(final Intent data) {
                Intent intent = new Intent();
                Uri uri = data.getData();

                // Same content URI to file path mapping as in photo.
                if (Build.VERSION.SDK_INT >= 19) {
                    String temp = OpenFileHelper.getPath(MerpApplication.getContext(), uri);
                    if (temp != null) {
                        intent.setDataAndType(Uri.fromFile(new File(temp)), "image/*");
                        Log.e("url", "al=" + Uri.fromFile(new File(temp)));
                    } else
                        intent.setDataAndType(uri, "image/*");
                } else
                    intent.setDataAndType(uri, "image/*");
                intent.setAction("com.android.camera.action.CROP");
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("outputX", 300);
                intent.putExtra("outputY", 300);
                uritempFile = Uri.parse("file:///" + Environment.getExternalStorageDirectory().getPath()
                        + "/small.jpg");
                intent.putExtra("output", uritempFile);
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                LockController.forceForeground();
                AppManager.create().topActivity().startActivityForResult(intent, ActivitySwitcher.RequestCode.CUT);
            }
        });

        //后续处理图片
        ActivitySwitcher.registCallback(ActivitySwitcher.RequestCode.CUT, new ActivitySwitcher.Callback() {
            // Decodes the crop output and sends it with the upload fields saved by file_upload.
            // Any Exception hides the overlay.
            @Override
            public void call(Intent data) {
                ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_VISIBLE, MerpApplication.getContext().getResources().getString(R.string.str_block_prepare_upload)).sendToTarget();
                BrowserActivity.needRedirect = false;
                callInThread(new BaseInterface.Callback() {
                    @Override
                    public void call() {
                        try {
                            if (currentBmp != null)
                                currentBmp.recycle();
                            currentBmp = decodeUri(MerpApplication.getContext().getContentResolver(), uritempFile);
                            RequestCommon1.PhotoRequest(upload_url, currentBmp, upload_file, upload_callback, upload_callbackError, false);
                        } catch (Exception e) {
                            ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_GONE).sendToTarget();
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        ActivitySwitcher.registCallback(ActivitySwitcher.RequestCode.CAMERA, new ActivitySwitcher.Callback() {
            @Override
            public void call(Intent data) {
                // Unlike photo, a camera shot here is always cropped at 300 by 300 before it is
                // uploaded.
                Intent intent = new Intent();
                intent.setAction("com.android.camera.action.CROP");
                intent.setDataAndType(PhotoController.temp_uri, "image/*");
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("outputX", 300);
                intent.putExtra("outputY", 300);
                uritempFile = Uri.parse("file:///" + Environment.getExternalStorageDirectory().getPath()
                        + "/small.jpg");
                intent.putExtra("output", uritempFile);
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                LockController.forceForeground();
                AppManager.create().topActivity().startActivityForResult(intent, ActivitySwitcher.RequestCode.CUT);
            }
        });
    }
    /**
     * Ends a sign-in flow: it stores the result on SsoBrowserActivity, sets an encrypted result on
     * the top activity and finishes that activity. The raw code is also the activity result code
     * in all three branches.
     */
    @JavascriptInterface
    public void auth_request(String strAuth) {
        try {
            JSONObject jo = new JSONObject(strAuth);
            resultCode = jo.optInt("code");
            String appId = jo.optString("appId");
            String packageName = jo.optString("packageName");
            String edata = jo.optString("data");
            //退出并返回结果
            final Activity aty = AppManager.create().topActivity();
            // With code 200 both the code and the "data" value are encrypted, into the "code" and
            // "arge1" extras.
            if (resultCode == 200)
            {
                SsoBrowserActivity.AUTH_RESULT = SsoBrowserActivity.AUTH_SUCCESS;
                Intent bundle = new Intent();
                //把返回数据存入Intent
                String data2 = AesUtils.encrypt("YOUR_AES_KEY", String.valueOf(resultCode));
                String data3 = AesUtils.encrypt("YOUR_AES_KEY", edata);
                bundle.putExtra("code", data2);
                bundle.putExtra("arge1", data3);
                //设置Intent对象
                aty.setResult(resultCode, bundle);
            }
            else if (resultCode == 300)
            {
                SsoBrowserActivity.AUTH_RESULT = SsoBrowserActivity.AUTH_ERROR;
                Intent bundle = new Intent();
                //把返回数据存入Intent
                String data2 = AesUtils.encrypt("YOUR_AES_KEY", String.valueOf(10201));
                bundle.putExtra("code", data2);
                //设置Intent对象
                aty.setResult(resultCode, bundle);
            }
            else
            {
                // Any other code, including 0 for a missing key, is reported as AUTH_ERROR with
                // that code encrypted.
                SsoBrowserActivity.AUTH_RESULT = SsoBrowserActivity.AUTH_ERROR;
                Intent bundle = new Intent();
                //把返回数据存入Intent
                String data2 = AesUtils.encrypt("YOUR_AES_KEY", String.valueOf(resultCode));
                bundle.putExtra("code", data2);
                //设置Intent对象
                aty.setResult(resultCode, bundle);
            }
            // Finishing the top activity is what returns the result to its caller.
            aty.finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void voice_call(String strSsn) {
        try {
            // Saves the callee to UserDB, then refuses a call to the user's own id, shows a
            // not-connected toast when the chat client is offline, and otherwise opens
            // VoiceCallActivity as an outgoing call.
            BrowserActivity.needRefresh = false;
            CommonUtils.simaEvent("voice_call");
            JSONObject jo = new JSONObject(strSsn);
            String toChatUsername = jo.optString("contactor_ssn");
            String toChatUserNickName = jo.optString("contactor_name");
            // The same "contactor_ssn" and "contactor_name" values are read twice, once for the
            // call extras and once for the stored Hxuser.
            String employeeId = jo.optString("contactor_ssn");
            String headUrl = jo.optString("contactor_img");
            String nickName = jo.optString("contactor_name");
            Hxuser hxuser = new Hxuser();
            hxuser.setId(employeeId);
            hxuser.setNickName(nickName);
            hxuser.setUrl(headUrl);
            UserDB.AddUser(hxuser);
            Activity aty = AppManager.create().topActivity();
            // Compares the callee id with the id that CommonUtils.getShareNumId returns for the
            // top activity.
            if (toChatUsername.equals(CommonUtils.getShareNumId(aty))) {
                ToastUtils.show(aty, "不能和自己通话");
            } else {
                if (!EMClient.getInstance().isConnected())
                    Toast.makeText(aty, aty.getResources().getString(R.string.not_connect_to_server), Toast.LENGTH_SHORT).show();
                else
                    aty.startActivity(new Intent(aty, VoiceCallActivity.class).putExtra("username", toChatUsername)
                            .putExtra("isComingCall", false).putExtra("toChatUserNickName", toChatUserNickName)
                            .putExtra("searchPerson", true));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the callee like voice_call, but leaves the self check and connection check out and
     * posts IM_VIDEO to the handler instead of starting an activity directly.
     */
    @JavascriptInterface
    public void video_call(final String strSsn) {
        try {
            BrowserActivity.needRefresh = false;
            CommonUtils.simaEvent("video_call");
            JSONObject jo = new JSONObject(strSsn);
            String toChatUsername = jo.optString("contactor_ssn");
            String toChatUserNickName = jo.optString("contactor_name");
            String employeeId = jo.optString("contactor_ssn");
            String headUrl = jo.optString("contactor_img");
            String nickName = jo.optString("contactor_name");
            Hxuser hxuser = new Hxuser();
            hxuser.setId(employeeId);
            hxuser.setNickName(nickName);
            hxuser.setUrl(headUrl);
            UserDB.AddUser(hxuser);

            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("username", toChatUsername);
            data.putString("toChatUserNickName", toChatUserNickName);
            msg.setData(data);
            msg.what = ViewHandler.IM_VIDEO;
            ViewHandler.getInstance().sendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void open_view(String msg) {
        // The string is parsed as a URI and opened with ACTION_VIEW from the top activity, so the
        // system picks the app that handles it.
        Intent data = new Intent(Intent.ACTION_VIEW, Uri.parse(msg));
        AppManager.create().topActivity().startActivity(data);
    }

    // 人脸识别接口
    @JavascriptInterface
    public void face_request(final String info) {
        // Stores the raw request, then parses it with Gson into a FaceRequestBean and passes it as
        // a parcelable extra. Nothing starts unless a BrowserActivity exists.
        CommonUtils.setShareFaceRequestInfo(MerpApplication.getContext(), info);
        Activity aty = AppManager.create().findActivity(BrowserActivity.class);
        if (aty != null) {
            Bundle face_extra_data = new Bundle();
            face_extra_data.putParcelable("face_extra_data", new Gson().fromJson(info, FaceRequestBean.class));
            FaceRecognitionActivity.startActivity(aty, face_extra_data);
        }
    }

    //发票扫描接口
    @JavascriptInterface
    public void Invoice(final String info) {
        // Both flags are set before the camera check, so they stay set even when the permission
        // toast is shown.
        BrowserActivity.needRefresh = true;
        BrowserActivity.needScan = true;
        // When the camera can be used, the request is stored and InvinceQrCodeActivity starts from
        // the BrowserActivity found by AppManager, and that BrowserActivity is then finished.
        if (PermissionHelper.isCameraCanUse()) {
            CommonUtils.setShareInvinceInfo(MerpApplication.getContext(), info);
            Activity aty = AppManager.create().findActivity(BrowserActivity.class);
            if (aty != null) {
                Intent intent = new Intent();
                intent.setClass(aty, InvinceQrCodeActivity.class);
                aty.startActivity(intent);
                aty.finish();
            }
        } else {
            ToastUtils.show(MerpApplication.getContext(), "没有相机使用权限");
        }
    }
}
