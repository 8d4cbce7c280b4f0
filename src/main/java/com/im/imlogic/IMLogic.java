package com.im.imlogic;

import com.im.imcore.IMCore;
import com.im.imhttp.IMHttpClient;
import com.im.imhttp.IMHttpRequest;
import com.im.imhttp.IMHttpResponse;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The work loop's state, shared by LVIMSDK and its managers.
 */
public class IMLogic {
    public IMConfig mConfig;
    public int mRunLoopTime;
    public long mLastLogFlushTime;
    public long mLastCheckTime;
    public long mLastUnReadQueryTime;
    public long mUnReadQueryFactor;
    public int mUnReadCount;
    public boolean mUnProcessHandled;
    public boolean mLastConnected;
    public AtomicInteger mFlushCount = new AtomicInteger(0);

    public void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Before each request: the loop's timers start over, so its next pass checks at once.
     */
    public void reset() {
        mLastLogFlushTime = 0;
        mLastCheckTime = 0;
    }

    public void prepare() {
        reset();
    }

    /**
     * 0 for a usable user id, else 1, the managers' bad-argument code.
     */
    public int checkUser(String uid) {
        if (uid == null || uid.isEmpty()) {
            return 1;
        }
        return 0;
    }

    public int onUserLogin(String uid) {
        int rt = checkUser(uid);
        if (0 != rt) {
            return rt;
        }
        mLastConnected = false;
        mUnReadCount = 0;
        mUnReadQueryFactor = 0;
        mLastUnReadQueryTime = 0;
        reset();
        return 0;
    }

    /**
     * Success clears the count and the back-off factor; a failure raises the factor, so the loop
     * waits 5 s more before the next query.
     */
    public int queryUnReadMessages(String uid) {
        int rt = IMBaseHelper.getInstance().queryUnReadMessages(uid, IMCore.getIMToken(uid), new IMHttpClient.CMHttpEventListener() {
            @Override
            public void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response) {
                mUnReadQueryFactor++;
            }

            @Override
            public void onCMHttpEventSuccessed(IMHttpRequest request, IMHttpResponse response) {
                mUnReadCount = 0;
                mUnReadQueryFactor = 0;
            }
        });
        if (0 != rt) {
            mUnReadQueryFactor++;
        }
        return rt;
    }
}
