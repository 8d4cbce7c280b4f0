/*
 * Upload answer model; UploadFileTask posts the file to data.ful.
 */
package com.im.imlogic.uploader;

public class IMUploadTokenModel {
    public IMUploadTokenDataModel data;

    public static class IMUploadTokenDataModel {
        /** The file's upload URL. */
        public String ful;
    }
}
