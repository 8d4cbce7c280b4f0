package com.im.imhttp;

import java.util.Map;

public class IMHttpRequest {
    public String mUrl;
    public String mMethod = "GET";
    public Map<String, String> mParams;
    public IMHttpConfig mConfig = IMHttpConfig.defaultConfig();
    /** Where a download is written; null keeps the answer in memory. */
    public String mLocalPath;
    /** A file sent as the body of a POST; the params then go in the query. */
    public String mUploadPath;
    public CMHttpProgressListener mProgressListener;
    public CMHttpMonitorData mMonitorData = new CMHttpMonitorData();

    public interface CMHttpProgressListener {
        void onProgress(long sent, long total);
    }

    /**
     * What one request measured.
     */
    public static class CMHttpMonitorData {
        public String url;
        public String method;
        public String host;
        public String[] ips;
        public int responseCode;
        public long dataLength;
        public int dataCRC32;
        public long dnsTime;
        public long totalTime;
        public String errorMsg;
    }
}
