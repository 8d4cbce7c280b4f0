/*
 * Singleton front end for an IM client that sets up the IM core, keeps it connected on one
 * background loop and forwards send and query calls to it. initWithAppId or setIMAppIDKey leads to
 * initialize, which fills device ids, registers SIM and network watchers, initializes IMCore,
 * gives mConfig to mLogic and starts IM_WORK_THREAD. On each pass the loop refreshes network
 * state, checks token and server config, schedules unread queries and calls IMCore.handle. login
 * must run before sending, and logout and release undo these steps. Caller threads and the loop
 * share mLogic fields, the atomic counters and mWorkState (0 idle, 1 running, 2 stop requested).
 */
package com.im.imlogic;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.im.configManager.LVConfigInfo;
import com.im.configManager.LVConfigManager;
import com.im.imcore.IMBridger;
import com.im.imcore.IMCore;
import com.im.imcore.IMDB;
import com.im.imhttp.IMHttpClient;
import com.im.imhttp.IMHttpHelper;
import com.im.imhttp.IMHttpRequest;
import com.im.imhttp.IMHttpResponse;
import com.im.imlogic.uploader.IMUploaderHelper;
import com.im.imlogic.utils.LvImLogs;
import com.im.imlogic.utils.SimStateReceiver;
import com.im.imlogic.utils.SystemUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-instance state below is shared by caller threads and IM_WORK_THREAD; synchronized (this)
 * guards only thread creation, the login flag and the user and device ids, while other checks read
 * fields without a lock.
 */
public final class LVIMSDK {

    /**
     * Shared with the group, chatroom and conversation managers and with the work loop; release
     * sets it to null, after which most public calls return their not-ready codes.
     */
    public IMLogic mLogic = new IMLogic();

    private IMConfig mConfig;
    /**
     * 0 means not initialized, 1 means initialize is in progress and 2 means done. initialize
     * moves 0 to 1 atomically and drops back to 0 on every failure, so a failed call can be
     * retried while a concurrent or repeated call gets -4.
     */
    private AtomicInteger mInitializeState = new AtomicInteger(0);
    public Thread mWorkThread;
    /**
     * mWorkRunnable moves this from 0 to 1 on entry and back to 0 on exit, and stop moves it from
     * 1 to 2. The send and query calls require it to be 1.
     */
    public AtomicInteger mWorkState = new AtomicInteger(0);
    /**
     * Set by login and cleared by logout. It stays set even when mLogic.onUserLogin fails, so a
     * second login returns -6 until logout runs.
     */
    private AtomicBoolean mIsInvokedLogin = new AtomicBoolean(false);
    private static LVIMSDK mInstance;
    private LVIMMsgManager msgManager = new LVIMMsgManager();
    private LVIMGroupManager groupManager = new LVIMGroupManager();
    private LVIMChatroomManager chatroomManager = new LVIMChatroomManager();
    private LVIMConversationManager conversationManager = new LVIMConversationManager();
    //账号切换
    private static final int ACTION_PUSH_LOGIN = 1;
    /**
     * Action codes passed to IMBaseHelper.reportPushAction, the first by uploadPushToken and this
     * one by logout.
     */
    private static final int ACTION_PUSH_LOGOUT = 2;
    /**
     * Last token given to uploadPushToken; logout reports the logout action for it while it is
     * non-null, and logout does not clear it.
     */
    private String mPushToken;



    /**
     * Builds the config and endpoints first, then gives the group, chatroom and conversation
     * managers the same IMLogic instance this object drives; the message manager is not given one
     * here.
     */
    private LVIMSDK() {
        initConfig();
        groupManager.setImLogic(mLogic);
        chatroomManager.setImLogic(mLogic);
        conversationManager.setImLogic(mLogic);

        // These are static fields of LVIMEnumDefine, so each construction, including one after
        // release, overwrites them for the whole process.
        LVIMEnumDefine.CHAT_ROOM_GAG_ALL = "a";
        LVIMEnumDefine.CHAT_ROOM_BLACK_ALL = "a";
    }

    private void setDebugReleaseHost(String debugHost, String releaseHost) {
        mConfig.mIMQueryConfigURL = releaseHost + "/api/rest/login";
        mConfig.mIMQueryConfigURL_DEBUG = debugHost + "/api/rest/login";

        mConfig.mIMQueryUnReadMessageURL = releaseHost + "/api/rest/message/getunreadmsgs";
        mConfig.mIMQueryUnReadMessageURL_DEBUG = debugHost + "/api/rest/message/getunreadmsgs";

        mConfig.mIMQueryUploadTokenURL = releaseHost + "/api/rest/getuploadtoken";
        mConfig.mIMQueryUploadTokenURL_DEBUG = debugHost + "/api/rest/getuploadtoken";

        mConfig.mIMNewQueryUploadTokenURL = releaseHost + "/api/rest/getuploadMsgToken";
        mConfig.mIMNewQueryUploadTokenURL_DEBUG = debugHost + "/api/rest/getuploadMsgToken";

        mConfig.mIMQuerySessionListURL = releaseHost + "/chat/rest/getsessions";
        mConfig.mIMQuerySessionListURL_DEBUG = debugHost + "/chat/rest/getsessions";

        mConfig.mIMQuerySessionMessageURL = releaseHost + "/api/rest/message/getHistoryMsgs";
        mConfig.mIMQuerySessionMessageURL_DEBUG = debugHost + "/api/rest/message/getHistoryMsgs";

        mConfig.mIMReportPushURL = releaseHost + "/api/rest/push/report";
        mConfig.mIMReportPushURL_DEBUG = debugHost + "/api/rest/push/report";

        mConfig.mIMUploadLogURL = releaseHost + "/api/rest/log/upload";
        mConfig.mIMUploadLogURL_DEBUG = debugHost + "/api/rest/log/upload";

        mConfig.mIMQueryDebugTokenURL = debugHost + "/api/rest/getIMTestToken";
    }

    /**
     * Defaults for each new instance: all three chat kinds and the dispatch thread enabled, logs
     * visible, connection recording off; debug mode keeps whatever IMConfig starts with.
     */
    private void initConfig() {
        mConfig = new IMConfig();

        /*配置*/
        mConfig.mIsDispatchThreadEnable = true;
        mConfig.mIsLogVisible = true;
        mConfig.mIsChatroomEnabled = true;
        mConfig.mIsPrivateEnabled = true;
        mConfig.mIsGroupEnabled = true;

        mConfig.mIsAllowRecordConnectionInfo = false;

        // Default debug and release hosts; initWithAppId replaces both through setHost when the
        // loaded config carries a url.
        setDebugReleaseHost("https://imapi-qa.im-service.example", "https://imapi.im-service.example");

    }

    /**
     * Created on the first call and returned on every later one until release.
     */
    public static LVIMSDK sharedInstance() {
        if (null == mInstance) {
            synchronized (LVIMSDK.class) {
                if (null == mInstance) {
                    mInstance = new LVIMSDK();
                }
            }
        }
        return mInstance;
    }

