/*
 * Collects diagnostic state for a push connection and serializes it into a JSON error report.
 * Tracked state includes connect, login and data timestamps, DNS and IP attempts, heartbeat and
 * check times, and screen, charge and foreground events. Callers record events through the setters
 * and the mark methods, which stamp the current wall-clock time, then call toJson or buildJson.
 * Most stamps use -1 for "not recorded", and buildJson writes a field only when its stamp is set
 * or its flag is true. A static lock guards building and reset, and a normal build clears the
 * per-connection state afterwards.
 */
package com.sina.push.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sina.push.gdid.NetworkStatus;

public class MpsLog {

    /**
     * Set when the service was found killed; buildJson reports it and then clears it, and toJson
     * uses it to decide whether the collected state survives the build.
     */
    private boolean serverBeKilled;
    
    private boolean ignoringBatteryOptimizations;

    /**
     * Codes that callers may pass to setErrType; the chosen value is written as err_type and set
     * back to 0 after a report built with isFromTemp false.
     */
    public static int ERR_TYPE_1 = 1;
    public static int ERR_TYPE_2 = 2;
    public static int ERR_TYPE_3 = 3;
    public static int ERR_TYPE_4 = 4;
    public static int ERR_TYPE_5 = 5;
    public static int ERR_TYPE_6 = 6;
    private int errType;
    private String errorMsg;
    private long serviceStartTime;
    private long sendTime;
    private long dataEndTime;
    private String aid;
    private String gdid;
    private String appid;
    private String logExtra;
    /**
     * Each heartbeat send, heartbeat receive or check call appends a formatted timestamp, and the
     * lists grow until reset clears them.
     */
    private ArrayList<String> sendHbTimeList;
    private ArrayList<String> revHbTimeList;
    private ArrayList<String> checkTimeList;
    private String extraR;
    private String extraS;
    private String networkType;
    private int orgType;
    private long connectStartTime;
    private long connectEndTime;
    /**
     * Insertion-ordered maps from attempt index to address, so toString lists attempts in the
     * order they were recorded; putting an existing index replaces its address.
     */
    private Map<Integer, String> connectDns;
    private String loginIp;
    private Map<Integer, String> connectIp;
    private long dataStartTime;
    private boolean receiveTimeout;
    private boolean handlerStop;
    private long handlerRetryStartTime;
    private long handlerStopTime;
    private long sendStartTime;
    private long timeoutTriggerTime;
    private int connectRetryTime;
    private long lastScreenOnTime;
    private long lastScreenOffTime;
    private long lastChargeOnTime;
    private long lastChargeOffTime;
    private long lastToBackgroundTime;
    private long lastToForthTime;

    /**
     * Static, so one lock serializes buildJson and reset across all instances, not only within
     * this object.
     */
    private static Lock lock = new ReentrantLock();


    /**
     * All stamps except serviceStartTime and dataEndTime start at -1; those two start at 0, and
     * dataEndTime becomes -1 only after reset.
     */
    public MpsLog() {

        this.aid = "";
        this.gdid = "";
        this.appid = "";
        this.logExtra = "";
        this.sendTime = -1;
        this.connectStartTime = -1;
        this.connectEndTime = -1;
        this.dataStartTime = -1;
        this.extraR = "";
        this.extraS = "";
        this.loginIp = "";
        this.connectRetryTime = 0;
        this.sendHbTimeList = new ArrayList<String>();
        this.revHbTimeList = new ArrayList<String>();
        this.checkTimeList = new ArrayList<String>();

        this.handlerRetryStartTime = -1;
        this.handlerStopTime = -1;
        this.sendStartTime = -1;
        this.timeoutTriggerTime = -1;

        this.connectDns = new LinkedHashMap<Integer, String>();
        this.connectIp = new LinkedHashMap<Integer, String>();
        
        this.lastScreenOnTime = -1;
        this.lastScreenOffTime = -1;
        this.lastChargeOnTime = -1;
        this.lastChargeOffTime = -1;
        this.lastToBackgroundTime = -1;
        this.lastToForthTime = -1;

    }


