// Stand-in for Alibaba's Sophix hot-fix SDK's SophixManager: no patch server here, so no patch is ever found.
package com.taobao.sophix;

import android.util.Log;

public class SophixManager {

    private static final SophixManager INSTANCE = new SophixManager();

    private SophixManager() {
    }

    public static SophixManager getInstance() {
        return INSTANCE;
    }

    public void queryAndLoadNewPatch() {
        Log.i("SophixManager", "no patch server: no new patch");
    }
}