    /**
     * Body of IM_WORK_THREAD. A pass that cannot make progress sleeps 100 ms and continues early;
     * a full pass ends with IMCore.handle and a 10 to 50 ms sleep.
     */
    private final Runnable mWorkRunnable = new Runnable() {
        @Override
        public void run() {
            // Only a run that finds the state at 0 proceeds; a second run of this Runnable while a
            // loop is active returns at once.
            if (!mWorkState.compareAndSet(0, 1)) {
                return;
            }

            // Uploader temp files are cleared once per loop start, before the main loop begins.
            IMUploaderHelper.removeAllUploaderTempFiles();

            {
                // Warm-up: for about 3 s, with no sleep between calls, updateNetworkState
                // refreshes the network snapshot at most once every 300 ms, so the stored type and
                // availability match the device before the main loop reads them.
                long beginTime = System.currentTimeMillis();

                do {
                    updateNetworkState(300);
                } while (Math.abs(System.currentTimeMillis() - beginTime) <= 3 * 1000);
            }

            // Ends once stop moves the state to 2; the state is set back to 0 after the loop so
            // stop's polling can end.
            while (1 == mWorkState.get()) {
                // Default pause, replaced by a value clamped to 10..50 ms when the core asks for a
                // sleep after handle().
                long sleepTime = 10;

                // 0 means the network is stable and usable; negative values mean unusable, just
                // changed or still settling (see updateNetworkState).
                int rt = updateNetworkState(1 * 1000);

                // mLogic.mConfig is null until initialize assigns it, so the loop idles in 100 ms
                // steps; this path also skips the mFlushCount increment at the bottom.
                if (mLogic.mConfig == null) {
                    mLogic.sleep(100);
                    continue;
                } else {
                    // Sent on every pass, so changes made through the enable setters reach the
                    // core on the next pass; mRunLoopTime is what the previous handle() returned.
                    IMCore.threadLifeState(
                            mLogic.mConfig.mIsDebugMode,
                            mLogic.mConfig.mIsChatroomEnabled,
                            mLogic.mConfig.mIsPrivateEnabled,
                            mLogic.mConfig.mIsGroupEnabled,
                            mLogic.mRunLoopTime
                    );

                    IMCore.flushSequence();

                    // mLastLogFlushTime holds the earliest next flush time, so the log file is
                    // flushed at most once every 3 s.
                    if (System.currentTimeMillis() > mLogic.mLastLogFlushTime) {
                        mLogic.mLastLogFlushTime = System.currentTimeMillis() + 3 * 1000;
                        IMCore.flushLogFile();
                    }

                    // Retried on each pass until the core reports 0; login sets mUnProcessHandled
                    // back to false so the new user's backlog is handled.
                    if (!mLogic.mUnProcessHandled) {
                        if (0 == IMCore.handleUnProcessReceivedMessages()) {
                            mLogic.mUnProcessHandled = true;
                        }
                    }

                    IMCore.dispatchUnReadPacket(IMMessageDispatcher.getInstance().size());

                    // Skips the rest of the pass when the network is not usable and the core is
                    // neither connecting nor connected. The mFlushCount >= 2 condition lets the
                    // first two passes after logout resets the counter run through to the
                    // increment at the bottom, which logout waits on.
                    if (0 != rt && mLogic.mFlushCount.get() >= 2 && (!IMCore.isConnecting() && !IMCore.isConnected())) {
                        mLogic.sleep(100);
                        continue;
                    }

                    // Unread checks run at most every 3 s; the do-while(false) block below uses
                    // break to abandon the check at the first unmet condition.
                    if (Math.abs(System.currentTimeMillis() - mLogic.mLastCheckTime) >= 3 * 1000) {
                        mLogic.mLastCheckTime = System.currentTimeMillis();

                        do {
                            if (!mLogic.mConfig.isAppUserLoginSuccessed()) {
                                break;
                            }

                            if (!IMCore.isConnected() || !IMCore.isAuthed()) {
                                break;
                            }

                            IMNetworkHelper.IMNetworkInfo network_info = IMNetworkHelper.getCurrentNetworkInfo(false);

                            if (network_info == null) {
                                break;
                            }

                            if (!network_info.isAvailable()) {
                                break;
                            }

                            // Both the user id and the stored token must be non-empty before the
                            // server is asked for unread messages.
                            String uid = mLogic.mConfig.mAppUserID;
                            String token = IMCore.getIMToken(uid);

                            if (null == uid || uid.isEmpty() || null == token || token.isEmpty()) {
                                break;
                            }

                            IMCore.handleUnCompleteReceivedMessage();

                            // A query already in flight blocks a new one, so this loop never
                            // starts overlapping unread queries.
                            if (IMBaseHelper.getInstance().isQueryIMUnReadMessagePending()) {
                                break;
                            }

                            {
                                // Back-off: the wait grows by 5 s per unit of mUnReadQueryFactor
                                // and is capped at 3 min. Factor 0 gives no wait, factor 3 gives
                                // 15000 ms, and factor 40 gives 200000, capped to 180000 ms.
                                int delay = 0;

                                long factor = mLogic.mUnReadQueryFactor;

                                if (factor > 0) {
                                    delay += factor * (5 * 1000);

                                    if (delay > (3 * 60 * 1000)) {
                                        delay = 3 * 60 * 1000;
                                    }
                                }

                                // Too soon since the last query. updateNetworkState sets
                                // mLastUnReadQueryTime to 0 once an available network settles, so
                                // the next check passes at once.
                                if (Math.abs(System.currentTimeMillis() - mLogic.mLastUnReadQueryTime) < delay) {
                                    break;
                                }

                                mLogic.mLastUnReadQueryTime = System.currentTimeMillis();
                            }

                            // A positive count, set through setUnReadMsgNumber, triggers a query.
                            // A negative one, which login sets as -1, is reset to 0 and queried
                            // once. Zero does nothing.
                            if (mLogic.mUnReadCount > 0) {
                                mLogic.queryUnReadMessages(uid);
                            } else if (mLogic.mUnReadCount < 0) {
                                mLogic.mUnReadCount = 0;
                                mLogic.queryUnReadMessages(uid);
                            } else {
                                // do-nothing
                            }
                        } while (false);
                    }

                    // 0 means every stage passed and each negative value names the stage that
                    // stopped the pass. Only whether it is non-zero is used, for the early sleep
                    // below.
                    int config_code = 0;

                    do {
                        if (null == mLogic.mConfig) {
                            config_code = -1;
                            break;
                        }

                        if (mLogic.mConfig.invalid()) {
                            config_code = -2;
                            break;
                        }

                        if (!mLogic.mConfig.isAppUserLoginSuccessed()) {
                            config_code = -3;
                            break;
                        }

                        boolean connected = IMCore.isConnected();

                        // Listener events fire only when the state differs from the one recorded
                        // in mLastConnected on an earlier pass, not on every pass.
                        if (mLogic.mLastConnected != connected) {
                            mLogic.mLastConnected = connected;

                            do {

                                if (IMBridger.mEventListener == null) {
                                    break;
                                }

                                if (connected) {
                                    IMBridger.mEventListener.onIMConnected(null);
                                } else {
                                    IMBridger.mEventListener.onIMLosted();
                                }
                            } while (false);
                        }

                        String token = IMCore.getIMToken(mLogic.mConfig.mAppUserID);

                        // Without a token the listener's onQueryIMToken fires on each pass that
                        // gets here, until setIMToken stores one for this user.
                        if (null == token || token.isEmpty()) {
                            do {
                                {
                                    if (IMBridger.mEventListener == null) {
                                        break;
                                    }

                                    IMBridger.mEventListener.onQueryIMToken();
                                }
                            } while (false);

                            config_code = -11;
                            break;
                        }

                        // A config query is already running, so this pass waits for it rather than
                        // start another.
                        if (IMBaseHelper.getInstance().isQueryIMConfigPending()) {
                            config_code = -12;
                            break;
                        }

                        {
                            // With no cached server config a query is started with the user id and
                            // token; -20 marks that the query call returned non-zero, -21 that it
                            // returned 0. Either way the pass stops here.
                            String config = IMCore.getIMServerConfig(false);

                            if (null == config || config.isEmpty()) {
                                config_code = -21;

                                if (-21 == config_code) {
                                    if (0 != IMBaseHelper.getInstance().queryIMConfig(mLogic.mConfig.mAppUserID, token)) {
                                        config_code = -20;
                                    }
                                }

                                break;
                            }

                            // When the core reports its applied config as invalid the cached one
                            // is applied again; if that fails the cache is dropped, so the
                            // empty-config branch above issues a new query on a later pass.
                            if (0 != IMCore.isInvalidServiceConfig()) {
                                if (0 != IMCore.applyIMServerConfig()) {
                                    IMCore.setIMServerConfig(null);

                                    config_code = -22;
                                    break;
                                }
                            }

                            // When isRingConnectFailedMax reports true, the core is reset, caches
                            // cleared, the server config dropped and applied empty, and the
                            // connection closed, so a later pass starts again from a fresh config
                            // query.
                            if (IMCore.isRingConnectFailedMax()) {
                                IMCore.writeLogContent(true, "IM_RING_CONNECT_FAILED_MAX");

                                IMCore.reset(false, false, true);

                                IMCore.clearCache(false, true, true, false);

                                IMCore.setIMServerConfig(null);

                                IMCore.applyIMServerConfig();

                                IMCore.disconnect(true);

                                config_code = -31;
                                break;
                            }
                        }

                        {
                            // Whenever the core reports a monitor config URL it is passed to
                            // queryMessageMonitorConfig, on each pass that gets this far.
                            String url = IMCore.getMessageMonitorConfigUrl();

                            if (null != url && !url.isEmpty()) {
                                IMBaseHelper.getInstance().queryMessageMonitorConfig(url);
                            }
                        }

                        config_code = 0;
                    } while (false);

                    // Same early-out as the network one above: an unready stage idles the loop at
                    // 100 ms once two passes have been counted.
                    if (0 != config_code && mLogic.mFlushCount.get() >= 2) {
                        mLogic.sleep(100);
                        continue;
                    }

                    // diff starts as a timestamp and becomes handle()'s duration in ms.
                    long diff = System.currentTimeMillis();

                    mLogic.mRunLoopTime = IMCore.handle();

                    diff = System.currentTimeMillis() - diff;

                    // Pads each pass to about 60 ms: sleep = 60 - duration, clamped to 10..50.
                    // Duration 5 gives 55, capped to 50; 30 gives 30; 55 gives 5, raised to 10.
                    // Without the core's request the 10 ms default stays.
                    if (IMCore.isRunLoopNeedSleep()) {
                        sleepTime = 60 - Math.abs(diff);

                        if (sleepTime < 10)
                            sleepTime = 10;
                        else if (sleepTime > 50)
                            sleepTime = 50;
                    }
                }

                // mFlushCount stops growing at 2; logout sets it to 0 and waits for it to come
                // back to 2.
                if (mLogic.mFlushCount.get() < 2) {
                    mLogic.mFlushCount.incrementAndGet();
                }

                mLogic.sleep(sleepTime);
            }

            // Reached only after the state has left 1; setting 0 lets stop's polling see that the
            // loop has ended.
            mWorkState.set(0);
        }
    };

