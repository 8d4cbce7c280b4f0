/*
 * Handles the reply to the upload-URL request made by LVIMFileContent.uploadFileWithContents and
 * starts one upload task per file. Each file is paired with the first remaining entry whose upload
 * URL path ends in the file's extension. The paired entry is then removed, so two files with the
 * same extension get different URLs. For each pair it fills an IMUploaderContext with user, app,
 * service, type, key, size, path and MD5, then submits an UploadFileTask to the shared pool. All
 * tasks report to one UploadBatchListener built from this object.
 */
package com.im.imlogic;

import android.net.Uri;

import com.im.imcore.IMBridger;
import com.im.imhttp.IMHttpHelper;
import com.im.imlogic.uploader.IMUploadTokenModel;
import com.im.imlogic.uploader.IMUploaderContext;
import com.im.imlogic.uploader.IMUploaderHelper;

import java.io.File;
import java.net.URI;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class UploadUrlsListener implements IMBridger.IMGroupListener {
    public final List<LVIMFileContent> contents;
    public final IMBridger.IMUploadLintener lintener;
    /**
     * The summed length of all files, as computed in uploadFileWithContents.
     */
    public final long fileLength;
    /**
     * Index into IM_UPLOAD_SERVICE_TYPES, checked against its bounds before the request was made.
     */
    public final int serviceIndex;

    public UploadUrlsListener(List<LVIMFileContent> mContexts, IMBridger.IMUploadLintener mLintener, long fileLength, int serviceIndex){
        this.contents = mContexts;
        this.lintener = mLintener;
        this.fileLength = fileLength;
        this.serviceIndex = serviceIndex;
    }
    public void onGroupOprationCallback(int groupid, int opration, Object upObj){
        List<LVIMFileData> filedata = (List<LVIMFileData>) upObj;
        if(filedata==null){
            if( lintener!=null){
                lintener.onComplete(-1);
            }
            return;
        }
        // The reply must hold exactly one entry per file. Otherwise it reports -1 and uploads
        // nothing.
        if(filedata.size()!=contents.size()){
            if( lintener!=null){
                lintener.onComplete(-1);
            }
            return;
        }
        final LinkedList<LVIMFileData> linkedList = new LinkedList<>(filedata);
        final UploadBatchListener batchListener = new UploadBatchListener(this);
        for (LVIMFileContent item : contents) {
            LVIMFileData mResource = null;
            // match the upload url to the file by its extension
            for (Iterator<LVIMFileData> i = linkedList.iterator(); i.hasNext(); ) {
                LVIMFileData mTargetData = i.next();
                // For example, a path "/a/b.jpg" gives "jpg", which must equal item.pathExtension
                // exactly, case included. Query text is not part of getPath().
                Uri uri = Uri.parse(mTargetData.getFileupurl());
                String rawPath = uri.getPath();
                int lastIndexOf = rawPath.lastIndexOf('.');
                if (lastIndexOf == -1) {
                    continue;
                }
                String subString = null;
                try {
                    subString = rawPath.substring(1 + lastIndexOf);
                } catch (Exception e) {
                }
                if (subString != null && item.pathExtension.equals(subString)) {
                    mResource = mTargetData;
                    break;
                }
            }
            // A file with no matching entry is skipped without any report here, and the loop moves
            // on.
            if (mResource == null) {
                continue;
            }
            // Removing the matched entry keeps it from being paired again with a later file that
            // has the same extension.
            linkedList.remove(mResource);
            // The config is read for each file. An invalid config ends the whole loop, so files
            // after this one are not submitted while earlier ones are already queued.
            final IMConfig config = LVIMSDK.sharedInstance().getConfig();
            if( config==null || config.invalid()){
                return;
            }
            final IMUploaderContext uploaderContext = new IMUploaderContext();
            uploaderContext.mUserID = config.mAppUserID;
            uploaderContext.mAppID = IMBaseHelper.getInstance().getAppID();
            uploaderContext.mAppKey = IMBaseHelper.getInstance().getAppKEY();
            uploaderContext.mServiceName = IMUploaderHelper.IM_UPLOAD_SERVICE_TYPES[serviceIndex];
            uploaderContext.mFileType = IMUploaderHelper.IM_UPLOAD_FILE_TYPES[LVIMFileContent.fTypesFromContent(item)];
            uploaderContext.mFileSuffix = item.getPathExtension();
            uploaderContext.fileContent = item;
            uploaderContext.fileKey = mResource.getFilekey();
            uploaderContext.mFileSize = LVIMFileUtils.getFileSize( item.getLocalPath() ); //item.getFileLength() maybe 0 !
            uploaderContext.mListener = batchListener ;
            uploaderContext.mBeginQueryTokenTimestamp = System.currentTimeMillis();
            // 获取URI路径
            try {
                // The file's URI gives its absolute path; a space or another character that is
                // illegal in a URI is escaped there and comes back as it was.
                URI uri = new File(item.getLocalPath()).toURI() ;
                // The URI is built from the path, so this gives the absolute form of item's path.
                uploaderContext.mLocalFileName = uri.getPath();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            // A missing path returns rather than continues, so later files are dropped as well.
            if( uploaderContext.mLocalFileName==null || uploaderContext.mLocalFileName.isEmpty() ){
                return;
            }
            // The MD5 is read from the absolute path. A null or empty result also ends the loop
            // for every remaining file.
            uploaderContext.mLocalFileMD5 = IMHttpHelper.getFileMD5(uploaderContext.mLocalFileName);
            if(uploaderContext.mLocalFileMD5 == null || uploaderContext.mLocalFileMD5.isEmpty()){
                return;
            }

            if( uploaderContext.invalid() ){
                return;
            }
            //TASK：添加请求到线程池中
            {
                // The task gets the matched upload URL through the token model's ful field.
                uploaderContext.mUploadModel = new IMUploadTokenModel();
                uploaderContext.mUploadModel.data = new IMUploadTokenModel.IMUploadTokenDataModel();
                uploaderContext.mUploadModel.data.ful = mResource.getFileupurl();
                // Tasks run on the shared pool, at most 3 at a time, and each reports to the same
                // batchListener.
                LVIMFileContent.threadPoolExecutor.execute(new UploadFileTask(this, uploaderContext, batchListener));
            }
        }
    }
}
