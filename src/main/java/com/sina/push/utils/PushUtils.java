package com.sina.push.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import com.sina.push.service.SinaPushService;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 推送SDK的公共方法
 */
public class PushUtils {

    /**
     * 服务Intent只发给本应用：显式指定组件并限定包名
     */
    public static Intent prepareServiceIntent(Context context, Intent implicitIntent) {
        Intent intent = createExplicitIntent(context, implicitIntent);
        intent.setPackage(context.getPackageName());
        return intent;
    }

    /**
     * 在本应用中查找响应该action的服务；查不到时指向本应用的SinaPushService
     */
    public static Intent createExplicitIntent(Context context, Intent implicitIntent) {
        Intent explicit = new Intent(implicitIntent);
        ComponentName component = null;
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(implicitIntent, 0);
        if (services != null) {
            for (ResolveInfo info : services) {
                if (info.serviceInfo != null && context.getPackageName().equals(info.serviceInfo.packageName)) {
                    component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
                    break;
                }
            }
        }
        if (component == null) {
            component = new ComponentName(context.getPackageName(), SinaPushService.class.getName());
        }
        explicit.setComponent(component);
        return explicit;
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
        if (list != null) {
            for (ActivityManager.RunningServiceInfo info : list) {
                if (info.service != null && SinaPushService.class.getName().equals(info.service.getClassName())
                        && context.getPackageName().equals(info.service.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String arrayToString(String[] array) {
        return Arrays.toString(array);
    }

    /**
     * 直接使用网关下发的aid作为设备标识、不注册GDID的模式；本应用注册GDID
     */
    public static boolean isAidMode(Context context) {
        return false;
    }

    /**
     * 连接测试环境网关；本应用连接正式网关
     */
    public static boolean isTestEnvironment(Context context) {
        return false;
    }

    /**
     * 使用不带版本与网络类型的登录包；本应用发送带版本与网络类型的登录包
     */
    public static boolean useBasicLogin(Context context) {
        return false;
    }

    public static boolean isWeiboApp(Context context) {
        return context != null && context.getPackageName().startsWith("com.sina.weibo");
    }

    /**
     * 只有在微博客户端里才能通过反射取得宿主的数据
     */
    public static boolean useReflectionLookup(Context context) {
        return isWeiboApp(context);
    }

    /**
     * 大端无符号整数，用于1、2、4字节的字段
     */
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    public static String getUserAgent(Context context) {
        return Build.MANUFACTURER + "-" + Build.MODEL + "__" + context.getPackageName() + "__android__"
                + Build.VERSION.RELEASE;
    }

    public static String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        if (locale == null) {
            locale = Locale.getDefault();
        }
        return locale.toString();
    }

    public static String getMacAddress(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            if (info != null && info.getMacAddress() != null) {
                return info.getMacAddress();
            }
        } catch (Exception e) {
            LogUtil.error("getMacAddress", e);
        }
        return "";
    }

    public static String getDeviceSerial(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static long getDirectorySize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                size += f.isDirectory() ? getDirectorySize(f) : f.length();
            }
        }
        return size;
    }

    /**
     * 应用的推送配置
     */
    public static class AppConfig {

        public static String getValue(Context context, String key) {
            return Meta.getMetaData(context, key);
        }
    }

    /**
     * 读取manifest中application的meta-data，没有时返回空串
     */
    public static class Meta {

        public static String getMetaData(Context context, String key) {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
                Bundle meta = ai.metaData;
                if (meta != null && meta.get(key) != null) {
                    return String.valueOf(meta.get(key));
                }
            } catch (Exception e) {
                LogUtil.error("getMetaData " + key, e);
            }
            return "";
        }
    }
}
