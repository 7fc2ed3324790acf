// Stand-in for KJFrameForAndroid's KJLoger: logs lifecycle states to the Android log.
package org.kymjs.kjframe.utils;

import android.util.Log;

public final class KJLoger {
    private static final String TAG = "KJLoger";

    private KJLoger() {
    }

    /** Logs that the component named packName has reached the given state. */
    public static void state(String packName, String state) {
        Log.d(TAG, packName + state);
    }
}