    public void setErrType(int errType) {
        this.errType = errType;
    }


    public void setAid(String aid) {
        this.aid = aid;
    }


    public void setGdid(String gdid) {
        this.gdid = gdid;
    }


    public void setAppid(String appid) {
        this.appid = appid;
    }


    public void setServiceStartTime(long time) {
        this.serviceStartTime = time;
    }


    public void markServiceStart() {
        this.serviceStartTime = System.currentTimeMillis();
    }


    public void markSendTime() {
        this.sendTime = System.currentTimeMillis();
    }


    public void markDataEnd() {
        this.dataEndTime = System.currentTimeMillis();
    }


    public void addSendHbTime() {
        sendHbTimeList.add(formatTime(System.currentTimeMillis()));
    }


    public void addRevHbTime() {
        revHbTimeList.add(formatTime(System.currentTimeMillis()));
    }


    public void setNetworkType(String networktype) {
        this.networkType = networktype;
    }


    public void setErrorMsg(String err_extra) {
        this.errorMsg = err_extra;
    }


    public void addCheckTime() {
        checkTimeList.add(formatTime(System.currentTimeMillis()));
    }


    public void markConnectStart() {
        connectStartTime = System.currentTimeMillis();
    }


    public void markConnectEnd() {
        connectEndTime = System.currentTimeMillis();
    }


    public void markDataStart() {
        dataStartTime = System.currentTimeMillis();
    }


    public void putConnectDns(int index, String ip) {
        if (connectDns != null) {
            connectDns.put(index, ip);
        }

    }


    public void setLoginIp(String ip) {
        this.loginIp = ip;
    }


    public void putConnectIp(int index, String ip) {
        if (connectIp != null) {
            connectIp.put(index, ip);
        }

    }


    public void setConnectRetryTime(int time) {
        this.connectRetryTime = time;
    }


    public void setReceiveTimeout(boolean isTimeout) {
        this.receiveTimeout = isTimeout;
    }
    

    public boolean isServerBeKilled() {
        return serverBeKilled;
    }


    public void setServerBeKilled(boolean isTempFile) {
        this.serverBeKilled = isTempFile;
    }

    
    public void setIgnoringBatteryOptimizations(boolean isIgnoringBatteryOptimizations) {
        this.ignoringBatteryOptimizations = isIgnoringBatteryOptimizations;
    }

    
    public void setHandlerStop(boolean isStop) {
        this.handlerStop = isStop;
    }


    public void setSendStartTime(long time) {
        this.sendStartTime = time;
    }


    public void setTimeoutTriggerTime(long time) {
        this.timeoutTriggerTime = time;
    }


    public void markHandlerRetryStart() {
        handlerRetryStartTime = System.currentTimeMillis();
    }


    public void markHandlerStop() {
        handlerStopTime = System.currentTimeMillis();
    }
    
    
    public void markLastScreenOn() {
        lastScreenOnTime = System.currentTimeMillis();
    }
    
    
    public void markLastScreenOff() {
        lastScreenOffTime = System.currentTimeMillis();
    }
    
    
    public void markLastChargeOn() {
        lastChargeOnTime = System.currentTimeMillis();
    }
    
    
    public void markLastChargeOff() {
        lastChargeOffTime = System.currentTimeMillis();
    }
    
    
    public void markLastToBackground() {
        lastToBackgroundTime = System.currentTimeMillis();
    }
    
    
    public void markLastToForth() {
        lastToForthTime = System.currentTimeMillis();
    }


    /**
     * Passes the killed flag as isFromTemp, so a report built while serverBeKilled is true keeps
     * the collected state instead of resetting it.
     */
    public JSONObject toJson(Context context) {
        return buildJson(context, isServerBeKilled());
    }


