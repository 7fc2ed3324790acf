/*
 * Receives a file shared into the app and holds its Uri in the static lastUri until handle()
 * consumes it. onCreate only records the Uri and routes onward: if the top activity is a
 * BindActivity or IntroActivity the share is dropped, otherwise AppStart is launched. handle()
 * turns the Uri into a file path, rejects files over 100M or inside the app's own data directory,
 * and reports the outcome to FileManager. The Uri is shared between these calls only through the
 * static field, so handle() must run after onCreate has stored it.
 */
package com.sina.merp.sub_activity.file;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.sina.merp.AppManager;
import com.sina.merp.AppStart;
import com.sina.merp.MerpApplication;
import com.sina.merp.filemanager.FileManager;
import com.sina.merp.helper.OpenFileHelper;
import com.sina.merp.sub_activity.BindActivity;
import com.sina.merp.sub_activity.intro.IntroActivity;
import com.sina.vdun.internal.utils.ToastUtils;

import java.io.File;
import java.io.IOException;

public class FileActivity extends Activity {

    /**
     * Set by a share intent and cleared once handle() has reported on it, or when the share is
     * dropped. It is left unchanged on non-share intents and when handle() throws.
     */
    public static Uri lastUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();

        if (Intent.ACTION_SEND.equals(action)) {
            lastUri =  intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }

        // A share that arrives while binding or the intro is on top is discarded rather than kept
        // for later.
        if(MerpApplication.getContext() != null && AppManager.create()!=null&&AppManager.create().topActivity()!=null&&
                (AppManager.create().topActivity() instanceof BindActivity || AppManager.create().topActivity() instanceof IntroActivity)){
            lastUri = null;
            finish();
        }else if(MerpApplication.getContext() != null && AppManager.create() != null && AppManager.create().topActivity() != null) {
            Intent tarIntent = new Intent(this, AppStart.class);
            startActivity(tarIntent);
            finish();
        }else{
            Intent tarIntent = new Intent(this, AppStart.class);
            startActivity(tarIntent);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    public static boolean handle(){
        boolean isValid = true;
        try {
            // With no pending Uri the method falls through and returns false, which tells the
            // caller nothing was handled.
            if(lastUri != null){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String p = OpenFileHelper.getPath(MerpApplication.getContext(), lastUri);
                    // Encoding with "/" as an allowed character keeps the path separators, so
                    // getPath() below decodes back to the same file path.
                    lastUri = Uri.parse(Uri.encode(p, "/"));
                }
                File file = new File(lastUri.getPath());
                // 104857600 is 100 * 1024 * 1024 bytes. Returning here leaves lastUri set.
                if (file.length() > 104857600L) {//100M 暂不支持上传
                    ToastUtils.show(MerpApplication.getContext(), "暂不支持大于100M的文件上传");
                    return false;
                }
                // A file inside the app's private data directory counts as invalid even if the
                // helper check would pass.
                isValid = !isInAppDataDir(file) && isValid(lastUri);
                if (isValid) {
                    FileManager.get().fileValid(lastUri);
                } else {
                    FileManager.get().fileInvalid();
                }
                lastUri = null;
                // True means a pending Uri was processed and reported, whether it proved valid or
                // not.
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    private static boolean isInAppDataDir(File file) throws IOException {
        Context context = MerpApplication.getContext();
        File dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalFile();
        File target = file.getCanonicalFile();
        // The separator is appended before the prefix test, so a sibling such as ".../app2" does
        // not match a data directory ".../app". Canonical paths resolve symlinks and ".." first.
        return target.equals(dataDir) || target.getPath().startsWith(dataDir.getPath() + File.separator);
    }

    public static boolean isValid(Uri u){
        try {
            File file = new File(u.getPath()) ;
            if(OpenFileHelper.isFileValid(file, 100.00,MerpApplication.getContext())) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
