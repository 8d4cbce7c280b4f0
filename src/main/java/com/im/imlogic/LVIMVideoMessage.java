/*
 * Builds and manages a video chat message from a local video file. A builder validates the path,
 * reads the duration and dimensions, and saves the first frame plus a scaled thumbnail into the
 * cache; updateMediaData then writes the sizes, the duration and the three file references into
 * extend3 as UTF-8 JSON. parseMediaMessage reads that JSON back, using cmdType to pick the file
 * context. uploadFiles sends only the files that have no key yet, then rewrites extend3 and stores
 * the message. transVideo compresses the video and re-runs the parse, frame and serialize steps on
 * the new file.
 */
package com.im.imlogic;

import android.graphics.Bitmap;

import com.im.imcore.IMBridger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 视频消息类
 */
public class LVIMVideoMessage extends LVIMMediaMessage {

    /**
     * Holds the saved first frame of the video; it is set by genImages, or by parseMediaMessage
     * from the "imageFile" or "tempPath" entry.
     */
    private LVIMFileContent imageFile;//图片文件，原图
    private IMSize imageSize;//原图大小
    private LVIMFileContent thumbnailImageFile;//缩略图文件
    private IMSize thumbnailImageSize;//缩略图大小
    private LVIMFileContent videoFile;//视频实体
    private IMSize videoSize;//视频大小
    /**
     * Comes from LVIMFileUtils.getVideoLength or from the JSON "duration" value; both builders
     * reject a value of zero or less.
     */
    private long duration;//视频长度

    /**
     * 验证视频文件
     * @param videoPath
     * @return
     */
    private int checkVideoParamas(String videoPath) {
        // Returns 0 only for a non-empty path that exists and is not a directory, and 1 otherwise;
        // for example, "" or a folder path gives 1.
        if (videoPath == null || videoPath.isEmpty()) {
            return 1;
        }
        File video = new File(videoPath);
        if (!video.exists()) {
            return 1;
        }
        if (video.isDirectory()) {
            return 1;
        }
        return 0;
    }

    /**
     * 根据视频文件路径解析消息
     */
    private void parseVideoPath(String videoPath, int context) {
        LVIMFileContent video = new LVIMFileContent(videoPath, context);
        // When the duration is zero or less, videoFile and videoSize are left unchanged, so a
        // fresh message keeps a null videoFile and the builders return null.
        duration = LVIMFileUtils.getVideoLength(videoPath);
        if (duration <= 0) {
            return;
        }
        videoFile = video;
        videoSize = LVIMFileUtils.videoSize(videoPath);
    }

    /**
     * 创建消息时，缓存图片到本地
     */
    private void genImages(String fromId, String toId, int context) {
        // Needs parseVideoPath to have set videoFile first; otherwise no images are made.
        if (videoFile == null) {
            return;
        }
        Bitmap firstImage = LVIMFileUtils.getVideoFirstImage(videoFile.getLocalPath());
        if (firstImage == null) {
            return;
        }
        // Each name is a "jpg" cache name built from the context and the two ids; the first goes
        // to the thumbnail and the second to the full frame.
        String thumbnailImageFileName = LVIMFileUtils.getCacheMediaFileName(false, context, fromId, toId, "jpg");
        String imageFileName = LVIMFileUtils.getCacheMediaFileName(false, context, fromId, toId, "jpg");
        // The full frame is saved and measured before it is recycled, because the thumbnail below
        // is scaled from the saved file and not from this bitmap.
        LVIMFileUtils.saveImageFromName(imageFileName, firstImage);
        imageSize = new IMSize(firstImage.getWidth(), firstImage.getHeight());
        if (!firstImage.isRecycled()) {
            firstImage.recycle();
        }

        // On any early return above or here, imageFile and thumbnailImageFile keep their earlier
        // values, which stay null on a first build, so the builders then return null.
        Bitmap thumnailImage = LVIMFileUtils.scaleImage(imageFileName, 200);
        if (thumnailImage == null) {
            return;
        }
        thumbnailImageSize = new IMSize(thumnailImage.getWidth(), thumnailImage.getHeight());
        LVIMFileUtils.saveImageFromName(thumbnailImageFileName, thumnailImage);
        if (!thumnailImage.isRecycled()) {
            thumnailImage.recycle();
        }

        //删除之前的cache文件
        try {
            // The old cache images are deleted only after the new ones are written; when
            // transVideo runs again this replaces the earlier frames. Errors are swallowed so that
            // the new paths below are still set.
            if (imageFile != null) {
                File imageCacheFile = new File(imageFile.getLocalPath());
                imageCacheFile.delete();
            }
            if (thumbnailImageFile != null) {
                File thumbnailImageCacheFile = new File(thumbnailImageFile.getLocalPath());
                thumbnailImageCacheFile.delete();
            }
        }catch (Exception e) {}

        //设置新的cache文件路径
        imageFile = new LVIMFileContent(imageFileName, context);
        thumbnailImageFile = new LVIMFileContent(thumbnailImageFileName, context);
    }