    /**
     * 获取日志信息为json格式
     */
    public JSONObject buildJson(Context context, boolean isFromTemp) {
        // Taken before any field is read, so a concurrent reset cannot clear lists or stamps
        // partway through a report.
        lock.lock();
        JSONObject json = new JSONObject();

        // Identity values are read from the PreferenceUtil for the context, not from this object's
        // aid, gdid and appid fields.
        putSafely(json, "aid", PreferenceUtil.getInstance(context).getAid());
        putSafely(json, "gdid", PreferenceUtil.getInstance(context).getGdid());
        putSafely(json, "appid", PreferenceUtil.getInstance(context).getAppid());
        putSafely(json, "uid", PreferenceUtil.getInstance(context).getUid());
        putSafely(json, "sdk_version", "289");
        putSafely(json, "from", PreferenceUtil.getInstance(context).getFrom());
        putSafely(json, "client_ua", PreferenceUtil.getInstance(context).getClient_ua());

        // The battery-optimization flag is reported only on API 23 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            putSafely(json, "isIgnoringBatteryOptimizations", ignoringBatteryOptimizations);
        }

        // Maps are written as their toString text, such as {0=..., 1=...}, giving one string value
        // rather than a nested JSON object.
        if (connectDns != null && connectDns.size() != 0) {
            putSafely(json, "connect_DNS", connectDns.toString());
        }
        if (connectIp != null && connectIp.size() != 0) {
            putSafely(json, "connect_ip", connectIp.toString());
        }

        if (!TextUtils.isEmpty(loginIp)) {
            putSafely(json, "login_ip", loginIp);
        }

        putSafely(json, "connect_retry_time", connectRetryTime);

        // Always written even if never set; an unset serviceStartTime is 0 and formats as the
        // epoch in the local time zone.
        putSafely(json, "service_start_time", formatTime(serviceStartTime));
        if (connectStartTime != -1) {
            putSafely(json, "connect_start_time", formatTime(connectStartTime));
        }
        if (dataStartTime != -1) {
            putSafely(json, "data_start_time", formatTime(dataStartTime));
        }

        // Network type is read from NetworkStatus.netStatus at build time, not from the
        // networkType field.
        putSafely(json, "network_type", NetworkStatus.netStatus.toString());

        // putOpt skips null values, so a null errorMsg leaves error_msg out of the report.
        putSafely(json, "error_msg", errorMsg);
        if (sendStartTime != -1) {
            putSafely(json, "send_start_time", formatTime(sendStartTime));
        }
        putSafely(json, "err_type", errType);
        putSafely(json, "error_time", formatTime(System.currentTimeMillis()));

        putSafely(json, "org_type", orgType);

        // Timeout details appear only while receiveTimeout is true, and reset clears that flag.
        if (receiveTimeout) {
            putSafely(json, "is_receive_timeout", receiveTimeout);
            putSafely(json, "timeout_trigger_time", formatTime(timeoutTriggerTime));
        }

        if (handlerStop) {
            putSafely(json, "is_handler_stop", handlerStop);
            putSafely(json, "handler_retry_start_time", formatTime(handlerRetryStartTime));
            putSafely(json, "handler_stop_time", formatTime(handlerStopTime));
        }
        // Written only when the end is after the start and both are set; for example, start 1000
        // and end 1500 give 500 ms, while both at -1 give 0 and are skipped.
        if (connectEndTime - connectStartTime > 0) {
            if (connectEndTime != -1 && connectStartTime != -1) {
                putSafely(json, "connect_duration", connectEndTime - connectStartTime);
            }
        }

        // Login time spans connect end to data start; for example, connect end 1500 and data start
        // 1800 give 300.
        if (dataStartTime - connectEndTime > 0) {
            if (dataStartTime != -1 && connectEndTime != -1) {
                putSafely(json, "login_duration", dataStartTime - connectEndTime);
            }
        }

        // Because dataEndTime starts at 0, the difference is negative before markDataEnd is
        // called, so nothing is written.
        if (dataEndTime - dataStartTime > 0) {
            if (dataEndTime != -1 && dataStartTime != -1) {
                putSafely(json, "data_duration", dataEndTime - dataStartTime);
            }
        }
        
