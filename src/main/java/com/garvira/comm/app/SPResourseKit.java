/*
 * Looks up resources by type and name in the given context's package at run time. It then inflates
 * layouts or finds views by those names.
 */
package com.garvira.comm.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * SDK 不带 R 类，布局、控件ID、样式都按名字在宿主应用的资源里查找。
 */
public class SPResourseKit {

    /**
     * @param type "layout"、"id"、"style"、"drawable" 等
     * @return 资源ID，找不到时为 0
     */
    public static int getResId(Context context, String type, String name) {
        // An unknown name yields 0, and inflateByName and findViewByName pass that 0 on unchanged.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static View inflateByName(Context context, String name) {
        // With a null root, the layout's top-level layout parameters are not applied to any
        // parent.
        return LayoutInflater.from(context).inflate(getResId(context, "layout", name), null);
    }

    public static View findViewByName(View view, String name) {
        return view.findViewById(getResId(view.getContext(), "id", name));
    }
}
