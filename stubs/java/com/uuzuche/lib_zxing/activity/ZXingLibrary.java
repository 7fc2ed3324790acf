// Stand-in for lib_zxing's ZXingLibrary.
package com.uuzuche.lib_zxing.activity;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * InitDisplayOpinion records the screen size and density that the library's scanner screens size themselves by.
 */
public class ZXingLibrary {
    public static int screenWidthPx;
    public static int screenHeightPx;
    public static float density;
    public static int densityDpi;

    public static void initDisplayOpinion(Context context) {
        if (context == null) {
            return;
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidthPx = dm.widthPixels;
        screenHeightPx = dm.heightPixels;
        density = dm.density;
        densityDpi = dm.densityDpi;
    }
}