        if (lastScreenOnTime != -1) {
            putSafely(json, "last_screen_on_time", formatTime(lastScreenOnTime));
        }
        if (lastScreenOffTime != -1) {
            putSafely(json, "last_screen_off_time", formatTime(lastScreenOffTime));
        }
        if (lastChargeOnTime != -1) {
            putSafely(json, "last_charge_on_time", formatTime(lastChargeOnTime));
        }
        if (lastChargeOffTime != -1) {
            putSafely(json, "last_charge_off_time", formatTime(lastChargeOffTime));
        }
        if (lastToBackgroundTime != -1) {
            putSafely(json, "last_to_background_time", formatTime(lastToBackgroundTime));
        }
        if (lastToForthTime != -1) {
            putSafely(json, "last_to_forth_time", formatTime(lastToForthTime));
        }

        // For a killed service the durations run up to now, and this data_duration overwrites any
        // value written above, since putOpt replaces an existing key.
        if (serverBeKilled) {
            putSafely(json, "is_server_be_killed", serverBeKilled);

            putSafely(json, "server_duration", System.currentTimeMillis() - serviceStartTime);
            if (dataStartTime != -1) {
                putSafely(json, "data_duration", System.currentTimeMillis() - dataStartTime);

            }
        }

        // Each list is copied into a JSONArray in recorded order and left out when empty.
        if (sendHbTimeList.size() > 0) {
            JSONArray mArray = new JSONArray();
            for (int i = 0; i < sendHbTimeList.size(); i++) {
                mArray.put(sendHbTimeList.get(i));
            }
            putSafely(json, "send_hb_time_list", mArray);
        }

        if (revHbTimeList.size() > 0) {
            JSONArray mArray = new JSONArray();
            for (int i = 0; i < revHbTimeList.size(); i++) {
                mArray.put(revHbTimeList.get(i));
            }
            putSafely(json, "rev_hb_time_list", mArray);
        }

        if (checkTimeList.size() > 0) {
            JSONArray mArray = new JSONArray();
            for (int i = 0; i < checkTimeList.size(); i++) {
                mArray.put(checkTimeList.get(i));
            }
            putSafely(json, "check_time_list", mArray);
        }


        // Cleared while the lock is still held, so a killed service is reported only once.
        serverBeKilled = false;
        lock.unlock();

        // Runs after unlocking, and reset takes the lock itself; errType and errorMsg are cleared
        // here because reset leaves them untouched.
        if (!isFromTemp) {
            this.errType = 0;
            this.errorMsg = "";
            this.reset();
        }


        return json;

    }


    /**
     * Sets per-connection stamps back to -1, clears the lists, maps and strings, and zeroes the
     * retry count. Identity fields, serviceStartTime, errType, errorMsg and the screen, charge and
     * foreground stamps keep their values.
     */
    public void reset() {
        lock.lock();
        this.sendHbTimeList.clear();
        this.revHbTimeList.clear();
        this.checkTimeList.clear();
        extraR = "";
        extraS = "";
        loginIp = "";
        receiveTimeout = false;
        handlerStop = false;
        handlerRetryStartTime = -1;
        handlerStopTime = -1;
        connectStartTime = -1;
        connectEndTime = -1;
        dataStartTime = -1;
        dataEndTime = -1;
        sendStartTime = -1;
        timeoutTriggerTime = -1;
        connectRetryTime = 0;
        connectDns.clear();
        connectIp.clear();

        lock.unlock();

    }


    /**
     * Handles boxed numbers, booleans and JSONArrays; a JSONException is logged and the key is
     * skipped, so one bad value does not abort the report.
     */
    private void putSafely(JSONObject obj, String key, Object object) {
        try {
            obj.putOpt(key, object);
        } catch (JSONException e) {
            Log.e("MPSLog", "safePut", e);
        }
    }


    /**
     * String arguments bind here by overload resolution, and putOpt skips a null string.
     */
    private void putSafely(JSONObject obj, String key, String value) {
        try {
            obj.putOpt(key, value);
        } catch (JSONException e) {
            Log.e("MPSLog", "safePut", e);
        }
    }


    /**
     * Formats epoch milliseconds in the default time zone, with milliseconds after a colon; a new
     * formatter is built on each call, so no SimpleDateFormat instance is shared between threads.
     */
    private String formatTime(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        Date resultdate = new Date(time);
        return sdf.format(resultdate);
    }
}
