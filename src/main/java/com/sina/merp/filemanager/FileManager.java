/*
 * Keeps one shared instance that runs file transfers through HttpController and reports their
 * state to ViewHandler as messages. A download writes into the cache root under the file name plus
 * the "~副本" suffix, is tracked in mDownLoadFileData by its URL while it runs, and is renamed to
 * the plain name once the success callback fires. Uploads are tracked per group in mGroupFileData,
 * keyed by the decoded file URI, and get progress updates until any end callback removes them. The
 * read-only path first looks for a cached copy, may request a token, asks the server for a
 * converted file and passes the result URL to the inner handler. The static downloadFilename and
 * readOnly fields, along with bSameName and uploadUrl, are shared between calls, so overlapping
 * requests read each other's values.
 */
package com.sina.merp.filemanager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.Html;
import android.util.Log;
import android.widget.CompoundButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.hyphenate.util.FileUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.config.Url;
import com.sina.merp.data.FileManagerItem;
import com.sina.merp.factory.CacheFactory;
import com.sina.merp.helper.ConfigHelper;
import com.sina.merp.helper.OpenFileHelper;
import com.sina.merp.sub_activity.ForwardMessageActivity;
import com.sina.merp.sub_activity.PdfPreviewActivity;
import com.sina.merp.sub_activity.RecentMessageActivity;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.utils.NetworkUtil;
import com.sina.merp.utils.StringUtil;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.dialog.TypeInValidDialog;
import com.sina.merp.view.widget.dialog.UploadDialog;
import com.sina.merp.view.widget.web.logical.HttpController;
import com.sina.merp.view.widget.web.logical.ProxyController;
import com.sina.vdun.internal.utils.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class FileManager {

    /**
     * Set by the upload dialog's read-only and normal callbacks. The single-argument FileUpload
     * reads it to choose "?readOnly=2" or "?readOnly=1" and sets it back to false on every path
     * through that method.
     */
    public static boolean readOnly = false;

    /**
     * Base used by FileDownload when common is false. The file id and "&device=android" are
     * appended after it.
     */
    final public String downloadPrefix = "https://merpproxy.corp.example"
            + "/my.erp.corp.example/my_m2/index.php/im/uploadFiles4Share/"
            + "downloadFile4Share" + "?file_uid=";

    /**
     * Base used by FileDownload when common is true. Only the file id is appended.
     */
    final public String downloadCommon = "https://merpproxy.corp.example"
            + "/my.erp.corp.example/my_m4/api/" + "gainFile4mobileShow.php?file_uid=";

    private static final String UPLOAD_URL = "https://merpproxy.corp.example"
            + "/my.erp.corp.example/my_m4/index.php/im/uploadFiles4Share/"
            + "m_upload_share_ajax?catDir=crashLog";

    /**
     * Mutable upload base. Each FileUpload appends a readOnly query to it and then restores this
     * exact string, both when the file is missing and before the request is sent, so the query
     * never piles up across calls.
     */
    private String uploadUrl = "https://merpproxy.corp.example"
            + "/my.erp.corp.example/my_m2/index.php/im/uploadFiles4Share/"
            + "m_upload_share_ajax";

    /**
     * Once true, FileDownload and FileReadOnlyDownload insert "(1)" before the last dot of the
     * name, so "report.pdf" becomes "report(1).pdf". Nothing in this class resets it, so after it
     * is set it applies to every later call.
     */
    private boolean bSameName = false;

    /**
     * URI picked for upload. fileValid stores it, and the upload dialog's OK callback uploads it
     * and clears it again.
     */
    private Uri uploadUri = null;
    /**
     * Volatile so the double-checked locking in get() never hands another thread a partly built
     * instance.
     */
    private static volatile FileManager sFileManager = null;
    /**
     * Group that new upload items join. showUploadDlg replaces it, and each FileUpload copies it
     * into a local so that its callbacks keep the group that was current when the upload started.
     */
    private String currentGroupID = "3900688834970835";
    /**
     * Running downloads keyed by request URL. addDownLoadFileItem only inserts when the map is
     * empty, so it holds at most one entry added through that method.
     */
    private HashMap<String, FileManagerItem> mDownLoadFileData = new HashMap<String, FileManagerItem>();
    /**
     * Upload tasks, keyed first by group id and then by the decoded file URI string.
     */
    private HashMap<String, HashMap<String, FileManagerItem>> mGroupFileData = new HashMap<String, HashMap<String, FileManagerItem>>();
    /**
     * Held around put and remove on both maps and around the progress scan. Lookups in the setters
     * and in cancelUploadTask do not take it.
     */
    private ReentrantLock lock = new ReentrantLock();
    static HttpController.Callback callbackFile;

    /**
     * Static, so the name chosen by the last FileDownload, WHFileDownload or FileReadOnlyDownload
     * call is the one the inner handler uses when its message arrives later.
     */
    private static String downloadFilename;
    /**
     * Progress dialog created by WHFileDownload. The callbacks of FileDownload and WHFileDownload
     * dismiss it if one exists.
     */
    private MaterialDialog materialDialog;

    /**
     * Private so that get() is the only way to obtain the instance.
     */
    private FileManager() {

    }

    /**
     * Double-checked locking: the first null test skips synchronizing on the common path, and the
     * second test inside the lock stops two threads from each creating an instance.
     */
    public static FileManager get() {
        if (sFileManager == null) {
            synchronized (FileManager.class) {
                if (sFileManager == null) {
                    sFileManager = new FileManager();
                }
            }
        }
        return sFileManager;
    }

    /**
     * OK uploads the stored URI and then clears it, and Cancel just clears it. The read-only and
     * normal choices only set the static flag, which the next single-argument FileUpload reads.
     */
    private UploadDialog.upLoadDlglistener uploadlistener = new UploadDialog.upLoadDlglistener() {// 上传文件
        @Override
        public void onInputOK() {
            FileUpload(getUploadUri());
            setUploadUri(null);
        }

        @Override
        public void onInputCancel() {
            setUploadUri(null);
        }

        @Override
        public void onReadOnly() {
            readOnly = true;
        }

        @Override
        public void onNormal() {
            readOnly = false;
        }
    };

    /**
     * Its OK callback does nothing, so the invalid-type dialog is purely informational.
     */
    private TypeInValidDialog.TypeInValidlistener typeInvalidlistener = new TypeInValidDialog.TypeInValidlistener() {// 文件不合法
        @Override
        public void onInputOK() {

        }
    };

    /**
     * Attaches the request handle to a tracked download so that cancelDownLoadTask can cancel it
     * later. An unknown key is ignored.
     */
    public void setDownLoadRequestHandle(RequestHandle handle, String keyName) {
        FileManagerItem item = mDownLoadFileData.get(keyName);
        if (item != null) {
            item.setRequestHandle(handle);
        }
    }

    /**
     * Stores the client on a tracked download. An unknown key is ignored.
     */
    public void setDownLoadClient(AsyncHttpClient client, String keyName) {
        FileManagerItem item = mDownLoadFileData.get(keyName);
        if (item != null) {
            item.setClient(client);
        }
    }

    /**
     * Looks up the group's map and gives the client to the entry whose key equals keyName, so that
     * cancelUploadTask can later cancel and shut it down. A missing or empty group, or no matching
     * key, leaves everything unchanged.
     */
    public void setUploadClient(AsyncHttpClient client, String keyName,
                                String groupid) {
        HashMap<String, FileManagerItem> map = mGroupFileData.get(groupid);
        if (map != null && !map.isEmpty()) {
            Iterator<Map.Entry<String, FileManagerItem>> it = map.entrySet()
                    .iterator();
            while (it.hasNext()) {
                Map.Entry<String, FileManagerItem> entry = it.next();
                String key = entry.getKey();
                FileManagerItem value = entry.getValue();
                if (key.equals(keyName)) {
                    value.setClient(client);
                    break;
                }
            }
        }

    }

    /**
     * Stores the percentage on the matching upload item while holding the lock. After releasing
     * it, posts FILE_UPLOAD_PROGRESS_UPDATE carrying the raw byte counts and the file id, so the
     * receiver gets the raw byte counts, not the percentage.
     */
    public void setUploadProgress(String groupid, String fileid, int written,
                                  int totalsize) {
        lock.lock();
        HashMap<String, FileManagerItem> hp = mGroupFileData.get(groupid);
        Iterator<Map.Entry<String, FileManagerItem>> it = hp.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, FileManagerItem> entry = it.next();
            String key = entry.getKey();
            FileManagerItem value = entry.getValue();
            if (key != null && key.equals(fileid)) {
                // The division is done in double and then truncated, so writing 1500 of 2048 bytes
                // gives 73.24, stored as 73. Doing it in double also avoids the int overflow that
                // written * 100 could hit for large files.
                int count = (int) (written * 1.0 / totalsize * 100.0);
                value.setProcess(count);
                break;
            }
        }
        lock.unlock();
        ViewHandler.getInstance()
                .obtainMessage(ViewHandler.FILE_UPLOAD_PROGRESS_UPDATE, written,
                        totalsize, fileid).sendToTarget();
    }

    /**
     * Only adds an item when no download is tracked and returns false otherwise, which is how
     * WHFileDownload refuses a second concurrent download. On success it blocks the calling thread
     * for 200 ms before returning true.
     */
    public boolean addDownLoadFileItem(String key, String tmpFileName) {
        boolean result = false;
        if (mDownLoadFileData.size() == 0) {
            FileManagerItem item = new FileManagerItem();
            item.setbFinish(false);
            // The display name is the text after the last "/". With no slash, lastIndexOf gives -1
            // and the substring starts at 0, so the whole key is used, then cropped to 15 by
            // StringUtil.cropString.
            String fileName = key
                    .substring(key.lastIndexOf("/") + 1);
            fileName = StringUtil.cropString(fileName, 15);
            item.setFileName(fileName);
            item.setProcess(0);
            item.setnType(0);
            item.setFileID(key);
            item.setTmpFileName(tmpFileName);
            lock.lock();
            mDownLoadFileData.put(key, item);
            lock.unlock();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            result = true;
        }
        return result;
    }

    /**
     * Removes the tracked entry under the lock and then posts FILE_DOWNLOAD_SUCCESS with the file,
     * or FILE_DOWNLOAD_FAIL. A key that is not in the map is a no-op removal, but the message is
     * still posted.
     */
    public void removeDownLoadFileItem(String key, File file, boolean bSuccuss) {
        lock.lock();
        mDownLoadFileData.remove(key);
        lock.unlock();
        if (bSuccuss) {
            ViewHandler.getInstance()
                    .obtainMessage(ViewHandler.FILE_DOWNLOAD_SUCCESS, file)
                    .sendToTarget();
        } else {
            ViewHandler.getInstance()
                    .obtainMessage(ViewHandler.FILE_DOWNLOAD_FAIL).sendToTarget();
        }

    }

    /**
     * Cancels the stored request handle, allowing interruption, then deletes the partly written
     * temporary file found under the cache root by the stored temp name, and drops the entry. No
     * ViewHandler message is posted, unlike removeDownLoadFileItem.
     */
    public void cancelDownLoadTask(String key) {
        FileManagerItem item = mDownLoadFileData.get(key);
        if (item != null) {
            item.getRequestHandle().cancel(true);
            File file = new File(CacheFactory.get().getFileCacheRoot(),
                    item.getTmpFileName());
            if (file.isFile()) {
                file.delete();
            }
            lock.lock();
            mDownLoadFileData.remove(key);
            lock.unlock();
        }

    }

    /**
     * Streams the file through MD5 in 1024-byte blocks. It returns null for anything that is not a
     * regular file and for any exception, after trying to close the stream.
     */
    public static String getFileMD5(File file) {
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            return null;
        }
        // Signum 1 makes the digest a non-negative number. Because toString(16) drops leading
        // zeros, a digest whose first byte is 0x0f produces 31 hex characters rather than 32.
        BigInteger bigInt = new BigInteger(1, digest.digest());
        return bigInt.toString(16);
    }

    /**
     * Both paths are canonicalized, which resolves "." and ".." and symbolic links, before the
     * prefix test. A name such as "../x" under root "/data/cache" resolves to "/data/x" and is
     * rejected. Any IOException counts as outside.
     */
    private static boolean isInCacheRoot(File file) {
        try {
            String root = new File(CacheFactory.get().getFileCacheRoot()).getCanonicalPath();
            String path = file.getCanonicalPath();
            // The separator is required after the root so that a sibling such as "/data/cache2/f"
            // is not taken as inside "/data/cache", and the root itself does not count as inside.
            return path.startsWith(root.endsWith(File.separator) ? root : root + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Maps the path of every hashable file to its MD5. Subdirectories are followed when listChild
     * is true. Otherwise a directory goes to getFileMD5, returns null and is left out, as are
     * unreadable files. It returns null when the argument is not a directory.
     */
    public static Map<String, String> getDirMD5(File file, boolean listChild) {
        if (!file.isDirectory()) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        String md5;
        File files[] = file.listFiles();
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            if (f.isDirectory() && listChild) {
                map.putAll(getDirMD5(f, listChild));
            } else {
                md5 = getFileMD5(f);
                if (md5 != null) {
                    map.put(f.getPath(), md5);
                }
            }
        }
        return map;
    }

    /**
     * Builds the URL from the common flag, passes it through ConfigHelper.convertUrl, and
     * downloads into the cache root under the name plus the "~副本" suffix. Progress messages carry
     * fileSize as the total. On success the temp file is renamed to the final name and success is
     * posted; on failure or error it is deleted and failure is posted.
     */
    public void FileDownload(String filename, String fileID,
                             String fileUnicode, final int fileSize, String MD5, boolean common) {

        downloadFilename = filename;

        AppManager.create().topActivity();
        String urlPath;
        if (common) {
            urlPath = downloadCommon + fileID;
        } else {
            urlPath = downloadPrefix + fileID + "&device=android";
        }
        final String url = ConfigHelper.convertUrl(urlPath);

        // The "(1)" goes before the last dot, so "a.b.pdf" becomes "a.b(1).pdf".
        if (bSameName) {
            downloadFilename = downloadFilename.substring(0,
                    downloadFilename.lastIndexOf("."))
                    + "(1)"
                    + downloadFilename.substring(downloadFilename
                    .lastIndexOf("."));
        }

        // download into a temporary copy, renamed once complete
        File file = new File(CacheFactory.get().getFileCacheRoot(),
                downloadFilename + "" + "~副本");
        String tmpFileName = downloadFilename;
        // Both the temp name and the final name must resolve inside the cache root. Otherwise the
        // method returns without tracking anything or sending any request.
        if (!isInCacheRoot(file) || !isInCacheRoot(new File(
                CacheFactory.get().getFileCacheRoot(), tmpFileName))) {
            return;
        }
        final String tmpUrl = url;
        get().addDownLoadFileItem(url, file.getName());
        HttpController.MerpProxyDownLoad(url, file,
                new HttpController.Callback() {

                    @Override
                    public void getProgress(long bytesWritten, long totalSize) {
                        // The total sent is the caller's fileSize, not the server-reported
                        // totalSize, and bytesWritten is narrowed to int.
                        ViewHandler
                                .getInstance()
                                .obtainMessage(
                                        ViewHandler.FILE_DOWNLOAD_PROGRESS_UPDATE,
                                        (int) bytesWritten, fileSize)
                                .sendToTarget();
                    }

                    @Override
                    public void callFinally() {

                    }

                    @Override
                    public void callFailed() {

                        // Any progress dialog left by WHFileDownload is closed here as well, since
                        // both methods share the field.
                        if (materialDialog != null) {
                            materialDialog.dismiss();
                        }

                        get().removeDownLoadFileItem(tmpUrl, null, false);
                        file.delete();

                    }

                    @Override
                    public void callError(String code, String msg) {

                        if (materialDialog != null) {
                            materialDialog.dismiss();
                        }

                        get().removeDownLoadFileItem(tmpUrl, null, false);
                        file.delete();
                    }

                    @Override
                    public void call(JSONObject data) {

                        if (materialDialog != null) {
                            materialDialog.dismiss();
                        }

                        // The completed temp file takes the final name before success is posted,
                        // so receivers of FILE_DOWNLOAD_SUCCESS get the renamed file.
                        File newfile = new File(
                                CacheFactory.get().getFileCacheRoot(),
                                tmpFileName);
                        file.renameTo(newfile);
                        get().removeDownLoadFileItem(tmpUrl, newfile, true);

                    }
                });
    }

    /**
     * Shows an indeterminate progress dialog over the top activity and downloads the URL as given,
     * without convertUrl, into the cache root under the name plus the suffix. On success it
     * renames the file, posts success and opens it with FileUtils.openFile. Failure shows a toast.
     * No progress messages are sent.
     */
    public void WHFileDownload(String filename, final String url) {

        final Activity aty = AppManager.create().topActivity();

        // Both the final name and the temp name must stay inside the cache root, or nothing
        // happens, not even the dialog.
        if (!isInCacheRoot(new File(CacheFactory.get().getFileCacheRoot(), filename))
                || !isInCacheRoot(new File(CacheFactory.get().getFileCacheRoot(),
                filename + "" + "~副本"))) {
            return;
        }

        materialDialog = new MaterialDialog.Builder(aty)
                .backgroundColor(aty.getResources().getColor(R.color.white))
                .contentColor(aty.getResources().getColor(R.color.lt_setting_text_bk_color))
                .widgetColor(aty.getResources().getColor(R.color.lt_homeview_paint_bk_color))
                .content("下载中...")
                .progress(true, 0, true)
                .progressIndeterminateStyle(false)
                .show();
        downloadFilename = filename;

        // Fails when another download is already tracked. In that case the dialog that was just
        // shown is dismissed in the else branch and nothing is fetched.
        if (get().addDownLoadFileItem(url,
                downloadFilename + "" + "~副本")) {

            File file = new File(CacheFactory.get().getFileCacheRoot(),
                    downloadFilename + "" + "~副本");
            final String tmpFileName = downloadFilename;
            final String tmpUrl = url;
            final File file1 = file;
            HttpController.MerpProxyDownLoad(url, file,
                    new HttpController.Callback() {

                        @Override
                        public void getProgress(long bytesWritten, long totalSize) {

                        }

                        @Override
                        public void callFinally() {

                        }

                        @Override
                        public void callFailed() {
                            // The dialog and the toast are handled through runOnUiThread so that
                            // they run on the activity's UI thread, whichever thread delivers the
                            // callback.
                            aty.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (materialDialog != null) {
                                        materialDialog.dismiss();
                                    }

                                    ToastUtils.show(MerpApplication.getContext(), "下载失败");
                                }
                            });

                            get().removeDownLoadFileItem(tmpUrl, null, false);
                            file1.delete();

                        }

                        @Override
                        public void callError(String code, String msg) {
                            aty.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (materialDialog != null) {
                                        materialDialog.dismiss();
                                    }

                                    ToastUtils.show(MerpApplication.getContext(), "下载失败");
                                }
                            });

                            get().removeDownLoadFileItem(tmpUrl, null, false);
                            file1.delete();
                        }

                        @Override
                        public void call(JSONObject data) {
                            aty.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (materialDialog != null) {
                                        materialDialog.dismiss();
                                    }

                                }
                            });
                            File newfile = new File(
                                    CacheFactory.get().getFileCacheRoot(),
                                    tmpFileName);
                            file1.renameTo(newfile);
                            get().removeDownLoadFileItem(tmpUrl, newfile, true);
                            // Opens the renamed file with the activity that was on top when the
                            // download started, not whichever is on top now.
                            FileUtils.openFile(new File(
                                            CacheFactory.get().getFileCacheRoot(),
                                            tmpFileName),
                                    aty);
                        }
                    });
        } else {
            materialDialog.dismiss();
        }

    }


    /**
     * A cached copy is looked up by hashing every readable file under the cache root and comparing
     * paths. A cached file at the path of filename under the cache root counts as a hit, and that
     * file is then posted with message 50, skipping the download.
     */
    public void FileReadOnlyDownload(String filename, String fileID,
                                     final int fileSize, String MD5, boolean common) {

        // Rejects a name that resolves outside the cache root before anything is scanned.
        if (!isInCacheRoot(new File(CacheFactory.get().getFileCacheRoot(), filename))) {
            return;
        }
        downloadFilename = filename;
        // The whole cache tree is hashed only to list its file paths. An exact path match means
        // the file is already cached, so success is posted with it and no request is made. Any
        // other path ending in the name, for example "sub/report.pdf" or "myreport.pdf" for
        // "report.pdf", sets bSameName.
        Map<String, String> map = getDirMD5(new File(
                CacheFactory.get().getFileCacheRoot()), true);
        Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String key = entry.getKey();
            if (key.equals(new File(CacheFactory.get().getFileCacheRoot(), filename).getPath())) {
                ViewHandler
                        .getInstance()
                        .obtainMessage(ViewHandler.FILE_DOWNLOAD_SUCCESS,
                                new File(CacheFactory.get().getFileCacheRoot(),
                                        filename)).sendToTarget();
                return;
            } else if (key.endsWith(downloadFilename)) {
                bSameName = true;
            }
        }

        if (bSameName) {
            downloadFilename = downloadFilename.substring(0,
                    downloadFilename.lastIndexOf("."))
                    + "(1)"
                    + downloadFilename.substring(downloadFilename
                    .lastIndexOf("."));
        }

        // Checked again because the "(1)" rename changed the name that will be written.
        if (!isInCacheRoot(new File(CacheFactory.get().getFileCacheRoot(), downloadFilename))
                || !isInCacheRoot(new File(CacheFactory.get().getFileCacheRoot(),
                downloadFilename + "" + "~副本"))) {
            return;
        }

        // Url.bRequestToken is a static flag shared by the app. When it is false, a token is
        // requested first and getData runs only after success. A failed token request is just
        // logged and no download follows.
        if (!Url.bRequestToken) {
            ProxyController.requestToken(new ProxyController.Callback() {

                @Override
                public void callFailed() {
                    Log.i("info", "tokenfailed");
                }

                @Override
                public void call() {
                    Log.i("info", "tokensucc");
                    Url.bRequestToken = true;
                    getData(fileID, fileSize);

                }
            });
        } else {
            getData(fileID, fileSize);
        }
    }

    /**
     * Asks the server to convert the file with action=read. A failed call, or a reply whose stat
     * is "failed", shows a toast after 1 s and then, after 1.5 s, closes the top activity if it is
     * a PdfPreviewActivity. Otherwise the action=get URL built from the returned path and fileID
     * is sent to the inner handler, which downloads it.
     */
    private void getData(String fileID, int fileSize) {
        String url = "https://merpproxytest.corp.example"
                + "/my.erp.corp.example/my_m4/index.php/api/"
                + "api4unlogin/getFileReadonlyForHuanxin?action=read&id="
                + fileID;
        url = ConfigHelper.convertUrl(url);
        HttpController.sendMerpProxyRequest(url, null,
                new HttpController.Callback() {

                    @Override
                    public void getProgress(long bytesWritten, long totalSize) {


                    }

                    @Override
                    public void callFinally() {


                    }

                    @Override
                    public void callFailed() {
                        // new Handler() binds to the Looper of the thread running this callback,
                        // so the delayed toast and close run on that thread.
                        Handler mHandler = new Handler();
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                ToastUtils.show(MerpApplication.getContext(), "文件转换失败");
                            }
                        }, 1000);

                        // The 1500 ms delay comes after the 1000 ms toast, so the error shows
                        // before the preview screen is closed.
                        Handler mHandler1 = new Handler();
                        mHandler1.postDelayed(new Runnable() {
                            public void run() {
                                Activity aty = AppManager.create().topActivity();
                                if (aty instanceof PdfPreviewActivity) {
                                    aty.finish();
                                    aty.overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
                                }
                            }
                        }, 1500);
                    }

                    @Override
                    public void callError(String code, String msg) {


                    }

                    @Override
                    public void call(JSONObject data) {
                        // optString yields an empty string when a key is missing, so only an
                        // explicit "failed" stat takes the error branch.
                        String info = data.toString();
                        String stat = null;
                        String path = null;
                        try {
                            JSONObject jsonObject = new JSONObject(info);
                            stat = jsonObject.optString("stat");
                            path = jsonObject.optString("path");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (stat.equals("failed")) {
                            Handler mHandler = new Handler();
                            mHandler.postDelayed(new Runnable() {
                                public void run() {
                                    ToastUtils.show(MerpApplication.getContext(), "文件转换失败");
                                }
                            }, 1000);
                            Handler mHandler1 = new Handler();
                            mHandler1.postDelayed(new Runnable() {
                                public void run() {
                                    Activity aty = AppManager.create().topActivity();
                                    if (aty instanceof PdfPreviewActivity) {
                                        aty.finish();
                                        aty.overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
                                    }
                                }
                            }, 1500);
                        } else {
                            // The URL goes through a Message so that the download starts on the
                            // thread that owns the handler's Looper.
                            Message message = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString(
                                    "url",
                                    "https://merpproxytest.corp.example"
                                            + "/my.erp.corp.example/my_m4/index.php/api/api4unlogin/getFileReadonlyForHuanxin?action=get&url="
                                            + path
                                            + "&flag=convert&name="
                                            + fileID);
                            message.setData(bundle);
                            handler.sendMessage(message);
                        }

                    }
                }, true);
    }

    // downloads the converted read-only file whose url arrives in the message
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The target name comes from the static downloadFilename as it is when this message is
            // handled, so a newer download request made in between changes which name is written.
            Bundle data = msg.getData();
            String url = data.getString("url");
            final File file = new File(
                    CacheFactory.get().getFileCacheRoot(), downloadFilename
                    + "" + "~副本");
            String tmpFileName = downloadFilename;
            // Both the temp name and the final name must stay inside the cache root. Returning
            // false leaves the message unconsumed and starts no download.
            if (!isInCacheRoot(file) || !isInCacheRoot(new File(
                    CacheFactory.get().getFileCacheRoot(), tmpFileName))) {
                return false;
            }
            String tmpUrl = ConfigHelper.convertUrl(url);
            final String tmpUrl1 = tmpUrl;
            // This download is never added with addDownLoadFileItem, so removeDownLoadFileItem
            // finds nothing to remove but still posts the success or failure message.
            HttpController.MerpProxyDownLoad(tmpUrl, file,
                    new HttpController.Callback() {

                        @Override
                        public void getProgress(long bytesWritten, long totalSize) {

                        }

                        @Override
                        public void callFinally() {

                        }

                        @Override
                        public void callFailed() {
                            get().removeDownLoadFileItem(tmpUrl1, null, false);
                            file.delete();
                        }

                        @Override
                        public void callError(String code, String msg) {
                            get().removeDownLoadFileItem(tmpUrl1, null, false);
                            file.delete();
                        }

                        @Override
                        public void call(JSONObject data) {
                            File newfile = new File(
                                    CacheFactory.get().getFileCacheRoot(),
                                    tmpFileName);
                            file.renameTo(newfile);
                            get().removeDownLoadFileItem(tmpUrl1, newfile, true);
                        }
                    });
            // Returning false lets Handler.handleMessage run after this callback as well.
            return false;
        }
    });

    /**
     * Hashes the file at the URI path and picks the readOnly query from the static flag. When that
     * flag is set and CommonUtils.checkEndsWithInStringArray returns a path for the URI and
     * R.array.fileOnlyRead, the MD5 is taken from that path instead. Progress updates go to
     * setUploadProgress, and every end callback removes the upload item.
     */
    public void FileUpload(Uri uri) {
        final RequestParams params = new RequestParams();
        final String groupId = currentGroupID;
        final String fileUri = Uri.decode(uri.toString());
        // Null when the path is not a readable regular file. The put below then decides whether
        // the upload goes ahead.
        String MD5 = getFileMD5(new File(uri.getPath()));

        if (readOnly) {
            uploadUrl = uploadUrl + "?readOnly=2";
            String result = CommonUtils.checkEndsWithInStringArray(uri.getPath(), MerpApplication.getContext().getResources().
                    getStringArray(R.array.fileOnlyRead));
            if (result != null) {
                MD5 = getFileMD5(new File(result));
            }
        } else {
            uploadUrl = uploadUrl + "?readOnly=1";
        }

        // If the file is missing, put throws before gid and MD5 are added. The exception is
        // printed, the flag and url are reset, and no request is sent.
        try {
            params.put("_upload_fileupload[]", new File(uri.getPath()));
            params.put("gid", currentGroupID);
            params.put("MD5", MD5);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            readOnly = false;
            uploadUrl = "https://merpproxy.corp.example"
                    + "/my.erp.corp.example/my_m2/index.php/im/uploadFiles4Share/"
                    + "m_upload_share_ajax";
            return;
        }

        // Registered before the request so that the upload list shows the task at once and
        // progress updates find its entry.
        addUploadFileItem(fileUri);

        // The full URL is captured first, and only then are the flag and the base reset, so this
        // request keeps its query while the next call starts clean.
        final String url = ConfigHelper.convertUrl(uploadUrl);
        readOnly = false;
        uploadUrl = "https://merpproxy.corp.example"
                + "/my.erp.corp.example/my_m2/index.php/im/uploadFiles4Share/"
                + "m_upload_share_ajax";
        HttpController.Callback callback = new HttpController.Callback() {

            @Override
            public void getProgress(long bytesWritten, long totalSize) {
                get().setUploadProgress(groupId, fileUri, (int) bytesWritten,
                        (int) totalSize);
            }

            @Override
            public void callFinally() {

            }

            @Override
            public void callFailed() {
                get().removeUploadFileItem(groupId, fileUri);
            }

            @Override
            public void callError(String code, String msg) {
                get().removeUploadFileItem(groupId, fileUri);
            }

            @Override
            public void call(JSONObject data) {
                get().removeUploadFileItem(groupId, fileUri);
            }
        };

        HttpController.MerpProxyUpLoad(groupId, fileUri, url, params, callback);
    }

    /**
     * The readOnly parameter shadows the static field, which this overload neither reads nor
     * changes. Results reach fileCallback: callFaild when the file is missing, on failure or on
     * error, and call with the response's uuid and unicode on success. A URI without a path is
     * treated as a plain file path taken from its string form.
     */
    public void FileUpload(Uri uri, boolean readOnly, FileCallback fileCallback) {
        final RequestParams params = new RequestParams();
        final String groupId = currentGroupID;
        final String fileUri = Uri.decode(uri.toString());

        String MD5;
        // Uri.getPath() returns null for opaque URIs, so the whole URI string is used as the file
        // path for both the hash and the upload.
        if(uri.getPath() == null) {
            MD5 = getFileMD5(new File(uri.toString()));
        } else {
            MD5 = getFileMD5(new File(uri.getPath()));
        }

        if (readOnly) {
            uploadUrl = uploadUrl + "?readOnly=2";
            String result = CommonUtils.checkEndsWithInStringArray(uri.getPath(), MerpApplication.getContext().getResources().
                    getStringArray(R.array.fileOnlyRead));
            if (result != null) {
                MD5 = getFileMD5(new File(result));
            }
        } else {
            uploadUrl = uploadUrl + "?readOnly=1";
        }

        try {
            if(uri.getPath() == null) {
                params.put("_upload_fileupload[]", new File(uri.toString()));
            } else {
                params.put("_upload_fileupload[]", new File(uri.getPath()));
            }

            params.put("gid", currentGroupID);
            params.put("MD5", MD5);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            uploadUrl = "https://merpproxy.corp.example"
                    + "/my.erp.corp.example/my_m2/index.php/im/uploadFiles4Share/"
                    + "m_upload_share_ajax";
            // Unlike the other overload, a missing file is reported to the caller through the
            // callback before returning.
            fileCallback.callFaild();
            return;
        }

        addUploadFileItem(fileUri);

        final String url = ConfigHelper.convertUrl(uploadUrl);

        uploadUrl = "https://merpproxy.corp.example"
                + "/my.erp.corp.example/my_m2/index.php/im/uploadFiles4Share/"
                + "m_upload_share_ajax";
        HttpController.Callback callback = new HttpController.Callback() {

            @Override
            public void getProgress(long bytesWritten, long totalSize) {
                get().setUploadProgress(groupId, fileUri, (int) bytesWritten,
                        (int) totalSize);
            }

            @Override
            public void callFinally() {

            }

            @Override
            public void callFailed() {
                fileCallback.callFaild();
                get().removeUploadFileItem(groupId, fileUri);
            }

            @Override
            public void callError(String code, String msg) {
                fileCallback.callFaild();
                get().removeUploadFileItem(groupId, fileUri);
            }

            @Override
            public void call(JSONObject data) {
                get().removeUploadFileItem(groupId, fileUri);
                // The item is removed before the callback runs. optString gives an empty string
                // for a missing uuid or unicode.
                fileCallback.call(data.optString("uuid"), data.optString("unicode"));
            }
        };

        HttpController.MerpProxyUpLoad(groupId, fileUri, url, params, callback);
    }

    /**
     * Removes the first entry whose key equals fileUri, holding the lock, and then always posts
     * FILE_UPLOAD_TASK_CHANGE for the group, even when nothing was removed.
     */
    public void removeUploadFileItem(String groupid, String fileUri) {
        lock.lock();
        HashMap<String, FileManagerItem> hp = mGroupFileData.get(groupid);
        Iterator<Map.Entry<String, FileManagerItem>> it = hp.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, FileManagerItem> entry = it.next();
            String key = entry.getKey();
            if (key != null && key.equals(fileUri)) {
                it.remove();
                break;
            }
        }
        lock.unlock();
        ViewHandler.getInstance()
                .obtainMessage(ViewHandler.FILE_UPLOAD_TASK_CHANGE, groupid)
                .sendToTarget();
    }

    /**
     * Files the item under currentGroupID and creates that group's map on first use. Adding the
     * same URI again replaces the earlier item. After the lock is released,
     * FILE_UPLOAD_TASK_CHANGE is posted so that the list is refreshed.
     */
    public void addUploadFileItem(String fileUri) {
        FileManagerItem item = new FileManagerItem();
        item.setFileID(fileUri);
        item.setbFinish(false);
        // With no "/" in the URI, lastIndexOf returns -1, so the whole string becomes the name
        // before it is cropped to 15.
        String fileName = fileUri.substring(fileUri.lastIndexOf("/") + 1);
        fileName = StringUtil.cropString(fileName, 15);
        item.setFileName(fileName);
        item.setProcess(0);
        item.setnType(0);
        lock.lock();
        HashMap<String, FileManagerItem> map = mGroupFileData
                .get(currentGroupID);
        if (map == null) {
            map = new HashMap<String, FileManagerItem>();
            mGroupFileData.put(currentGroupID, map);
        }
        map.put(fileUri, item);
        lock.unlock();
        ViewHandler.getInstance()
                .obtainMessage(ViewHandler.FILE_UPLOAD_TASK_CHANGE, currentGroupID)
                .sendToTarget();
    }

    public void setUploadUri(Uri uri) {
        uploadUri = uri;
    }

    public Uri getUploadUri() {
        return uploadUri;
    }

    /**
     * Posts WEB_VIEW_SHOW_WITHOUT_BOTTOM with Url.IM and then shows the invalid-type dialog over
     * the top activity. Its OK callback does nothing.
     */
    public void fileInvalid() {
        ViewHandler.getInstance().obtainMessage(ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM, Url.IM).sendToTarget();
        Activity aty = AppManager.create().topActivity();
        TypeInValidDialog dlg = new TypeInValidDialog(aty, typeInvalidlistener,
                R.style.PopupDialog);
        dlg.show();
    }

    /**
     * Stores the URI for the upload dialog and also hands it to the setUri of freshly built
     * ForwardMessageActivity and RecentMessageActivity objects. Then it opens
     * RecentMessageActivity with forward_msg_id "-1" if a top activity exists.
     */
    public void fileValid(Uri lastUri) {
        setUploadUri(lastUri);
        new ForwardMessageActivity().setUri(lastUri);
        new RecentMessageActivity().setUri(lastUri);

        Activity aty = AppManager.create().topActivity();
        if (aty != null) {
            Intent intent = new Intent(aty, RecentMessageActivity.class);
            intent.putExtra("forward_msg_id", "-1");
            aty.startActivity(intent);

        }
    }

    /**
     * The group is set before the dialog is shown, so an upload confirmed there is filed under
     * this group.
     */
    public void showUploadDlg(String groupid) {
        currentGroupID = groupid;
        Activity aty = AppManager.create().topActivity();
        UploadDialog dlg = new UploadDialog(aty, uploadlistener,
                R.style.PopupDialog);
        dlg.show();

    }

    /**
     * Builds a confirmation dialog for the stored upload URI, with the file-type icon, the cropped
     * name and the size in the title. Its buttons and checkbox only show toasts. It does nothing
     * when no URI is stored.
     */
    private void setInfo() {
        Uri uri = get().getUploadUri();
        if (uri != null) {
            String upUrl = Uri.decode(uri.toString());
            upUrl = upUrl.substring(uri.toString().lastIndexOf("/") + 1);

            File file = new File(uri.getPath());
            String fileSize = OpenFileHelper.getFileSizeToString(file);

            if (NetworkUtil.isWifi()) {

            }

            new MaterialDialog.Builder(AppManager.create().topActivity())
                    .backgroundColor(
                            MerpApplication.getContext().getResources().getColor(R.color.white))
                    .contentColor(
                            MerpApplication.getContext().getResources().getColor(R.color.lt_setting_text_bk_color))
                    .widgetColor(
                            MerpApplication.getContext().getResources().getColor(R.color.lt_homeview_paint_bk_color))
                    .buttonRippleColor(
                            Color.parseColor("#FFF0F0F0"))
                    .titleColor(
                            MerpApplication.getContext().getResources().getColor(R.color.lt_setting_text_bk_color))
                    .iconRes(
                            OpenFileHelper.getFileType(file.toString(),
                                    MerpApplication.getContext()))
                    .limitIconToDefaultSize()

                    .title(
                            Html.fromHtml(StringUtil.cropString(upUrl, 15)
                                    + "<br/>" + fileSize))
                    .content(R.string.upload_dlg_wifi).positiveText("上传")
                    .negativeText("取消")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog,
                                            @NonNull DialogAction which) {
                            ToastUtils.show(MerpApplication
                                            .getContext(), "上传");
                        }
                    }).onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog,
                                    @NonNull DialogAction which) {
                    ToastUtils.show(MerpApplication
                            .getContext(), "取消");

                }
            })
                    .checkBoxPromptRes(R.string.str_hours, false, new
                            CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            if (isChecked) {
                                ToastUtils.show(MerpApplication
                                        .getContext(), "选中");
                            }
                        }
                    }).show();
        }

    }

    /**
     * Returns the group's own inner map, not a copy, or null when the group has never had an
     * upload.
     */
    public HashMap<String, FileManagerItem> showUploadList(String groupid) {
        return mGroupFileData.get(groupid);
    }

    /**
     * Cancels the matching task's requests, allowing interruption, and shuts down its connection
     * manager on a new thread so that the caller does not wait for the shutdown. Then it removes
     * the entry and returns true. It returns false for a missing or empty group or an unknown key,
     * and it posts no ViewHandler message.
     */
    public boolean cancelUploadTask(String keyName, String currentGroupId) {
        HashMap<String, FileManagerItem> map = mGroupFileData
                .get(currentGroupId);
        if (map != null && !map.isEmpty()) {
            Iterator<Map.Entry<String, FileManagerItem>> it = map.entrySet()
                    .iterator();
            while (it.hasNext()) {
                Map.Entry<String, FileManagerItem> entry = it.next();
                String key = entry.getKey();
                FileManagerItem value = entry.getValue();
                if (key.equals(keyName)) {
                    value.getClient().cancelRequests(
                            MerpApplication.getContext(), true);
                    final FileManagerItem item = value;
                    Thread td = new Thread() {
                        @Override
                        public void run() {
                            item.getClient().getHttpClient()
                                    .getConnectionManager().shutdown();
                        }
                    };
                    td.start();
                    it.remove();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Result sink for the three-argument FileUpload: call receives the uuid and unicode from the
     * server reply, and callFaild is used for a missing file, a failed request or an error reply.
     */
    public static abstract class FileCallback {
        public abstract void call(String uuid, String unicode);
        public abstract void callFaild();
    }

}
