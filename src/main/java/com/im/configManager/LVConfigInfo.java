package com.im.configManager;

/**
 * The decrypted app config, {"im":{"app_id","app_key","url"}}, as LVConfigManager converts it.
 */
public class LVConfigInfo {
    public IMInfo im;

    public static class IMInfo {
        public String app_id;
        public String app_key;
        public String url;
    }
}
