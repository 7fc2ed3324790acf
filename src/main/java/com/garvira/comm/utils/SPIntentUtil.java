/*
 * Wraps common Android intent and threading tasks: posting work onto or off the main thread, and
 * going to the home screen. It also opens file pickers, other apps, viewers and the uninstall
 * screen. It can resolve an implicit service intent to an explicit one, and sends and receives
 * in-process broadcasts through LocalBroadcastManager. Most methods swallow their failures, some
 * showing a short toast instead.
 */
package com.garvira.comm.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.util.List;

public class SPIntentUtil {

    public static void runOnMainThread (Runnable r, long delayMillis) {
        Handler handler = new Handler (Looper.getMainLooper());
        // Negative delays are clamped to 0; each call creates its own Handler on the main looper.
        delayMillis = (delayMillis <= 0) ? 0:delayMillis;
        handler.postDelayed (r, delayMillis);
    }

    public static void runOnNoneMainThread (Runnable r) {
        // On the main thread the runnable gets a new thread. Elsewhere it runs synchronously on
        // the caller's thread, so the call blocks until the runnable finishes.
        if (SPSystemUtil.isRunInMainThread()) {
            new Thread(r).start ();
        } else {
            r.run ();
        }
    }

    public static void gotoHome (Context context) {
        if (context instanceof Activity) {
            ((Activity)context).moveTaskToBack(true);
        } else {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.getApplicationContext().startActivity(home);
        }
    }

    public static void chooseFile (Activity activity, int reqcode) {
        Intent ressIntent = new Intent (Intent.ACTION_GET_CONTENT);
        ressIntent.setType("*/*");
        ressIntent.addCategory(Intent.CATEGORY_OPENABLE);

        Intent openIntent = Intent.createChooser (ressIntent, "请选择上传文件");
        // An extra picker action, added to the chooser as an initial option only when some
        // activity resolves it.
        Intent sIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        sIntent.putExtra("CONTENT_TYPE", "*/*");
        sIntent.addCategory(Intent.CATEGORY_DEFAULT);

        PackageManager pm = activity.getPackageManager();
        if (pm.resolveActivity(sIntent,0) != null) {
            Intent[] extraInt  ={sIntent};
            openIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraInt);
        }
        try {
            // The chosen file comes back in onActivityResult with reqcode. When nothing can handle
            // the chooser, a toast is shown.
            activity.startActivityForResult(openIntent, reqcode);
        } catch (ActivityNotFoundException ex2) {
            Toast.makeText(activity, "没有合适的文件管理器",  Toast.LENGTH_SHORT).show ();
        }
    }

    public static Intent createExplicitFromImplicitIntent (Context context, Intent implicitIntent) {
        // Retrieve all services that can match the given intent
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        // Returns null unless exactly one service matches, so callers must check for null.
        Intent explicitIntent = null;
        // Make sure only one match was found
        if (resolveInfo != null && resolveInfo.size() == 1) {
            // Get component info and create ComponentName
            ResolveInfo serviceInfo = resolveInfo.get(0);
            String packageName = serviceInfo.serviceInfo.packageName;
            String className = serviceInfo.serviceInfo.name;
            ComponentName component = new ComponentName(packageName, className);

            // Create a new intent from the old one to keep its extras
            explicitIntent = new Intent(implicitIntent);

            // Set the component to be explicit
            explicitIntent.setComponent(component);
        }
        return explicitIntent;
    }

    public static void uninstall (Context context, String pkgName) {
        try {
            Uri packageURI = Uri.fromParts("package", pkgName, null);
            Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            // Any failure is ignored without feedback.
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ex) {
        }
    }

    public static void registLocalReceiver (Context context, String action, BroadcastReceiver receiver) {
        try {
            // Receivers are registered per action string in the in-process LocalBroadcastManager.
            // Every Throwable is swallowed, so a failed registration goes unnoticed.
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(action));
        } catch (Throwable e) {
        }
    }

    public static void unregistLocalReceiver (Context context, BroadcastReceiver receiver) {
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        } catch (Throwable e) {
        }
    }

    public static void sendLocalBroadcast (Context context, String action, Bundle bundle) {
        try {
            Intent intent = new Intent(action);
            // All extras of bundle are copied onto the intent. Delivery reaches only receivers
            // registered through LocalBroadcastManager in this process.
            intent.putExtras(bundle);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Throwable ex){
        }
    }


    public static void loadApp(Context context, String pkgname, String clsname) {
        try {
            PackageManager manager = context.getPackageManager();
            Intent intent;
            if (!TextUtils.isEmpty(clsname)) {
                intent = new Intent(Intent.ACTION_MAIN);
                intent.setComponent(new ComponentName(pkgname, clsname));
            } else {
                // getLaunchIntentForPackage returns null when the package has no launchable
                // activity; the resulting exception on the next line ends in the failure toast.
                intent = manager.getLaunchIntentForPackage(pkgname);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "启动失败", Toast.LENGTH_SHORT).show();
        }
    }

    public static void openFile (Context context, String filepath) {
        try {
            // Uses a file Uri typed by SPFileUtil.getMimeType. Any exception from building or
            // starting the intent, including having no matching viewer, shows a failure toast.
            Uri url = Uri.fromFile(new File(filepath));
            Intent intents = new Intent();
            intents.setAction(Intent.ACTION_VIEW);
            intents.setDataAndType(url, SPFileUtil.getMimeType(filepath));
            intents.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intents);
        } catch (Exception e) {
            Toast.makeText(context, "打开失败", Toast.LENGTH_SHORT).show();
        }
    }

}
