/*
 * Describes one chat file, either a local file that is about to be uploaded or a server key whose
 * local copy may already exist, along with its type, extension and length. uploadFileWithContents
 * checks a list of these and turns each into a type name and an extension. It then asks the core
 * for upload URLs and passes the reply to UploadUrlsListener, which runs upload tasks on the
 * shared threadPoolExecutor. downloadFile reports at once when the local copy exists. Otherwise it
 * asks for a download URL, and DownloadUrlsListener handles the reply.
 */
package com.im.imlogic;

import android.os.Handler;
import android.os.Looper;

import com.im.imcore.IMBridger;
import com.im.imcore.IMCore;
import com.im.imlogic.uploader.IMUploaderHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class LVIMFileContent {
    public String key;
    public String localPath;
    private long fileLength;
    String pathExtension;
    private int filetype;
    /**
     * A null path, a missing file, a directory or a size above 200*1024*1024 bytes leaves
     * localPath null and fileLength 0. A name with no '.' sets localPath and filetype but leaves
     * pathExtension null and fileLength 0, so a later upload reports -1.
     */
    public LVIMFileContent(String localPath,int fileType){
        if(localPath == null){
            return;
        }
        File mFile = new File(localPath);
        if(!mFile.exists() || mFile.isDirectory()){
            return;
        }
        long checkFileLength = 0;
        if( (checkFileLength = LVIMFileUtils.getFileSize(localPath)) > 200*1024*1024 ){
            //不可以超过 200M
            return;
        }
        this.localPath = localPath;
        this.filetype = fileType;
        String fileName = mFile.getName();
        int lastIndexOf = fileName.lastIndexOf('.');
        if(lastIndexOf==-1){
            return;
        }
        try {
            // For example, "photo.jpg" has its last '.' at index 5, which gives "jpg". A name
            // ending in '.' gives an empty extension.
            pathExtension = fileName.substring(1 + lastIndexOf);
        }catch (Exception e){
        }
        fileLength = checkFileLength;
    }
    /**
     * Builds from a server key. localPath and fileLength are set only when the file at the derived
     * path already exists, which lets downloadFile skip the network.
     */
    public LVIMFileContent(String key,int fileType,String pathExtension){
        if(key==null){
            return;
        }
        if(pathExtension==null){
            return;
        }
        this.key = key;
        this.filetype = fileType;
        this.pathExtension = pathExtension;
         String mPath = LVIMFileUtils.localPathWithFileContent(this);
        File mFile = new File(mPath);

        if(!mFile.exists() || mFile.isDirectory()){
            return;
        }
        localPath = mPath;
        fileLength = LVIMFileUtils.getFileSize(mPath);
    }
    /**
     * Shared by every upload: one core thread, at most 3, and extra threads end after 1 idle
     * second. Threads beyond the first start only when 100 tasks are queued. With the default
     * policy, a task submitted once all of these are full is rejected with an exception.
     */
    public static final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1, 3, 1, TimeUnit.SECONDS,new LinkedBlockingQueue<Runnable>(100));
    /**
     * Folds filetypes 1–8 into 1–4, so 1 and 5 give 1, 2 and 6 give 2, 3 and 7 give 3, and 4 and 8
     * give 4. Any other value gives 0. The result indexes IM_UPLOAD_FILE_TYPES.
     */
    public static int fTypesFromContent(LVIMFileContent item){
        int v = 0;
        int mItemType = item.filetype;
        if(mItemType == 1 || mItemType == 5){
            v = 1;
        }
        if(mItemType == 2 || mItemType == 6 ){
            v = 2;
        }
        if(mItemType == 3 || mItemType == 7 ){
            v = 3;
        }
        if(mItemType == 4 || mItemType == 8 ){
            v = 4;
        }

        return v;
    }

    /**
     * contents must be non-null. An empty list reports -1. Any item without an extension, or with
     * an empty type name, reports -1 before anything is requested, even if earlier items passed.
     */
    public static void uploadFileWithContents(List<LVIMFileContent>contents, IMBridger.IMUploadLintener lintener, int serviceType){
        if(contents.size()==0){
            if( lintener!=null){
                lintener.onComplete(-1);
            }
            return;
        }
        String[] mLVIMUPLOAD_FILE_TYPES = new String[contents.size()];
        String[] mLVIMPATHEXTS = new String[contents.size()];
        long mTotalLength = 0;
        int i = 0;
        for (LVIMFileContent item : contents) {
            int mItemType = fTypesFromContent(item);
            String mItemTypeName = null;
            if(item.pathExtension!=null){
                mItemTypeName = item.pathExtension;
            }else {
                if( lintener!=null){
                    lintener.onComplete(-1);
                }
                return;
            }
            // Unknown filetypes reach this line as index 0, so whether that entry is null or empty
            // decides whether they fail.
            String typeField = IMUploaderHelper.IM_UPLOAD_FILE_TYPES[mItemType];
            if(typeField==null || typeField.isEmpty()){
                if( lintener!=null){
                    lintener.onComplete(-1);
                }
                return;
            }
            mLVIMUPLOAD_FILE_TYPES[i] = typeField;
            mLVIMPATHEXTS[i] = mItemTypeName;
            // For example, files of 1000 and 2500 bytes give 3500, which UploadUrlsListener
            // receives as fileLength.
            mTotalLength += item.fileLength;
            i++;
        }
        IMLogic mLogic = LVIMSDK.sharedInstance().mLogic;
        LVIMSDK mSDK = LVIMSDK.sharedInstance();
        UploadUrlsListener urlsListener = new UploadUrlsListener(contents,lintener, mTotalLength, serviceType);
        // request the upload urls only for a known service type and a logged-in user
        if(mLVIMUPLOAD_FILE_TYPES.length!=0 && mLVIMUPLOAD_FILE_TYPES.length==mLVIMPATHEXTS.length
                && serviceType>=0 && serviceType<IMUploaderHelper.IM_UPLOAD_SERVICE_TYPES.length){
            String serviceName = IMUploaderHelper.IM_UPLOAD_SERVICE_TYPES[serviceType];
            IMConfig config = mLogic.mConfig;
            // When the config is missing or invalid, or the user is not logged in, the method
            // returns without calling lintener.
            if(config!=null && !config.invalid() && mLogic.mConfig.isAppUserLoginSuccessed()){
                mLogic.prepare();
                IMBridger.IMGroupContext context = new IMBridger.IMGroupContext<>();
                context.tid = "";
                // The SDK singleton is passed as the context here, while downloadFile passes the
                // content itself.
                context.context = mSDK;
                context.isRunOnUIThread = true;
                context.listener = urlsListener;
                IMCore.getFileUploadUrls(serviceName, mLVIMUPLOAD_FILE_TYPES, mLVIMPATHEXTS, context);
            }
        }
    }
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public String getPathExtension() {
        return pathExtension;
    }

    public void setPathExtension(String pathExtension) {
        this.pathExtension = pathExtension;
    }

    public int getFiletype() {
        return filetype;
    }

    public void setFiletype(int filetype) {
        this.filetype = filetype;
    }
    /**
     * A null key reports -1. A null mLogic returns with no callback at all.
     */
    public void downloadFile(final IMBridger.IMDownloadLintener lintener) {
        if(getKey()==null){
            //不存在的Key
            if( lintener!=null){
                lintener.onComplete(-1);
            }
            return;
        }
        IMLogic mLogic = LVIMSDK.sharedInstance().mLogic;
        if(mLogic==null){
            return;
        }
        // The local shortcut applies only when a listener is given, so a null listener always
        // leads to a URL request.
        if(lintener!=null){
            //查看 localPath 是否存在
            if( localPath!=null ){
                File mFile = new File(localPath);
                if(mFile.exists() ){
                    //本地文件存在,直接回调
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            lintener.onComplete(0);
                        }
                    };
                    // Posting to the main looper delivers onComplete(0) on the main thread after
                    // downloadFile returns, never during the call.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(runnable);
                    return;
                }
            }
        }
        // The request carries a single key, which is why DownloadUrlsListener reads only the first
        // result.
        final String[] keys = new String[1];
        keys[0] = getKey();
        IMBridger.IMGroupListener mListener = new DownloadUrlsListener(this, lintener);
        // request the download url only for a logged-in user
        IMConfig config = mLogic.mConfig;
        if(config!=null && !config.invalid() && mLogic.mConfig.isAppUserLoginSuccessed()){
            mLogic.prepare();
            IMBridger.IMGroupContext context = new IMBridger.IMGroupContext<>();
            context.tid = "";
            context.context = this;
            context.isRunOnUIThread = true;
            context.listener = mListener;
            IMCore.getFileDownloadUrls(keys, context);
        }
    }
    /**
     * A null key is written as "". A null extension is dropped by JSONObject.put. Exceptions are
     * swallowed, so a partly filled object can be returned.
     */
    public JSONObject jsonObject(){
        JSONObject v = new JSONObject();
        try {
            if( getKey()!=null ){
                v.put("key",getKey());
            }else {
                v.put("key","");
            }
            v.put("fileLength",fileLength);
            v.put("pathExtension",getPathExtension());
            v.put("filetype",getFiletype());

        }catch (Exception e){
        }catch (Throwable e){
        }
        return v;
    }
    /**
     * Filetypes 1–4 use service index 2 and 5–8 use index 3. Any other filetype returns without
     * calling lintener.
     */
    public void uploadFileWithProgress(IMBridger.IMUploadLintener lintener) {
        int serviceType = 0;
        if (this.filetype >= 1 && this.filetype <= 4) {
            serviceType = 2;
        } else if (this.filetype >= 5 && this.filetype <= 8) {
            serviceType = 3;
        } else {
            return;
        }
        List<LVIMFileContent> contents = new ArrayList<>();
        contents.add(this);
        uploadFileWithContents(contents, lintener, serviceType);
    }

}
