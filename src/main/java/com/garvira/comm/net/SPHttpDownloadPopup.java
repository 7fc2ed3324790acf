/*
 * Shows a progress dialog that only its Cancel button closes, then downloads the URL on a new
 * thread into a file. The worker reads 8 KB chunks and posts each percentage to the dialog when
 * the server sent a length. It stops early once Cancel has set the shared flag. Back on the UI
 * thread, the dialog is dismissed. On success the file is opened if requested; on failure or
 * cancel, the file at the path is deleted and onFailed runs.
 */
package com.garvira.comm.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.view.SPPopup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * 下载安装包的进度对话框：下载到 savePath（为空时为应用外部缓存目录下的文件名），完成后按需打开安装。
 * 下载失败或用户取消时执行 onFailed。
 */
public class SPHttpDownloadPopup {

    public static void download(final Activity activity, final String url, String savePath, final boolean openWhenDone, final Runnable onFailed) {
        if (TextUtils.isEmpty(savePath)) {
            String name = lastSegment(url);
            // getExternalCacheDir can return null, in which case the internal cache directory is
            // used.
            File dir = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
            savePath = new File(dir, TextUtils.isEmpty(name) ? "download.apk" : name).getAbsolutePath();
        }
        final String path = savePath;
        // A one-element array lets the click listener and the worker thread share a flag they can
        // both change.
        final boolean[] cancelled = {false};
        final AlertDialog dialog = new AlertDialog.Builder(activity, SPPopup.theme())
                .setTitle("正在下载")
                .setMessage("0%")
                .setCancelable(false)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        cancelled[0] = true;
                    }
                })
                .create();
        dialog.show();

        new Thread() {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    // This is -1 when the server sends no length. No percentages are posted then,
                    // and the message stays "0%".
                    long total = conn.getContentLength();
                    InputStream in = conn.getInputStream();
                    OutputStream out;
                    // If the file cannot be opened, the stream and connection are closed here
                    // because the finally below is not yet in effect. The exception then reaches
                    // the outer catch.
                    try {
                        out = new FileOutputStream(path);
                    } catch (Exception e) {
                        in.close();
                        conn.disconnect();
                        throw e;
                    }
                    try {
                        byte[] buf = new byte[8192];
                        long done = 0;
                        int n;
                        // The flag is checked before each read, so once Cancel has set it, the
                        // loop exits before the next read.
                        while (!cancelled[0] && (n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            done += n;
                            if (total > 0) {
                                // Computed in long arithmetic: 20,000,000 of 50,000,000 bytes
                                // shows "40%".
                                final String pct = String.format(Locale.ENGLISH, "%d%%", done * 100 / total);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.setMessage(pct);
                                    }
                                });
                            }
                        }
                        // A cancel that arrives after the last read still counts as a failure.
                        ok = !cancelled[0];
                    } finally {
                        in.close();
                        out.close();
                        conn.disconnect();
                    }
                } catch (Exception ex) {
                    // Any exception, such as a failed connection or an unopenable file, counts as
                    // a failure.
                    ok = false;
                }
                final boolean success = ok;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is already gone when Cancel was tapped, hence the check.
                        if (dialog.isShowing()) dialog.dismiss();
                        if (success) {
                            if (openWhenDone) SPIntentUtil.openFile(activity, path);
                        } else {
                            // Also runs after a cancel, removing the partly written file.
                            new File(path).delete();
                            if (onFailed != null) onFailed.run();
                        }
                    }
                });
            }
        }.start();
    }

    private static String lastSegment(String url) {
        try {
            String p = new URL(url).getPath();
            return p.substring(p.lastIndexOf('/') + 1);
        } catch (Exception ex) {
            return "";
        }
    }
}
