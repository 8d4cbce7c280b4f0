package com.im.imhttp;

import java.nio.charset.StandardCharsets;

public class IMHttpResponse {
    /** The HTTP status, or 0 when none came back. */
    public int mResponseCode;
    /** 0, the HTTP status of a failed answer, or -1 when the request itself failed. */
    public int mErrorCode;
    public String mErrorMsg;
    byte[] mContent;

    public byte[] getBytesContent() {
        return mContent;
    }

    public String getStringContent() {
        return mContent == null ? null : new String(mContent, StandardCharsets.UTF_8);
    }
}
