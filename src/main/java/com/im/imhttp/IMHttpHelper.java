/*
 * Static shortcuts that build an IMHttpRequest and run it asynchronously on a new IMHttpClient,
 * plus hex and MD5 helpers. GET, POST and download share request and send. Upload builds its own
 * request so it can add the file path and a progress listener. Every listener is called later on
 * the request's IM_HTTP thread.
 */
package com.im.imhttp;

import android.app.Application;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Map;

public class IMHttpHelper {
    private static Application mApplication;

    public static void setApplication(Application application) {
        mApplication = application;
    }

    /**
     * A null config leaves the request's own mConfig in place, so the overloads without a config
     * use whatever IMHttpRequest holds by default.
     */
    private static IMHttpRequest request(IMHttpConfig config, String method, String url, Map<String, String> params) {
        IMHttpRequest request = new IMHttpRequest();
        if (config != null) {
            request.mConfig = config;
        }
        request.mMethod = method;
        request.mUrl = url;
        request.mParams = params;
        return request;
    }

    private static void send(IMHttpConfig config, String method, String url, Map<String, String> params, String localPath, IMHttpClient.CMHttpEventListener l) {
        IMHttpRequest request = request(config, method, url, params);
        request.mLocalPath = localPath;
        // Returns before the request runs, and the listener is called later on the request's own
        // thread.
        new IMHttpClient().execute(request, l);
    }

    public static void easyGET(String url, Map<String, String> params, IMHttpClient.CMHttpEventListener l) {
        send(null, "GET", url, params, null, l);
    }

    public static void easyGET(IMHttpConfig config, String url, Map<String, String> params, IMHttpClient.CMHttpEventListener l) {
        send(config, "GET", url, params, null, l);
    }

    public static void easyPOST(IMHttpConfig config, String url, Map<String, String> params, IMHttpClient.CMHttpEventListener l) {
        send(config, "POST", url, params, null, l);
    }

    /**
     * The answer's body is written to localPath.
     */
    public static void easyDownload(String url, Map<String, String> params, String localPath, IMHttpClient.CMHttpEventListener l) {
        // The body is written to localPath only for statuses below 300. Otherwise it stays in the
        // response's mContent.
        send(null, "GET", url, params, localPath, l);
    }

    /**
     * POSTs the file at uploadPath as the body, with params in the query.
     */
    public static void easyUpload(String url, Map<String, String> params, String uploadPath, IMHttpRequest.CMHttpProgressListener progress, IMHttpClient.CMHttpEventListener l) {
        // perform puts these params into the URL and streams the file as a fixed-length
        // octet-stream body.
        IMHttpRequest request = request(null, "POST", url, params);
        request.mUploadPath = uploadPath;
        request.mProgressListener = progress;
        new IMHttpClient().execute(request, l);
    }

    /**
     * Two lower-case hex digits a byte.
     */
    public static String hex(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // b & 0xff turns the signed byte into 0–255 before formatting, and %02x pads to two
            // digits. Byte -1 gives "ff" and 10 gives "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Lower-case hex MD5 of the file, or null when it can't be read.
     */
    public static String getFileMD5(String path) {
        // Any exception, such as a missing file or a read error, yields null.
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            return hex(md.digest());
        } catch (Exception e) {
            return null;
        }
    }

    public static String getStringMD5(String text) {
        // Null text gives null; otherwise the result is the MD5 of the text's UTF-8 bytes as
        // lower-case hex.
        if (text == null) {
            return null;
        }
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            return null;
        }
    }
}
