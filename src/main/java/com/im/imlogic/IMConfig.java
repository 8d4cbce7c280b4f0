package com.im.imlogic;

import android.text.TextUtils;

/**
 * The SDK's settings and the current user, shared by LVIMSDK and the work loop.
 */
public class IMConfig implements Cloneable {
    public boolean mIsDispatchThreadEnable;
    public boolean mIsLogVisible;
    public boolean mIsChatroomEnabled;
    public boolean mIsPrivateEnabled;
    public boolean mIsGroupEnabled;
    public boolean mIsAllowRecordConnectionInfo;
    public boolean mIsDebugMode;

    public String mIMQueryConfigURL;
    public String mIMQueryConfigURL_DEBUG;
    public String mIMQueryUnReadMessageURL;
    public String mIMQueryUnReadMessageURL_DEBUG;
    public String mIMQueryUploadTokenURL;
    public String mIMQueryUploadTokenURL_DEBUG;
    public String mIMNewQueryUploadTokenURL;
    public String mIMNewQueryUploadTokenURL_DEBUG;
    public String mIMQuerySessionListURL;
    public String mIMQuerySessionListURL_DEBUG;
    public String mIMQuerySessionMessageURL;
    public String mIMQuerySessionMessageURL_DEBUG;
    public String mIMReportPushURL;
    public String mIMReportPushURL_DEBUG;
    public String mIMUploadLogURL;
    public String mIMUploadLogURL_DEBUG;
    public String mIMQueryDebugTokenURL;

    public String mAppXAID;
    public String mAppDeviceID;
    public String mIMDeviceID;
    public String mAppUserID;
    public String mAppUserCountry;

    /**
     * A config is usable once initialize has given it a device id.
     */
    public boolean invalid() {
        return TextUtils.isEmpty(mIMDeviceID);
    }

    /**
     * A user is logged in locally; the token and connection come after.
     */
    public boolean isAppUserLoginSuccessed() {
        return !TextUtils.isEmpty(mAppUserID);
    }

    /**
     * The URL in use: the debug one in debug mode, else the release one.
     */
    public String url(String release, String debug) {
        return mIsDebugMode ? debug : release;
    }

    public IMConfig copy() {
        try {
            return (IMConfig) clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
