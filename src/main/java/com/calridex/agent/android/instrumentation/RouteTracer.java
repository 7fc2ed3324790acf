/*
 * Keeps a map from host names to IPv4 addresses learned by running the system ping command. add()
 * takes the host from a URL, stores the host as its own placeholder value and starts one ping at
 * once. start() schedules sniffAll on one shared scheduler thread every minute, and each sweep
 * fires one PingTask per known host. Each PingTask runs a single ping, takes the first dotted quad
 * from the output and overwrites the host's entry, so getByHost returns either the host name
 * itself or the last address found.
 */
package com.calridex.agent.android.instrumentation;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.calridex.agent.android.util.Util;

import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RouteTracer {
    /**
     * Ping周期（毫秒）
     */
    private static final long PING_PERIOD_MS = 60 * 1000;

    /**
     * 可用于 ping 命令的主机名字符
     */
    private static final Pattern HOST_NAME_PATTERN = Pattern.compile("[A-Za-z0-9_:][A-Za-z0-9._:-]*");

    /**
     * Key is the host name; the value is the host itself until a ping succeeds, then the last
     * parsed IPv4 string. A concurrent map is used because PingTask threads write to it while
     * sniffAll iterates over its keys on the scheduler thread.
     */
    private ConcurrentHashMap<String, String> mTargetIpMap;
    private static final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();
    private Runnable mPingTask;
    /**
     * Static, so shared by every caller of start and stop; null means no schedule is active, and
     * that null test is the only guard both methods use.
     */
    private static Future pingFuture;

    private RouteTracer() {
        mTargetIpMap = new ConcurrentHashMap<String, String>();
        mPingTask = new Runnable() {
            @Override
            public void run() {
                sniffAll();
            }
        };
    }

    private static volatile RouteTracer instance;

    public static RouteTracer getInstance() {
        if (instance == null) {
            synchronized (RouteTracer.class) {
                if (instance == null) {
                    instance = new RouteTracer();
                }
            }
        }

        return instance;
    }

    public void start() {
        if (pingFuture == null) {
            // An initial delay of 0 makes the first sweep run immediately, and later sweeps follow
            // every 60 000 ms.
            pingFuture = mExecutor.scheduleAtFixedRate(mPingTask, 0, PING_PERIOD_MS, TimeUnit.MILLISECONDS);
        }
    }

    public void stop() {
        if (pingFuture != null) {
            // cancel(true) may interrupt a sweep in progress; resetting the field to null lets the
            // next start() schedule a new one.
            pingFuture.cancel(true);
            pingFuture = null;
        }
    }

    /**
     * 返回某个域名已缓存的 IPv4 地址（字符串形式）
     */
    public String getByHost(String hostName) {
        String ip = mTargetIpMap.get(hostName);

        return ip;
    }

    /**
     * 刷新所有域名的 IP 地址信息
     */
    public void refresh() {
        // Cancelling and rescheduling restarts the period, so a sweep runs at once instead of
        // after the rest of the current minute.
        stop();
        start();
    }

    public void add(String url) {
        String hostName = getHostNameByUrl(url);
        // An empty host and a host already in the map are both skipped, so add() pings each host
        // only once. An empty host comes from a null or empty URL, an unparsable URL, or a URL
        // without a host. Later lookups for a known host come only from the periodic sweep.
        if (!("".equals(hostName) || hostName == null) && !mTargetIpMap.containsKey(hostName)) {
            // The host name is the first value, so getByHost returns the name rather than an
            // address until a ping overwrites it.
            mTargetIpMap.putIfAbsent(hostName, hostName);
            sniffIpByHostName(hostName);
        }
    }

    public boolean containsKey(String hostName) {
        return mTargetIpMap.containsKey(hostName);
    }

    private void sniffAll() {
        Set set = mTargetIpMap.keySet();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            String hostName = (String) iterator.next();
            sniffIpByHostName(hostName);
        }
    }

    private void sniffIpByHostName(String hostName) {
        if (!TextUtils.isEmpty(hostName)) {
            try {
                if (Build.VERSION.SDK_INT >= 11) {
                    // From API 11 the pool executor lets pings for several hosts run in parallel.
                    // The plain execute() call below is the fallback if this call throws.
                    new PingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hostName);
                } else {
                    new PingTask().execute(hostName);
                }
            } catch (Exception e) {
                new PingTask().execute(hostName);
            }
        }
    }

    private class PingTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            String hostName = params[0];
            String ip = pingByHostName(hostName);

            // A failed or unparsable ping leaves the previous value in place, whether that is the
            // placeholder or an older address.
            if (!TextUtils.isEmpty(ip)) {
                mTargetIpMap.put(hostName, ip);
            }

            return null;
        }
    }

    private String getHostNameByUrl(String url) {
        String hostName = "";

        if (TextUtils.isEmpty(url)) {
            return hostName;
        }

        try {
            URL urlUrl = new URL(url);
            hostName = urlUrl.getHost();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hostName;
    }

    private String pingByHostName(String hostName) {
        String ip = "";

        // The name pattern rejects any character other than letters, digits, '_', ':', '.' and
        // '-'. Its first character may not be '.' or '-', so a name cannot begin like a command
        // option. A rejected name returns "" and no command runs.
        if (TextUtils.isEmpty(hostName) || !HOST_NAME_PATTERN.matcher(hostName).matches()) {
            return ip;
        }

        String cmd = String.format(Locale.getDefault(), "ping -c 1 %s", hostName);
        String pingResult = Util.execCmd(cmd);
        ip = parseIpFromPingResult(pingResult);

        return ip;
    }

    private String parseIpFromPingResult(String pingResult) {
        String ip = "";

        if (isEmptyOrBlank(pingResult)) {
            return ip;
        }

        // The three octet alternatives cover 200–249, 250–255 and 0–199. find() takes the first
        // such dotted quad anywhere in the output, and no match leaves ip as "".
        String regex = "((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)";
        Pattern p = Pattern.compile(regex);
        Matcher matcher = p.matcher(pingResult);
        if (matcher.find()) {
            ip = matcher.group();
        }

        return ip;
    }

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.toString().length() == 0;
    }

    public static boolean isEmptyOrBlank(CharSequence str) {
        // Blank means null, empty, or text made only of characters that trim() removes.
        return isEmpty(str) || str.toString().trim().length() == 0;
    }
}