    /**
     * Created lazily by registerSimReceiver and cleared by release.
     */
    private SimStateReceiver simStateReceiver;

    /**
     * Snapshot from the last full refresh in updateNetworkState; 10000 is the strength stored when
     * no network info is available.
     */
    private int mLastNetworkType = 0;
    private boolean mLastNetworkAvailable;
    private int mLastWifiStrengths = 10000;
    private int mLastMobileStrengths = 10000;

    /**
     * Time of the last full refresh; calls within the interval after it take the quick path.
     */
    private long mUpdateNetworkTime;

    /**
     * Start of connection recording in seconds since the epoch, as a double; -1 when none is
     * active, which initialize checks before starting the upload timer.
     */
    public double connect_recorde_time = -1;

    /**
     * Runs uploadRecordConnectStates every second while connection recording is active; cancelled
     * when no record config remains or on release.
     */
    private Timer uploadTimer;
    private TimerTask uploadTask;

    /**
     * Values for mIsNetworkChangedState. A detected change sets a non-None value, and the next
     * full refresh, at least one interval later, acts on it and resets it to None.
     */
    private final static int IMNetworkChangedStateNone = 0;
    private final static int IMNetworkChangedStateListener = 1;
    private final static int IMNetworkChangedStateNotification = 2;
    private final static int IMNetworkChangedStateNewType = 3;
    private final static int IMNetworkChangedStateAvavilableState = 4;

    private int mIsNetworkChangedState = IMNetworkChangedStateNone;

    /**
     * Rebuilds the core's SIM list from scratch: clear first, then one addSimInfo per entry in
     * sim_mcc_mnc, so removed cards do not linger. An invalid info leaves the list empty.
     */
    private void onSimCardChanged() {
        IMCore.clearSimInfos();

        IMBaseHelper.IMSimCardInfo info = new IMBaseHelper.IMSimCardInfo(true);

        if (info.invalid()) {
            return;
        }

        for (int index = 0; index < info.sim_mcc_mnc.length; index++) {
            String mccMnc = info.sim_mcc_mnc[index];
            String mcc = "";
            String mnc = "";

            if (!TextUtils.isEmpty(mccMnc)) {
                // The first three characters become mcc and the rest mnc, e.g. '12345' gives '123'
                // and '45'; a non-empty value must have at least three characters for this
                // substring.
                mcc = mccMnc.substring(0, 3);
                mnc = mccMnc.substring(3);
            }

            String country = "";

            // The country array may be shorter than sim_mcc_mnc; missing or empty entries become
            // empty strings.
            if (info.sim_country.length > index && !TextUtils.isEmpty(info.sim_country[index])) {
                country = info.sim_country[index];
            }

            IMCore.addSimInfo(mcc, mnc, country, "");
        }
    }

    /**
     * Needs the Application already set in IMBaseHelper, which initialize does before calling
     * this. The receiver is created once and reused; unregistering leaves the field set, and
     * release clears it.
     */
    private void registerSimReceiver(boolean register) {
        Context context = IMBaseHelper.getInstance().getApplication().getApplicationContext();

        if (register) {
            if (simStateReceiver == null) {
                simStateReceiver = new SimStateReceiver();
                simStateReceiver.setOnSimSwitchListener(new SimStateReceiver.OnSimChangeListener() {
                    @Override
                    public void simValid(boolean valid) {
                        onSimCardChanged();
                    }
                });
            }

            // Listens for the platform SIM state broadcast; every notice triggers a full SIM list
            // rebuild, whatever the valid flag says.
            IntentFilter filter = new IntentFilter("android.intent.action.SIM_STATE_CHANGED");
            context.registerReceiver(simStateReceiver, filter);
        } else {
            if (simStateReceiver != null) {
                context.unregisterReceiver(simStateReceiver);
            }
        }
    }

    /**
     * Timer callback, once per second. Example: rTime '60' and a start of 1000.0 s; at 1030 s, 60
     * - 30 = 30 > 0 so it returns, and at 1061 s the value is -1 so the log is uploaded once, the
     * config file deleted, the JSON log type disabled and recording marked inactive. With no
     * config it stops the timer.
     */
    private void uploadRecordConnectStates() {
        Map queryParams = IMBaseHelper.getInstance().getRecordConnectConfig();

        if (queryParams != null) {
            // rTime may arrive as a String or an Integer; unparsable strings and other types count
            // as 0, which lets the upload happen on the first tick.
            Object rTime = queryParams.get("rTime");
            int time = 0;
            if (rTime instanceof String) {
                try {
                    time = Integer.parseInt((String) rTime);
                } catch (NumberFormatException e) {
                    time = 0;
                }
            }
            if (rTime instanceof Integer) {
                time = (Integer) rTime;
            }

            // upload only after rTime seconds of recording have passed
            if ((int) (time - (System.currentTimeMillis() / 1000.0 - connect_recorde_time)) > 0) {
                return;
            }

            IMBaseHelper.getInstance().uploadUserLogByParams(queryParams, null, null, LvImLogs.CM_LogTypes_NewJson);

            // The delete result and any exception are ignored; the upload has already been issued
            // by then.
            String path = IMBaseHelper.getInstance().getRecordConnectStateConfigPath();
            try {
                new File(path).delete();
            } catch (Exception e) {
            }

            IMCore.setLogEnable(false, LvImLogs.CM_LogTypes_NewJson);
            connect_recorde_time = -1;
        } else {
            // purge and cancel stop the timer; clearing the fields keeps release from cancelling
            // it again.
            if (uploadTimer != null) {
                uploadTimer.purge();
                uploadTimer.cancel();
                uploadTimer = null;
                uploadTask = null;
            }
        }
    }

