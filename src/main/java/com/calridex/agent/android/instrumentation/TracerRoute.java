/*
 * Collects request hosts and, on a fixed schedule, probes those matching the configured diagnosis
 * domains with pings and a hop-by-hop trace, then sends each result. add() records hosts in
 * mTargetIpMap. start() schedules mDiagnoTask on a single scheduler thread. Each tick asks
 * checkDiagno() whether the previous round has finished. If it has, diagnoAll() fills the shared
 * mDomains list and submits one DiagnoRunnable per host to a ten-thread pool. Each worker removes
 * its host from mDomains when done, and the worker that empties the list reschedules the next
 * tick. The static diagnoFuture and the count field tie the scheduler and the workers together.
 */
package com.calridex.agent.android.instrumentation;

import android.text.TextUtils;

import com.calridex.agent.android.SinaAppAgent;
import com.calridex.agent.android.harvest.HarvestSima;
import com.calridex.agent.android.util.Util;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TracerRoute {
    /**
     * Single scheduler thread that only ever runs mDiagnoTask; every schedule made by start() or
     * by the last finishing DiagnoRunnable lands on this one thread.
     */
    private final static ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();
    private static volatile TracerRoute instance = null;
    /**
     * Hosts collected by add(), stored as both key and value so putIfAbsent keeps one entry per
     * host; entries are never removed here, so each round probes every host seen so far.
     */
    private ConcurrentHashMap<String, String> mTargetIpMap = new ConcurrentHashMap<>();
    private static final long DIAGNO_PERIOD_MS = 10 * 60 * 1000L; // 10分钟检测一次
    /**
     * Scheduled tick: a round runs only when the agent configuration enables both APM and network
     * diagnosis and checkDiagno() reports no unfinished round.
     */
    private Runnable mDiagnoTask = new Runnable() {
        @Override
        public void run() {
            if (SinaAppAgent.agentConfiguration.isAPMEnable()) {
                if (SinaAppAgent.agentConfiguration.isNetdiagnoEnable()) {
                    if (checkDiagno()) {
                        diagnoAll();
                    }
                }
            }
        }
    };
    private static final int THREAD_COUNT = 10;
    /**
     * Worker pool for DiagnoRunnable; checkDiagno() may replace it, so diagno() reads the field at
     * the moment it submits.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(THREAD_COUNT);

    private TracerRoute() {}

    /**
     * Double-checked lazy singleton; the volatile field keeps another thread from seeing a partly
     * built instance.
     */
    public static TracerRoute getInstance() {
        if (null == instance) {
            synchronized (TracerRoute.class) {
                if (null == instance) {
                    instance = new TracerRoute();
                }
            }
        }
        return instance;
    }

    /**
     * Handle to the current schedule, where null means nothing is scheduled; both start() and the
     * last finishing DiagnoRunnable check it before scheduling, so schedules do not stack.
     */
    private static Future diagnoFuture;

    public void start() {
        // 开启定时检测
        if (diagnoFuture == null) {
            // The interval is configured in minutes, so 10 gives 10*60*1000 = 600000 ms. The first
            // tick runs at once (delay 0), and a period of zero or less makes scheduleAtFixedRate
            // throw IllegalArgumentException.
            long difPeriodMs = SinaAppAgent.agentConfiguration.getNetdiagnoInterval() * 60 * 1000L;
            diagnoFuture = mExecutor.scheduleAtFixedRate(mDiagnoTask, 0, difPeriodMs, TimeUnit.MILLISECONDS);
        }
    }

    public void stop() {
        if (diagnoFuture != null) {
            // cancel(true) may interrupt a tick that is already running; clearing the field lets a
            // later start() schedule again.
            diagnoFuture.cancel(true);
            diagnoFuture = null;
        }
    }

    public void add(String url) {
        String ip = getHostNameByUrl(url);
        // An empty host (from empty input or a malformed URL) is skipped, and putIfAbsent keeps a
        // single entry per host.
        if (ip != null && !"".equals(ip) && !mTargetIpMap.containsKey(ip)) {
            mTargetIpMap.putIfAbsent(ip, ip);
        }
    }

    /**
     * Returns the host part of the URL, or "" when the input is null, empty or unparsable; a parse
     * failure is only printed.
     */
    private String getHostNameByUrl(String Url) {
        String host = "";
        if (TextUtils.isEmpty(Url)) {
            return host;
        }
        try {
            URL url = new URL(Url);
            host = url.getHost();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return host;
    }

    /**
     * Number of consecutive ticks that found the previous round's list still non-empty.
     */
    private int count;

    /**
     * Gate for a new round. While hosts are pending, the first two such ticks return false and
     * skip. The third resets count, swaps in a fresh mDomains and replaces the pool via
     * shutdownNow, abandoning the stuck round. Example: hosts still pending at ticks 1, 2 and 3
     * means ticks 1 and 2 skip and tick 3 starts over.
     */
    private boolean checkDiagno() {
        if (mDomains.size() != 0) {
            count += 1;
            if (count >= 3) {
                count = 0;
                mDomains = new ArrayList<>();
                executor.shutdownNow();
                executor = Executors.newFixedThreadPool(THREAD_COUNT);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * 检测所有的URL，筛选属于用户配置的域名的URL进行网络检测
     */
    private void diagnoAll() {
        String ipKey;
        // mDomains is empty here, because checkDiagno() returns true only when the list was empty
        // or has just been replaced, so each host is queued at most once per round.
        Iterator iterator = mTargetIpMap.keySet().iterator();
        while (iterator.hasNext()) {
            ipKey = (String) iterator.next();
            if (!TextUtils.isEmpty(ipKey)) {
                if (isIncludedDomain(ipKey)) {
                    mDomains.add(ipKey);
                }
            }
        }
        // Iterate over a copy, because workers that have already started remove entries from
        // mDomains concurrently, which would shift indices in the live list.
        List<String> queued = new ArrayList<>(mDomains);
        int size = queued.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                String domain = queued.get(i);
                diagno(domain);
            }
        }
    }

    /**
     * Hosts of the current round that still await a result; every DiagnoRunnable of that round
     * shares this reference and removes its own host when done.
     */
    private List<String> mDomains = new ArrayList<>();

    /**
     * 判断此URL的域名，是否是用户配置的域名
     *
     * @param urlString 被检测的URL
     * @return 是，返回true；否，返回false
     */
    private static boolean isIncludedDomain(String urlString) {
        boolean isIncluded = false;
        Set<String> domainSet = SinaAppAgent.agentConfiguration.getNetdiagnoDomains();
        if (domainSet == null || domainSet.size() == 0) {
            return isIncluded;
        }
        for (String domain : domainSet) {
            if (urlString.contains(domain) || domain.contains(urlString)) {
                isIncluded = true;
                break;
            }
        }
        return isIncluded;
    }

    private void diagno(String ip) {
        // Passes the current mDomains reference so the worker can later tell whether its round was
        // abandoned.
        DiagnoRunnable runnable = new DiagnoRunnable(ip, mDomains);
        executor.execute(runnable);
    }

    /**
     * Probes one host and reports the result; the last worker of a round to finish restarts the
     * schedule.
     */
    private class DiagnoRunnable implements Runnable {
        private String ip;
        private List<String> domains;

        public DiagnoRunnable(String ip, List<String> domains) {
            this.ip = ip;
            this.domains = domains;
        }

        @Override
        public void run() {
            String cmd;
            String smallPing;
            String bigPing;
            String traceRoute;
            // Runs ten 64-byte pings, then three 1024-byte pings, then a hop trace, and blocks
            // this worker until each command returns.
            cmd = String.format("ping -c %d -s %d %s", 10, 64, ip);
            smallPing = Util.execCmd(cmd);
            cmd = String.format("ping -c %d -s %d %s", 3, 1024, ip);
            bigPing = Util.execCmd(cmd);
            traceRoute = TraceRoute.execTrace(ip);
            // Identity check: if checkDiagno() has swapped in a new list, this worker belongs to
            // an abandoned round and sends nothing.
            if (domains == mDomains) {
                NetDiagno netDiagno = new NetDiagno(ip, smallPing, bigPing, traceRoute);
                HarvestSima.send(netDiagno); // 发送到服务器
                // Removal and the emptiness check happen under the list's lock, so only one worker
                // sees the list become empty.
                synchronized (domains) {
                domains.remove(ip);
                if (domains.size() == 0) {
                    count = 0;
                    // Setting the initial delay equal to the period starts the next round one full
                    // interval after the last host finished. This is skipped when stop() has
                    // already cleared the schedule.
                    if (diagnoFuture != null) {
                        stop();
                        long difPeriodMs = SinaAppAgent.agentConfiguration.getNetdiagnoInterval() * 60 * 1000L;
                        diagnoFuture = mExecutor.scheduleAtFixedRate(mDiagnoTask, difPeriodMs, difPeriodMs, TimeUnit.MILLISECONDS);
                    }
                }
                }
            }
        }
    }

    /**
     * Builds a traceroute-like report from single-packet pings with a growing TTL.
     */
    private static class TraceRoute {
        /**
         * PATTERN_TRACE takes the IPv4 address after "From ", the hop that answered when the TTL
         * expired. PATTERN_IP takes the text after "from " up to ": icmp_seq=1 ttl=", the
         * destination's own reply. PATTERN_TIME takes the text from "time=" up to the first "ms".
         */
        private static final String MATCH_TRACE_IP = "(?<=From )(?:[0-9]{1,3}\\.){3}[0-9]{1,3}";
        private static final Pattern PATTERN_TRACE = Pattern.compile(MATCH_TRACE_IP);
        private static final String MATCH_PING_IP = "(?<=from ).*(?=: icmp_seq=1 ttl=)";
        private static final String MATCH_PING_TIME = "(?<=time=).*?ms";
        private static final Pattern PATTERN_IP = Pattern.compile(MATCH_PING_IP);
        private static final Pattern PATTERN_TIME = Pattern.compile(MATCH_PING_TIME);

        private static String execTrace(String ip) {
            StringBuilder tracerouteInfo = new StringBuilder();
            String traceResult;
            String pingIp;
            int ttl = 1;
            boolean isTraced = false;
            // The TTL runs from 1 to at most 29. Each row holds the TTL, the hop and a time or "
            // timeout ", separated by tabs and ending in a newline; the destination row has no
            // newline.
            while (!isTraced && ttl < 30) {
                try {
                    String ttlCmd = String.format("ping -c %d -t %d %s", 1, ttl, ip); // 强制通道IP路由信息
                    traceResult = Util.execCmd(ttlCmd);
                    Matcher matcher = PATTERN_TRACE.matcher(traceResult);
                    // When an intermediate hop answered, it is pinged once directly to measure its
                    // time; empty output from that ping ends the whole trace.
                    if (matcher.find()) { // Trace通道下一跳
                        pingIp = matcher.group();
                        ttlCmd = String.format("ping -c %d %s", 1, pingIp);
                        traceResult = Util.execCmd(ttlCmd);
                        if (TextUtils.isEmpty(traceResult)) {
                            isTraced = true;
                            break;
                        }
                        Matcher matchTime = PATTERN_TIME.matcher(traceResult);
                        if (matchTime.find()) {
                            String ttlTime = matchTime.group();
                            tracerouteInfo.append(ttl);
                            tracerouteInfo.append("\t\t");
                            tracerouteInfo.append(pingIp);
                            tracerouteInfo.append("\t\t");
                            tracerouteInfo.append(ttlTime);
                            tracerouteInfo.append("\t");
                        } else {
                            tracerouteInfo.append(ttl);
                            tracerouteInfo.append("\t\t");
                            tracerouteInfo.append(pingIp);
                            tracerouteInfo.append("\t\t");
                            tracerouteInfo.append(" timeout \t");
                        }
                        tracerouteInfo.append("\n");
                        ttl++;
                    } else {
                        Matcher matchIp = PATTERN_IP.matcher(traceResult);
                        if (matchIp.find()) { // Dst目的地址
                            pingIp = matchIp.group();
                            Matcher matchTime = PATTERN_TIME.matcher(traceResult);
                            if (matchTime.find()) {
                                String ttlTime = matchTime.group();
                                tracerouteInfo.append(ttl);
                                tracerouteInfo.append("\t\t");
                                tracerouteInfo.append(pingIp);
                                tracerouteInfo.append("\t\t");
                                tracerouteInfo.append(ttlTime);
                                tracerouteInfo.append("\t");
                            }
                            isTraced = true;
                            break;
                        } else { // "*"号超时掉包
                            if (TextUtils.isEmpty(traceResult)) {
                                isTraced = true;
                                break;
                            } else {
                                tracerouteInfo.append(ttl);
                                tracerouteInfo.append("\t\t");
                                tracerouteInfo.append(" timeout \t");
                                tracerouteInfo.append("\n");
                                ttl++;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    isTraced = true;
                    break;
                }
            }
            return tracerouteInfo.toString();
        }
    }
}
