package com.im.imhttp;

import java.net.URI;
import java.util.Locale;

/**
 * A URL taken apart and put back together in one form: lower-case scheme and host, the port always
 * given.
 */
public class IMUrl {
    private String scheme;
    private String host;
    private int port;
    private String path;
    private String query;

    public IMUrl(String url) {
        try {
            URI uri = new URI(url);
            if (uri.getScheme() == null || uri.getHost() == null) {
                return;
            }
            scheme = uri.getScheme().toLowerCase(Locale.US);
            host = uri.getHost().toLowerCase(Locale.US);
            port = uri.getPort() > 0 ? uri.getPort() : ("https".equals(scheme) ? 443 : 80);
            path = (uri.getRawPath() == null || uri.getRawPath().isEmpty()) ? "/" : uri.getRawPath();
            query = uri.getRawQuery();
        } catch (Exception e) {
            scheme = null;
        }
    }

    public boolean isInvalid() {
        return scheme == null;
    }

    public String getUrl(boolean withPort, boolean withQuery) {
        if (isInvalid()) {
            return null;
        }
        StringBuilder sb = new StringBuilder(scheme).append("://").append(host);
        if (withPort) {
            sb.append(':').append(port);
        }
        sb.append(path);
        if (withQuery && query != null) {
            sb.append('?').append(query);
        }
        return sb.toString();
    }
}