    /**
     * 发送单聊视频消息
     * @param toId
     * @param msgType
     * @param videoPath 视频文件路径/sdcard/abc.mp4
     * @param msgContent
     * @param pushContent
     * @return
     */
    public static LVIMVideoMessage buildVideoPrivateRequest(String toId, String msgType, String videoPath, String msgContent, LVPushContent pushContent) {
        LVIMVideoMessage msg = new LVIMVideoMessage();
        // On any failure (bad path, no duration, no first frame, or a nonzero result from
        // buildMessageRequest) the builder returns null. extend3 is filled only after the
        // request has been built.
        if (msg.checkVideoParamas(videoPath) != 0) {
            return null;
        }
        // Private messages use file context 3 for both the parsed video and the generated images.
        msg.parseVideoPath(videoPath, 3);
        msg.genImages(LVIMSDK.sharedInstance().getUserID(), toId, 3);
        // Both null checks catch failures that parseVideoPath and genImages report only by leaving
        // their fields unset.
        if (msg.videoFile == null || msg.imageFile == null) {
            return null;
        }
        if (msg.duration <= 0) {
            return null;
        }
        // A result of 0 from buildMessageRequest counts as success; any other value discards the
        // message.
        int res = msg.buildMessageRequest(17, 3, toId, msgType, msgContent, pushContent);
        if (res == 0) {
            msg.updateMediaData();
            return msg;
        }
        return null;
    }

    /**
     * 发送群聊视频消息
     * @param toId
     * @param msgType
     * @param videoPath 视频文件路径/sdcard/abc.mp4
     * @param msgContent
     * @param pushContent
     * @return
     */
    public static LVIMVideoMessage buildVideoGroupRequest(String toId, String msgType, String videoPath, String msgContent, LVPushContent pushContent) {
        // Follows the same steps as the private builder, but uses file context 7 throughout.
        LVIMVideoMessage msg = new LVIMVideoMessage();
        if (msg.checkVideoParamas(videoPath) != 0) {
            return null;
        }
        msg.parseVideoPath(videoPath, 7);
        msg.genImages(LVIMSDK.sharedInstance().getUserID(), toId, 7);
        if (msg.videoFile == null || msg.imageFile == null) {
            return null;
        }
        if (msg.duration <= 0) {
            return null;
        }
        // Command 15 is used here, with file context 7.
        int res = msg.buildMessageRequest(15, 3, toId, msgType, msgContent, pushContent);
        if (res == 0) {
            msg.updateMediaData();
            return msg;
        }
        return null;
    }

    /**
     * 返回视频文件，上传下载场景用
     * @return
     */
    public LVIMFileContent getVideoFile() {
        return videoFile;
    }
    public IMSize getVideoSize() {
        return videoSize;
    }
    /**
     * 返回视频长度
     * @return
     */
    public long getDuration() {
        return duration;
    }
    //返回图片文件
    public LVIMFileContent getImageFile() {
        return imageFile;
    }
    public IMSize getImageSize() {
        return imageSize;
    }
    //返回缩略图文件
    public LVIMFileContent getThumbnailImageFile() {
        return thumbnailImageFile;
    }
    public IMSize getThumbnailImageSize() {
        return thumbnailImageSize;
    }

