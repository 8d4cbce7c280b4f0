package com.im.imlogic;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.im.imcore.IMCore;
import com.im.imhttp.IMHttpClient;
import com.im.imhttp.IMHttpHelper;
import com.im.imhttp.IMHttpRequest;
import com.im.imhttp.IMHttpResponse;
import com.im.imlogic.utils.LvImLogs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import org.json.JSONObject;

/**
 * The application, app id and keys, the SDK's folders, device facts, and the HTTP calls against
 * the configured service URLs.
 */
public class IMBaseHelper {
    private static final IMBaseHelper mInstance = new IMBaseHelper();

    private Application mApplication;
    private String mAppID;
    private String mAppKey;
    private String mAppDebugKey;
    private String mAppKeyInUse;
    private final AtomicBoolean mQueryIMConfigPending = new AtomicBoolean(false);
    private final AtomicBoolean mQueryUnReadPending = new AtomicBoolean(false);
    private final AtomicBoolean mQueryMonitorPending = new AtomicBoolean(false);
    private final AtomicLong mMediaNameCount = new AtomicLong(0);

    public static IMBaseHelper getInstance() {
        return mInstance;
    }

    public void setApplication(Application application) {
        mApplication = application;
    }

    public Application getApplication() {
        return mApplication;
    }

    public void setIMAppIDKey(String appID, String appKey, String debugKey) {
        mAppID = appID;
        mAppKey = appKey;
        mAppDebugKey = debugKey;
    }

    /**
     * Picks the debug or release key and returns the one now in use.
     */
    public String setAppKey(boolean isDebug) {
        mAppKeyInUse = isDebug ? mAppDebugKey : mAppKey;
        return mAppKeyInUse;
    }

    public String getAppID() {
        return mAppID;
    }

    public String getAppKEY() {
        return mAppKeyInUse;
    }

    private static String folder(String path) {
        new File(path).mkdirs();
        return path;
    }

    public String getCachePath() {
        return folder(mApplication.getFilesDir().getAbsolutePath() + "/imsdk");
    }

    public String getLogPath() {
        return folder(getCachePath() + "/log");
    }

    public String getCacheDataBasePath() {
        return folder(getCachePath() + "/db");
    }

    /**
     * A new file name on every call, under local/ or remote/ of the cache folder.
     */
    public String getCacheMediaFileName(boolean isLocal, int type, String uid, String to, String suffix) {
        String dir = folder(getCachePath() + (isLocal ? "/local" : "/remote"));
        return dir + "/" + type + "_" + uid + "_" + to + "_" + System.currentTimeMillis() + "_"
                + mMediaNameCount.incrementAndGet() + "." + suffix;
    }

    /**
     * 2 for a tablet (smallest width of 600 dp or more), else 1.
     */
    public int getDeviceType() {
        return mApplication.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? 2 : 1;
    }

    private PackageInfo packageInfo(int flags) {
        try {
            return mApplication.getPackageManager().getPackageInfo(mApplication.getPackageName(), flags);
        } catch (Exception e) {
            return null;
        }
    }

    public long getAppVersionCode() {
        PackageInfo info = packageInfo(0);
        return info == null ? 0 : info.getLongVersionCode();
    }

    public String getAppVersionName() {
        PackageInfo info = packageInfo(0);
        return info == null ? null : info.versionName;
    }

