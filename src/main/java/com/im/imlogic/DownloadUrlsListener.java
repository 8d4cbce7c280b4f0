/*
 * Handles the reply to a download-URL request for one file. When the reply is not empty, it
 * downloads the first URL into the local path derived from the file's key, type and extension.
 * When the reply is empty, it reports -1 to the download listener.
 */
package com.im.imlogic;

import com.im.imcore.IMBridger;
import com.im.imhttp.IMHttpHelper;

import java.util.List;

public class DownloadUrlsListener implements IMBridger.IMGroupListener {
    public final LVIMFileContent content;
    public final IMBridger.IMDownloadLintener lintener;
    public DownloadUrlsListener(LVIMFileContent content, IMBridger.IMDownloadLintener lintener){
        this.content = content;
        this.lintener = lintener;
    }

    public void onGroupOprationCallback(int groupid, int opration, Object upObj){
        List<LVIMFileData> filedata = (List<LVIMFileData>) upObj;
        if(filedata.size()>0){

            // Only the first entry is used, since downloadFile asks for exactly one key. The
            // target path is the same one the key-based LVIMFileContent constructor checks, so a
            // finished download is found there next time.
            LVIMFileData fileResource = filedata.get(0);
            String fileURL = fileResource.getFiledownloadurl();
            String localPath = LVIMFileUtils.localPathWithFileContent(content);
            IMHttpHelper.easyDownload( fileURL ,null,localPath,new DownloadEventListener(this));

        }else{
            //没取到链接，出错！
            if( lintener!=null){
                lintener.onComplete(-1);
            }
        }
    }
}
