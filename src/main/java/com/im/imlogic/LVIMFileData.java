/*
 * Holds one entry of a file-URL reply: the upload URL, the download URL, its expiry text and the
 * file key. UploadUrlsListener matches entries by the upload URL's extension and reads the key.
 * DownloadUrlsListener reads only the download URL.
 */
package com.im.imlogic;

public class LVIMFileData {
    private String fileupurl;
    private String filedownloadurl;
    private String fdlexpire;
    private String filekey;

    public String getFileupurl() {
        return fileupurl;
    }

    public void setFileupurl(String fileupurl) {
        this.fileupurl = fileupurl;
    }

    public String getFiledownloadurl() {
        return filedownloadurl;
    }

    public void setFiledownloadurl(String filedownloadurl) {
        this.filedownloadurl = filedownloadurl;
    }

    public String getFdlexpire() {
        return fdlexpire;
    }

    public void setFdlexpire(String fdlexpire) {
        this.fdlexpire = fdlexpire;
    }

    public String getFilekey() {
        return filekey;
    }

    public void setFilekey(String filekey) {
        this.filekey = filekey;
    }

}
