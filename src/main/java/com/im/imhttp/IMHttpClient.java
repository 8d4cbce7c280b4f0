/*
 * Runs the HTTP requests that IMHttpRequest describes. execute starts a thread named IM_HTTP that
 * calls perform and then passes the result to the listener's success or failure method on that
 * thread. perform builds the URL, can resolve the host through IMDnsManager, and opens the
 * connection with or without the system proxy. It applies the request's IMHttpConfig, writes a
 * file or form body, and reads the answer into a file or into memory. Along the way it fills the
 * request's monitor data with timings, addresses, status, length, CRC32 and any error.
 */
package com.im.imhttp;

import com.im.imtools.IMDnsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.zip.CRC32;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * HTTP over HttpURLConnection. Each request runs on a thread of its own, and the listener is
 * called there.
 */
public class IMHttpClient {

    public interface CMHttpEventListener {
        void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response);

        void onCMHttpEventSuccessed(IMHttpRequest request, IMHttpResponse response);
    }

    /**
     * Each call starts its own thread, so listeners of two requests may run at the same time and
     * in any order.
     */
    public void execute(final IMHttpRequest request, final CMHttpEventListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IMHttpResponse response = perform(request);
                // With no listener the request still runs, and only its result is dropped.
                if (listener == null) {
                    return;
                }
                // perform sets mErrorCode to -1 on an exception, or to the status itself outside
                // 200–299. That value decides which listener method runs.
                if (response.mErrorCode == 0) {
                    listener.onCMHttpEventSuccessed(request, response);
                } else {
                    listener.onCMHttpEventFailed(request, response);
                }
            }
        }, "IM_HTTP").start();
    }

    /**
     * Joins params as key=value pairs separated by &, with each side URL-encoded as UTF-8, in map
     * iteration order. Null or empty params give "", and a null value gives "key=". Example: {q:
     * "a b"} becomes "q=a+b".
     */
    static String encode(Map<String, String> params) throws Exception {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> item : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(item.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(item.getValue() == null ? "" : item.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }

    /**
     * Runs the request on the calling thread.
     */
    public IMHttpResponse perform(IMHttpRequest request) {
        IMHttpRequest.CMHttpMonitorData data = request.mMonitorData;
        long begin = System.currentTimeMillis();
        data.url = request.mUrl;
        data.method = request.mMethod;
        try {
            boolean isPost = "POST".equalsIgnoreCase(request.mMethod);
            String query = encode(request.mParams);
            String url = request.mUrl;
            // For GET and for uploads the params go into the URL, since an upload's body is the
            // file, while a plain POST sends them as the body. Example: "…/echo?q=1" with {a: "2"}
            // becomes "…/echo?q=1&a=2".
            if ((!isPost || request.mUploadPath != null) && !query.isEmpty()) {
                url = url + (url.contains("?") ? "&" : "?") + query;
            }
            URL u = new URL(url);
            data.host = u.getHost();
            if (request.mConfig.mIsEnableDnsCache) {
                long dnsBegin = System.currentTimeMillis();
                // u.getPort() is -1 when the URL has no explicit port. The lookup time is always
                // recorded, but data.ips is filled only when addresses come back.
                InetAddress[] ips = IMDnsManager.lookup(u.getHost(), u.getPort(), 60 * 1000);
                data.dnsTime = System.currentTimeMillis() - dnsBegin;
                if (ips != null) {
                    data.ips = new String[ips.length];
                    for (int i = 0; i < ips.length; i++) {
                        data.ips[i] = ips[i].getHostAddress();
                    }
                }
            }
            HttpURLConnection conn = (HttpURLConnection) (request.mConfig.mIsEnableSystemProxy
                    ? u.openConnection() : u.openConnection(Proxy.NO_PROXY));
            if (conn instanceof HttpsURLConnection) {
                trust((HttpsURLConnection) conn, request.mConfig);
            }
            conn.setConnectTimeout(request.mConfig.mConnectTimeout);
            conn.setReadTimeout(request.mConfig.mReadTimeout);
            // Only POST, in any letter case, is sent as POST; every other method string, such as
            // "PUT", goes out as GET.
            conn.setRequestMethod(isPost ? "POST" : "GET");
            if (request.mUploadPath != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                File file = new File(request.mUploadPath);
                // Fixed-length streaming declares the file size up front so the body is streamed
                // rather than buffered. Progress reports the running byte count against that size.
                conn.setFixedLengthStreamingMode(file.length());
                try (InputStream fin = new FileInputStream(file); OutputStream os = conn.getOutputStream()) {
                    byte[] buf = new byte[8192];
                    long sent = 0;
                    int n;
                    while ((n = fin.read(buf)) > 0) {
                        os.write(buf, 0, n);
                        sent += n;
                        if (request.mProgressListener != null) {
                            request.mProgressListener.onProgress(sent, file.length());
                        }
                    }
                }
            } else if (isPost) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(query.getBytes("UTF-8"));
                }
            }
            IMHttpResponse response = new IMHttpResponse();
            response.mResponseCode = conn.getResponseCode();
            data.responseCode = response.mResponseCode;
            // Statuses of 400 and above are read from the error stream, which can be null when
            // there is no body. The copy loop allows for that.
            InputStream in = response.mResponseCode < 400 ? conn.getInputStream() : conn.getErrorStream();
            // A download writes to mLocalPath only for statuses below 300. Any other body stays in
            // memory and never lands in the target file.
            OutputStream out = (request.mLocalPath != null && response.mResponseCode < 300)
                    ? new FileOutputStream(request.mLocalPath) : new ByteArrayOutputStream();
            CRC32 crc = new CRC32();
            try {
                byte[] buf = new byte[8192];
                int n;
                while (in != null && (n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    crc.update(buf, 0, n);
                    data.dataLength += n;
                }
            } finally {
                out.close();
                if (in != null) {
                    in.close();
                }
            }
            // CRC32 values are unsigned 32-bit, and the int cast keeps the bits, so values above
            // 2^31−1 read as negative.
            data.dataCRC32 = (int) crc.getValue();
            // mContent is set only when the body was kept in memory, and not for a body written to
            // mLocalPath.
            if (out instanceof ByteArrayOutputStream) {
                response.mContent = ((ByteArrayOutputStream) out).toByteArray();
            }
            // Any status outside 200–299 becomes the error code itself, including 1xx and
            // redirects that reach this point. For example, 404 gives mErrorCode 404 and "HTTP
            // 404".
            if (response.mResponseCode < 200 || response.mResponseCode >= 300) {
                response.mErrorCode = response.mResponseCode;
                response.mErrorMsg = "HTTP " + response.mResponseCode;
                data.errorMsg = response.mErrorMsg;
            }
            return response;
        } catch (Exception e) {
            data.errorMsg = e.toString();
            IMHttpResponse response = new IMHttpResponse();
            response.mErrorCode = -1;
            response.mErrorMsg = data.errorMsg;
            return response;
        } finally {
            // totalTime is set on both the normal and the exception path.
            data.totalTime = System.currentTimeMillis() - begin;
        }
    }

    private static void trust(HttpsURLConnection conn, IMHttpConfig config) throws Exception {
        if (!config.mIsEnableHostnameVerify) {
            conn.setHostnameVerifier((host, session) -> true);
        }
        if (!config.mIsEnableSSLVerify) {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            conn.setSSLSocketFactory(ctx.getSocketFactory());
        }
    }
}
