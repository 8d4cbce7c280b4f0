package com.im.imlogic;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The network as ConnectivityManager sees it, and a receiver that flags each change for the work
 * loop.
 */
public class IMNetworkHelper {
    private static final AtomicInteger mChangeState = new AtomicInteger(0);
    private static volatile IMNetworkInfo mCurrent;
    private static Application mApplication;

    private static final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mChangeState.incrementAndGet();
        }
    };

    /**
     * type: 0 none, 1 wifi, 2..1999 mobile (2 + the mobile subtype), 2000 + type for any other.
     * Strengths are 10000 while unknown.
     */
    public static class IMNetworkInfo {
        public int type;
        public boolean available;
        public boolean connected;
        public int wifiStrengths = 10000;
        public int mobileStrengths = 10000;

        public boolean isAvailable() {
            return available && connected;
        }
    }

    public static void regist(Application application) {
        mApplication = application;
        application.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void unregist(Application application) {
        if (application == null) {
            return;
        }
        try {
            application.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            // never registered
        }
    }

    /**
     * The count of changes heard since the last call; 0 when none.
     */
    public static int getAndResetNetworkChangeState() {
        return mChangeState.getAndSet(0);
    }

    /**
     * refresh reads ConnectivityManager again; otherwise the last reading is returned. Null while
     * no application is registered.
     */
    public static IMNetworkInfo getCurrentNetworkInfo(boolean refresh) {
        if (!refresh && mCurrent != null) {
            return mCurrent;
        }
        Application application = mApplication;
        if (application == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
        IMNetworkInfo info = new IMNetworkInfo();
        if (ni != null) {
            info.available = ni.isAvailable();
            info.connected = ni.isConnected();
            if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                info.type = 1;
            } else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                info.type = 2 + ni.getSubtype();
            } else {
                info.type = 2000 + ni.getType();
            }
        }
        mCurrent = info;
        return info;
    }
}