    /**
     * Toast must be shown from the main thread, so the call is posted to the main Looper; a null
     * application or empty text does nothing.
     */
    private void showToast(final Application application, final String text) {
        if (application == null) {
            return;
        }

        if (TextUtils.isEmpty(text)) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(application.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns the core's value only when a client IP is known; without one, HTTP messages count as
     * disabled (0).
     */
    public static int isHttpMessageEnabled() {
        int enabled = IMCore.isHttpMessageEnabled();

        if (0 == enabled) {
            return 0;
        }

        if (TextUtils.isEmpty(IMCore.getClientIP())) {
            return 0;
        }

        return enabled;
    }

    /**
     * Network snapshot refreshed at most once per interval ms. Returns 0 when stable and usable,
     * -1 while a change awaits its settle refresh, -2 when unusable, -10 when this refresh
     * detected a change, and -20 when this refresh applied a pending change.
     */
    private int updateNetworkState(long interval) {
        // Quick path inside the interval: no field is updated; only the pending-change state, the
        // last availability and a fresh availability lookup decide the result.
        if (Math.abs(System.currentTimeMillis() - mUpdateNetworkTime) < interval) {
            if (IMNetworkChangedStateNone != mIsNetworkChangedState) {
                return -1;
            }

            if (!mLastNetworkAvailable) {
                return -2;
            }

            IMNetworkHelper.IMNetworkInfo network_info = IMNetworkHelper.getCurrentNetworkInfo(false);

            if (null == network_info) {
                return -2;
            }

            if (!network_info.isAvailable()) {
                return -2;
            }

            return 0;
        }

        mUpdateNetworkTime = System.currentTimeMillis();

        boolean changed = false;

        // Reading the helper's notification flag also resets it, so each notice is counted once.
        if (0 != IMNetworkHelper.getAndResetNetworkChangeState()) {
            mIsNetworkChangedState = IMNetworkChangedStateNotification;
            changed = true;
        }

        IMNetworkHelper.IMNetworkInfo current = IMNetworkHelper.getCurrentNetworkInfo(true);

        // Missing info is treated as type 0, unavailable and unconnected, with both strengths at
        // 10000.
        if (null == current) {
            current = new IMNetworkHelper.IMNetworkInfo();
            current.type = 0;
            current.available = false;
            current.connected = false;
            current.wifiStrengths = 10000;
            current.mobileStrengths = 10000;
        }

        // A type change takes precedence; availability is compared only when the type is
        // unchanged, so a single state value is recorded.
        if (mLastNetworkType != current.type) {
            mIsNetworkChangedState = IMNetworkChangedStateNewType;
            changed = true;
        } else {
            if (mLastNetworkAvailable != current.isAvailable()) {
                mIsNetworkChangedState = IMNetworkChangedStateAvavilableState;
                changed = true;
            }
        }

        mLastNetworkType = current.type;
        mLastNetworkAvailable = current.isAvailable();

        mLastWifiStrengths = current.wifiStrengths;
        mLastMobileStrengths = current.mobileStrengths;

        // On a fresh change only a loss of network reaches the core at once (last argument false);
        // the rest waits for the next refresh. Example on a type switch: refresh 1 returns -10,
        // refresh 2 disconnects and returns -20, refresh 3 returns 0.
        if (changed) {
            if (!current.isAvailable()) {
                IMCore.updateNetData(mLastNetworkType, mLastNetworkAvailable, current.wifiStrengths, current.mobileStrengths, false);
            }

            mUpdateNetworkTime = System.currentTimeMillis();
            return -10;
        }

        // Settle refresh: the state is cleared, the core is told if the network is gone, the
        // connection is dropped so it rebuilds on the current network, and available data is
        // pushed with the last argument true.
        if (IMNetworkChangedStateNone != mIsNetworkChangedState) {
            mIsNetworkChangedState = IMNetworkChangedStateNone;

            if (!current.isAvailable()) {
                IMCore.updateNetData(mLastNetworkType, current.isAvailable(), current.wifiStrengths, current.mobileStrengths, true);
            }

            IMCore.disconnect(false);

            if (mLastNetworkAvailable) {
                IMCore.updateNetData(mLastNetworkType, mLastNetworkAvailable, mLastWifiStrengths, mLastMobileStrengths, true);
            }

            // For an available network of a type other than 0 and 1 the core is asked for SIM GSM
            // info; for any available non-zero type the unread timer is zeroed so the next unread
            // check skips its back-off.
            if (0 != mLastNetworkType && mLastNetworkAvailable) {
                if (1 != mLastNetworkType) {
                    IMCore.showSimGsmInfo();
                }

                mLogic.mLastUnReadQueryTime = 0;
            }

            mUpdateNetworkTime = System.currentTimeMillis();
            return -20;
        } else {
            // Steady state: the core gets the current data on every full refresh, with the last
            // argument false.
            IMCore.updateNetData(mLastNetworkType, current.isAvailable(), current.wifiStrengths, current.mobileStrengths, false);
        }

        mUpdateNetworkTime = System.currentTimeMillis();
        return 0;
    }

    public LVIMMsgManager getMsgManager() {
        return msgManager;
    }

    public LVIMGroupManager getGroupManager() {
        return groupManager;
    }

    public LVIMChatroomManager getChatroomManager() {
        return chatroomManager;
    }

    public LVIMConversationManager getConversationManager() {
        return conversationManager;
    }

    //设置IM服务器地址
    public void setHost(String host) {
        // One host serves both debug and release endpoints, including the debug-token one.
        setDebugReleaseHost(host, host);

    }


    //动态配置动态参数会代替静态参数
    //第一步
    public int initWithAppId(Application application, String appId, String appKey) {

        // Loads the local config for appId and appKey, stores its app id and key and runs
        // initialize, then switches hosts if the config carries a url. initialize's own result is
        // not passed back; 0 here only means the config loaded. The host switch happens after
        // initialize has started the work thread.
        if (null == application) {
            LvImLogs.e(this, "app参数不能为null");
            return -1;
        }
        LVConfigInfo lvConfigInfo = LVConfigManager.loadLocalConfig(appId, appKey);
        if (null == lvConfigInfo || null == lvConfigInfo.im || TextUtils.isEmpty(lvConfigInfo.im.app_id)) {
            LvImLogs.e(this, "解析配置文件错误");
            return -2;
        }

        String url = lvConfigInfo.im.url;

        LvImLogs.d(this, "lvConfigInfo.im.app_id  = " + lvConfigInfo.im.app_id + "  url = " + url);

        //第二步
        setIMAppIDKey(application, lvConfigInfo.im.app_id, lvConfigInfo.im.app_key);

        //第三步
        if (!TextUtils.isEmpty(url)) {
            // An empty url keeps the default hosts from initConfig.
            setHost(url);
        }
        return 0;
    }

    /**
     * Takes effect in initialize only if called first: initialize falls back to the Android ID
     * when this is empty and builds the device id from it.
     */
    public void setAppXAID(String xaid) {
        mConfig.mAppXAID = xaid;
    }

    /**
     * Must also come before initialize; an empty value is replaced there with the Android ID.
     */
    public void setAppDeviceID(String appDeviceID) {
        mConfig.mAppDeviceID = appDeviceID;
    }

    /**
     * 设置appId和key
     */
    @Deprecated
    public void setIMAppIDKey(Application application, String imAppID, String imAppKEY) {
        // Passes imAppKEY for both key parameters, then runs initialize, whose result is dropped.
        IMBaseHelper.getInstance().setIMAppIDKey(imAppID, imAppKEY, imAppKEY);
        initialize(application);
    }

    /**
     * The work loop's config stage needs this token for the logged-in user and fires
     * onQueryIMToken while it is missing.
     */
    public void setIMToken(String userID, String imToken) {
        IMCore.setIMToken(userID, imToken);
    }

    /**
     * 用户登录是否成功
     */
    public boolean isAppUserLoginSucceed() {
        // False after release, when mConfig is null.
        return mConfig != null && mConfig.isAppUserLoginSuccessed();
    }

    /**
     * Apart from the rejection outside debug mode, these callbacks are not called on the caller's
     * thread.
     */
    public interface RequestDebugTokenListener {
        public void onSucceed(String token);

        public void onFailed(Exception ex);
    }

    /**
     * Outside debug mode onFailed is called at once on the caller's thread. Otherwise a new thread
     * issues a GET with the app id and current user id as query values; onSucceed gets the
     * response's 'data' field, or an empty string when it is absent, and a body that is not JSON
     * goes to onFailed.
     */
    public void requestDebugToken(RequestDebugTokenListener listener) {

        if (!mConfig.mIsDebugMode) {
            listener.onFailed(new Exception("此方法获取token只可用于调试模式"));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                IMHttpHelper.easyGET(String.format("%s?appId=%s&userId=%s",
                        mConfig.mIMQueryDebugTokenURL, getAppID(), getUserID()), null, new IMHttpClient.CMHttpEventListener() {
                    @Override
                    public void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response) {
                        listener.onFailed(new Exception(response.mErrorMsg));
                    }

                    @Override
                    public void onCMHttpEventSuccessed(IMHttpRequest request, IMHttpResponse response) {
                        try {
                            JSONObject json = new JSONObject(response.getStringContent());
                            listener.onSucceed(json.optString("data"));
                        } catch (Exception ex) {
                            listener.onFailed(ex);
                        }
                    }
                });
            }
        }).start();
    }


    public String getAppID() {
        return IMBaseHelper.getInstance().getAppID();
    }

    /**
     * Null after release; the key itself is held by IMBaseHelper.
     */
    public String getAppKEY() {
        if (mConfig == null) {
            return null;
        }
        return IMBaseHelper.getInstance().getAppKEY();
    }

    /**
     * 当前IM网络是否是连接状态
     */
    public boolean isConnected() {
        // mLogic is null after release, so this reads false even if the core still reports a
        // connection.
        return mLogic != null && IMCore.isConnected();

    }

    /**
     * 当前IM网络是否是认证状态
     */
    public boolean isAuthed() {
        return mLogic != null && IMCore.isAuthed();
    }

    /**
     * 是否被设置为调试模式
     */
    public boolean isDebugMode() {
        return mConfig != null && mConfig.mIsDebugMode;
    }

    /**
     * Read by the work loop's unread check: a positive value triggers a server query for unread
     * messages at the next allowed check.
     */
    public void setUnReadMsgNumber(int msgNumber) {
        mLogic.mUnReadCount = msgNumber;
    }

    /**
     * Debug mode also decides which key initialize gets from setAppKey, so it must be set before
     * initialize to affect that. It also shows or hides logs.
     */
    public void setDebugEnableState(boolean enable) {
        if (mConfig != null) {
            mConfig.mIsDebugMode = enable;
            setLogVisibleState(enable);

            IMCore.writeLogContent(true, "IM_DEBUG_ENABLE_STATE_CHANGED(" + enable + ")");
        }
    }

    /**
     * Updates the config flag, the core's normal log type and the static LvImLogs switch together.
     */
    public void setLogVisibleState(boolean state) {
        if (mConfig != null) {
            mConfig.mIsLogVisible = state;

            IMCore.setLogState(state, LvImLogs.CM_LogTypes_Nomarl);

            LvImLogs.willLog = state;
        }
    }

    /**
     * Must not be called after release, which sets mConfig to null.
     */
    public void setAllowRecordConnectionInfo(boolean state) {
        mConfig.mIsAllowRecordConnectionInfo = state;
    }

    public boolean allowRecordConnectionInfo() {
        return mConfig.mIsAllowRecordConnectionInfo;
    }

    /**
     * 聊天室功能是否被启用
     */
    public boolean isChatroomEnabled() {
        return mConfig != null && mConfig.mIsChatroomEnabled;
    }

    /**
     * mLogic.mConfig is this same object, so the work loop passes the new flag to the core on its
     * next pass and sendMessage checks it. Normal logging is switched on regardless of
     * mIsLogVisible.
     */
    public void setChatroomEnableState(boolean enable) {
        if (mConfig != null) {
            mConfig.mIsChatroomEnabled = enable;
            IMCore.writeLogContent(true, "IM_CHATROOM_ENABLE_STATE_CHANGED(" + enable + ")");
            IMCore.setLogState(true, LvImLogs.CM_LogTypes_Nomarl);
        }
    }

    /**
     * 单聊功能是否被启用
     */
    public boolean isPrivateEnabled() {
        return mConfig != null && mConfig.mIsPrivateEnabled;
    }

    /**
     * Works like setChatroomEnableState; sendMessage checks this flag for private sends.
     */
    public void setPrivateEnableState(boolean enable) {
        if (mConfig != null) {
            mConfig.mIsPrivateEnabled = enable;
            IMCore.writeLogContent(true, "IM_PRIVATE_ENABLE_STATE_CHANGED(" + enable + ")");
            IMCore.setLogState(true, LvImLogs.CM_LogTypes_Nomarl);
        }
    }

    /**
     * 群聊功能是否被启用
     */
    public boolean isGroupEnabled() {
        return mConfig != null && mConfig.mIsGroupEnabled;
    }

    /**
     * Works like setChatroomEnableState; sendMessage checks this flag for group sends.
     */
    public void setGroupEnableState(boolean enable) {
        if (mConfig != null) {
            mConfig.mIsGroupEnabled = enable;
            IMCore.writeLogContent(true, "IM_GROUP_ENABLE_STATE_CHANGED(" + enable + ")");
            IMCore.setLogState(true, LvImLogs.CM_LogTypes_Nomarl);
        }
    }

    /**
     * 上下文
     */
    public Application getApplication() {
        return IMBaseHelper.getInstance().getApplication();
    }

    /**
     * IM模块目前已启用的配置属性列表
     */
    public IMConfig getConfig() {
        // Returns mConfig.copy() rather than the live object the work loop reads; null after
        // release.
        return mConfig != null ? mConfig.copy() : null;
    }

    /**
     * 当前用户的USERID
     */
    public String getUserID() {
        return mConfig != null ? mConfig.mAppUserID : null;

    }

    /**
     * 当前用户的DEVICE_ID
     */
    public String getDeviceID() {
        return mConfig != null ? mConfig.mIMDeviceID : null;
    }

    /**
     * IMBridger listeners are static, so they outlive release and apply to any later instance.
     */
    public void setEventListener(IMBridger.IMModuleEventListener listener) {
        IMBridger.setEventListener(listener);
    }

    //监听消息
    public void setGlobalReceiveMessageListener(IMBridger.IMReceiveMessageListener listener) {
        IMBridger.setGlobalReceiveMessageListener(listener);
    }

    //监听聊天室
    public void setChatroomReceiveMessageListener(IMBridger.IMReceiveMessageListener listener) {
        IMBridger.setChatroomReceiveMessageListener(listener);
    }

    public void setUploadLogFilterListener(IMBridger.IMUploadLogFilterListener listener) {
        IMBridger.setUploadLogFilterListener(listener);
    }

    public void setReportListener(IMBridger.IMReportListener listener) {
        IMBridger.setReportListener(listener);
    }

    //数据配置之前先调用initWithAppId方法获取appid和appkey等数据完成
    public int initialize(Application application) {
        // Requires an app id and key already held by IMBaseHelper. Returns -4 when already started
        // or when no app id is stored, -5 with no key, -10 when the core fails and -20 when the
        // config is invalid or already handed over. Device id and XAID defaults are filled even
        // when the state check below then rejects the call.
        if (TextUtils.isEmpty(mConfig.mAppDeviceID)) {
            mConfig.mAppDeviceID = SystemUtil.getAndroidIDstring(application);
        }

        if (TextUtils.isEmpty(mConfig.mAppXAID)) {
            mConfig.mAppXAID = SystemUtil.getAndroidIDstring(application);
        }

        // Only one caller gets from 0 to 1; others, including calls after a successful initialize
        // (state 2), return -4.
        if (!mInitializeState.compareAndSet(0, 1)) {
            return -4;
        }

        //设置上下文
        IMBaseHelper.getInstance().setApplication(application);


        String app_id = null;

        do {
            String id = IMBaseHelper.getInstance().getAppID();

            //针对IMSDK可能存在从未初始化过IMAPPID,IMAPPKEY
            if (TextUtils.isEmpty(id)) {
                mInitializeState.set(0);
                return -4;
            }

            app_id = id;
        } while (false);

        String app_key = null;

        do {
            // The key obtained depends on mIsDebugMode at this point.
            String key = IMBaseHelper.getInstance().setAppKey(mConfig.mIsDebugMode);

            if (TextUtils.isEmpty(key)) {
                mInitializeState.set(0);
                return -5;
            }

            app_key = key;
        } while (false);

        synchronized (this) {
            // Device id derivation, e.g. app id 'abc' and XAID 'x1' give 'abc_x1'.
            mConfig.mIMDeviceID = app_id + "_" + mConfig.mAppXAID;
        }

        // SIM info is pushed to the core once now and again on each SIM state broadcast.
        registerSimReceiver(true);
        onSimCardChanged();

        IMHttpHelper.setApplication(application);

        // The cache path is set before IMCore.initialize, which comes below.
        IMCore.setCachePath(IMBaseHelper.getInstance().getCachePath());
        LvImLogs.d(this, "initialize cache path = " + IMBaseHelper.getInstance().getCachePath());


        IMCore.setLogState(mConfig.mIsLogVisible, LvImLogs.CM_LogTypes_Nomarl);

        Map queryParams;
        // A saved record-connect config turns on the JSON log type and, if no recording is active,
        // stamps the start time in seconds and starts a timer that first fires after 1 s and then
        // every second.
        if ((queryParams = IMBaseHelper.getInstance().getRecordConnectConfig()) != null) {
            IMCore.setLogEnable(true, LvImLogs.CM_LogTypes_NewJson);
            if (connect_recorde_time == -1) {
                connect_recorde_time = System.currentTimeMillis() * 1.0 / 1000;
                uploadTimer = new Timer();
                uploadTask = new TimerTask() {
                    @Override
                    public void run() {
                        LVIMSDK.this.uploadRecordConnectStates();
                    }
                };
                uploadTimer.schedule(uploadTask, 1000, 1000);
            }
        }
        // The platform connectivity service object is handed to the core; a non-zero result rolls
        // the state back and returns -10.
        int rt = IMCore.initialize(application, application.getSystemService(Context.CONNECTIVITY_SERVICE));

        if (rt != 0) {
            mInitializeState.set(0);
            return -10;
        }

        // Network change notices start only after the core is ready; updateNetworkState later
        // reads and resets their flag.
        IMNetworkHelper.regist(IMBaseHelper.getInstance().getApplication());

        IMCore.updateDevData(IMBaseHelper.getInstance().getDeviceType(), mConfig.mIMDeviceID);
        IMCore.updateAppData(app_id, app_key, "" + IMBaseHelper.getInstance().getAppVersionCode());


        {
            int errorCode = 0;

            do {
                // mLogic gets the very object this class keeps, not a copy, so the setters here
                // reach the work loop. A config already present on mLogic is left in place and the
                // call fails with -20.
                IMConfig config = mConfig;

                if (null == config || config.invalid()) {
                    errorCode = -1;
                    break;
                }

                if (null != mLogic.mConfig) {
                    errorCode = -2;
                    break;
                }

                mLogic.mConfig = config;

                errorCode = 0;
            } while (false);

            if (0 != errorCode) {
                mInitializeState.set(0);
                return -20;
            }
        }

        // Marked done before start; start's result is not checked, so 0 is returned even if start
        // reported an existing thread.
        mInitializeState.set(2);

        start();
        return 0;
    }

    /**
     * Waits up to 1000 ms for the loop. After this, calls on this instance that check mLogic or
     * mConfig return their error codes, and sharedInstance makes a new instance.
     */
    public void release() {
        // The network and SIM watchers and the record upload timer are stopped before the loop, so
        // they queue no new work while it winds down.
        IMNetworkHelper.unregist(IMBaseHelper.getInstance().getApplication());

        if (simStateReceiver != null) {
            registerSimReceiver(false);
            simStateReceiver = null;
        }
        if (uploadTimer != null) {
            uploadTimer.cancel();
            uploadTimer = null;
        }

        // stop returns -1 if the loop has not ended within 1000 ms; release carries on either way.
        stop(1000);

        mLogic = null;
        mConfig = null;

        mInitializeState.set(0);

        if (mInstance == this) {
            mInstance = null;
        }
    }

    /**
     * The thread is guarded by this lock, so a second start returns -3 until stop has ended the
     * loop. The dispatcher starts outside the lock and only when dispatching is enabled.
     */
    public int start() {
        {
            synchronized (this) {
                if (null == mConfig) {
                    return -1;
                }

                if (null == mLogic) {
                    return -2;
                }

                if (null != mWorkThread) {
                    return -3;
                }

                mWorkThread = new Thread(mWorkRunnable);

                mWorkThread.setName("IM_WORK_THREAD");

                mWorkThread.start();
            }

            if (mConfig.mIsDispatchThreadEnable) {
                IMMessageDispatcher.getInstance().start();
            }
        }

        return 0;
    }

    /**
     * Moves the state from 1 to 2, then polls every 100 ms for up to timeout ms until the loop
     * sets 0. Returns 0 when there is no thread, the loop is not running or a stop is already
     * under way, and -1 when the loop is still running after the wait, leaving mWorkThread set so
     * start keeps returning -3.
     */
    public int stop(int timeout) {
        {
            synchronized (this) {
                if (null == mWorkThread) {
                    return 0;
                }

                // compareAndSet(0, 0) only tests for 0; it never changes the value.
                if (mWorkState.compareAndSet(0, 0)) {
                    return 0;
                }

                if (!mWorkState.compareAndSet(1, 2)) {
                    return 0;
                }
            }

            if (null != mWorkThread) {
                long beginTime = System.currentTimeMillis();

                while (true) {
                    if (Math.abs(System.currentTimeMillis() - beginTime) > timeout) {
                        break;
                    }

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    if (mWorkState.get() == 0) {
                        break;
                    }
                }
            }

            // The dispatcher gets its own full timeout, so the whole call can take about twice
            // timeout.
            IMMessageDispatcher.getInstance().stop(timeout);

            if (0 != mWorkState.get()) {
                if (null != mWorkThread) {
                    return -1;
                } else {
                    mWorkThread = null;
                }
            }
            mWorkThread = null;
        }

        return 0;
    }

    /**
     * An empty region makes login fall back to the device locale's country.
     */
    public int login(String userID, int flag) {
        return login(userID, "", flag);
    }

    private final String TAG = "LVIMSDK";

    /**
     * 上传pushToken
     */
    public int uploadPushToken(String pushToken, IMBridger.IMUploadPushTokenListener listener) {
        // Needs a logged-in user id, else -1 with no callback. The listener receives the server's
        // code and msg, or -1 and '' if the body is not valid JSON; on failure it gets the
        // response error code and raw body; -1001 and -1002 mean no response object came back. 0
        // only means the request was issued.
        LvImLogs.d(TAG, "uploadPushToken =  " + pushToken);
        String userId = getUserID();
        if (TextUtils.isEmpty(userId)) {
            return -1;
        }
        this.mPushToken = pushToken;
        IMBaseHelper.reportPushAction(userId, ACTION_PUSH_LOGIN, pushToken, new IMHttpClient.CMHttpEventListener() {
            @Override
            public void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response) {
                if (response != null) {
                    String content = response.getStringContent();
                    LvImLogs.e(TAG, "error msg = " + content);
                    listener.onIMUploadPushTokenCallback(response.mErrorCode, content);

                } else {
                    LvImLogs.e(TAG, "reportPushAction onCMHttpEventFailed ");
                    listener.onIMUploadPushTokenCallback(-1001, "net fail response is null");
                }

            }

            @Override
            public void onCMHttpEventSuccessed(IMHttpRequest request, IMHttpResponse response) {

                if (response != null) {
                    int code = -1;
                    String msg = "";
                    String content = response.getStringContent();
                    LvImLogs.d(TAG, "onCMHttpEventSuccessed content = " + content);
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        code = jsonObject.optInt("code", -1);
                        msg = jsonObject.optString("msg", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listener.onIMUploadPushTokenCallback(code, msg);
                } else {
                    LvImLogs.e(TAG, "reportPushAction onCMHttpEventSucceed response == null ");
                    listener.onIMUploadPushTokenCallback(-1002, "net succeed response is null");

                }

            }
        });
        return 0;

    }


    /**
     * Region defaults to Locale.getDefault().getCountry(), e.g. 'US', and an empty result gives
     * -3. Returns -4 or -5 after release and -6 when login already ran without logout. A non-zero
     * result from mLogic.onUserLogin is returned times ten, e.g. 7 becomes 70.
     */
    public int login(String userID, String region, int flag) {
        if (TextUtils.isEmpty(userID)) {
            return -1;
        }

        if (TextUtils.isEmpty(region)) {
            region = Locale.getDefault().getCountry();
        }

        if (TextUtils.isEmpty(region)) {
            return -3;
        }

        {
            if (mConfig == null) {
                return -4;
            }

            if (mLogic == null) {
                return -5;
            }

            synchronized (this) {
                if (!mIsInvokedLogin.compareAndSet(false, true)) {
                    return -6;
                }

                mConfig.mAppUserID = userID;
                mConfig.mAppUserCountry = region;
            }

            IMMessageDispatcher.getInstance().onUserLogin(userID);
        }

        int rt = mLogic.onUserLogin(userID);

        if (0 == rt) {
            if (region == null || region.isEmpty()) {
                rt = 3105;
            }

            if (0 == rt) {
                IMCore.writeLogContent(true, "IM_ON_USER_LOGIN(" + userID + "," + region + ")");

                // The local database is per user: the previous one is released and a new one
                // opened under the cache database path with this user id. Failures are only logged
                // and login still returns 0.
                IMDB.release();
                {
                    String name = IMBaseHelper.getInstance().getCacheDataBasePath();

                    if (null != name && !name.isEmpty()) {
                        int code = IMDB.initialize(name, userID);

                        if (code != 0) {
                            IMCore.writeLogContent(true, "CMSQLITE_OPEN_DBFILE_FAILED " + code + " " + name + " " + userID);
                        }
                    } else {
                        IMCore.writeLogContent(true, "CMSQLITE_GET_DBNAME_FAILED");
                    }
                }

                // Core and logic state are reset for the new user; the unread count of -1 makes
                // the work loop issue one unread query, and unprocessed received messages are
                // retried.
                IMCore.reset(true, true, true);

                mLogic.mUnReadCount = -1;

                mLogic.reset();

                mLogic.mUnProcessHandled = false;

                do {
                    // A monitor config cached by the core is applied at once, before any server
                    // contact.
                    String content = IMCore.getIMMonitorConfig();

                    if (null == content || content.isEmpty()) {
                        break;
                    }

                    int code = IMCore.applyMessageMonitorConfig(content);

                    IMCore.writeLogContent(true, "IM_LOAD_MESSAGE_MONITOR_CONFIG_FROM_CACHE_FILE " + code);
                } while (false);

                // Hands the user, flag and region to the core; the token and server config lookups
                // follow, the latter with true.
                IMCore.updateUserData(userID, flag, false, region, false);

                IMCore.getIMToken(userID);

                IMCore.getIMServerConfig(true);
            }
        }

        if (0 != rt) {
            rt = rt * 10;
        }

        return rt;
    }

    /**
     * 取消用户登录
     *
     * @param time 毫秒
     * @return 错误码.
     */
    public int logout(long time) {
        {
            // Returns 0 without doing anything when no login is active or after release. The login
            // flag is cleared first, so the -1 for a missing user id skips the cleanup below yet
            // still frees the next login. With a stored push token the logout action is reported
            // and its result only logged.
            synchronized (this) {
                if (!mIsInvokedLogin.compareAndSet(true, false)) {
                    return 0;
                }
            }

            if (mLogic == null) {
                return 0;
            }

            String userId = getUserID();
            if (TextUtils.isEmpty(userId)) {
                return -1;
            }
            if (mPushToken != null) {
                IMBaseHelper.reportPushAction(userId, ACTION_PUSH_LOGOUT, mPushToken, new IMHttpClient.CMHttpEventListener() {
                    @Override
                    public void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response) {
                        if (response != null) {
                            String content = response.getStringContent();
                            LvImLogs.e(TAG, "error msg = " + content);

                        } else {
                            LvImLogs.e(TAG, "reportPushAction onCMHttpEventFailed ");
                        }
                    }

                    @Override
                    public void onCMHttpEventSuccessed(IMHttpRequest request, IMHttpResponse response) {
                        if (response != null) {
                            LvImLogs.d(TAG, "onCMHttpEventSuccessed mResponseCode = " + response.mResponseCode +
                                    " content = " + response.getStringContent());
                        } else {
                            LvImLogs.e(TAG, "reportPushAction onCMHttpEventSucceed response == null ");
                        }
                    }
                });
            }

            IMMessageDispatcher.getInstance().onUserLogout();
        }

        IMCore.writeLogContent(true, "IM_ON_USER_LOGOUT!");
        IMCore.updateUserData(null, 0, true, null, true);
        IMCore.clearCache(true, true, true, true);
        IMCore.disconnect(false);
        IMCore.reset(true, true, true);

        // The wait is capped at 3000 ms: 5000 becomes 3000, while 0 or less skips it. The check
        // below polls without sleeping.
        if (time > 0) {
            if (time > 3000) {
                time = 3000;
            }

            // wait until the work thread has run two more loop passes
            mLogic.mFlushCount.set(0);

            long beginTime = System.currentTimeMillis();

            while (mLogic.mFlushCount.get() < 2) {
                // On timeout the wait is abandoned with a log line; logout still returns 0.
                if (Math.abs(System.currentTimeMillis() - beginTime) > time) {
                    String uid = mLogic.mConfig != null ? mLogic.mConfig.mAppUserID : null;

                    IMCore.writeLogContent(true, "IM_ON_USER_LOGOUT_WAIT_FLUSH_TIMEOUT(" + uid + ")!");
                    break;
                }
            }
        }

        {
            // The user id is cleared under the same lock login uses to set it, and only after the
            // wait.
            synchronized (this) {
                IMConfig config = mConfig;

                if (null != config) {
                    config.mAppUserID = null;
                }
            }
        }

        return 0;
    }

    /**
     * 取消用户登录
     */
    public int logout() {
        // Uses a 1000 ms wait for the work loop, see logout(long).
        return logout(1000);
    }

    /**
     * Returns -1 to -5 when the message is null, the config is invalid, the SDK is released or the
     * work thread is not running. The kind is then chosen in order chatroom, private, group,
     * event, and each must be enabled (events have no switch) and valid. Every failure is logged
     * before it is returned.
     */
    public int sendMessage(IMMsg msg, Object context, IMBridger.IMSendMessageListener listener) {
        if (msg == null) {
            return -1;
        }

        if (mConfig == null || mConfig.invalid()) {
            return -2;
        }

        if (mLogic == null) {
            return -3;
        }

        if (mWorkThread == null) {
            return -4;
        }

        if (1 != mWorkState.get()) {
            return -5;
        }

        // fromID is overwritten with the logged-in user before validation, so any value the caller
        // set is replaced.
        msg.fromID = getUserID();

        int rt = 0;

        do {
            if (msg.invalid()) {
                rt = -1;
                break;
            }

            if (null == mLogic.mConfig || mLogic.mConfig.invalid()) {
                rt = -2;
                break;
            }

            if (!mLogic.mConfig.isAppUserLoginSuccessed()) {
                rt = -3;
                break;
            }

            mLogic.reset();

            // The context carries the message, the caller's object and the listener through
            // IMBridger; isRunOnUIThread is true here and false for HTTP messages.
            IMBridger.IMSendMessageContext c = new IMBridger.IMSendMessageContext();

            c.msg = msg;
            c.context = context;
            c.isRunOnUIThread = true;
            c.listener = listener;

            int code;

            if (msg.isChatroomMessage()) {
                if (!mLogic.mConfig.mIsChatroomEnabled) {
                    rt = -10;
                    break;
                }

                if (!msg.isValidChatroomMessage()) {
                    rt = -11;
                    break;
                }

                // Chatroom sends use a fixed subtype of 80 and pass none of the push or extend2 to
                // extend6 fields.
                code = IMCore.sendMessage(20, 80, msg.cmsgid, msg.toID, msg.extend1, msg.msgContent,
                        null, null, null, null, null, null, c);
            } else if (msg.isPrivateMessage()) {
                if (!mLogic.mConfig.mIsPrivateEnabled) {
                    rt = -11;
                    break;
                }

                if (!msg.isValidPrivateMessage()) {
                    rt = -12;
                    break;
                }

                code = IMCore.sendMessage(17, msg.subType, msg.cmsgid, msg.toID, msg.extend1, msg.msgContent,
                        msg.pushTitle, msg.extend2, msg.extend3, msg.extend4, msg.extend5, msg.extend6, c);
            } else if (msg.isGroupMessage()) {
                if (!mLogic.mConfig.mIsGroupEnabled) {
                    rt = -13;
                    break;
                }

                if (!msg.isValidGroupMessage()) {
                    rt = -14;
                    break;
                }

                // Group sends pass extend2 to extend4 but not extend5 or extend6.
                code = IMCore.sendMessage(15, msg.subType, msg.cmsgid, msg.toID, msg.extend1, msg.msgContent,
                        msg.pushTitle, msg.extend2, msg.extend3, msg.extend4, null, null, c);
            } else if (msg.isEventMessage()) {
                if (!msg.isValidEventMessage()) {
                    rt = -15;
                    break;
                }

                code = IMCore.sendMessage(32, msg.subType, msg.cmsgid, msg.toID, msg.extend1, msg.msgContent,
                        msg.pushTitle, msg.extend2, msg.extend3, msg.extend4, msg.extend5, msg.extend6, c);
            } else {
                rt = -20;
                break;
            }

            // A non-zero core code is shifted down by 10000, e.g. 1 becomes -9999, keeping it
            // apart from the small codes above.
            rt = (0 != code) ? code - 10000 : 0;
        } while (false);

        if (0 != rt) {
            IMCore.writeLogContent(true, "IM_SEND_CHATROOM_MESSAGE_INVOKE_FAILED(" + msg.cmdType + "," + msg.subType + ","
                    + msg.getMsgType() + ") FROM(" + msg.fromID + ") TO(" + msg.toID + ") ECODE(" + rt + ")");
            return rt;
        }

        return 0;
    }

    /**
     * Adds or removes uid on the private-message blacklist through the core, with the same
     * readiness checks, code shift and logging as sendMessage; the context carries no message.
     */
    public int updatePrivateMessageBlack(String uid, boolean isAdd, Object context, IMBridger.IMSendMessageListener listener) {
        if (uid == null || uid.isEmpty()) {
            return -1;
        }

        if (mConfig == null || mConfig.invalid()) {
            return -2;
        }

        if (mLogic == null) {
            return -3;
        }

        if (mWorkThread == null) {
            return -4;
        }

        if (1 != mWorkState.get()) {
            return -5;
        }

        int rt = 0;

        do {
            if (uid.isEmpty()) {
                rt = -1;
                break;
            }

            if (null == mLogic.mConfig || mLogic.mConfig.invalid()) {
                rt = -2;
                break;
            }

            if (!mLogic.mConfig.isAppUserLoginSuccessed()) {
                rt = -3;
                break;
            }

            mLogic.reset();

            IMBridger.IMSendMessageContext c = new IMBridger.IMSendMessageContext();

            c.context = context;
            c.isRunOnUIThread = true;
            c.listener = listener;

            int code = IMCore.updatePrivateMessageBlack(uid, isAdd, c);

            rt = (0 != code) ? code - 10000 : 0;
        } while (false);

        if (0 != rt) {
            IMCore.writeLogContent(true, "IM_SEND_UPDATE_PRIVATE_BLACK_INVOKE_FAILED ECODE(" + rt + ") UID(" + uid + ") isAdd(" + isAdd + ")");
            return rt;
        }

        return 0;
    }

    /**
     * Fetches the private-message blacklist from the given index, which must be zero or more; the
     * checks and the code shift match updatePrivateMessageBlack, and the list goes to the
     * listener.
     */
    public int getPrivateMessageBlack(int index, Object context, IMBridger.IMGroupListener<List<String>> listener) {
        if (index < 0) {
            return -1;
        }

        if (mConfig == null || mConfig.invalid()) {
            return -2;
        }

        if (mLogic == null) {
            return -3;
        }

        if (mWorkThread == null) {
            return -4;
        }

        if (1 != mWorkState.get()) {
            return -5;
        }

        int rt = 0;

        do {
            if (index < 0) {
                rt = -1;
                break;
            }

            if (null == mLogic.mConfig || mLogic.mConfig.invalid()) {
                rt = -2;
                break;
            }

            if (!mLogic.mConfig.isAppUserLoginSuccessed()) {
                rt = -3;
                break;
            }

            mLogic.reset();

            IMBridger.IMGroupContext c = new IMBridger.IMGroupContext<>();

            c.context = context;
            c.isRunOnUIThread = true;
            c.listener = listener;

            int code = IMCore.getPrivateMessageBlack(index, c);

            rt = (0 != code) ? code - 10000 : 0;
        } while (false);

        if (0 != rt) {
            IMCore.writeLogContent(true, "IM_SEND_GET_PRIVATE_BLACK_INVOKE_FAILED ECODE(" + rt + ") INDEX(" + index + ")");
            return rt;
        }

        return 0;
    }

    /**
     * 发起http请求
     *
     * @param prefix      主机
     * @param method      方法
     * @param cParams     请求参数
     * @param cHeaders    请求头部
     * @param connTimeout 连接超时
     * @param readTimeout 读取超时
     * @param context     请求上下文
     * @param listener    请求监听器
     * @return 错误码
     */
    public int sendHttpMessage(String prefix, String method, Map<String, String> cParams, Map<String, String> cHeaders, int connTimeout, int readTimeout, Object context, IMBridger.IMSendMessageListener listener) {
        {
            // Only the path and query of prefix are used; its scheme and host are dropped. The
            // work loop must be running and a client IP known. Query pairs, caller params and
            // headers are packed into one JSON body, each parse or JSON failure has its own
            // negative code, and IMCore's result is returned without the 10000 shift used by
            // sendMessage.
            if (mLogic == null) {
                return -1;
            }

            if (mWorkThread == null) {
                return -2;
            }

            if (1 != mWorkState.get()) {
                return -3;
            }
        }

        String clientIP = IMCore.getClientIP();

        if (TextUtils.isEmpty(clientIP)) {
            return -4;
        }

        URL url = null;

        try {
            url = new URL(prefix);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (url == null) {
            return -10;
        }

        String hPath = url.getPath();

        if (TextUtils.isEmpty(hPath)) {
            hPath = "/";
        }

        JSONObject urlParams = new JSONObject();

        {
            try {
                {
                    // Pairs are split on '&' and at the first '=': 'a=1&b=&c' gives a=1, b='' and
                    // c=''. Values are URL-decoded as UTF-8, keys are not. A pair with an empty
                    // key, as in 'a=1&&b=2' or '=x', fails with -12.
                    String query = url.getQuery();

                    if (null != query && query.length() > 0) {
                        String array[];

                        array = query.split("&");

                        if (null != array && array.length > 0) {
                            int size = array.length;

                            for (int index = 0; index < size; index++) {
                                String part_array[] = array[index].split("=", 2);

                                if (null != part_array && part_array.length > 0) {
                                    if (null != part_array[0] && part_array[0].length() > 0) {
                                        if (1 == part_array.length) {
                                            urlParams.put(part_array[0], "");
                                        } else {
                                            if (TextUtils.isEmpty(part_array[1])) {
                                                urlParams.put(part_array[0], "");
                                            } else {
                                                String value = URLDecoder.decode(part_array[1], "UTF-8");
                                                urlParams.put(part_array[0], value);
                                            }
                                        }
                                    } else {
                                        return -12;
                                    }
                                } else {
                                    return -11;
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();

                return -13;
            } catch (Exception e) {
                e.printStackTrace();

                return -14;
            }
        }

        {
            try {
                // Caller params are added after the query ones, so a key of the same name replaces
                // the query value.
                if (null != cParams && cParams.size() > 0) {
                    for (Map.Entry<String, String> item : cParams.entrySet()) {
                        urlParams.put(item.getKey(), item.getValue());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();

                return -20;
            } catch (Exception e) {
                e.printStackTrace();

                return -21;
            }
        }

        JSONObject myHeaders = new JSONObject();

        {
            try {
                if (null != cHeaders && cHeaders.size() > 0) {
                    for (Map.Entry<String, String> item : cHeaders.entrySet()) {
                        myHeaders.put(item.getKey(), item.getValue());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();

                return -30;
            } catch (Exception e) {
                e.printStackTrace();

                return -31;
            }
        }

        {
            // The Clientip header is written last and replaces any caller header of that name.
            try {
                if (TextUtils.isEmpty(clientIP)) {
                    myHeaders.put("Clientip", "");
                } else {
                    myHeaders.put("Clientip", clientIP);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable throwable) {
                throwable.getStackTrace();
            }
        }

        String content = null;

        {
            // params and header go into the body as the text of their JSON objects, not as nested
            // objects.
            JSONObject o = new JSONObject();

            try {
                o.put("params", urlParams.toString());
                o.put("header", myHeaders.toString());
            } catch (JSONException e) {
                e.printStackTrace();

                return -40;
            } catch (Exception e) {
                e.printStackTrace();

                return -41;
            }

            content = o.toString();
        }

        IMBridger.IMSendMessageContext c = new IMBridger.IMSendMessageContext();

        c.isHttpMessage = true;
        c.tid = null;
        c.context = context;
        c.isRunOnUIThread = false;
        c.listener = listener;

        {
            // An IMMsg holding only command 60 and the request path goes with the context; tid is
            // null and isRunOnUIThread is false.
            c.msg = new IMMsg();

            c.msg.cmdType = 60;
            c.msg.hpath = hPath;
        }

        return IMCore.sendHttpMessage(hPath, method, content, connTimeout, readTimeout, c);
    }

}