    /**
     * Hex SHA-1 of the app's first signature, or null when it has none.
     */
    public String getAppSignSHA1() {
        PackageInfo info = packageInfo(PackageManager.GET_SIGNATURES);
        Signature[] signatures = info == null ? null : info.signatures;
        if (signatures == null || signatures.length == 0) {
            return null;
        }
        try {
            return IMHttpHelper.hex(MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray())).toUpperCase(Locale.ROOT);
        } catch (Exception e) {
            return null;
        }
    }

    public int getNetworkType() {
        IMNetworkHelper.IMNetworkInfo info = IMNetworkHelper.getCurrentNetworkInfo(false);
        return info == null ? 0 : info.type;
    }

    /**
     * The SIM's operator (MCC and MNC) and country, as TelephonyManager tells them.
     */
    public static class IMSimCardInfo {
        public String[] sim_mcc_mnc = new String[0];
        public String[] sim_country = new String[0];

        public IMSimCardInfo(boolean load) {
            Application application = getInstance().getApplication();
            if (!load || application == null) {
                return;
            }
            TelephonyManager tm = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
                return;
            }
            String operator = tm.getSimOperator();
            if (operator != null && operator.length() >= 5) {
                sim_mcc_mnc = new String[]{operator};
                sim_country = new String[]{tm.getSimCountryIso()};
            }
        }

        public boolean invalid() {
            return sim_mcc_mnc.length == 0;
        }
    }

    public String getRecordConnectStateConfigPath() {
        return getCachePath() + "/record_connect.json";
    }

    /**
     * The saved record-connect config, rTime among it, or null when none is saved.
     */
    public Map getRecordConnectConfig() {
        File file = new File(getRecordConnectStateConfigPath());
        if (!file.exists()) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            Map<String, Object> map = new HashMap<String, Object>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, o.get(key));
            }
            return map;
        } catch (Exception e) {
            return null;
        }
    }

    public void saveRecordConnectConfig(Map existing, int rTime) {
        try {
            JSONObject o = existing == null ? new JSONObject() : new JSONObject(existing);
            o.put("rTime", rTime);
            try (FileOutputStream out = new FileOutputStream(getRecordConnectStateConfigPath())) {
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private IMConfig config() {
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        return (config == null || config.invalid()) ? null : config;
    }

    private Map<String, String> userParams(String uid, String token) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("appId", getAppID());
        params.put("userId", uid);
        params.put("token", token);
        return params;
    }

    /**
     * The service's JSON answer when it says code 200, else null.
     */
    private static JSONObject okJson(IMHttpResponse response) {
        try {
            JSONObject json = new JSONObject(response.getStringContent());
            return json.optInt("code") == 200 ? json : null;
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isQueryIMConfigPending() {
        return mQueryIMConfigPending.get();
    }

    public boolean isQueryIMUnReadMessagePending() {
        return mQueryUnReadPending.get();
    }

    /**
     * Asks the service for the user's server config; the answer goes to the core. 0 when sent.
     */
    public int queryIMConfig(String uid, String token) {
        IMConfig config = config();
        if (config == null || TextUtils.isEmpty(uid) || TextUtils.isEmpty(token)) {
            return -1;
        }
        if (!mQueryIMConfigPending.compareAndSet(false, true)) {
            return -2;
        }
        Map<String, String> params = userParams(uid, token);
        params.put("deviceId", config.mIMDeviceID);
        IMHttpHelper.easyGET(config.url(config.mIMQueryConfigURL, config.mIMQueryConfigURL_DEBUG), params, new IMHttpClient.CMHttpEventListener() {
            @Override
            public void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response) {
                IMCore.writeLogContent(true, "IM_QUERY_CONFIG_FAILED(" + response.mErrorCode + ")");
                mQueryIMConfigPending.set(false);
            }

            @Override
            public void onCMHttpEventSuccessed(IMHttpRequest request, IMHttpResponse response) {
                JSONObject json = okJson(response);
                if (json != null && json.optJSONObject("data") != null) {
                    IMCore.setIMServerConfig(json.optJSONObject("data").toString());
                }
                mQueryIMConfigPending.set(false);
            }
        });
        return 0;
    }

    /**
     * Asks the service for the messages that wait for the user; the answer goes to the core, and
     * l hears whether that worked. 0 when sent.
     */
    public int queryUnReadMessages(String uid, String token, final IMHttpClient.CMHttpEventListener l) {
        IMConfig config = config();
        if (config == null || TextUtils.isEmpty(uid) || TextUtils.isEmpty(token)) {
            return -1;
        }
        if (!mQueryUnReadPending.compareAndSet(false, true)) {
            return -2;
        }
        IMHttpHelper.easyGET(config.url(config.mIMQueryUnReadMessageURL, config.mIMQueryUnReadMessageURL_DEBUG), userParams(uid, token), new IMHttpClient.CMHttpEventListener() {
            @Override
            public void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response) {
                try {
                    l.onCMHttpEventFailed(request, response);
                } finally {
                    mQueryUnReadPending.set(false);
                }
            }

            @Override
            public void onCMHttpEventSuccessed(IMHttpRequest request, IMHttpResponse response) {
                try {
                    if (okJson(response) != null && 0 == IMCore.handleHttpReceivedUnReadMessageList(response.getBytesContent())) {
                        l.onCMHttpEventSuccessed(request, response);
                    } else {
                        l.onCMHttpEventFailed(request, response);
                    }
                } finally {
                    mQueryUnReadPending.set(false);
                }
            }
        });
        return 0;
    }

    /**
     * Fetches the message monitor config at url and hands it to the core, one fetch at a time.
     */
    public int queryMessageMonitorConfig(String url) {
        if (!mQueryMonitorPending.compareAndSet(false, true)) {
            return -2;
        }
        IMHttpHelper.easyGET(url, null, new IMHttpClient.CMHttpEventListener() {
            @Override
            public void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response) {
                mQueryMonitorPending.set(false);
            }

            @Override
            public void onCMHttpEventSuccessed(IMHttpRequest request, IMHttpResponse response) {
                String content = response.getStringContent();
                if (0 == IMCore.setIMMonitorConfig(content)) {
                    IMCore.writeLogContent(true, "IM_APPLY_MESSAGE_MONITOR_CONFIG " + IMCore.applyMessageMonitorConfig(content));
                }
                mQueryMonitorPending.set(false);
            }
        });
        return 0;
    }

    /**
     * One page of the conversation with `with` from the service; the answer goes to callback.
     */
    public int querySessionMessage(String with, long sequence, int count, int forward, RemoteSessionCallback callback) {
        IMConfig config = config();
        if (config == null) {
            return -1;
        }
        String token = IMCore.getIMToken(config.mAppUserID);
        if (TextUtils.isEmpty(token)) {
            return -2;
        }
        Map<String, String> params = userParams(config.mAppUserID, token);
        params.put("with", with);
        params.put("sequence", String.valueOf(sequence));
        params.put("count", String.valueOf(count));
        params.put("forward", String.valueOf(forward));
        IMHttpHelper.easyGET(config.url(config.mIMQuerySessionMessageURL, config.mIMQuerySessionMessageURL_DEBUG), params, callback);
        return 0;
    }

    /**
     * Reports a push login (1) or logout (2) of the push token for the user.
     */
    public static void reportPushAction(String uid, int action, String pushToken, IMHttpClient.CMHttpEventListener l) {
        IMConfig config = getInstance().config();
        if (config == null) {
            l.onCMHttpEventFailed(null, null);
            return;
        }
        Map<String, String> params = getInstance().userParams(uid, IMCore.getIMToken(uid));
        params.put("action", String.valueOf(action));
        params.put("pushToken", pushToken);
        params.put("deviceId", config.mIMDeviceID);
        IMHttpHelper.easyPOST(null, config.url(config.mIMReportPushURL, config.mIMReportPushURL_DEBUG), params, l);
    }

    public int uploadUserLogByParams(Map params, Map<String, String> dirFilter, Map<String, String> fileFilter) {
        return uploadUserLogByParams(params, dirFilter, fileFilter, LvImLogs.CM_LogTypes_Nomarl);
    }

    /**
     * Zips the log folder and posts it to params' "url", else to the configured log URL. A
     * non-null filter keeps only the folders (dirFilter) or files (fileFilter) whose names are
     * its keys.
     */
    public int uploadUserLogByParams(Map params, Map<String, String> dirFilter, Map<String, String> fileFilter, int logType) {
        IMConfig config = config();
        if (config == null || params == null) {
            return -1;
        }
        IMCore.flushLogFile();
        String zipPath = getCachePath() + "/log_" + System.currentTimeMillis() + ".zip";
        IMZFile zfile = new IMZFile();
        if (0 != zfile.open(zipPath, true)) {
            return -2;
        }
        int added = addLogFiles(zfile, new File(getLogPath()), "", dirFilter, fileFilter);
        zfile.close();
        if (added <= 0) {
            new File(zipPath).delete();
            return -3;
        }
        Object url = params.get("url");
        Map<String, String> query = new HashMap<String, String>();
        query.put("appId", getAppID());
        query.put("userId", config.mAppUserID);
        query.put("deviceId", config.mIMDeviceID);
        query.put("logType", String.valueOf(logType));
        final String zipFile = zipPath;
        IMHttpHelper.easyUpload(url != null ? url.toString() : config.url(config.mIMUploadLogURL, config.mIMUploadLogURL_DEBUG),
                query, zipPath, null, new IMHttpClient.CMHttpEventListener() {
                    @Override
                    public void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response) {
                        IMCore.writeLogContent(true, "IM_UPLOAD_USER_LOG_FAILED(" + response.mErrorCode + ")");
                        new File(zipFile).delete();
                    }

                    @Override
                    public void onCMHttpEventSuccessed(IMHttpRequest request, IMHttpResponse response) {
                        IMCore.writeLogContent(true, "IM_UPLOAD_USER_LOG_DONE");
                        new File(zipFile).delete();
                    }
                });
        return 0;
    }

    private static int addLogFiles(IMZFile zfile, File dir, String zipDir, Map<String, String> dirFilter, Map<String, String> fileFilter) {
        File[] files = dir.listFiles();
        int added = 0;
        for (int i = 0; files != null && i < files.length; i++) {
            File child = files[i];
            if (child.isDirectory()) {
                if (dirFilter == null || dirFilter.containsKey(child.getName())) {
                    added += addLogFiles(zfile, child, zipDir + child.getName() + "/", dirFilter, fileFilter);
                }
            } else if (fileFilter == null || fileFilter.containsKey(child.getName())) {
                if (0 == zfile.addFile(child.getAbsolutePath(), zipDir + child.getName())) {
                    added++;
                }
            }
        }
        return added;
    }

    public static int getStringCRC32(String text) {
        if (text == null) {
            return 0;
        }
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return (int) crc.getValue();
    }
}
