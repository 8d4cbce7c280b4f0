package com.im.imlogic;

import com.im.imlogic.uploader.IMUploaderContext;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Follows every file of one upload batch: progress over the batch's total length, then one
 * completion, 0 when all succeeded, else the first error.
 */
public class UploadBatchListener {
    private final UploadUrlsListener owner;
    private final long[] sent;
    private int done;
    private int error;

    public UploadBatchListener(UploadUrlsListener owner) {
        this.owner = owner;
        this.sent = new long[owner.contents.size()];
    }

    public synchronized void onProgress(IMUploaderContext ctx, long bytes) {
        sent[owner.contents.indexOf(ctx.fileContent)] = bytes;
        long total = 0;
        for (long n : sent) {
            total += n;
        }
        if (owner.lintener != null && owner.fileLength > 0) {
            owner.lintener.onProgress(Math.min(1.0, total / (double) owner.fileLength));
        }
    }

    /**
     * A succeeded file takes its key and a copy at the local path of that key, where downloads of
     * the key look first; the media classes delete their own temp files.
     */
    public void onComplete(IMUploaderContext ctx, int code) {
        if (0 == code) {
            LVIMFileContent content = ctx.fileContent;
            content.setKey(ctx.fileKey);
            String path = LVIMFileUtils.localPathWithFileContent(content);
            try {
                Files.copy(new File(content.getLocalPath()).toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
                content.setLocalPath(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        boolean last;
        synchronized (this) {
            if (0 != code && 0 == error) {
                error = code;
            }
            last = ++done == owner.contents.size();
        }
        if (last && owner.lintener != null) {
            owner.lintener.onComplete(error);
        }
    }
}
