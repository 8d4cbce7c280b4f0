/*
 * Receives remote diagnostic commands carried in IM messages and runs ping, HTTP and DNS tests on
 * background threads, reporting each result to one static listener. Control flows from handle,
 * which parses the message content as JSON, to handleDebugMsg. It builds an IMDebugContext from
 * the "config" object, logs the command, drops it if its deadline has passed, and dispatches on
 * "cmd" to dbgPingHost, dbgHttpRequest or dbgDns with the "data" object. The static listener and
 * the ping counter are shared by all commands. When the listener is null, results are dropped.
 */
package com.im.imtools;

import android.text.TextUtils;

import com.im.imcore.IMCore;
import com.im.imhttp.IMHttpClient;
import com.im.imhttp.IMHttpConfig;
import com.im.imhttp.IMHttpHelper;
import com.im.imhttp.IMHttpRequest;
import com.im.imhttp.IMHttpResponse;
import com.im.imlogic.IMBaseHelper;
import com.im.imlogic.IMMsg;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class IMDebuger {

    /**
     * Limit on ping threads running at once; dbgPingHost compares the incremented counter against
     * it, so a sixth concurrent request is refused.
     */
    public static final int PING_TEST_TASK_MAX = 5;
    /**
     * Number of ping threads started and not yet finished; dbgPingHost raises it before starting a
     * thread, and lowers it when the thread ends or the request is refused.
     */
    private static final AtomicInteger mPingTaskTotal = new AtomicInteger(0);
    /**
     * Receiver for every diagnostic result; DNS and ping results arrive on the threads started in
     * this class.
     */
    public static IMDebugReportListener mReportListener
            = null;

    /**
     * One callback per diagnostic kind; successed is false when the lookup or request failed,
     * while ping is only reported on success.
     */
    public interface IMDebugReportListener {

        void onIMReportDnsResult(
                boolean successed,
                IMDebugContext ctx,
                String recordType,
                String domain,
                String txt,
                String[] ips,
                long costTime
        );

        void onIMReportPingResult(
                boolean successed,
                IMDebugContext ctx,
                IMPingTest.CMPingContext pingCtx
        );

        void onIMReportHttpRequest(
                boolean successed,
                IMDebugContext ctx,
                IMHttpRequest.CMHttpMonitorData data
        );
    }

    /**
     * Per-command settings read from the message's "config" object; a null config leaves the
     * strings null, the flags false and the deadline 0, so the command never expires.
     */
    public static class IMDebugContext {

        public String mCmdID;
        public String mReportUrl;
        public String mReportUID;
        public String mReportGID;
        public boolean mIsReportInfoc;
        public boolean mIsReportShence;
        public IMDebugVersionData mMinAppVer;
        public IMDebugVersionData mMaxAppVer;
        public long mDeadLine;

        public IMDebugContext(
                JSONObject jso
        ) {
            if (null != jso) {
                mCmdID = jso.optString("cmdid");
                mMinAppVer = new IMDebugVersionData(
                        jso.optString("app_vname_min")
                );
                mMaxAppVer = new IMDebugVersionData(
                        jso.optString("app_vname_max")
                );
                // Only the integer 1 enables a report flag; a missing key reads as 0.
                mIsReportInfoc = (1 == jso.optInt("report_infoc"));
                mIsReportShence = (1 == jso.optInt("report_shence"));
                mReportUrl = jso.optString("report_url");
                mReportUID = jso.optString("report_uid");
                mReportGID = jso.optString("report_gid");
                // Deadline in seconds since the epoch; isLifeExpired scales it to milliseconds
                // before comparing.
                mDeadLine = jso.optLong("deadline");
            }
        }

        /**
         * A deadline of 0 or less means no expiry; otherwise, for example, deadline 5 counts as
         * expired once the clock reaches 5000 ms.
         */
        public boolean isLifeExpired() {
            if (0 < mDeadLine) {
                long now = System.currentTimeMillis();
                return now >= (mDeadLine * 1000);
            }
            return false;
        }

        /**
         * Returns false when the version name is empty or the version code is zero or negative.
         */
        public boolean isVersionInRange(String nowVer, long versionCode) {
            // 版本调试上下文,是否处于待测试的版本
            boolean isInContext = true;

            if (TextUtils.isEmpty(nowVer)) {
                return false;
            }

            if (0 >= versionCode) {
                return false;
            }

            if (null != mMinAppVer) {
                if (!mMinAppVer.invalid()) {

                }
            }

            if (null != mMaxAppVer) {
                if (!mMaxAppVer.invalid()) {

                }
            }

            return isInContext;
        }
    }

    public static class IMDebugVersionData {

        private boolean mIsInited;
        public int mHig;
        public int mMid;
        public int mLow;
        public int mBuild;

        public IMDebugVersionData(
                String minVersion
        ) {
            if (!TextUtils.isEmpty(minVersion)) {
                String[] subVersions = minVersion.split("\\.");
                if (4 == subVersions.length) {
                    try {
                        mHig = Integer.parseInt(subVersions[0]);
                        mMid = Integer.parseInt(subVersions[1]);
                        mLow = Integer.parseInt(subVersions[2]);
                        mBuild = Integer.parseInt(subVersions[3]);
                        mIsInited = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public boolean invalid() {
            return !mIsInited;
        }
    }

    /**
     * Returns the value after incrementing, so the caller can test its own slot against the limit.
     */
    private static int incPingTask() {
        int rsp = 0;

        synchronized (mPingTaskTotal) {
            rsp = mPingTaskTotal.incrementAndGet();
        }

        return rsp;
    }

    private static void decPingTask() {
        synchronized (mPingTaskTotal) {
            mPingTaskTotal.decrementAndGet();
        }
    }

    /**
     * Writes one log line: the tag, then cmd, message type and sender, then a marker for each
     * report flag set and each non-empty report id or url; ctx must be non-null.
     */
    private static void showLog(String cmd, String from, String msg, IMDebugContext ctx, String tag) {
        StringBuilder sb = new StringBuilder();

        sb.append(tag);
        sb.append(" CMD(" + cmd + ")");
        sb.append(" MSG(" + msg + ")");
        sb.append(" FROM(" + from + ")");

        if (ctx.mIsReportInfoc) {
            sb.append(" INFOC");
        }

        if (ctx.mIsReportShence) {
            sb.append(" SHENCE");
        }

        if (!TextUtils.isEmpty(ctx.mReportUID)) {
            sb.append(" USER(" + ctx.mReportUID + ")");
        }

        if (!TextUtils.isEmpty(ctx.mReportGID)) {
            sb.append(" GROPU(" + ctx.mReportGID + ")");
        }

        if (!TextUtils.isEmpty(ctx.mReportUrl)) {
            sb.append(" RURL(" + ctx.mReportUrl + ")");
        }

        IMCore.writeLogContent(true, sb.toString().trim());
    }

    /**
     * Drops null or invalid messages and empty content; the message type travels on as the msg
     * argument. Content that fails to parse leaves jso null, and handleDebugMsg then discards it.
     */
    public static void handle(IMMsg msg) {
        if (null == msg) {
            return;
        }

        if (msg.invalid()) {
            return;
        }

        String debugMsg = msg.getMsgType();

        String json = msg.getMsgContent();

        if (TextUtils.isEmpty(json)) {
            return;
        }

        JSONObject jso = null;

        try {
            jso = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        handleDebugMsg(msg.fromID, debugMsg, jso);
    }

    /**
     * Needs a non-empty message type and "cmd", as in
     * {"cmd":"PING_HOST","config":{...},"data":{"host":"..."}}. Logging comes before the data
     * check, so a command without "data" is logged but runs nothing, and an expired one is logged
     * under the EXPIRED tag and stops.
     */
    private static void handleDebugMsg(String from, String msg, JSONObject json) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        if (null == json) {
            return;
        }

        String cmd = json.optString("cmd");

        if (TextUtils.isEmpty(cmd)) {
            return;
        }

        JSONObject config = json.optJSONObject("config");
        JSONObject data = json.optJSONObject("data");

        IMDebugContext ctx = new IMDebugContext(config);

        if (ctx.isLifeExpired()) {
            showLog(cmd, from, msg, ctx, "IM_DEBUG_MSG_EXPIRED");
            return;
        } else {
            showLog(cmd, from, msg, ctx, "IM_DEBUG_MSG");
        }

        if (null == data) {
            return;
        }

        // Command names match case-insensitively, and both HTTP variants take the same path; any
        // other command is only logged.
        if ("PING_HOST".equalsIgnoreCase(cmd)) {
            dbgPingHost(data, ctx);
        } else if ("HTTP_REQUEST".equalsIgnoreCase(cmd)) {
            dbgHttpRequest(data, ctx);
        } else if ("HTTP_REQUEST_V2".equalsIgnoreCase(cmd)) {
            dbgHttpRequest(data, ctx);
        } else if ("DNS_TEST".equalsIgnoreCase(cmd)) {
            dbgDns(data, ctx);
        }
    }

    /**
     * An empty or "a" record does an address lookup and "txt" a TXT lookup; any other record type
     * starts a thread that reports nothing. costTime covers only the resolve call.
     */
    private static void dbgDns(JSONObject data, IMDebugContext ctx) {
        String host = data.optString("host");

        if (TextUtils.isEmpty(host)) {
            return;
        }

        String record = data.optString("record");

        Thread thread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        IMBaseHelper.getInstance().getNetworkType();

                        if (TextUtils.isEmpty(record) || record.equalsIgnoreCase("a")) {
                            long time1 = System.currentTimeMillis();
                            String[] ips = IMCore.parseDomain(host);
                            long time2 = System.currentTimeMillis();
                            long costTime = (time2 - time1);

                            if (null != ips) {
                                if (0 < ips.length) {
                                    // The listener is read once into a local, so a concurrent
                                    // change to null between the check and the call cannot throw.
                                    IMDebugReportListener listener = mReportListener;
                                    if (null != listener) {
                                        listener.onIMReportDnsResult(
                                                true, ctx, record, host, null, ips, costTime
                                        );
                                    }
                                    // Returning here keeps the failure report below from firing as
                                    // well.
                                    return;
                                }
                            }

                            IMDebugReportListener listener = mReportListener;
                            if (null != listener) {
                                listener.onIMReportDnsResult(
                                        false, ctx, record, host, null, null, costTime
                                );
                            }
                        } else if (record.equalsIgnoreCase("txt")) {
                            long time1 = System.currentTimeMillis();
                            String txt = IMCore.parseDomainTxtConfig(host);
                            long time2 = System.currentTimeMillis();
                            long costTime = (time2 - time1);

                            if (TextUtils.isEmpty(txt)) {
                                IMDebugReportListener listener = mReportListener;
                                if (null != listener) {
                                    listener.onIMReportDnsResult(
                                            false, ctx, record, host, null, null, costTime
                                    );
                                }
                                return;
                            }

                            IMDebugReportListener listener = mReportListener;
                            if (null != listener) {
                                listener.onIMReportDnsResult(
                                        true, ctx, record, host, txt, null, costTime
                                );
                            }
                        }
                    }
                }
        );

        thread.start();
    }

    /**
     * The slot is taken before the thread starts and released by the thread when it ends, so the
     * counter tracks running pings.
     */
    private static void dbgPingHost(JSONObject data, IMDebugContext ctx) {
        String host = data.optString("host");

        if (TextUtils.isEmpty(host)) {
            return;
        }

        int count = data.optInt("count");

        // Clamped to 5..1000: a missing count (0) becomes 5, and 2000 becomes 1000.
        if (count < 5) {
            count = 5;
        } else if (count > 1000) {
            count = 1000;
        }

        int timeout = data.optInt("timeout");

        // Clamped to 100..10000 before being passed to IMPingTest.ping; a missing value becomes
        // 100.
        if (timeout < 100) {
            timeout = 100;
        } else if (timeout > 10000) {
            timeout = 10000;
        }

        int taskTotal = incPingTask();

        // When the count goes over the limit, the increment is undone and the request is dropped
        // without a thread.
        if (taskTotal > PING_TEST_TASK_MAX) {
            decPingTask();
            return;
        }

        final int cnt_ = count;
        final int to_ = timeout;

        Thread thread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        IMPingTest.CMPingContext pingCtx = IMPingTest.ping(
                                host, cnt_, to_
                        );

                        // Only a non-null, valid ping context is logged and reported, always as
                        // success; otherwise no callback is made.
                        if (null != pingCtx) {
                            if (!pingCtx.invalid()) {
                                pingCtx.show();

                                IMDebugReportListener listener = mReportListener;
                                if (null != listener) {
                                    listener.onIMReportPingResult(
                                            true,
                                            ctx,
                                            pingCtx
                                    );
                                }
                            }
                        }

                        // Releases the slot taken in dbgPingHost whether or not a result was
                        // reported.
                        decPingTask();
                    }
                }
        );

        thread.start();
    }

    /**
     * Needs a non-empty url and method; only POST and GET send a request, and any other method
     * sends nothing.
     */
    private static void dbgHttpRequest(JSONObject data, IMDebugContext ctx) {
        String url = data.optString("url");

        if (TextUtils.isEmpty(url)) {
            return;
        }

        String method = data.optString("method");

        if (TextUtils.isEmpty(method)) {
            return;
        }

        // Each flag overrides the default only when present: "1" enables it, any other non-empty
        // value disables it, and an absent key keeps the default.
        IMHttpConfig config = IMHttpConfig.defaultConfig();

        String str = data.optString("dnscache");

        if (!TextUtils.isEmpty(str)) {
            config.mIsEnableDnsCache = str.contentEquals("1");
        }

        str = data.optString("hostverify");

        if (!TextUtils.isEmpty(str)) {
            config.mIsEnableHostnameVerify = str.contentEquals("1");
        }

        str = data.optString("sslverify");

        if (!TextUtils.isEmpty(str)) {
            config.mIsEnableSSLVerify = str.contentEquals("1");
        }

        str = data.optString("sysproxy");

        if (!TextUtils.isEmpty(str)) {
            config.mIsEnableSystemProxy = str.contentEquals("1");
        }

        HashMap<String, String> params = new HashMap<String, String>();

        // For example, "a=1&b=&=x&c&d=1=2" yields a:"1", b:"", c:"", d:"1=2". "=x" is skipped for
        // its empty key, and a repeated key keeps its last value.
        str = data.optString("params");

        if (!TextUtils.isEmpty(str)) {
            String[] subs = str.split("&");

            for (int i = 0; i < subs.length; i++) {
                String item = subs[i];

                if (TextUtils.isEmpty(item)) {
                    continue;
                }

                String[] keyval = item.split("=", 2);

                if (null == keyval) {
                    continue;
                }

                if (0 >= keyval.length || keyval.length > 2) {
                    continue;
                }

                String key = keyval[0];
                // "key" or "key=" has no value part
                String val = (keyval.length > 1) ? keyval[1] : "";

                if (TextUtils.isEmpty(key)) {
                    continue;
                }

                params.put(key, val);
            }
        }

        final IMHttpClient.CMHttpEventListener listener = new IMHttpClient.CMHttpEventListener() {
            @Override
            public void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response) {
                IMDebugReportListener listener = mReportListener;
                if (null != listener) {
                    listener.onIMReportHttpRequest(false, ctx, request.mMonitorData);
                }
            }

            @Override
            public void onCMHttpEventSuccessed(IMHttpRequest request, IMHttpResponse response) {
                IMDebugReportListener listener = mReportListener;
                if (null != listener) {
                    // The body's CRC32 is filled in only when the HTTP layer left it at 0 and the
                    // body is non-empty; an empty body keeps 0.
                    if (0 == request.mMonitorData.dataCRC32) {
                        byte[] rawData = response.getBytesContent();
                        if (null != rawData) {
                            if (0 < rawData.length) {
                                request.mMonitorData.dataCRC32 = IMCore.getBufferCRC32(rawData, 0, rawData.length);
                            }
                        }
                    }

                    listener.onIMReportHttpRequest(true, ctx, request.mMonitorData);
                }
            }
        };

        if ("POST".equalsIgnoreCase(method)) {
            IMHttpHelper.easyPOST(config, url, params, listener);
        } else if ("GET".equalsIgnoreCase(method)) {
            IMHttpHelper.easyGET(config, url, params, listener);
        }
    }
}
