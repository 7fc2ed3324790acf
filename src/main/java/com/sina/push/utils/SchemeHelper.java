/*
 * Static bridges into host-app utility classes that are reached only by reflection, so this code
 * compiles and runs without those classes present. Each method first checks PushUtils.isWeiboApp
 * and does nothing outside that host. The caught reflection failures are logged and printed rather
 * than thrown to the caller.
 */
package com.sina.push.utils;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SchemeHelper {

    /**
     * Invokes the static openScheme(Context, String) on the host scheme utility with the given
     * scheme. Nothing is returned, so callers cannot tell whether the scheme was opened.
     */
    public static void openScheme(Context context, String scheme) {
        if (PushUtils.isWeiboApp(context)) {
            LogUtil.info("openScheme start!!!");
            try {
                Class thirdClass = Class.forName("com.sina.weibo.utils.SchemeUtils");
                Class[] argsClass = new Class[]{Context.class, String.class};
                Method method = thirdClass.getMethod("openScheme", argsClass);
                Object[] arguments = new Object[]{context, scheme};
                method.invoke(null, arguments);
                LogUtil.info("openScheme Finished");
            } catch (ClassNotFoundException e) {
                LogUtil.error("Class not found");
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                LogUtil.error("no such method as openScheme");
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns the host's static isLauncher(Context) answer. If the host check fails or one of the
     * caught reflection errors occurs, the initial false is kept and returned.
     */
    public static boolean isLauncher(Context context) {
        boolean isLauncher = false;
        if (PushUtils.isWeiboApp(context)) {
            LogUtil.info("isLauncher start!!!");
            try {
                Class thirdClass = Class.forName("com.sina.weibo.utils.OEMUtils");
                Class[] argsClass = new Class[]{Context.class};
                LogUtil.info("before getMethod");
                Method method = thirdClass.getMethod("isLauncher", argsClass);
                LogUtil.info("after getMethod");
                Object[] arguments = new Object[]{context};
                LogUtil.info("before method.invoke");
                isLauncher = (Boolean) method.invoke(null, arguments);
                LogUtil.info("after method.invoke");
                LogUtil.info("isLauncher Finished, result = " + isLauncher);
            } catch (ClassNotFoundException e) {
                LogUtil.error("Class not found");
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                LogUtil.error("no such method as isLauncher");
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        return isLauncher;
    }

}
