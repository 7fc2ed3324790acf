package com.sina.push.datacenter;

public class PushSettings {

    /**
     * Holds push configuration and runtime state in memory: ids for the app, device and user,
     * channel settings, feature switches and timestamps, each behind a plain getter and setter.
     * Nothing here persists, validates or synchronizes the values. Most numeric fields start at -1
     * to mean unset, while the screen and foreground timestamps start at the moment the object is
     * built. Two static helpers map channel ids and types, and the three static fields are shared
     * by every instance; the timeout of 6000 ms is six seconds, and both logging switches start
     * off.
     */
    public static long timeoutMillis = 6000L;
    public static boolean debugEnabled = false;
    public static boolean verboseEnabled = false;

    /**
     * String ids start as null, not empty, so a read before any set returns null.
     */
    private String wm = null;
    private String from = null;
    private String lang = null;
    private String aid = null;
    private String gsid = null;
    private String gwid = null;
    private String uid = null;

    // the appid used to identify the application
    private String appid = null;
    // the gdid used to identify the mobile
    private String gdid = null;

    // 通道id
    private String channelid = null;

    // 通道类型
    private int channelType = -1;
    private int reservedInt = -1;

    // 推送开关
    private boolean pushEnable = true;
    private String packageName = null;
    private String clientua = null;
    private String serviceAction = null;
    private String extraString = null;

    private String deviceSerial = null;
    private String mac = null;
    /**
     * These int flags start at -1, so an unset flag can be told apart from any value set later.
     */
    private int canPushFlag = -1;
    private int normalLoggable = -1;
    private int commandLoggable = -1;

    private String emptyString = "";

    /**
     * Exposed as getVersion and setVersion rather than under the field's own name.
     */
    private String appVersion = null;

    private boolean proxy = false;

    private int netStatus = -1;

    private String uuid = null;
    private long mpsDuration = -1;

    //单双IP模式，默认值为-1标识未获取到状态
    private int orgType = -1;

    //推送服务最近一次启动时间
    private long pushStartAnchor = -1;
    //上一次发生心跳交互的时间，用于监测心跳数据活跃时间
    private long pushLastActiveTime = -1;
    private long unusedTimestamp = -1;
    //声音和振动是否可用
    private boolean soundAndVibrateAvailable = true;

    //是否启用联通代理
    private boolean unicomProxyEnabled = false;

    //初始化完毕标识
    private int alreadyInit = -1;

    //用于保存连接MPS开始的时间戳
    private long mpsConnectStartTime = -1;

    private boolean reservedFlag = false;

    private long mpsLastConnectTime = -1;

    //闹钟唤醒开关，默认开启
    private boolean alarmWakeup = true;
    //T1闲置超时时长
    private long inActiveTimeout = -1;

    //自动重新推送连接MPS，默认开启
    private boolean autoReconnect = true;
    //自定义心跳时间，用于用户手动设置心跳间隔，默认为-1
    private long customHeartbeatInterval = -1;
    //最近一次亮屏时间戳
    private long lastScreenOnTime = System.currentTimeMillis();
    //最近一次锁屏时间戳
    private long lastScreenOffTime = System.currentTimeMillis();
    //最近一次转后台时间戳
    private long lastToBackTime = System.currentTimeMillis();
    //最近一次转前台时间戳
    private long lastToForthTime = System.currentTimeMillis();
    //是否在后台
    private boolean background = false;
    //是否息屏
    private boolean screenOff = false;


    /**
     * Kept apart from the background timeout in inActiveTimeout; both stay -1 until set.
     */
    private long screenOffInActiveTimeout = -1;

    /**
     * The success flag starts false and its time is a separate field, -1 until set; nothing here
     * ties the two together, each has its own setter.
     */
    private boolean gdidRegisterSuccess = false;

    //最近一次注册gdid成功的时间
    private long lastGdidRegisterSuccessTime = -1;

    //智能心跳开关，默认关闭
    private boolean smartHeartbeatEnable = false;

    private String deviceId = null;

    //锁屏显示配置
    private String lockSchemeData = null;

    /**
     * Separate from pushLastActiveTime; neither setter updates the other.
     */
    private long mpsLastActiveTime = -1;

    private String installId = null;

    public int getNetStatus() {
        return netStatus;
    }

    public void setNetStatus(int netStatus) {
        this.netStatus = netStatus;
    }

    public boolean isProxy() {
        return proxy;
    }

    public void setProxy(boolean isProxy) {
        this.proxy = isProxy;
    }

    public String getVersion() {
        return appVersion;
    }

