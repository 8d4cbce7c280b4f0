/*
 * Audio chat message whose media description travels as a UTF-8 JSON blob in extend3. The static
 * builders measure the file's duration and load its bytes, then let the parent fill the request.
 * Received messages are rebuilt from that JSON by parseMediaMessage. uploadFiles and downloadAudio
 * move the file through LVIMFileContent and, on completion, refresh extend3 or audioData before
 * calling the caller's listener.
 */
package com.im.imlogic;

import com.im.imcore.IMBridger;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class LVIMAudioMessage extends LVIMMediaMessage {
    /**
     * Raw file bytes, loaded from the local file when the message is built and again after a
     * successful download.
     */
    private byte[] audioData;
    private LVIMFileContent audioFile;
    private long duration;

    /**
     * Writes duration, the type tag that parseMediaMessage checks for, and either the file's JSON
     * (once it has a key) or its local path. Any exception, including one from a null audioFile,
     * is swallowed and leaves extend3 unchanged.
     */
    private void updateMediaData() {
        JSONObject micObj = new JSONObject();
        try {
            micObj.put("duration", duration);
            micObj.put("lvim_type", "LVIMAudioMessage");
            if (audioFile.getKey() != null) {
                micObj.put("file", audioFile.jsonObject());
            } else {
                micObj.put("tempPath", audioFile.getLocalPath());
            }
            this.extend3 = micObj.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {}

    }

    /**
     * A "wav" extension is measured with getWavLength, anything else with getVideoLength. When the
     * duration is not positive, audioData and audioFile stay unset, which genAudio reports as
     * failure.
     */
    private void parseAudioPath(String audioPath, int mediaType) {
        LVIMFileContent lvMediaFileDto = new LVIMFileContent(audioPath, mediaType);
        if (lvMediaFileDto.getPathExtension() != null && lvMediaFileDto.getPathExtension().equals("wav")) {
            this.duration = LVIMFileUtils.getWavLength(audioPath);
        } else {
            try {
                this.duration = LVIMFileUtils.getVideoLength(audioPath);
            } catch (Exception e2) {}
        }
        if (this.duration <= 0) {
            return;
        }
        this.audioData = LVIMFileUtils.loadFileData(audioPath);
        this.audioFile = lvMediaFileDto;
    }

    /**
     * Returns 0 when the file was accepted and 1 otherwise.
     */
    private int genAudio(String audioPath, int mediaType) {
        parseAudioPath(audioPath, mediaType);
        int ret = 0;
        if (this.audioFile == null) {
            ret = 1;
        } else if (this.duration <= 0) {
            ret = 1;
        }
        return ret;
    }

    /**
     * Returns null when the audio cannot be measured or the parent's request build fails. extend3
     * is written only after a successful build. This builder passes 17 to buildMessageRequest.
     */
    public static LVIMAudioMessage buildAudioPrivateRequest(String toID, String msgType, String audioPath, String msgContent, LVPushContent pushContent) {
        LVIMAudioMessage message = new LVIMAudioMessage();
        if (message.genAudio(audioPath, 2) != 0) {
            return null;
        }
        if (message.buildMessageRequest(17, 2, toID, msgType, msgContent, pushContent) == 0) {
            message.updateMediaData();
            return message;
        }
        return null;
    }

    /**
     * Same as the private builder, except that it passes 15 to buildMessageRequest.
     */
    public static LVIMAudioMessage buildAudioGroupRequest(String toID, String msgType, String audioPath, String msgContent, LVPushContent pushContent) {
        LVIMAudioMessage message = new LVIMAudioMessage();
        if (message.genAudio(audioPath, 2) != 0) {
            return null;
        }
        if (message.buildMessageRequest(15, 2, toID, msgType, msgContent, pushContent) == 0) {
            message.updateMediaData();
            return message;
        }
        return null;
    }

    public LVIMFileContent getAudioFile() {
        return this.audioFile;
    }

    public byte[] getAudioData() {
        return this.audioData;
    }

    public long getDuration() {
        return this.duration;
    }

    /**
     * Succeeds only if the parent parse succeeds, extend3 is present and its lvim_type matches. A
     * missing key or malformed JSON is swallowed and yields null. On success it returns this
     * object, not the argument.
     */
    @Override
    public IMMsg parseMediaMessage(IMMsg message) {
        if (super.parseMediaMessage(message) != null) {
            if (message.extend3 == null) {
                return null;
            }
            try {
                JSONObject ljsonObject = new JSONObject(new String(message.extend3, StandardCharsets.UTF_8.displayName()));
                if (ljsonObject.getString("lvim_type").equals("LVIMAudioMessage")) {
                    int mediaType = 0;
                    this.duration = ljsonObject.getLong("duration");
                    // cmdType 17 maps to media type 2 and 15 to 6; any other value leaves 0.
                    if (this.cmdType == 17) {
                        mediaType = 2;
                    } else if (this.cmdType == 15) {
                        mediaType = 6;
                    }
                    // A "file" object means the file is rebuilt from its key and extension.
                    // Otherwise only the stored local path is available.
                    if (ljsonObject.has("file")) {
                        JSONObject s = ljsonObject.getJSONObject("file");
                        this.audioFile = new LVIMFileContent(s.getString("key"), mediaType, s.getString("pathExtension"));
                    } else {
                        this.audioFile = new LVIMFileContent(ljsonObject.getString("tempPath"), mediaType);
                    }

                    return this;
                }
            } catch (Exception e2) {}
        }
        return null;
    }

    /**
     * Calls the listener with -1 when there is no file. audioData is reloaded from the local path
     * only on error code 0, and the listener gets the original code either way.
     */
    public void downloadAudio(IMBridger.IMDownloadLintener downloadListener) {
        if (this.audioFile == null) {
            if (downloadListener!=null) {
                downloadListener.onComplete(-1);
            }
            return;
        }

        this.audioFile.downloadFile(new IMBridger.IMDownloadLintener() {
            @Override
            public void onComplete(int errorcode) {
                if (errorcode == 0) {
                    audioData = LVIMFileUtils.loadFileData(audioFile.getLocalPath());
                }
                if (downloadListener!=null) {
                    downloadListener.onComplete(errorcode);
                }
            }
        });
    }

    /**
     * Marks the message as sending and saves it before the upload starts, so the stored copy shows
     * that state during the transfer. On completion, a nonzero code marks it MEDIA_FAILED. extend3
     * is rebuilt from the file's current state and the record is saved again, then the caller's
     * listener runs. Progress is forwarded unchanged.
     */
    @Override
    public void uploadFiles(IMBridger.IMUploadLintener uploadLinstener) {
        if (this.audioFile == null) {
            if (uploadLinstener!=null) {
                uploadLinstener.onComplete(-1);
            }
            return;
        }
        super.uploadFiles(uploadLinstener);
        this.send_state = IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SENDING;
        if (isNeedSaveToDB()) {
            LVIMSDK.sharedInstance().getMsgManager().updateMediaMessage(this.tableDBType(), this);
        }

        this.audioFile.uploadFileWithProgress(new IMBridger.IMUploadLintener() {
            @Override
            public void onComplete(int errorcode) {
                if (errorcode != 0) {
                    send_state = LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_MEDIA_FAILED;
                }
                updateMediaData();
                if (isNeedSaveToDB()) {
                    LVIMSDK.sharedInstance().getMsgManager().updateMediaMessage(tableDBType(), LVIMAudioMessage.this);
                }
                if (uploadLinstener!=null) {
                    uploadLinstener.onComplete(errorcode);
                }
            }

            @Override
            public void onProgress(double progres) {
                if (uploadLinstener!=null) {
                    uploadLinstener.onProgress(progres);
                }
            }
        });

    }

}
