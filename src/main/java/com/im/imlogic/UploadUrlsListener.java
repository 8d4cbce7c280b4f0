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

/**
 * Handles the upload URLs returned for a batch. fileLength is the batch total from
 * uploadFileWithContents, not the size of one file.
 */
public final class UploadUrlsListener implements IMBridger.IMGroupListener {
    public final List<LVIMFileContent> contents;
    public final IMBridger.IMUploadLintener lintener;
    public final long fileLength;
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
        // Each file needs exactly one URL. A count mismatch fails the whole batch with -1.
        if(filedata.size()!=contents.size()){
            if( lintener!=null){
                lintener.onComplete(-1);
            }
            return;
        }
        final LinkedList<LVIMFileData> linkedList = new LinkedList<>(filedata);
        final UploadBatchListener mLister = new UploadBatchListener(this);
        for (LVIMFileContent item : contents) {
            LVIMFileData mResource = null;
            mResource = null;
            // match the upload url to the file by its extension
            for (Iterator<LVIMFileData> i = linkedList.iterator(); i.hasNext(); ) {
                LVIMFileData mTargetData = i.next();
                String mFileName_test = mTargetData.getFileupurl();
                Uri uri = Uri.parse(mFileName_test);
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
                String vPathExt = item.pathExtension;
                if (subString != null && vPathExt.equals(subString)) {
                    mResource = mTargetData;
                    break;
                }
            }
            // A file with no matching URL is skipped and gets no callback.
            if (mResource == null) {
                continue;
            }
            // Removing the match gives two files with the same extension two different URLs.
            linkedList.remove(mResource);
            final LVIMFileContent this_file = item;
            final LVIMFileData this_ret = mResource;
            LVIMSDK openness = LVIMSDK.sharedInstance();
            final IMConfig config = openness.getConfig();
            // A return here or below drops this file and all later ones without a callback. Files
            // queued earlier keep uploading.
            if( config==null || config.invalid()){
                return;
            }
            final IMUploaderContext mScriptCTX = new IMUploaderContext();
            mScriptCTX.mUserID = config.mAppUserID;
            mScriptCTX.mAppID = IMBaseHelper.getInstance().getAppID();
            mScriptCTX.mAppKey = IMBaseHelper.getInstance().getAppKEY();
            mScriptCTX.mServiceName = IMUploaderHelper.IM_UPLOAD_SERVICE_TYPES[serviceIndex];
            mScriptCTX.mFileType = IMUploaderHelper.IM_UPLOAD_FILE_TYPES[LVIMFileContent.fTypesFromContent(this_file)];
            mScriptCTX.mFileSuffix = this_file.getPathExtension();
            mScriptCTX.fileContent = this_file;
            mScriptCTX.fileKey = this_ret.getFilekey();
            mScriptCTX.mFileSize = LVIMFileUtils.getFileSize( this_file.getLocalPath() ); //this_file.getFileLength() maybe 0 !
            mScriptCTX.mListener = mLister ;
            mScriptCTX.mBeginQueryTokenTimestamp = System.currentTimeMillis();
            // 获取URI路径
            try {
                // The file's URI gives its absolute path; a space or another character that is
                // illegal in a URI is escaped there and comes back as it was.
                URI uri = new File(this_file.getLocalPath()).toURI() ;
                mScriptCTX.mLocalFileName = uri.getPath();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            if( mScriptCTX.mLocalFileName==null || mScriptCTX.mLocalFileName.isEmpty() ){
                return;
            }
            mScriptCTX.mLocalFileMD5 = IMHttpHelper.getFileMD5(mScriptCTX.mLocalFileName);
            if(mScriptCTX.mLocalFileMD5 == null || mScriptCTX.mLocalFileMD5.isEmpty()){
                return;
            }

            if( mScriptCTX.invalid() ){
                return;
            }
            //TASK：添加请求到线程池中
            {
                mScriptCTX.mUploadModel = new IMUploadTokenModel();
                mScriptCTX.mUploadModel.data = new IMUploadTokenModel.IMUploadTokenDataModel();
                // The task gets the upload URL through the token model.
                mScriptCTX.mUploadModel.data.ful = this_ret.getFileupurl();
                Runnable mTask = new UploadFileTask(this, mScriptCTX, mLister);
                LVIMFileContent.threadPoolExecutor.execute(mTask);
            }
        }
    }
}
