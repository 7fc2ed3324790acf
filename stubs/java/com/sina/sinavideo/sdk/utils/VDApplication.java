// Stand-in for the Sina video SDK's VDApplication: holds the application context the video player works with.
package com.sina.sinavideo.sdk.utils;

import android.content.Context;

public class VDApplication {

    private static final VDApplication INSTANCE = new VDApplication();

    private Context mContext;

    private VDApplication() {
    }

    public static VDApplication getInstance() {
        return INSTANCE;
    }

    public synchronized void setContext(Context context) {
        mContext = context;
    }
}
