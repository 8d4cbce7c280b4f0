package com.im.imlogic;

import android.os.Handler;
import android.os.Looper;

import com.im.imhttp.IMHttpClient;
import com.im.imhttp.IMHttpRequest;
import com.im.imhttp.IMHttpResponse;

import java.io.File;

/**
 * The download's listener: 0 to the download listener, on the main thread, when the file is at
 * the content's local path, else the error code.
 */
public class DownloadEventListener implements IMHttpClient.CMHttpEventListener {
    private final DownloadUrlsListener owner;

    public DownloadEventListener(DownloadUrlsListener owner) {
        this.owner = owner;
    }

    private void complete(final int code) {
        if (owner.lintener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                owner.lintener.onComplete(code);
            }
        });
    }

    @Override
    public void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response) {
        complete(response.mErrorCode != 0 ? response.mErrorCode : -1);
    }

    @Override
    public void onCMHttpEventSuccessed(IMHttpRequest request, IMHttpResponse response) {
        String path = LVIMFileUtils.localPathWithFileContent(owner.content);
        if (path != null && new File(path).isFile()) {
            owner.content.setLocalPath(path);
            complete(0);
        } else {
            complete(-2);
        }
    }
}
