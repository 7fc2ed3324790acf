/*
 * Reads the appid and gdid through the preference util's provider helper and stores each in its
 * config when run, typically on a worker thread.
 */
package com.sina.push.utils;

import com.sina.push.datacenter.Const;

class AppInfoLoader implements Runnable {

    @SuppressWarnings("synthetic-access")
    final PreferenceUtil preferenceUtil;


    @SuppressWarnings("synthetic-access")
    AppInfoLoader(PreferenceUtil preferenceUtil) {
        this.preferenceUtil = preferenceUtil;
    }


    @Override
    public void run() {
        LogUtil.verbose("start a thread to set appid  and gdid");
        // Appid is fetched and stored before gdid, and each value comes from its own provider
        // query at a URI built from the context.
        preferenceUtil.config.setAppid(preferenceUtil.mProviderUtil.getProviderValue(Const
            .get_URI_APPID(preferenceUtil.mContext)));
        preferenceUtil.config.setGdid(preferenceUtil.mProviderUtil.getProviderValue(Const
            .get_URI_GDID(preferenceUtil.mContext)));
    }

}
