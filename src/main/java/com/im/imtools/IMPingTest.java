/*
 * Measures how reachable a host is. ping resolves the name once, makes count timed isReachable
 * attempts and folds each success into a CMPingContext, whose show writes a one-line summary to
 * the core log.
 */
package com.im.imtools;

import com.im.imcore.IMCore;

import java.net.InetAddress;

/**
 * Reachability of a host, tried count times with a timeout each (InetAddress.isReachable).
 */
public class IMPingTest {

    /**
     * Results of one ping run. received counts successes, and totalTime, minTime and maxTime cover
     * only successful attempts, in milliseconds.
     */
    public static class CMPingContext {
        public String host;
        public String ip;
        public int count;
        public int timeout;
        public int received;
        /**
         * -1 until the first success, so a run with no success shows -1.
         */
        public long minTime = -1;
        public long maxTime;
        public long totalTime;

        /**
         * Invalid when the host did not resolve or no attempts were asked for.
         */
        public boolean invalid() {
            return ip == null || count <= 0;
        }

        public void show() {
            // TIME lists min/average/max, with average -1 when nothing was received. Successes of
            // 10, 20 and 30 ms print 10/20/30.
            IMCore.writeLogContent(true, "IM_PING_RESULT HOST(" + host + "," + ip + ") COUNT(" + received + "/" + count
                    + ") TIMEOUT(" + timeout + ") TIME(" + minTime + "/" + (received > 0 ? totalTime / received : -1) + "/" + maxTime + ")");
        }
    }

    /**
     * A context with no ip when the host does not resolve.
     */
    public static CMPingContext ping(String host, int count, int timeoutMs) {
        CMPingContext ctx = new CMPingContext();
        ctx.host = host;
        ctx.count = count;
        ctx.timeout = timeoutMs;
        InetAddress address;
        try {
            address = InetAddress.getByName(host);
        } catch (Exception e) {
            // A name that does not resolve returns at once, with ip null and received 0.
            return ctx;
        }
        ctx.ip = address.getHostAddress();
        for (int i = 0; i < count; i++) {
            // Wall-clock time around the call; a failed attempt may take up to the timeout but is
            // not counted.
            long begin = System.currentTimeMillis();
            boolean reached;
            try {
                reached = address.isReachable(timeoutMs);
            } catch (Exception e) {
                // An exception during an attempt counts as unreachable.
                reached = false;
            }
            long time = System.currentTimeMillis() - begin;
            if (reached) {
                ctx.received++;
                ctx.totalTime += time;
                ctx.minTime = ctx.minTime < 0 ? time : Math.min(ctx.minTime, time);
                ctx.maxTime = Math.max(ctx.maxTime, time);
            }
        }
        return ctx;
    }
}
