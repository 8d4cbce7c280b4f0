package com.im.imlogic.uploader;

import android.app.Application;

import com.im.imlogic.IMBaseHelper;

import java.io.File;

public class IMUploaderHelper {
    /** Upload services, indexed by the serviceType of LVIMFileContent (2 private, 3 group). */
    public static final String[] IM_UPLOAD_SERVICE_TYPES = {"im", "chatroom", "private", "group"};
    /** File kinds, indexed by LVIMFileContent.fTypesFromContent; 0 is no kind. */
    public static final String[] IM_UPLOAD_FILE_TYPES = {"", "image", "audio", "video", "file"};

    /**
     * The uploader's temp folder under the cache.
     */
    private static String getUploaderTempPath() {
        File dir = new File(IMBaseHelper.getInstance().getCachePath() + "/uploader");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * Empties the uploader's temp folder; the work loop does so when it starts.
     */
    public static void removeAllUploaderTempFiles() {
        Application application = IMBaseHelper.getInstance().getApplication();
        if (application == null) {
            return;
        }
        File[] files = new File(getUploaderTempPath()).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }
}
