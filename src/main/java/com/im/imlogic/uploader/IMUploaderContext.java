/*
 * Holds one file's upload data. UploadFileTask reads the key, MD5, local file name and upload URL,
 * and UploadBatchListener uses fileContent and fileKey when the file completes.
 */
package com.im.imlogic.uploader;

import android.text.TextUtils;

import com.im.imlogic.LVIMFileContent;
import com.im.imlogic.UploadBatchListener;

/**
 * One file of an upload batch, as UploadUrlsListener fills it.
 */
public class IMUploaderContext {
    public String mUserID;
    public String mAppID;
    public String mAppKey;
    public String mServiceName;
    public String mFileType;
    public String mFileSuffix;
    public LVIMFileContent fileContent;
    public String fileKey;
    public long mFileSize;
    public UploadBatchListener mListener;
    public long mBeginQueryTokenTimestamp;
    public String mLocalFileName;
    public String mLocalFileMD5;
    public IMUploadTokenModel mUploadModel;

    /**
     * Invalid when user id, app id, key or local file name is null or empty, or when content or
     * listener is missing.
     */
    public boolean invalid() {
        return TextUtils.isEmpty(mUserID) || TextUtils.isEmpty(mAppID) || TextUtils.isEmpty(fileKey)
                || TextUtils.isEmpty(mLocalFileName) || fileContent == null || mListener == null;
    }
}