    /**
     * 传入消息，转换成视频消息
     * @param mediaMessage
     * @return
     */
    @Override
    public IMMsg parseMediaMessage(IMMsg mediaMessage) {
        // The parent parse must succeed first; a null from it ends the conversion before extend3
        // is read.
        if (super.parseMediaMessage(mediaMessage) == null) {
            return null;
        }
        if (mediaMessage.extend3 == null) {
            return null;
        }
        try {
            // A missing key, a wrong value type or bad JSON throws here or below, and the catch at
            // the end turns it into a null result.
            String jsonString = new String(mediaMessage.extend3, "UTF-8");
            JSONObject jsonObject = new JSONObject(jsonString);
            if (!jsonObject.getString("lvim_type").equals("LVIMVideoMessage")) {
                return null;
            }
            JSONObject sizeObject = jsonObject.getJSONObject("size");
            JSONObject sizeThObject = jsonObject.getJSONObject("sizeT");
            JSONObject sizeVObject = jsonObject.getJSONObject("sizeV");
            imageSize = new IMSize(sizeObject.getInt("w"), sizeObject.getInt("h"));
            thumbnailImageSize = new IMSize(sizeThObject.getInt("w"), sizeThObject.getInt("h"));
            videoSize = new IMSize(sizeVObject.getInt("w"), sizeVObject.getInt("h"));
            duration = jsonObject.getLong("duration");
            // Maps cmdType to the same file context the builders use: 15 gives 7, 17 gives 3, and
            // any other value gives 0.
            int context = (cmdType == 15) ? 7 : ((cmdType == 17) ? 3 : 0);
            // Each file is stored either as an object holding "key" and "pathExtension", or as a
            // local path under "tempPath", "tempPathV" or "tempPathT". This mirrors what
            // updateMediaData writes.
            if (jsonObject.has("imageFile")) {
                JSONObject fileObject = jsonObject.getJSONObject("imageFile");
                imageFile = new LVIMFileContent(fileObject.getString("key"), context, fileObject.getString("pathExtension"));
            }else {
                String tempPath = jsonObject.getString("tempPath");
                imageFile = new LVIMFileContent(tempPath, context);
            }
            if (jsonObject.has("videoFile")) {
                JSONObject fileObject = jsonObject.getJSONObject("videoFile");
                videoFile = new LVIMFileContent(fileObject.getString("key"), context, fileObject.getString("pathExtension"));
            }else {
                String tempPath = jsonObject.getString("tempPathV");
                videoFile = new LVIMFileContent(tempPath, context);
            }
            if (jsonObject.has("thumbnailImageFile")) {
                JSONObject fileObject = jsonObject.getJSONObject("thumbnailImageFile");
                thumbnailImageFile = new LVIMFileContent(fileObject.getString("key"), context, fileObject.getString("pathExtension"));
            }else {
                String tempPath = jsonObject.getString("tempPathT");
                thumbnailImageFile = new LVIMFileContent(tempPath, context);
            }
            return this;
        }catch (Exception e){}
        return null;
    }

