/*
 * A started service with no binding. Starting it loads the native library in onCreate, and
 * START_STICKY asks the system to recreate it after it is killed, which runs onCreate and that
 * load again.
 */
package com.garvira.sportal.sdk.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.sportal.entry.SPortalConf;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.service.PortalSession;

/**
 * 承载底层隧道库的常驻服务，启动时初始化底层库。
 * spStart 同时记下应用上下文，并在尚未设置网关地址时取 sportal.conf 中的地址。
 */
public class SPTunnelService extends Service {

    public static void spStart(Context context) {
        SPApplication.setAppContext(context.getApplicationContext());
        // An address set earlier wins; the config file is read only when no host is set yet.
        if (TextUtils.isEmpty(PortalSession.vpnHost())) {
            SPortalConf conf = SPortalConf.load(context);
            PortalSession.setVpnAddress(conf.vpn_host, conf.vpn_port, conf.vpn_sni);
        }
        // startService can throw, for example when the app is in the background on newer
        // platforms; the error is only logged.
        try {
            context.startService(new Intent(context, SPTunnelService.class));
        } catch (Exception ex) {
            PLog.v(ex);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SPLibBridge.initLibrary(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
