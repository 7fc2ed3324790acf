/*
 * Display helpers for density conversion, screen size in pixels and orientation.
 */
package com.garvira.comm.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;

public class SPViewUtil {

    public static float dp2px(Context context, float dp) {
        // The result is not rounded: with density 2.0, 16 dp gives 32.0 px and 10.5 dp gives 21.0.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static Point screenSize(Activity activity) {
        Point size = new Point();
        // Fills in the size of the default display in pixels, as reported by Display.getSize.
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    public static boolean isLandscape(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