    /**
     * 将媒体数据写入 extend3
     */
    public void updateMediaData() {
        // Requires all three sizes and all three files to be set; if any is null, the exception is
        // swallowed and extend3 keeps its previous bytes.
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject size = new JSONObject();
            size.put("w", imageSize.getWidth());
            size.put("h", imageSize.getHeight());
            jsonObject.put("size", size);
            JSONObject sizeTh = new JSONObject();
            sizeTh.put("w", thumbnailImageSize.getWidth());
            sizeTh.put("h", thumbnailImageSize.getHeight());
            jsonObject.put("sizeT", sizeTh);
            JSONObject sizeV = new JSONObject();
            sizeV.put("w", videoSize.getWidth());
            sizeV.put("h", videoSize.getHeight());
            jsonObject.put("sizeV", sizeV);
            jsonObject.put("lvim_type", "LVIMVideoMessage");
            jsonObject.put("duration", duration);
            // A file that already has a key is written as its JSON object; otherwise only its
            // local path is written, so it can be found again before upload.
            if (imageFile.getKey() != null) {
                jsonObject.put("imageFile", imageFile.jsonObject());
            }else {
                jsonObject.put("tempPath", imageFile.getLocalPath());
            }
            if (thumbnailImageFile.getKey() != null) {
                jsonObject.put("thumbnailImageFile", thumbnailImageFile.jsonObject());
            }else {
                jsonObject.put("tempPathT", thumbnailImageFile.getLocalPath());
            }
            if (videoFile.getKey() != null) {
                jsonObject.put("videoFile", videoFile.jsonObject());
            }else {
                jsonObject.put("tempPathV", videoFile.getLocalPath());
            }
            // Encoded as UTF-8, which matches the decoding in parseMediaMessage.
            this.extend3 = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
        }catch (Exception e) {}
    }

    /**
     * 下载缩略图文件
     * @param listener
     */
    public void downloadThumbnailImage(IMBridger.IMDownloadLintener listener) {
        // Reports -1 when there is no thumbnail; the wrapper passes the download result on only
        // when a listener was given.
        if (thumbnailImageFile != null) {
            thumbnailImageFile.downloadFile(new IMBridger.IMDownloadLintener() {
                @Override
                public void onComplete(int error) {
                    if (listener != null) {
                        listener.onComplete(error);
                    }
                }
            });
        }else {
            if (listener != null) {
                listener.onComplete(-1);
            }
        }
    }

    /**
     * 下载图片文件
     * @param listener
     */
    public void downloadImage(IMBridger.IMDownloadLintener listener) {
        // Same pattern as downloadThumbnailImage, but for the full first-frame image.
        if (imageFile != null) {
            imageFile.downloadFile(new IMBridger.IMDownloadLintener() {
                @Override
                public void onComplete(int error) {
                    if (listener != null) {
                        listener.onComplete(error);
                    }
                }
            });
        }else {
            if (listener != null) {
                listener.onComplete(-1);
            }
        }
    }

    /**
     * 下载视频文件
     * @param listener
     */
    public void downloadVideo(IMBridger.IMDownloadLintener listener) {
        if (videoFile != null) {
            // Unlike the image downloads, the caller's listener is passed straight to downloadFile
            // without a wrapper.
            videoFile.downloadFile(listener);
        }else {
            if (listener != null) {
                listener.onComplete(-1);
            }
        }
    }

    /**
     * 上传文件，回调上传结果和上传进度
     * @param uploadLintener
     */
    @Override
    public void uploadFiles(IMBridger.IMUploadLintener uploadLintener) {
        // Fails with -1 when either image is missing. videoFile is not checked here, and is
        // dereferenced on the next check.
        if(imageFile == null ||
                thumbnailImageFile == null) {//必须要包含图片和视频封面文件
            if (uploadLintener != null) {
                uploadLintener.onComplete(-1);
            }
            return;
        }
        // A video whose extension is not "mp4" ends the call without invoking the listener or
        // changing the send state.
        if(!videoFile.getPathExtension().equals("mp4")) {//仅上传mp4文件
            return;
        }
        super.uploadFiles(uploadLintener);
        // The sending state is set and stored before any transfer starts, so the stored copy
        // reflects that an upload is in progress.
        send_state = IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SENDING;
        if (this.isNeedSaveToDB()) {
            LVIMSDK.sharedInstance().getMsgManager().updateMediaMessage(this.tableDBType(), this);
        }

        //根据会话类型确定上传类别
        int context = (cmdType == 17) ? 2 : ((cmdType == 15) ? 3 : 0);
        ArrayList<LVIMFileContent> filesToUpload = new ArrayList<>();
        String oldImagePath = null;
        String oldThumbnailImagePath = null;
        // Only files without a key are uploaded. For the two images, the local path is recorded
        // first so their cache copies can be removed if the upload changes that path.
        if (videoFile.getKey() == null) {
            filesToUpload.add(videoFile);
        }
        if (imageFile.getKey() == null) {
            filesToUpload.add(imageFile);
            oldImagePath = imageFile.getLocalPath();
        }
        if (thumbnailImageFile.getKey() == null) {
            filesToUpload.add(thumbnailImageFile);
            oldThumbnailImagePath = thumbnailImageFile.getLocalPath();
        }
        // When all three files already have keys there is nothing to send, and the listener
        // receives -1.
        if (filesToUpload.size() == 0) {
            if (uploadLintener != null) {
                uploadLintener.onComplete(-1);
            }
            return;
        }
        // Final copies are made so the anonymous listener below can read the recorded paths.
        final String oldImage = oldImagePath;
        final String oldThumbnailImage = oldThumbnailImagePath;
        LVIMFileContent.uploadFileWithContents(filesToUpload, new IMBridger.IMUploadLintener() {
            @Override
            public void onProgress(double progress) {
                if (uploadLintener != null) {
                    uploadLintener.onProgress(progress);
                }
            }
            @Override
            public void onComplete(int error) {
                // A nonzero error marks the media as failed. On success, an old cache file is
                // deleted only when the file's local path now differs from the recorded one.
                if (error != 0) {
                    send_state = IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_MEDIA_FAILED;
                }else {
                    if (oldImage != null && !imageFile.getLocalPath().equals(oldImage)) {//删除本地文件
                        File imageCacheFile = new File(oldImage);
                        imageCacheFile.delete();
                    }
                    if (oldThumbnailImage != null && !thumbnailImageFile.getLocalPath().equals(oldThumbnailImage)) {//删除本地文件
                        File thumnailImageCacheFile = new File(oldThumbnailImage);
                        thumnailImageCacheFile.delete();
                    }
                }
                // The message is serialized and stored whatever the outcome, so any keys obtained
                // from the upload are saved into extend3.
                LVIMVideoMessage.this.updateMediaData();
                if (LVIMVideoMessage.this.isNeedSaveToDB()) {
                    LVIMSDK.sharedInstance().getMsgManager().updateMediaMessage(LVIMVideoMessage.this.tableDBType(), LVIMVideoMessage.this);
                }
                if (uploadLintener != null) {
                    uploadLintener.onComplete(error);
                }
            }
        }, context);
    }

    /**
     * 视频压缩
     * 回调视频压缩结果
     * @param listener
     */
    public void transVideo(IMBridger.IMTransVideoLintener listener) {
        // With no video file, this returns without calling the listener.
        if (videoFile == null) {
            return;
        }
        LVIMFileUtils.transVideoWithPath(videoFile.getLocalPath(), new IMBridger.IMTransVideoLintener() {
            @Override
            public void onComplete(int error, String path) {
                if (error == 0) {
                    // Uses the same cmdType-to-context mapping as parseMediaMessage, so the
                    // compressed file gets the message's original file context.
                    int context = (cmdType == 15) ? 7 : ((cmdType == 17) ? 3 : 0);
                    checkVideoParamas(path);
                    // The compressed path replaces the video fields, and genImages regenerates the
                    // frame and thumbnail, removing the previous cache images, before extend3 is
                    // rewritten and the message stored.
                    parseVideoPath(path, context);
                    genImages(fromID, toID, context);
                    LVIMVideoMessage.this.updateMediaData();
                    if (LVIMVideoMessage.this.isNeedSaveToDB()) {
                        LVIMSDK.sharedInstance().getMsgManager().updateMediaMessage(LVIMVideoMessage.this.tableDBType(), LVIMVideoMessage.this);
                    }
                }else {
                    // When compression fails, the encode-failed state is saved into extend3 and
                    // the database, and the current files are kept.
                    send_state = IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_ENCODE_MEDIA_FAILED;
                    LVIMVideoMessage.this.updateMediaData();
                    if (LVIMVideoMessage.this.isNeedSaveToDB()) {
                        LVIMSDK.sharedInstance().getMsgManager().updateMediaMessage(LVIMVideoMessage.this.tableDBType(), LVIMVideoMessage.this);
                    }
                }
                // The listener receives the error code and the path in both the success and the
                // failure case.
                if (listener != null) {
                    listener.onComplete(error, path);
                }
            }
        });
    }
}
