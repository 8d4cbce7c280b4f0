/*
 * Resolves host names through InetAddress and keeps a process-wide cache keyed by host and port,
 * so repeat lookups within a timeout window skip resolution. lookup consults getCache first when
 * its timeout is positive, resolves otherwise, and stores non-empty results through setCache.
 * setDnsCacheTTL sets the JVM's own lookup caching to zero seconds.
 */
package com.im.imtools;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

public class IMDnsManager {

    /**
     * Keyed "host|port"; every read and write is synchronized on this map.
     */
    private static final Map<String, CMDnsCache> mDnsCaches =
            new HashMap<String, CMDnsCache>();

    public static class CMDnsCache {

        public String host;
        public InetAddress[] ips;
        public long beginTimeStamp;
        public long endTimeStamp;
        public long timeout;
        public boolean mPending;

        /**
         * Age is measured from endTimeStamp, the store time, and Math.abs makes a clock moved
         * backwards count as age too. With timeout 30000, an entry stored 31 s ago is expired.
         */
        public boolean isTimeout() {
            long tickNow = System.currentTimeMillis();

            long tickDiff = Math.abs(tickNow - endTimeStamp);

            if (tickDiff >= timeout) {
                return true;
            }

            return false;
        }
    }

    /**
     * Sets zero TTL for both successful and failed lookups; always returns true.
     */
    public static boolean setDnsCacheTTL() {
        Security.setProperty("networkaddress.cache.ttl", String.valueOf(0));
        Security.setProperty("networkaddress.cache.negative.ttl", String.valueOf(0));

        return true;
    }

    /**
     * Returns the first resolved address as text, or null if nothing resolved.
     */
    public static String parse(String host) {
        InetAddress[] ips = lookup(host);

        if (null != ips) {
            if (0 < ips.length) {
                return ips[0].getHostAddress();
            }
        }

        return null;
    }

    public static InetAddress[] lookup(String host) {
        // Port 0 and a 30000 ms timeout, so results stay cached for 30 seconds.
        return lookup(host, 0, 30000);
    }

    public static InetAddress[] lookup(String host, int port, long timeout) {
        if (null == host) {
            return null;
        }

        if (host.isEmpty()) {
            return null;
        }

        InetAddress[] ips = null;
        CMDnsCache cache = null;
        // The sign of timeout: only a positive value reads and writes the cache, while zero or
        // negative always resolves fresh and stores nothing.
        int cacheLoad = (timeout > 0) ? (1) : ((timeout < 0) ? (-1) : (0));

        if (cacheLoad > 0) {
            cache = getCache(host, port, timeout);
        }

        if (null != cache) {
            return cache.ips;
        }

        Throwable err = null;

        try {
            ips = InetAddress.getAllByName(host);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            err = e;
        } catch (Exception e) {
            e.printStackTrace();
            err = e;
        } catch (Throwable e) {
            e.printStackTrace();
            err = e;
        }

        // Only a successful, non-empty result is cached; on failure ips stays null and null is
        // returned.
        if (null == err) {
            if (null != ips) {
                if (0 < ips.length) {
                    if ((cacheLoad > 0)) {
                        setCache(ips, host, port, timeout);
                    }
                }
            }
        }

        return ips;
    }

    /**
     * Expiry uses the timeout stored in the entry; an expired entry yields null but stays in the
     * map until setCache replaces it.
     */
    public static CMDnsCache getCache(String host, int port, long timeout) {
        if (null == host) {
            return null;
        }

        if (host.isEmpty()) {
            return null;
        }

        String key = host + "|" + port;

        synchronized (mDnsCaches) {
            CMDnsCache cache = mDnsCaches.get(key);
            if (null == cache) {
                return null;
            }
            if (cache.isTimeout()) {
                return null;
            }
            return cache;
        }
    }

    /**
     * Replaces any entry for the same host and port; returns false for a null or empty array or
     * host, and stores the array reference as given.
     */
    public static boolean setCache(InetAddress[] ips, String host, int port, long timeout) {
        if (null == ips) {
            return false;
        }

        if (0 >= ips.length) {
            return false;
        }

        if (null == host) {
            return false;
        }

        if (host.isEmpty()) {
            return false;
        }

        String key = host + "|" + port;
        CMDnsCache cache = new CMDnsCache();

        cache.host = host;
        cache.ips = ips;
        cache.timeout = timeout;
        cache.endTimeStamp = System.currentTimeMillis();

        synchronized (mDnsCaches) {
            mDnsCaches.put(key, cache);
        }

        return true;
    }
}
