/*
 * Runnable that uploads one file of a batch. It posts the local file with its key and MD5 to the
 * URL in the context's upload model, forwards byte progress and sends exactly one completion to
 * the batch listener. The context must already hold fileKey, mLocalFileMD5, mLocalFileName and
 * mUploadModel.data.ful.
 */
package com.im.imlogic;

import com.im.imhttp.IMHttpClient;
import com.im.imhttp.IMHttpHelper;
import com.im.imhttp.IMHttpRequest;
import com.im.imhttp.IMHttpResponse;
import com.im.imlogic.uploader.IMUploaderContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Uploads one file of a batch to its upload URL and reports to the batch's listener.
 */
public class UploadFileTask implements Runnable {
    private final UploadUrlsListener owner;
    private final IMUploaderContext ctx;
    private final UploadBatchListener listener;

    public UploadFileTask(UploadUrlsListener owner, IMUploaderContext ctx, UploadBatchListener listener) {
        this.owner = owner;
        this.ctx = ctx;
        this.listener = listener;
    }

    @Override
    public void run() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("key", ctx.fileKey);
        params.put("md5", ctx.mLocalFileMD5);
        IMHttpHelper.easyUpload(ctx.mUploadModel.data.ful, params, ctx.mLocalFileName, new IMHttpRequest.CMHttpProgressListener() {
            @Override
            public void onProgress(long sent, long total) {
                // Only the bytes sent so far are passed on. The batch listener sums these per file
                // and sets them against the batch's total length itself.
                listener.onProgress(ctx, sent);
            }
        }, new IMHttpClient.CMHttpEventListener() {
            @Override
            public void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response) {
                // A failure that carries error code 0 is reported as -1, because the batch
                // listener takes 0 as success and would otherwise count this file as uploaded.
                listener.onComplete(ctx, response.mErrorCode != 0 ? response.mErrorCode : -1);
            }

            @Override
            public void onCMHttpEventSuccessed(IMHttpRequest request, IMHttpResponse response) {
                listener.onComplete(ctx, 0);
            }
        });
    }
}
