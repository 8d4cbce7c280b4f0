/*
 * Adapts the HTTP client's failure and success callbacks for a remote session history query into
 * one main-thread result. Both paths build a RemoteSessionResultRunnable carrying this callback, a
 * transport code, the HTTP status, the body's business "code" and the parsed body.
 */
package com.im.imlogic;

import android.os.Handler;
import android.os.Looper;

import com.im.imcore.IMBridger;
import com.im.imhttp.IMHttpClient;
import com.im.imhttp.IMHttpRequest;
import com.im.imhttp.IMHttpResponse;

import org.json.JSONObject;

/**
 * Takes the service's history answer and runs RemoteSessionResultRunnable on the main thread.
 */
public class RemoteSessionCallback implements IMHttpClient.CMHttpEventListener {
    public final LVIMMsgManager manager;
    public final IMBridger.IMQueryRemoteSessionMessageListener listener;

    public RemoteSessionCallback(LVIMMsgManager manager, IMBridger.IMQueryRemoteSessionMessageListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    /**
     * A new main-looper Handler is made per post, so the HTTP callbacks may arrive on any thread.
     */
    private void post(int code, IMHttpResponse response, int bizCode, JSONObject json) {
        new Handler(Looper.getMainLooper()).post(new RemoteSessionResultRunnable(this, code, response.mResponseCode, bizCode, json));
    }

    @Override
    public void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response) {
        // On failure the transport error code goes first, with business code 0 and no JSON.
        post(response.mErrorCode, response, 0, null);
    }

    @Override
    public void onCMHttpEventSuccessed(IMHttpRequest request, IMHttpResponse response) {
        // A body that does not parse leaves json null, so the result still has transport code 0
        // but business code 0 and no JSON. Transport code 0 alone does not mean a body was read.
        JSONObject json = null;
        try {
            json = new JSONObject(response.getStringContent());
        } catch (Exception e) {
            e.printStackTrace();
        }
        post(0, response, json == null ? 0 : json.optInt("code"), json);
    }
}
