/*
 * Caches the push client's settings in one in-memory PushSettings object and persists them through
 * three stores: the PrefStore preferences, a content provider reached via ProviderValueAccessor
 * for values shared by URI (GDID, appid), and a one-byte file for the network status. Construction
 * runs initialize(), which fills the cache from device queries and stored values. Most getters
 * return the cached value and reload it from storage only when the cache holds its unset marker,
 * null for strings or -1 for numbers. Most setters ignore empty or unchanged input, then update
 * the cache and the store together. The gsid and aid values are kept encrypted with DesCipher on
 * disk and in plain form in memory.
 */
package com.sina.push.utils;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import com.sina.push.gdid.NetworkStatus;
import com.sina.push.datacenter.Const;
import com.sina.push.datacenter.ProviderValueAccessor;
import com.sina.push.datacenter.PushSettings;
import com.sina.push.concurrent.TaskExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.UUID;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public final class PreferenceUtil {

    /**
     * Created lazily by getInstance, so the context passed on the first call becomes mContext for
     * the life of the process and later contexts are ignored.
     */
    private static PreferenceUtil instance = null;
    public static final String PREFERENCES_NAME = "sina_push_pref";
    /**
     * Replaced whenever a PreferenceUtil is constructed; getInstance limits that to the first
     * call, after which setters such as setGdid, setAppid and setAid keep this log object in step
     * with the cache.
     */
    public static MpsLog mLog;
    Context mContext;

    /**
     * Persistent key-value store opened under PREFERENCES_NAME; every "key.*" string below names
     * an entry in it.
     */
    private PrefStore mPref;
    private DesCipher des;
    /**
     * In-memory cache that all getters read first; memory-only fields such as screen and
     * background state live only here and are lost when the process ends.
     */
    PushSettings config;
    ProviderValueAccessor mProviderUtil;

    private PreferenceUtil(Context context) {
        // An Activity or Service context is swapped for the application context, so the static
        // singleton does not keep a short-lived component alive.
        if (context instanceof Activity || context instanceof Service) {
            context = context.getApplicationContext();
        }
        mContext = context;

        mLog = new MpsLog();
        //电池优化配置
        mLog.setIgnoringBatteryOptimizations(getisIgnoringBatteryOptimizations());

        mPref = PrefStore.getInstance(context, PREFERENCES_NAME, 0);
        mProviderUtil = new ProviderValueAccessor(context);
        config = new PushSettings();
        des = new DesCipher(PREFERENCES_NAME);
        // Runs last because it reads mPref, encrypts and decrypts with des, and writes into
        // config, all of which must already exist.
        initialize();
    }

    /**
     * 获取PreferenceUtil对象
     *
     * @return PreferenceUtil
     */
    public synchronized static PreferenceUtil getInstance(Context context) {
        // The method is synchronized so that two threads racing on the first call still construct
        // only one instance.
        if (instance == null)
            instance = new PreferenceUtil(context);
        return instance;
    }

    /**
     * Builds the cache in one pass: device facts come from PushUtils, stored values come from
     * mPref with a default for each key, and the -1 defaults for timeouts and heartbeat mark them
     * as not configured.
     */
    public void initialize() {
        config.setPackageName(mContext.getPackageName());
        config.setClientUa(PushUtils.getUserAgent(mContext));
        config.setLang(PushUtils.getLanguage(mContext));
        config.setDeviceMac(PushUtils.getMacAddress(mContext));
        config.setDeviceSerial(PushUtils.getDeviceSerial(mContext));
        // The can-push flag starts at 0 in memory on each launch instead of being restored;
        // getCanPushFlag reloads from storage only when the cache holds -1, so it returns 0 until
        // setCanPushFlag is called.
        config.setCanPushFlag(0);

        String channelId = mPref.get("key.channnelid", "");
        config.setChannelId(channelId);
        // The channel type is derived from the stored channel id and decides which
        // content-provider URI getGdid and setGdid use.
        config.setPushChannelType(PushSettings.channelIdToType(config.getChannelId()));
        // A default of 2 means logging follows the normal flag; see isClientLoggable.
        config.setCommandLoggableFlag(mPref.get("key.command.loggable", 2));
        config.setFrom(mPref.get("key.from", ""));
        config.setNormalLoggableFlag(mPref.get("key.normal.loggable", 0));
        config.setPushEnabled(mPref.get("key.push.enable", true));
        // If the appid is not yet cached, string concatenation appends the text "null";
        // getServiceAction detects that suffix and rebuilds the action.
        config.setServiceAction("sina.push.action.service." + config.getAppid());
        config.setWm(mPref.get("key.wm", ""));

        // Both values are decrypted in one try, so if the gsid decryption throws, the aid stays
        // unset here; getGsid and getAid retry lazily while their cache is null.
        try {
            config.setGsid(des.decrypt(mPref.get("key.gsid", "")));
            config.setAid(des.decrypt(mPref.get("key.aid", "")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        config.setGwid(mPref.get("key.gwid", ""));

        try {
            // The uid is stored as a long and cached as a string; an absent entry becomes "0",
            // which getUid and isUserExisted treat as having no user.
            config.setUid(Long.toString(mPref.get("key.uid.new", 0L)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // AppInfoLoader runs on the shared TaskExecutor with a reference to this object, so it may
        // still be running after the constructor returns.
        Runnable runnable = new AppInfoLoader(this);
        TaskExecutor.getInstance().execute(runnable);

        config.setVersion(mPref.get("key.app.version", ""));
        config.setProxy(mPref.get("key.isproxy", false));
        config.setProxyEnabled(mPref.get("key.isproxyenabled", false));
        config.setAlarmWakeup(mPref.get("key.mps.is.alarm.wake.up",true));
        config.setAutoReconnect(mPref.get("key.mps.is.auto.reconnect", true));
        config.setBackgroundInactiveTimeout(mPref.get("key.mps.background.inactive.timeout", (long) -1));
        config.setCustomHeartbeatInterval(mPref.get("key.mps.custom.heartbeat.interval", (long) -1));
    }

    /**
     * 设置PushService的服务状态，true为打开，false为关闭
     *
     * @param enable
     */
    public void setPushServiceEnabled(boolean enable) {
        // The message is logged under the getter's name; the call writes the new value to both the
        // cache and mPref.
        LogUtil.verbose("PreferenceUtil.isPushServiceEnabled=" + enable);
        config.setPushEnabled(enable);
        mPref.put("key.push.enable", enable);
    }

    /**
     * 判断PushService的服务状态，true为打开，false为关闭
     */
    public boolean isPushServiceEnabled() {
        LogUtil.verbose("PreferenceUtil.isPushServiceEnabled=" + config.isPushEnabled());
        // Returns the persisted value, defaulting to true, and not the cached value that the log
        // line prints.
        return mPref.get("key.push.enable", true);
    }

    public MpsLog getMPSLog() {
        return mLog;
    }
    /**
     * 获取当前渠道的GDID
     */
    public String getGdid() {
        // The provider is queried only while the cache is null. Channel type 0 uses the GDID URI
        // and type 1 the GX URI; any other type passes a null URI. A null result leaves the cache
        // null, so the next call queries again.
        if (config.getGdid() == null) {
            Uri uri = null;
            switch (config.getPushChannelType()) {
            case 0:
                uri = Const.get_URI_GDID(mContext);
                break;
            case 1:
                uri = Const.get_URI_GX_GDID(mContext);
                break;
            default:
                break;
            }
            config.setGdid(mProviderUtil.getProviderValue(uri));
        }
        return config.getGdid();
    }

    /**
     * 设置当前渠道的GDID
     *
     * @param gdid
     */
    public void setGdid(String gdid) {
        // Empty or unchanged values are ignored. Otherwise the value goes to the cache, the log
        // and the provider URI chosen by the current channel type, in the same way as getGdid.
        if (TextUtils.isEmpty(gdid) || gdid.equals(config.getGdid())) {
            return;
        }

        config.setGdid(gdid);
        mLog.setGdid(gdid);
        Uri uri = null;
        switch (config.getPushChannelType()) {
        case 0:
            uri = Const.get_URI_GDID(mContext);
            break;
        case 1:
            uri = Const.get_URI_GX_GDID(mContext);
            break;
        default:
            break;
        }
        mProviderUtil.setProviderValue(uri, gdid);
    }

    /**
     * 获取指定渠道的GDID，并缓存起来
     *
     * @param channelcode
     */
    public void refreshGdid(int channelcode) {
        // Selects the URI from the channel code passed in rather than the cached channel type,
        // then overwrites the cached GDID with the provider value. Any exception is swallowed,
        // including one from a null provider value reaching equals, and the cache then keeps its
        // previous GDID.
        LogUtil.debug("PreferenceUtil.refreshGdid: channel=" + channelcode);
        try {
            Uri uri = null;
            switch (channelcode) {
            case 0:
                uri = Const.get_URI_GDID(mContext);
                break;
            case 1:
                uri = Const.get_URI_GX_GDID(mContext);
                break;
            default:
                break;
            }

            if (uri != null) {
                String tokenGdid = mProviderUtil.getProviderValue(uri);
                if (!tokenGdid.equals(config.getGdid())) {
                    config.setGdid(tokenGdid);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 设置APPID
     *
     * @param appId
     */
    public void setAppid(String appId) {
        // The appid is written to the content provider instead of mPref, so getAppid reads it back
        // from the provider.
        if (TextUtils.isEmpty(appId) || appId.equals(config.getAppid())) {
            return;
        }

        config.setAppid(appId);
        mLog.setAppid(appId);
        mProviderUtil.setProviderValue(Const.get_URI_APPID(mContext), appId);
    }

    /**
     * 获取APPID
     */
    public String getAppid() {
        // Loaded lazily from the provider; if the provider returns null, the next call asks again.
        if (config.getAppid() == null) {
            config.setAppid(mProviderUtil.getProviderValue(Const.get_URI_APPID(mContext)));
        }

        return config.getAppid();
    }

    /**
     * 设置ChannelId
     *
     * @param channelid
     */
    public void setChannelId(String channelid) {
        // Updates only the channel id; the cached push channel type is not recomputed, because
        // getPushChannelType re-derives it only while it is -1.
        if (TextUtils.isEmpty(channelid) || channelid.equals(config.getChannelId())) {
            return;
        }

        config.setChannelId(channelid);
        mPref.put("key.channnelid", channelid);
    }

    /**
     * 获取ChannelId
     */
    public String getChannelId() {
        if (config.getChannelId() == null) {
            config.setChannelId(mPref.get("key.channnelid", ""));
        }
        return config.getChannelId();
    }

    /**
     * 设置GSID
     *
     * @param gsid
     */
    public void setGsid(String gsid) {
        if (TextUtils.isEmpty(gsid) || gsid.equals(config.getGsid())) {
            return;
        }

        // The cache holds the plain gsid, while mPref receives the encrypted form; if encryption
        // throws, an empty string is stored instead.
        config.setGsid(gsid);
        String enGsid = "";
        try {
            enGsid = des.encrypt(gsid);
        } catch (Exception e) {
            LogUtil.error("encrypt gsid error");
            e.printStackTrace();
        }
        mPref.put("key.gsid", enGsid);
        LogUtil.debug("gsid saved");
    }

    /**
     * 从缓存中获取GWID
     *
     * @return GWID
     */
    public String getGwid() {
        if (config.getGwid() == null) {
            config.setGwid(mPref.get("key.gwid", ""));
        }
        return config.getGwid();
    }

    /**
     * 以指定值设置GWID
     *
     * @param gwid 指定的GWID值
     */
    public void setGwid(String gwid) {
        if (TextUtils.isEmpty(gwid) || gwid.equals(config.getGwid())) {
            return;
        }

        config.setGwid(gwid);
        mPref.put("key.gwid", gwid);
    }

    /**
     * 获取GSID
     *
     * @return GSID
     */
    public String getGsid() {
        // Decrypts the stored value once and caches it. A decryption failure leaves the empty
        // string, and a null result is replaced by an empty one, so callers never receive null.
        if (config.getGsid() == null) {
            String gsid = "";
            try {
                gsid = des.decrypt(mPref.get("key.gsid", ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
            config.setGsid(gsid);
        }
        if (config.getGsid() == null) {
            config.setGsid("");
        }
        LogUtil.debug("gsid loaded");
        return config.getGsid();
    }

    /**
     * 渠道类型为0时返回aid，否则返回null
     *
     * @return Token
     */
    public String getToken() {
        // Only channel type 0 maps to a token, which is the aid; every other type returns null.
        String token = null;
        switch (getPushChannelType()) {
            case 0:
                token = getAid();
                break;
        }
        return token;
    }

    /**
     * 设置uid
     *
     * @param uid
     */
    public void setUid(String uid) {
        // The cache is updated before Long.parseLong runs, so a non-numeric uid throws
        // NumberFormatException after the string has entered memory, without reaching mPref.
        if (TextUtils.isEmpty(uid) || uid.equals(config.getUid())) {
            return;
        }

        config.setUid(uid);
        mPref.put("key.uid.new", Long.parseLong(uid));
    }

    /**
     * 获取uid
     */
    public long getUid() {
        // Reloads from mPref when the cached string is empty. For example, a cache of "" with 123
        // stored becomes "123" and returns 123L; an unparsable string is logged and returns 0.
        long uid = 0;
        try {
            if (TextUtils.isEmpty(config.getUid())) {
                config.setUid(Long.toString(mPref.get("key.uid.new", 0L)));
            }

            if (!TextUtils.isEmpty(config.getUid())) {
                uid = Long.parseLong(config.getUid());
            }
        } catch (NumberFormatException e) {
            LogUtil.error("parse uid error" + e.getMessage());
        }
        return uid;
    }

    /**
     * 判断是否存在注册用户
     */
    public boolean isUserExisted() {
        boolean existed = false;
        // Goes through the static instance, which is this object because construction happens only
        // in getInstance. A user counts as present only with a non-empty gsid and a uid above 0.
        if (!TextUtils.isEmpty(instance.getGsid()) && instance.getUid() > 0) {
            existed = true;
        }
        return existed;
    }

    /**
     * 返回package name
     */
    public String getPackageName() {
        if (config.getPackageName() == null) {
            config.setPackageName(mContext.getPackageName());
        }
        return config.getPackageName();
    }

    /**
     * 返回当前的client_ua
     */
    public String getClient_ua() {
        if (config.getClientUa() == null) {
            config.setClientUa(PushUtils.getUserAgent(mContext));
        }
        return config.getClientUa();
    }

    /**
     * 设置语言
     *
     * @param lang
     */
    public void setLang(String lang) {
        if (TextUtils.isEmpty(lang) || lang.equals(config.getLang())) {
            return;
        }

        config.setLang(lang);
        mPref.put("key.lang", lang);
    }

    /**
     * 获取语言
     */
    public String getLang() {
        if (config.getLang() == null) {
            config.setLang(PushUtils.getLanguage(mContext));
        }
        return config.getLang();
    }

    /**
     * 返回device serial
     */
    public String getDeviceSerial() {
        if (config.getDeviceSerial() == null) {
            config.setDeviceSerial(PushUtils.getDeviceSerial(mContext));
        }
        return config.getDeviceSerial();
    }

    /**
     * 取得short device ID，即设备ID的前20位
     *
     * @return short device ID
     */
    public String getShortDeviceID() {
        // Keeps at most the first 20 characters: a 32-character id yields its first 20 and a
        // 12-character id is returned whole. A null or empty id gives "", because i > 19 means a
        // length of 20 or more.
        String device_serial = getDeviceIdFormWeibo(mContext), short_device_serial = "";
        int i = 0;

        if (!TextUtils.isEmpty(device_serial)) {
            try {
                i = device_serial.length();
                if (i > 19) {
                    short_device_serial = device_serial.substring(0, 20);
                } else {
                    short_device_serial = device_serial.substring(0, i);
                }
            } catch (Exception e) {
                LogUtil.error("getShortDeviceID: " + e.getMessage());
            }
        }
        return short_device_serial;
    }

    /**
     * 取得gateway id，先在缓存中查找，如果为空，则重新生成
     *
     * @return GateWay_ID
     */
    public String getGateWay_ID() {
        // When no gateway id is cached, the short device id becomes the gateway id and is
        // persisted; an empty short id is dropped by setGwid, so it is computed again on the next
        // call.
        String gwid = getGwid();

        if (TextUtils.isEmpty(gwid)) {
            gwid = getShortDeviceID();
            setGwid(gwid);
        }

        return gwid;
    }

    /**
     * 返回mac address
     */
    public String getDevice_Mac() {
        if (config.getDeviceMac() == null) {
            config.setDeviceMac(PushUtils.getMacAddress(mContext));
        }
        return config.getDeviceMac();
    }

    /**
     * Set Service Action
     *
     * @param action
     */
    public void setServiceAction(String action) {
        if (TextUtils.isEmpty(action) || action.equals(config.getServiceAction())) {
            return;
        }

        // Kept only in memory, so the action is rebuilt from the appid after a restart.
        config.setServiceAction(action);
    }

    /**
     * 返回当前的service action
     */
    public String getServiceAction() {
        String action = config.getServiceAction();

        // Rebuilds when the action is null or ends in "null", for example when it was built in
        // initialize before the appid was known. It uses the cached appid without the provider
        // lookup, so it can end in "null" again.
        if ((action == null) || (action != null && action.endsWith("null"))) {
            config.setServiceAction("sina.push.action.service." + config.getAppid());
        }
        return config.getServiceAction();
    }

    public void putPackageAppID(String appID, int bClient) {
    }

    public String getAppIDByPackage(String packageName) {
        // Ignores the package name and returns the cached appid without getAppid's provider
        // lookup, so it can return null before getAppid has run.
        return config.getAppid();
    }

    /**
     * 返回当前运行的appid
     */
    public String getRunningAppID(Context context) {
        return config.getAppid();
    }
    
    public boolean isClientLoggable() {

        int commandFlag = getCommandLoggableFlag();
        boolean normalFlag = isNormalFlagLoggable();
        boolean ret = false;

        LogUtil.info("commandFlag = " + commandFlag);
        LogUtil.info("normalFlag = " + normalFlag);

        // The command flag overrides the normal flag: 0 forces off, 1 forces on, 2 defers to the
        // normal flag, and any other value is off. For example, command 2 with a stored normal
        // flag of 1 gives true.
        switch (commandFlag) {
        case 0:
            ret = false;
            break;
        case 1:
            ret = true;
            break;
        case 2:
            ret = normalFlag;
            break;
        default:
            ret = false;
        }
        return ret;
    }

    public void setNormalLoggableFlag(boolean loggable) {
        LogUtil.info("Pref setNormalFlag = " + loggable);

        // The boolean is stored as 1 or 0, and mPref is written only when the value changes.
        int logState = 0;

        if (loggable) {
            logState = 1;
        } else {
            logState = 0;
        }

        if (config.getNormalLoggableFlag() != logState) {
            config.setNormalLoggableFlag(logState);
            mPref.put("key.normal.loggable", logState);
        }
    }

    private boolean isNormalFlagLoggable() {
        boolean loggable = true;

        // Reloads from mPref with a default of 0 only while the cache holds -1; any value other
        // than 1 counts as not loggable.
        if (config.getNormalLoggableFlag() == -1) {
            config.setNormalLoggableFlag(mPref.get("key.normal.loggable",
                0));
        }

        if (config.getNormalLoggableFlag() != 1) {
            loggable = false;
        }

        return loggable;
    }

    public void setCommandLoggableFlag(int value) {
        // Values outside 0 to 2 are ignored silently, and unchanged values are not rewritten.
        if (value == 0 || value == 1 || value == 2) {
            if (config.getCommandLoggableFlag() != value) {
                config.setCommandLoggableFlag(value);
                mPref.put("key.command.loggable", value);
            }
        }
    }

    public int getCommandLoggableFlag() {

        // Reloads while unset, with the same default of 2 used in initialize.
        if (config.getCommandLoggableFlag() == -1) {
            config.setCommandLoggableFlag(mPref.get("key.command.loggable", 2));
        }
        return config.getCommandLoggableFlag();
    }

    /**
     * 获取WM的数值
     */
    public String getWM() {
        // Lazy load from mPref with an empty default; setWM below skips empty and unchanged
        // values.
        if (config.getWm() == null) {
            config.setWm(mPref.get("key.wm", ""));
        }
        return config.getWm();
    }

    /**
     * 设置WM的数值
     *
     * @param wlan
     */
    public void setWM(String wlan) {
        if (TextUtils.isEmpty(wlan) || wlan.equals(config.getWm())) {
            return;
        }

        config.setWm(wlan);
        mPref.put("key.wm", wlan);
    }

    /**
     * 获取_from
     *
     * @return _from
     */
    public String getFrom() {
        // The same lazy load and guarded setter pattern as the WM value, stored under "key.from".
        if (config.getFrom() == null) {
            config.setFrom(mPref.get("key.from", ""));
        }
        return config.getFrom();
    }

    /**
     * 以指定值设置_from
     *
     * @param from 指定_from
     */
    public void setFrom(String from) {
        if (TextUtils.isEmpty(from) || from.equals(config.getFrom())) {
            return;
        }

        config.setFrom(from);
        mPref.put("key.from", from);
    }

    /**
     * 设置aid
     *
     * @param aid 指定aid
     */
    public void setAid(String aid) {
        // Mirrors setGsid: the plain aid goes to the cache and the log, the encrypted form to
        // mPref, and an encryption failure stores an empty string.
        if (TextUtils.isEmpty(aid) || aid.equals(config.getAid())) {
            return;
        }
        config.setAid(aid);
        mLog.setAid(aid);
        String enAid = "";
        try {
            enAid = des.encrypt(aid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mPref.put("key.aid", enAid);
    }

    /**
     * 获取aid
     *
     * @return aid
     */
    public String getAid() {
        // Decrypts lazily, and normalizes a null result to an empty string so getToken never
        // returns a null aid for channel type 0.
        if (config.getAid() == null) {
            try {
                config.setAid(des.decrypt(mPref.get("key.aid", "")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (config.getAid() == null) {
            config.setAid("");
        }
        return config.getAid();
    }

    /**
     * 获取是否可以接收推送的标志
     */
    public int getCanPushFlag() {
        if (config.getCanPushFlag() == -1){
            config.setCanPushFlag(mPref.get("key.can_push", 0));
        }
        return config.getCanPushFlag();
    }

    public void setCanPushFlag(int flag) {
        // Any integer is accepted, and it is persisted only when it differs from the cache.
        if (config.getCanPushFlag() != flag) {
            config.setCanPushFlag(flag);
            mPref.put("key.can_push", flag);
        }
    }

    /**
     * 判断是否需要上报AID，始终返回false
     */
    public boolean isNeedReportAid() {
        return false;
    }

    public void setNeedReportAid(String packageName) {
    }

    public void setPushChannelType(int type) {
        // Changes only the cache; after a restart the type is derived again from the stored
        // channel id.
        if (config.getPushChannelType() != type) {
            config.setPushChannelType(type);
        }
    }

    public int getPushChannelType() {
        // Derives the type from the cached channel id only while the type is -1.
        if (config.getPushChannelType() == -1) {
            config.setPushChannelType(PushSettings.channelIdToType(config.getChannelId()));
        }
        return config.getPushChannelType();
    }

    public boolean isPushTypeValid(int type) {
        return PushSettings.isSupportedType(type);
    }

    /**
     * 保存版本号
     */
    public void setVersion(String version) {
        // Empty and unchanged versions are ignored; the getter below loads lazily with an empty
        // default.
        if (TextUtils.isEmpty(version) || version.equals(config.getVersion())) {
            return;
        }
        config.setVersion(version);
        mPref.put("key.app.version", version);
    }

    public String getVersion() {
        if (config.getVersion() == null) {
            config.setVersion(mPref.get("key.app.version", ""));
        }
        return config.getVersion();
    }

    /**
     * 免流用户名
     */
    public String getFreeUserName() {
        String result = null;
        // Without reflection lookup this returns the fixed text "test". Otherwise it calls a
        // static no-argument method on a class loaded by name; Method.invoke ignores the receiver
        // for static methods, so passing the Class object works. Any reflection failure is printed
        // and the result stays null.
        if (!PushUtils.useReflectionLookup(mContext)) {
            result = "test";
        } else {

            try {
                Class<?> mConfigClass = Class.forName("com.sina.weibo.business.UnicomCenter");
                java.lang.reflect.Method publicMethod = mConfigClass.getMethod("getSocks5Username");
                result = (String) publicMethod.invoke(mConfigClass);

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        }

        return result;

    }

    /**
     * Get device id from weibo
     *
     * @param paramContext
     */
    public static String getDeviceIdFormWeibo(Context paramContext) {
        String result = null;
        // Without reflection lookup this falls back to the singleton's device serial, creating the
        // singleton if needed. Otherwise it calls a static getDeviceId(Context) found by
        // reflection; a failure returns null, which getShortDeviceID turns into "".
        if (!PushUtils.useReflectionLookup(paramContext)) {
            result = getInstance(paramContext).getDeviceSerial();
        } else {

            try {
                Class<?> mConfigClass = Class.forName("com.sina.deviceidjnisdk.DeviceId");
                java.lang.reflect.Method publicMethod = mConfigClass.getMethod("getDeviceId", Context.class);
                result = (String) publicMethod.invoke(mConfigClass, paramContext);

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        }

        return result;

    }

    /**
     * 设置代理
     *
     * @param isProxy
     */
    public void setIsProxy(boolean isProxy){
        // Persists only on change; the getter below ignores the cache and rereads mPref every
        // time.
        if (isProxy != config.isProxy()){
            config.setProxy(isProxy);
            mPref.put("key.isproxy", isProxy);
        }
    }

    /**
     * 获取代理
     */
    public boolean getIsProxy(){
        config.setProxy(mPref.get("key.isproxy", false));
        return config.isProxy();
    }

    /**
     * 设置当前的网络是否接入代理
     *
     * @param isProxyEnabled
     */
    public void setProxyEnabled(boolean isProxyEnabled){
        // Same pattern as the proxy flag: the setter writes on change, and isProxyEnabled always
        // reloads from mPref.
        if (isProxyEnabled != config.isProxyEnabled()){
            config.setProxyEnabled(isProxyEnabled);
            mPref.put("key.isproxyenabled", isProxyEnabled);
        }
    }
    
    /**
     * 检查当前的网络是否接入代理
     */
    public boolean isProxyEnabled(){
        config.setProxyEnabled(mPref.get("key.isproxyenabled", false));
        return config.isProxyEnabled();
    }

    private void save(Context context, int flag) {
        FileOutputStream fos = null;
        FileChannel fcr = null;
        FileLock fl = null;
        try {
            // Writes one byte to "filelock" in the app files directory, truncating it because
            // append is false. lock() blocks until no other holder has an exclusive lock, and
            // FileOutputStream.write(int) keeps only the low 8 bits of the flag.
            String filePath = context.getFilesDir() + File.separator + "filelock";
            File strFile = new File(filePath);
            if (!strFile.exists()) {
                strFile.createNewFile();
            }
            fos = new FileOutputStream(strFile, false);
            fcr = fos.getChannel();
            fl = fcr.lock();
            if (fl != null) {
                fos.write(flag);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Releases the lock before closing the channel and stream; an IOException during
            // cleanup is printed and not rethrown.
            try {
                if (fl != null) {
                    fl.release();
                }
                if (fcr != null) {
                    fcr.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private int getPushServiceFlagInFile(Context context) {
        // Returns the first byte of the lock file as 0 to 255, or -1 when the file is missing or
        // empty. The read takes no lock.
        int storeFlag = -1;
        File fDir = null;
        File strFile = null;
        FileInputStream fis = null;

        fDir = context.getFilesDir();
        if (!fDir.exists()) {
            fDir.mkdirs();
        }

        strFile = new File(context.getFilesDir() + File.separator + "filelock");
        try {
            fis = new FileInputStream(strFile);
            storeFlag = fis.read();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return storeFlag;
    }

    /**
     * 添加保存连接状态信息
     *
     * @param netState
     */
    public void setNetStatus(NetworkStatus netState) {

        // Uses the enum ordinal both as the cached value and as the byte written to the file, so
        // the status survives a restart.
        config.setNetStatus(netState.ordinal());
        mLog.setNetworkType(netState.toString());
        save(mContext, netState.ordinal());
    }

    /**
     * 读取保存的上次连接状态信息
     */
    public NetworkStatus getNetStatus() {
        // The number read back is matched against the fixed values 1 and 0, so this mapping
        // depends on the order of the NetworkStatus constants that setNetStatus writes. Anything
        // else, including -1 for a missing file, becomes UNKNOW.
        config.setNetStatus(getPushServiceFlagInFile(mContext));

        NetworkStatus result = null;
        switch (config.getNetStatus()) {
            case 1:
                result = NetworkStatus.WIFI;
                break;

            case 0:
                result = NetworkStatus.MOBILE;
                break;

            default:
                result = NetworkStatus.UNKNOW;
                break;

        }
        return result;
    }

    /**
     * 设置Push是否已经初始化
     */
    public void setPushInit(int isPushInit) {
        config.setPushInit(isPushInit);
        mPref.put("key.push.already.init", isPushInit);
    }

    /**
     * 获取Push初始化标志
     */
    public int getPushInit() {
        // Falls back to mPref with a default of 0 while the cache is -1, but does not store the
        // loaded value in the cache.
        int isPushInit = config.getPushInit();
        if (isPushInit == -1) {
            isPushInit = mPref.get("key.push.already.init",
                0);
        }

        return isPushInit;
    }

    /**
     * 设置UUID
     *
     * @param uuid
     */
    public void setUUID(String uuid) {
        // Unlike most setters, this has no empty or unchanged check, so every call writes to
        // mPref.
        config.setUuid(uuid);
        mPref.put("key.push.uuid", uuid);
    }

    /**
     * 获取UUID
     */
    public String getUUID() {
        if (config.getUuid() == null) {
            config.setUuid(mPref.get("key.push.uuid", ""));
        }

        return config.getUuid();
    }

    /**
     * 设置MPS的Duration
     *
     * @param time
     */
    public void setMPSDuration(long time) {
        config.setMpsDuration(time);
        mPref.put("key.mps.duration", time);
    }

    /**
     * 获取MPS的Duration
     */
    public long getMPSDuration() {
        // Reads mPref with a default of 0 while the cache is -1, without caching the result.
        long time = config.getMpsDuration();
        if (time == -1) {
            time = mPref.get("key.mps.duration",
                0L);
        }

        return time;
    }

    /**
     * 设置MPS的最后活跃时间
     *
     * @param time
     */
    public void setMPSLastActiveTime(long time) {
        config.setMpsLastActiveTime(time);
        mPref.put("key.mps.last.active", time);
    }

    /**
     * 获取MPS的最后活跃时间
     */
    public long getMPSLastActiveTime() {
        // The same uncached fallback as the MPS duration, stored under "key.mps.last.active".
        long time = config.getMpsLastActiveTime();
        if (time == -1) {
            time = mPref.get("key.mps.last.active",
                0L);
        }

        return time;
    }

    /**
     * 设置当前org的类型
     *
     * @param type
     */
    public void setOrgType(int type) {
        config.setOrgType(type);
        mPref.put("key.mps.org.type", type);
    }

    /**
     * 获取当前的org类型
     */
    public int getOrgType() {
        // Uncached fallback to mPref with a default of 0.
        int stateType = config.getOrgType();
        if (stateType == -1) {
            stateType = mPref.get("key.mps.org.type",
                0);
        }
        return stateType;
    }

    /**
     * 设置Push最后的活跃时间
     *
     * @param time
     */
    public void setPushLastActiveTime(long time) {
        config.setPushLastActiveTime(time);
        mPref.put("key.push.last.active", time);
    }

    /**
     * 获取Push的最后活跃时间
     */
    public long getPushLastActiveTime() {
        // With nothing stored, the default is the current time, so a fresh install reports itself
        // as active just now; the result is not cached.
        long time = config.getPushLastActiveTime();
        if (time == -1) {
            time = mPref.get("key.push.last.active",
                System.currentTimeMillis());
        }

        return time;
    }

    /**
     * 设置Push的连接起始时间点，时间戳
     *
     * @param time
     */
    public void setPushStartAnchor(long time) {
        config.setPushStartAnchor(time);
        // The start time is also handed to the log so that it records when the service began.
        mLog.setServiceStartTime(time);
        mPref.put("key.push.start.anchor", time);
    }

    /**
     * 获取Push的连接起始时间点
     */
    public long getPushStartAnchor() {
        // With nothing stored, this falls back to the current time, as getPushLastActiveTime does.
        long startAnchor = config.getPushStartAnchor();
        if (startAnchor == -1) {
            startAnchor = mPref.get("key.push.start.anchor",
                System.currentTimeMillis());
        }

        return startAnchor;
    }

    public void setSoundAvailable(boolean isSoundAvailable) {
        // Kept only in memory; it resets with the process.
        config.setSoundAvailable(isSoundAvailable);
    }

    public boolean isSoundAvailable() {
        return config.isSoundAvailable();
    }

    /**
     * 设置开始连接的时间戳
     *
     * @param timeStamp
     */
    public void setMPSConnectStartTime(long timeStamp) {
        // Kept only in memory, unlike setMPSLastConnectTime below, which also persists its value.
        config.setMpsConnectStartTime(timeStamp);
    }

    /**
     * 获取开始连接的时间戳
     */
    public long getMPSConnectStartTime() {
        return config.getMpsConnectStartTime();
    }

    /**
     * 设置MPS最后连接的时间戳
     *
     * @param time
     */
    public void setMPSLastConnectTime(long time) {
        config.setMpsLastConnectTime(time);
        mPref.put("key.mps.last.connect.time", time);
    }

    /**
     * 获取MPS最后连接的时间戳
     */
    public long getMPSLastConnectTime() {
        long time = config.getMpsLastConnectTime();
        // With nothing stored, the default is the current time; the result is not cached.
        if (time == -1) {
            time = mPref.get("key.mps.last.connect.time",
                System.currentTimeMillis());
        }

        return time;
    }

    public boolean getisIgnoringBatteryOptimizations(){
        boolean isIgnoringBatteryOptimizations = false;
        // PowerManager.isIgnoringBatteryOptimizations exists from API 23 onwards, so earlier
        // versions report false.
        if (Build.VERSION.SDK_INT >= 23) {
            PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(mContext.getPackageName());
        }
        return isIgnoringBatteryOptimizations;
    }

    // 返回是否使用alarm唤醒
    public boolean isAlarmWakeup() {
        // Rereads mPref on every call with a default of true and overwrites the cache, so a value
        // written to storage elsewhere is picked up.
        config.setAlarmWakeup(mPref.get("key.mps.is.alarm.wake.up",true));
        return config.isAlarmWakeup();
    }

    // 设置是否使用alarm唤醒
    public void setAlarmWakeup(boolean active) {
        config.setAlarmWakeup(active);
        mPref.put("key.mps.is.alarm.wake.up", active);
    }

    public boolean isAutoReconnect() {
        // Like isAlarmWakeup, this always reloads from mPref with a default of true.
        config.setAutoReconnect(mPref.get("key.mps.is.auto.reconnect", true));
        return config.isAutoReconnect();
    }

    public void setAutoReconnect(boolean active) {
        config.setAutoReconnect(active);
        mPref.put("key.mps.is.auto.reconnect", active);
    }

    public long getBackgroundInActiveTimout() {
        // -1 means not configured, and it remains -1 when nothing is stored; isTriggerInActive
        // then skips inactivity checks.
        if (config.getBackgroundInactiveTimeout() == -1) {
            config.setBackgroundInactiveTimeout(mPref.get(
                "key.mps.background.inactive.timeout", (long) -1));
        }
        LogUtil.info("BatteryOpt: getBackgroundInActiveTimeout:"
            + config.getBackgroundInactiveTimeout());
        return config.getBackgroundInactiveTimeout();
    }

    public void setBackgroundInActiveTimeout(long time) {
        LogUtil.info("BatteryOpt: setBackgroundInActiveTimeout:"+ time);
        // -1 is rejected, so once a timeout has been set this setter cannot return it to the
        // unconfigured state.
        if (time != -1 && time != config.getBackgroundInactiveTimeout()) {
            config.setBackgroundInactiveTimeout(time);
            mPref.put("key.mps.background.inactive.timeout", time);
        }
    }

    public long getScreenOffInActiveTimout() {
        // This timeout is not loaded in initialize, so the first call here reads it from mPref.
        if (config.getScreenOffInactiveTimeout() == -1) {
            config.setScreenOffInactiveTimeout(mPref.get(
                "key.mps.screen.off.inactive.timeout", (long) -1));
        }
        LogUtil.info("BatteryOpt: getScrrenOffInActiveTimeout:"
            + config.getScreenOffInactiveTimeout());
        return config.getScreenOffInactiveTimeout();
    }

    public void setScreenOffInActiveTimeout(long time) {
        LogUtil.info("BatteryOpt: setScreenOffInActiveTimeout:"+ time);
        if (time != -1 && time != config.getScreenOffInactiveTimeout()) {
            config.setScreenOffInactiveTimeout(time);
            mPref.put("key.mps.screen.off.inactive.timeout", time);
        }
    }

    public long getCustomHeartbeatInterval() {
        // The same -1 convention as the timeouts: -1 means no custom interval, and the setter
        // below refuses -1.
        if (config.getCustomHeartbeatInterval() == -1) {
            config.setCustomHeartbeatInterval(mPref.get(
                "key.mps.custom.heartbeat.interval", (long) -1));
        }
        return config.getCustomHeartbeatInterval();
    }

    public void setCustomHeartbeatInterval(long time) {
        if (time != -1 && time != config.getCustomHeartbeatInterval()) {
            config.setCustomHeartbeatInterval(time);
            mPref.put("key.mps.custom.heartbeat.interval", time);
        }
    }

    /**
     * The screen and background timestamps and flags below are memory only and are read by
     * isTriggerInActive.
     */
    public void setLastScreenOffTime(long time){
        config.setLastScreenOffTime(time);
    }

    public long getLastScreenOffTime(){
        return config.getLastScreenOffTime();
    }

    public void setLastScreenOnTime(long time){
        config.setLastScreenOnTime(time);
    }

    public long getLastScreenOnTime(){
        return config.getLastScreenOnTime();
    }

    public void setLastToBackTime(long time){
        config.setLastToBackTime(time);
    }

    public long getLastToBackTime(){
        return config.getLastToBackTime();
    }

    public void setLastToForthTime(long time){
        config.setLastToForthTime(time);
    }

    public long getLastToForthTime(){
        return config.getLastToForthTime();
    }

    public boolean isBackground(){
        return config.isBackground();
    }

    public void setBackground(boolean background){
        config.setBackground(background);
    }

    public boolean isScreenOff(){
        return config.getScreenOff();
    }

    public void setScreenOff(boolean isScreenOff){
        config.setScreenOff(isScreenOff);
    }

    // 是否gdid注册成功
    public void setGdidRegisterSuccess(boolean ok) {
        // Writes storage before the cache; the getter always rereads storage with a default of
        // false.
        mPref.put("key.mps.is.gdid.register.success", ok);
        config.setGdidRegisterSuccess(ok);
    }

    public boolean isGdidRegisterSuccess() {
        config.setGdidRegisterSuccess(mPref.get("key.mps.is.gdid.register.success", false));
        return config.isGdidRegisterSuccess();
    }

    public boolean isTriggerInActive() {
        boolean result = false;
        long lastScreenOffTime = getLastScreenOffTime();
        boolean isScreenOff = isScreenOff();
        long lastToBackTime = getLastToBackTime();
        boolean isBackground = isBackground();
        long currentTime = System.currentTimeMillis();
        long backgroundTimeout = getBackgroundInActiveTimout();
        long screenOffTimeout = getScreenOffInActiveTimout();
        // Runs only when both timeouts are configured. It then reports true if the screen has been
        // off longer than its timeout, or the app in the background longer than its timeout. For
        // example, a background timeout of 600000 with a last-to-back time of 1000000 and a
        // current time of 1700000 gives 700000 > 600000, so true.
        if (backgroundTimeout != -1 && screenOffTimeout != -1) {
            LogUtil.info("BatteryOpt: isTriggerInActive, screen off time = "
                + lastScreenOffTime + ", screenOffInActiveTimeout = "
                + screenOffTimeout);
            LogUtil.info("BatteryOpt: isTriggerInactive, last to back time = "
                + lastToBackTime + "current time = " + currentTime
                + ", backgroundTimeout = " + backgroundTimeout);
            // Elapsed times are measured against System.currentTimeMillis, so callers must record
            // the screen-off and to-back times in epoch milliseconds; the comparison is strictly
            // greater than.
            if ((isScreenOff && ((currentTime - lastScreenOffTime) > screenOffTimeout))
                || (isBackground && (currentTime - lastToBackTime > backgroundTimeout))) {
                LogUtil.info("BatteryOpt: trigger inactive operation!!!!!!!!!");
                result = true;
            }
        }
        return result;
    }

    public void setSmartHeartbeatEnable(boolean enable) {
        // Kept only in memory, so it must be set again after a restart.
        config.setSmartHeartbeatEnable(enable);
    }

    public boolean isSmartHeartbeatEnable() {
        LogUtil.info("PreferenceUtil: isSmartHeartbeatEnable = "
                + config.isSmartHeartbeatEnable());
        return config.isSmartHeartbeatEnable();
    }

    public void setLockSchemeData(String schemeData) {
        config.setLockSchemeData(schemeData);
        mPref.put("key.mps.push.lock.scheme.data", schemeData);
    }

    public String getLockSchemeData() {
        // Lazy load with an empty default; the setter writes to both the cache and mPref without
        // checks.
        if (config.getLockSchemeData() == null) {
            config.setLockSchemeData(mPref.get("key.mps.push.lock.scheme.data", ""));
        }
        return config.getLockSchemeData();
    }

    public long getLastGdidSuccessTime() {
        // When nothing is stored, the current time is recorded and persisted, so the first call
        // fixes the baseline that later calls return.
        if (config.getLastGdidSuccessTime() == -1) {
            long lastGdidSuccessTime = mPref.get("key.gdid.register.success.time", (long) -1);
            if (lastGdidSuccessTime == -1) {
                lastGdidSuccessTime = System.currentTimeMillis();
                config.setLastGdidSuccessTime(lastGdidSuccessTime);
                mPref.put("key.gdid.register.success.time", lastGdidSuccessTime);
            } else {
                config.setLastGdidSuccessTime(lastGdidSuccessTime);
            }
        }

        return config.getLastGdidSuccessTime();
    }

    public void setLastGdidSuccessTime(long gdidSuccessTime) {
        config.setLastGdidSuccessTime(gdidSuccessTime);
        mPref.put("key.gdid.register.success.time", gdidSuccessTime);
    }

    public String getInstallId() {
        // Generates a random UUID the first time and persists it, so the id stays the same across
        // launches until the stored entry is removed or replaced by setInstallId.
        if (config.getInstallId() == null) {
            String installId = mPref.get("key.install.id", "");
            if (TextUtils.isEmpty(installId)) {
                installId = UUID.randomUUID().toString();
                config.setInstallId(installId);
                mPref.put("key.install.id", installId);
            } else {
                config.setInstallId(installId);
            }
        }
        LogUtil.info("getInstallId = " + config.getInstallId());
        return config.getInstallId();
    }

    public void setInstallId(String installId) {
        // Overwrites the cache and storage with no empty or unchanged check, replacing any
        // generated id.
        config.setInstallId(installId);
        mPref.put("key.install.id", installId);
    }
}
