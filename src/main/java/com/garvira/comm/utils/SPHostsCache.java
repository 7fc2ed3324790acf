/*
 * Injects fixed hostname-to-IPv4 mappings into InetAddress's private static addressCache by
 * reflection, so later lookups of those names in this process resolve to the given addresses. The
 * constructor finds the cache object and its put method once. put then builds each hostname's
 * address array once, keeps it in localCache and pushes it into the system cache. If reflection
 * failed, put1 and put2 stay null and every push silently does nothing.
 */
package com.garvira.comm.utils;

import com.garvira.PLog;
import com.garvira.sportal.entry.IPHost;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SPHostsCache {

    private Object  addressCache;
    private Method  put1;
    private Method  put2;
    private Map<String, InetAddress[]> localCache;

    public SPHostsCache () {
        addressCache = null;
        put1 = null;
        put2 = null;
        try {
            localCache = new HashMap<String, InetAddress[]>();
            final Field faddressCache = InetAddress.class.getDeclaredField ("addressCache");
            faddressCache.setAccessible (true);
            addressCache = faddressCache.get(null);
            final Class<? extends Object> cacheKlass = addressCache.getClass ();
            try {
                put1 = cacheKlass.getDeclaredMethod("put",String.class,InetAddress[].class);
            } catch (NoSuchMethodException e) {
                // older cache variant takes an extra int argument
                put2 = cacheKlass.getDeclaredMethod("put",String.class, int.class, InetAddress[].class);
            }
        } catch (Exception ex) {
            PLog.i(ex.getLocalizedMessage());
            PLog.v(ex);
        }
    }

    public void flushCache (List<IPHost> iphosts) {
        for (IPHost iphost : iphosts) {
            put (iphost.host, iphost.ip);
        }
    }

    public void put (String hostname, String ip) {
        // The first ip given for a hostname wins: later calls reuse the cached array until
        // clear(), so a different ip for the same name is ignored.
        InetAddress[] addr = localCache.get (hostname);
        if (addr == null) {
            addr = new InetAddress[] {SPNetUtil.buildInet4Address(hostname, ip)};
            localCache.put (hostname, addr);
        }
        put (hostname, addr);
    }

    /**
     * Forgets only the local arrays; entries already pushed into the system cache stay there.
     */
    public void clear () {
        localCache.clear ();
    }

    private void put (String hostname, InetAddress[] addresses) {
        try {
            if (put1 != null) {
                put1.invoke(addressCache, hostname, addresses);
            } else if (put2 != null) {
                put2.invoke(addressCache, hostname, 0, addresses);
            }
        } catch (Exception ex) {
            PLog.i(ex.getLocalizedMessage());
            PLog.v(ex);
        }
    }

}
