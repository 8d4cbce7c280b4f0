/*
 * Builds, stores, parses and transfers image messages. The static builders run genImage, which
 * writes a scaled or copied full image and a thumbnail scaled with limit 200 into the cache, then
 * buildMessageRequest, which fills the header, and then updateMediaData, which writes extend3.
 * parseMediaMessage reverses that JSON into the same fields: imageFile, thumbnailImageFile, the
 * two sizes and isOrigin. uploadFiles sends only the files that have no key yet. It then rebuilds
 * extend3 so the uploaded files are stored by their content JSON, and updates the stored message
 * before telling the listener.
 */
package com.im.imlogic;

import android.graphics.Bitmap;

import com.im.imcore.IMBridger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LVIMImageMessage extends LVIMMediaMessage
{
    /**
     * The full image. It starts as a local cache file; once it has a key, it is written to extend3
     * through its own jsonObject() instead of by local path.
     */
    private LVIMFileContent imageFile;
    private LVIMFileContent thumbnailImageFile;

    /**
     * Pixel size of the stored full image. When isOrigin is false it is the size of the scaled
     * bitmap; otherwise getImageSize reads it from the source file.
     */
    private IMSize imageSize;
    private IMSize thumbnailImageSize;

    private boolean isOrigin;//是否发送原图

    /**
     * Writes the sizes, the lvim_type tag, isOrigin and both files into extend3 as UTF-8 JSON. A
     * file with a key is embedded under imageFile or thumbnailImageFile; a file without one is
     * recorded only by its path under tempPath or tempPathT, which is the shape parseMediaMessage
     * reads back. If anything throws, including unset fields, extend3 keeps its previous value.
     */
    private  void updateMediaData()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            JSONObject sizeJson = new JSONObject();
            sizeJson.put("w",imageSize.getWidth());
            sizeJson.put("h",imageSize.getHeight());
            jsonObject.put("size",sizeJson);

            JSONObject thumbnailSizeJson = new JSONObject();
            thumbnailSizeJson.put("w",thumbnailImageSize.getWidth());
            thumbnailSizeJson.put("h",thumbnailImageSize.getHeight());
            jsonObject.put("sizeT",thumbnailSizeJson);

            jsonObject.put("lvim_type","LVIMImageMessage");
            jsonObject.put("isOrigin",isOrigin);

            if(imageFile.getKey() != null)
            {
                jsonObject.put("imageFile",imageFile.jsonObject());
            }else{
                jsonObject.put("tempPath",imageFile.getLocalPath());
            }
            if(thumbnailImageFile.getKey() != null)
            {
                jsonObject.put("thumbnailImageFile",thumbnailImageFile.jsonObject());
            }else{
                jsonObject.put("tempPathT",thumbnailImageFile.getLocalPath());
            }

            this.extend3 = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Maps imageType 1 to jpg and 2 to png; any other value gives an empty suffix for the cache
     * file names.
     */
    private String fsuffixFromType(int imageType) {
        String fsuffix = "";
        switch (imageType) {
            case 1:
                fsuffix = "jpg";
                break;

            case 2:
                fsuffix = "png";
                break;

            default:
                break;
        }

        return fsuffix;
    }

    /**
     * Returns 0 on success, or 1 when the path is null, does not exist, is a directory or can't be
     * scaled. Callers pass cmdType 1 for private and 5 for group cache naming.
     */
    private int genImage(String imagePath,boolean isOrigin,int imageType,String uid,String to,int cmdType)
    {
        if(imagePath == null)
        {
            return 1;
        }

        File file = new File(imagePath);
        if(!file.exists())
        {
            return 1;
        }
        if(file.isDirectory())
        {
            return 1;
        }

        this.isOrigin = isOrigin;

        String thumbnailImageName = LVIMFileUtils.getCacheMediaFileName(false, cmdType, uid, to, fsuffixFromType(imageType));
        String imageName = LVIMFileUtils.getCacheMediaFileName(false, cmdType, uid, to,fsuffixFromType(imageType));
        // When isOrigin is false, the source is scaled with limit 960 and saved under imageName.
        // Otherwise it is handed to copyFile without scaling and its size is read from the source.
        if(isOrigin == false)
        {
            Bitmap bitmap = LVIMFileUtils.scaleImage(imagePath,960);
            if(bitmap != null)
            {
                imageSize = new IMSize(bitmap.getWidth(),bitmap.getHeight());
                LVIMFileUtils.saveImageFromName(imageName,bitmap);
                // Recycling once the bitmap is saved releases its pixel memory before the
                // thumbnail bitmap is decoded.
                if(!bitmap.isRecycled())
                {
                    bitmap.recycle();
                }
            }else{
                return 1;
            }
        }else{
            imageSize = LVIMFileUtils.getImageSize(imagePath);
            LVIMFileUtils.copyFile(imagePath,imageName,1024);
        }

        // The thumbnail is always scaled from the source path, whatever isOrigin is. If this
        // fails, 1 is returned even though the full image was already written.
        Bitmap bitmap = LVIMFileUtils.scaleImage(imagePath,200);
        if(bitmap == null)
        {
            return 1;
        }
        thumbnailImageSize = new IMSize(bitmap.getWidth(),bitmap.getHeight());
        LVIMFileUtils.saveImageFromName(thumbnailImageName,bitmap);
        if(!bitmap.isRecycled())
        {
            bitmap.recycle();
        }

        // The file contents are created only after both images succeed, so after any failure
        // imageFile and thumbnailImageFile stay null.
        imageFile = new LVIMFileContent(imageName,cmdType);
        thumbnailImageFile = new LVIMFileContent(thumbnailImageName,cmdType);

        return 0;
    }

    /**
     * The steps must run in this order, because updateMediaData needs the files and sizes from
     * genImage and the header from buildMessageRequest (cmdType 17, subType 1). A nonzero result
     * from either step returns null, and cache files already written by genImage stay on disk.
     */
    public static LVIMImageMessage buildImagePrivateRequest(String toID,String msgType,String imagePath,boolean isOrigin,String msgContent,int imageType,LVPushContent pushContent)
    {
        LVIMImageMessage imageMessage = new LVIMImageMessage();
        if(imageMessage.genImage(imagePath,isOrigin,imageType,LVIMSDK.sharedInstance().getUserID(),toID,1) != 0)
        {
            return null;
        }
        if(imageMessage.buildMessageRequest(17,1,toID,msgType,msgContent,pushContent) != 0)
        {
            return null;
        }

        imageMessage.updateMediaData();

        return imageMessage;
    }

    /**
     * Same sequence as the private builder, with cache kind 5 and cmdType 15.
     */
    public static  LVIMImageMessage buildImageGroupRequest(String toID,String msgType,String imagePath,boolean isOrigin,String msgContent,int imageType,LVPushContent pushContent)
    {
        LVIMImageMessage imageMessage = new LVIMImageMessage();
        if(imageMessage.genImage(imagePath,isOrigin,imageType,LVIMSDK.sharedInstance().getUserID(),toID,5) != 0)
        {
            return null;
        }
        if(imageMessage.buildMessageRequest(15,1,toID,msgType,msgContent,pushContent) != 0)
        {
            return null;
        }

        imageMessage.updateMediaData();

        return imageMessage;
    }

    public LVIMFileContent getImageFile() {
        return imageFile;
    }

    public IMSize getImageSize() {
        return imageSize;
    }

    public LVIMFileContent getThumbnailImageFile() {
        return thumbnailImageFile;
    }

    public IMSize getThumbnailImageSize() {
        return thumbnailImageSize;
    }

    public boolean isOrigin() {
        return isOrigin;
    }

    /**
     * Copies the header through the base class, then reads extend3. Returns null when extend3 is
     * absent, lvim_type differs, or any required key is missing or has the wrong type, since the
     * JSON getters throw and the catch returns null.
     */
    @Override
    public IMMsg parseMediaMessage(IMMsg message)
    {
        IMMsg msg = super.parseMediaMessage(message);
        if(msg == null)
        {
            return null;
        }

        if(msg.extend3 == null)
        {
            return null;
        }
        try
        {
            String str = new String(msg.extend3,"UTF-8");
            JSONObject jsonObject = new JSONObject(str);
            String type = jsonObject.getString("lvim_type");
            if(type.equals("LVIMImageMessage") == false)
            {
                return null;
            }
            JSONObject sizeJson = jsonObject.getJSONObject("size");
            JSONObject thumbnailSizeJson = jsonObject.getJSONObject("sizeT");
            isOrigin = jsonObject.getBoolean("isOrigin");
            imageSize = new IMSize(sizeJson.getInt("w"),sizeJson.getInt("h"));
            thumbnailImageSize = new IMSize(thumbnailSizeJson.getInt("w"),thumbnailSizeJson.getInt("h"));
            // Restores the cache kind used at build time: cmdType 15 gives 5, 17 gives 1, and
            // anything else gives 0.
            int cmdKind = 0;
            if(cmdType == 15)
            {
                cmdKind = 5;
            }else if(cmdType == 17){
                cmdKind = 1;
            }
            // An imageFile object marks an uploaded file, rebuilt from key and pathExtension;
            // without it only the local tempPath was saved.
            if(jsonObject.has("imageFile"))
            {
                JSONObject fileJson = jsonObject.getJSONObject("imageFile");
                imageFile = new LVIMFileContent(fileJson.getString("key"),cmdKind,fileJson.getString("pathExtension"));
            }else{
                String path = jsonObject.getString("tempPath");
                imageFile = new LVIMFileContent(path,cmdKind);
            }

            if(jsonObject.has("thumbnailImageFile"))
            {
                JSONObject fileJson = jsonObject.getJSONObject("thumbnailImageFile");
                thumbnailImageFile = new LVIMFileContent(fileJson.getString("key"),cmdKind,fileJson.getString("pathExtension"));
            }else{
                String path = jsonObject.getString("tempPathT");
                thumbnailImageFile = new LVIMFileContent(path,cmdKind);
            }

            return this;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Passes the thumbnail download result to the listener. With no thumbnail file it reports -1
     * at once; a null listener is allowed.
     */
    public void downloadThumbnailImage(final IMBridger.IMDownloadLintener listener)
    {
        if(thumbnailImageFile != null)
        {
            thumbnailImageFile.downloadFile(new IMBridger.IMDownloadLintener() {
                @Override
                public void onComplete(int eCode)
                {
                    if(listener!= null)
                    {
                        listener.onComplete(eCode);
                    }
                }
            });
        }else{
            if(listener != null)
            {
                listener.onComplete(-1);
            }
        }
    }

    /**
     * Same as the thumbnail download, for the full image.
     */
    public void downloadImage(final IMBridger.IMDownloadLintener listener)
    {
        if(imageFile != null)
        {
            imageFile.downloadFile(new IMBridger.IMDownloadLintener() {
                @Override
                public void onComplete(int eCode)
                {
                    if(listener != null)
                    {
                        listener.onComplete(eCode);
                    }
                }
            });
        }else{
            if(listener != null)
            {
                listener.onComplete(-1);
            }
        }
    }

    /**
     * Both files must exist, otherwise the listener gets -1. The base call inserts the message
     * when needSaveToDB is set, which assigns cmsgid and dbid; the sending state is then written
     * with updateMediaMessage.
     */
    @Override
    public void uploadFiles(final IMBridger.IMUploadLintener listener)
    {
        if(imageFile == null || thumbnailImageFile == null)
        {
            if(listener != null)
            {
                listener.onComplete(-1);
            }
            return;
        }
        super.uploadFiles(listener);
        this.send_state = IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SENDING;
        if(this.isNeedSaveToDB())
        {
            LVIMSDK.sharedInstance().getMsgManager().updateMediaMessage(tableDBType(),this);
        }
        // The upload kind follows cmdType: 15 gives 3, 17 gives 2, and other values give 0.
        int kind = 0;
        if(cmdType == 15)
        {
            kind = 3;
        }else if(cmdType == 17){
            kind = 2;
        }
        List<LVIMFileContent> uploadFiles = new ArrayList<LVIMFileContent>();
        String path1 = null;
        String path2 = null;
        // Only files without a key are uploaded. Their local paths are saved here to compare after
        // the upload.
        if(imageFile.getKey() == null)
        {
            uploadFiles.add(imageFile);
            path1 = imageFile.getLocalPath();
        }
        if(thumbnailImageFile.getKey() == null)
        {
            uploadFiles.add(thumbnailImageFile);
            path2 = thumbnailImageFile.getLocalPath();
        }
        // When both files already have keys, nothing is uploaded and the listener gets -1,
        // although the sending state was already stored above.
        if(uploadFiles.size() == 0)
        {
            if(listener != null)
            {
                listener.onComplete(-1);
            }
            return;
        }
        final String finalPath1 = path1;
        final String finalPath2 = path2;
        LVIMFileContent.uploadFileWithContents(uploadFiles, new IMBridger.IMUploadLintener() {
            @Override
            public void onComplete(int eCode)
            {
                // On failure the state becomes media-failed. On success, a file whose content now
                // reports a different local path has its old path deleted. In both cases extend3
                // is rebuilt and the message is updated before the listener is called.
                if(eCode != 0)
                {
                    LVIMImageMessage.this.send_state = IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_MEDIA_FAILED;
                }else{
                    if(finalPath1 != null && LVIMImageMessage.this.imageFile.getLocalPath().equals(finalPath1) == false)
                    {
                        File file = new File(finalPath1);
                        file.delete();
                    }
                    if(finalPath2 != null && LVIMImageMessage.this.thumbnailImageFile.getLocalPath().equals(finalPath2) == false)
                    {
                        File file = new File(finalPath2);
                        file.delete();
                    }
                }
                LVIMImageMessage.this.updateMediaData();
                if(LVIMImageMessage.this.isNeedSaveToDB())
                {
                    LVIMSDK.sharedInstance().getMsgManager().updateMediaMessage(LVIMImageMessage.this.tableDBType(),LVIMImageMessage.this);
                }
                if(listener != null)
                {
                    listener.onComplete(eCode);
                }
            }

            @Override
            public void onProgress(double percent)
            {
                if(listener != null)
                {
                    listener.onProgress(percent);
                }
            }
        },kind);
    }
}
