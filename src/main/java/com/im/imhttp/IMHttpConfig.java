/*
 * Holds the options for one request as read by IMHttpClient.perform: DNS through IMDnsManager, TLS
 * checks, proxy use, and connect and read timeouts in milliseconds. defaultConfig returns a fresh
 * instance.
 */
package com.im.imhttp;

public class IMHttpConfig {
    /** Resolve the host through IMDnsManager and its cache. */
    public boolean mIsEnableDnsCache = false;
    public boolean mIsEnableHostnameVerify = true;
    public boolean mIsEnableSSLVerify = true;
    public boolean mIsEnableSystemProxy = true;
    public int mConnectTimeout = 15000;
    public int mReadTimeout = 30000;

    public static IMHttpConfig defaultConfig() {
        return new IMHttpConfig();
    }
}