    public void setVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * Only 0 and 1 pass, so the default channelType of -1 is rejected.
     */
    public static boolean isSupportedType(int type) {
        return type == 0 || type == 1;
    }

    /**
     * Only "1104" maps to 1; "1004", any other string and null all return the initial 0. Example:
     * channelIdToType("2000") returns 0.
     */
    public static int channelIdToType(String channelId) {
        int channelType = 0;
        if ("1004".equals(channelId)) {
            channelType = 0;
        } else if ("1104".equals(channelId)) {
            channelType = 1;
        }
        return channelType;
    }

    public String getGdid() {
        return gdid;
    }

    public void setGdid(String gdid) {
        this.gdid = gdid;
    }

    public String getWm() {
        return wm;
    }

    public void setWm(String wm) {
        this.wm = wm;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getGwid() {
        return gwid;
    }

    public void setGwid(String gwid) {
        this.gwid = gwid;
    }

    public String getGsid() {
        return gsid;
    }

    public void setGsid(String gsid) {
        this.gsid = gsid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    /**
     * Stored as given; nothing here turns it into a type, so channelIdToType must be called
     * separately.
     */
    public String getChannelId() {
        return channelid;
    }

    public void setChannelId(String channelid) {
        this.channelid = channelid;
    }

    /**
     * Returns -1, outside what isSupportedType accepts, until a type is set.
     */
    public int getPushChannelType() {
        return channelType;
    }

    public void setPushChannelType(int channelType) {
        this.channelType = channelType;
    }

    /**
     * pushEnable starts true, as do alarmWakeup, autoReconnect and soundAndVibrateAvailable, so
     * these switches stay on until a setter turns them off.
     */
    public boolean isPushEnabled() {
        return pushEnable;
    }

    public void setPushEnabled(boolean pushEnable) {
        this.pushEnable = pushEnable;
    }

    public int getNormalLoggableFlag() {
        return normalLoggable;
    }

    public void setNormalLoggableFlag(int loggable) {
        this.normalLoggable = loggable;
    }

    public int getCommandLoggableFlag() {
        return commandLoggable;
    }

    public void setCommandLoggableFlag(int loggable) {
        this.commandLoggable = loggable;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getClientUa() {
        return clientua;
    }

    public void setClientUa(String clientua) {
        this.clientua = clientua;
    }

    public String getServiceAction() {
        return serviceAction;
    }

    public void setServiceAction(String serviceAction) {
        this.serviceAction = serviceAction;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    /**
     * Backed by the field mac, and the value's format is not checked.
     */
    public String getDeviceMac() {
        return mac;
    }

    public void setDeviceMac(String mac) {
        this.mac = mac;
    }

    public int getCanPushFlag() {
        return canPushFlag;
    }

    public void setCanPushFlag(int canPushFlag) {
        this.canPushFlag = canPushFlag;
    }

    /**
     * Backed by alreadyInit, which is -1 until set; the setter takes any int.
     */
    public int getPushInit() {
        return alreadyInit;
    }

    public void setPushInit(int isAlreadyInit) {
        this.alreadyInit = isAlreadyInit;
    }


    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }


    public long getMpsDuration() {
        return mpsDuration;
    }

    public void setMpsDuration(long mpsDuration) {
        this.mpsDuration = mpsDuration;
    }

    public int getOrgType() {
        return orgType;
    }

    public void setOrgType(int orgType) {
        this.orgType = orgType;
    }



    public long getPushStartAnchor() {
        return pushStartAnchor;
    }

    public void setPushStartAnchor(long pushStartAnchor) {
        this.pushStartAnchor = pushStartAnchor;
    }



    /**
     * Both this pair and getLastActiveTime/setLastActiveTime read and write pushLastActiveTime, so
     * a write through either pair is seen by both getters.
     */
    public long getPushLastActiveTime() {
        return pushLastActiveTime;
    }

    public void setPushLastActiveTime(long pushLastActiveTime) {
        this.pushLastActiveTime = pushLastActiveTime;
    }

    public long getLastActiveTime() {
        return pushLastActiveTime;
    }

    public void setLastActiveTime(long lastActiveTime) {
        this.pushLastActiveTime = lastActiveTime;
    }

    /**
     * Backed by soundAndVibrateAvailable, so one flag covers both sound and vibration.
     */
    public boolean isSoundAvailable() {
        return soundAndVibrateAvailable;
    }

    public void setSoundAvailable(boolean soundAndVibrateAvailable) {
        this.soundAndVibrateAvailable = soundAndVibrateAvailable;
    }

    /**
     * Reads unicomProxyEnabled, a different field from the one isProxy reads, so the two flags
     * change independently.
     */
    public boolean isProxyEnabled() {
        return unicomProxyEnabled;
    }

    public void setProxyEnabled(boolean unicomProxyEnabled) {
        this.unicomProxyEnabled = unicomProxyEnabled;
    }


    /**
     * This and mpsLastConnectTime both start at -1 and are set independently.
     */
    public long getMpsConnectStartTime() {
        return mpsConnectStartTime;
    }

    public void setMpsConnectStartTime(long mpsConnectStartTime) {
        this.mpsConnectStartTime = mpsConnectStartTime;
    }

    public long getMpsLastConnectTime() {
        return mpsLastConnectTime;
    }

    public void setMpsLastConnectTime(long mpsLastConnectTime) {
        this.mpsLastConnectTime = mpsLastConnectTime;
    }

    public boolean isAlarmWakeup() {
        return alarmWakeup;
    }

    public void setAlarmWakeup(boolean alarmWakeup) {
        this.alarmWakeup = alarmWakeup;
    }

    /**
     * The background timeout is stored in inActiveTimeout, so the accessor and field names differ.
     */
    public long getBackgroundInactiveTimeout() {
        return inActiveTimeout;
    }

    public void setBackgroundInactiveTimeout(long inActiveTimeout) {
        this.inActiveTimeout = inActiveTimeout;
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public long getCustomHeartbeatInterval() {
        return customHeartbeatInterval;
    }

    public void setCustomHeartbeatInterval(long customHeartbeatInterval) {
        this.customHeartbeatInterval = customHeartbeatInterval;
    }

    /**
     * These four timestamps start at the object's creation time rather than -1, so before any
     * setter call they hold that time.
     */
    public long getLastScreenOffTime() {
        return lastScreenOffTime;
    }

    public void setLastScreenOffTime(long lastScreenOffTime) {
        this.lastScreenOffTime = lastScreenOffTime;
    }

    public long getLastScreenOnTime() {
        return lastScreenOnTime;
    }

    public void setLastScreenOnTime(long lastScreenOnTime) {
        this.lastScreenOnTime = lastScreenOnTime;
    }

    public long getLastToBackTime() {
        return lastToBackTime;
    }

    public void setLastToBackTime(long lastToBackTime) {
        this.lastToBackTime = lastToBackTime;
    }

    public long getLastToForthTime() {
        return lastToForthTime;
    }

    public void setLastToForthTime(long lastToForthTime) {
        this.lastToForthTime = lastToForthTime;
    }

    public boolean isBackground() {
        return background;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }

    /**
     * The only boolean accessor here named get rather than is; it reads screenOff, which starts
     * false.
     */
    public boolean getScreenOff() {
        return screenOff;
    }

    public void setScreenOff(boolean screenOff) {
        this.screenOff = screenOff;
    }

    public long getScreenOffInactiveTimeout() {
        return screenOffInActiveTimeout;
    }

    public void setScreenOffInactiveTimeout(long screenOffInActiveTimeout) {
        this.screenOffInActiveTimeout = screenOffInActiveTimeout;
    }

    public boolean isGdidRegisterSuccess() {
        return gdidRegisterSuccess;
    }

    public void setGdidRegisterSuccess(boolean gdidRegisterSuccess) {
        this.gdidRegisterSuccess = gdidRegisterSuccess;
    }

    public boolean isSmartHeartbeatEnable() {
        return smartHeartbeatEnable;
    }

    public void setSmartHeartbeatEnable(boolean smartHeartbeatEnable) {
        this.smartHeartbeatEnable = smartHeartbeatEnable;
    }

    public String getLockSchemeData() {
        return lockSchemeData;
    }

    public void setLockSchemeData(String lockSchemeData) {
        this.lockSchemeData = lockSchemeData;
    }



    /**
     * The accessor name drops Register from the field lastGdidRegisterSuccessTime.
     */
    public long getLastGdidSuccessTime() {
        return lastGdidRegisterSuccessTime;
    }
    public void setLastGdidSuccessTime(long lastGdidRegisterSuccessTime) {
        this.lastGdidRegisterSuccessTime = lastGdidRegisterSuccessTime;
    }
    public String getDeviceId() {
        return deviceId;
    }
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
    public long getMpsLastActiveTime() {
        return mpsLastActiveTime;
    }
    public void setMpsLastActiveTime(long mpsLastActiveTime) {
        this.mpsLastActiveTime = mpsLastActiveTime;
    }
    /**
     * installId, deviceId and uuid are separate fields with no link between them, and all start
     * null.
     */
    public String getInstallId() {
        return installId;
    }
    public void setInstallId(String installId) {
        this.installId = installId;
    }
}
