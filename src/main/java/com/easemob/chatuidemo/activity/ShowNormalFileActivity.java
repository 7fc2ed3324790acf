/*
 * Builds a centred progress screen in code, starts an asynchronous download through the Hyphenate
 * chat manager, and reacts in its callbacks. The download writes to the exact path given in
 * fileLocalUrl, and that same path is then opened, so the caller decides where the file lands.
 * Each callback hops to the UI thread with runOnUiThread before it touches the activity.
 */
package com.easemob.chatuidemo.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.util.FileUtils;
import com.sina.merp.MerpApplication;
import com.sina.vdun.internal.utils.ToastUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads a chat file (extras fileRemoteUrl, fileLocalUrl, fileSecret) to its local path, then
 * opens it in an app for its type and closes. A failed download shows a toast and closes.
 */
public class ShowNormalFileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.addView(new ProgressBar(this));
        TextView text = new TextView(this);
        text.setText("下载中...");
        root.addView(text);
        setContentView(root);

        String remoteUrl = getIntent().getStringExtra("fileRemoteUrl");
        String secret = getIntent().getStringExtra("fileSecret");
        final String localUrl = getIntent().getStringExtra("fileLocalUrl");
        // The share-secret header is sent only when a secret came with the intent; a null or empty
        // secret downloads with no extra header.
        Map<String, String> headers = new HashMap<String, String>();
        if (!TextUtils.isEmpty(secret)) {
            headers.put("share-secret", secret);
        }
        EMClient.getInstance().chatManager().downloadFile(remoteUrl, localUrl, headers, new EMCallBack() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // localUrl is final and captured here, so the callback opens the same file
                        // the download was told to write.
                        FileUtils.openFile(new File(localUrl), ShowNormalFileActivity.this);
                        finish();
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(MerpApplication.getContext(), "文件下载失败");
                        finish();
                    }
                });
            }

            // Progress is not shown; the spinner stays indeterminate until success or error.
            @Override
            public void onProgress(int progress, String status) {
            }
        });
    }
}
