/*
 * Writes a ZIP archive to a file on disk, one entry per source file. open builds the chain
 * FileOutputStream → BufferedOutputStream → ZipOutputStream held in the three public fields.
 * addFile and addPath then append entries through the shared mZOS, and close finishes the archive
 * and releases the streams. invalid() reports whether any of the three streams is missing; addFile
 * and remove check it before doing anything. Methods return 0 on success or a negative code,
 * printing caught exceptions instead of throwing them, and remove closes and deletes the archive
 * named at open.
 */
package com.im.imlogic;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class IMZFile {

    /**
     * The three streams form one chain. open sets all of them, close nulls them, and a null in any
     * of them makes invalid() report true.
     */
    public FileOutputStream    mFOS;
    public BufferedOutputStream mBOS;
    public ZipOutputStream     mZOS;
    /**
     * Path given to the last successful open. remove deletes this file, and the value is not
     * cleared by close.
     */
    private String              mZFName;


    /**
     * Copies bi into the current zip entry in 16 KiB chunks until read returns -1. Returns 0 on
     * success, -10..-12 when reading fails and -20..-22 when writing to mZOS fails. The last digit
     * tells the caught type: IOException, another Exception, or another Throwable. It neither
     * closes bi nor closes the entry, leaving both to the caller.
     */
    private int addFileBuffer(BufferedInputStream bi){
        int result = 0;

        byte[] buffer = new byte[1024 * 16];
        int length = 0;
        while (true){
            try {
                length = bi.read(buffer);
            } catch (IOException e) {
                e.printStackTrace();
                result = -10;
                break;
            } catch (Exception e){
                e.printStackTrace();
                result = -11;
                break;
            } catch (Throwable e){
                e.printStackTrace();
                result = -12;
                break;
            }

            // -1 marks end of stream; a read that returns 0 bytes just loops again.
            if (-1 == length){
                break;
            }

            try {
                mZOS.write(buffer, 0, length);
            } catch (IOException e) {
                e.printStackTrace();
                result = -20;
                break;
            } catch (Exception e){
                e.printStackTrace();
                result = -21;
                break;
            } catch (Throwable e){
                e.printStackTrace();
                result = -22;
                break;
            }
        }

        return result;
    }



    public boolean invalid(){
        if (null == this.mFOS){
            return true;
        }
        if (null == this.mBOS){
            return true;
        }
        if (null == this.mZOS){
            return true;
        }

        return false;
    }



    /**
     * Creates the archive file. Returns -1 for a null or empty name and -2 if this object already
     * holds streams. An existing file gives -10 when overwrite is false and -11 when it cannot be
     * deleted. -10 also means the streams could not be created.
     */
    public int open(String zfname, boolean overwrite){
        int result = 0;

        if (null == zfname){
            result = -1;
            return result;
        }
        if (zfname.isEmpty()){
            result = -1;
            return result;
        }

        // already open
        if (false == invalid()){
            result = -2;
            return result;
        }

        File file = new File(zfname);
        // With overwrite false an existing file is left untouched; with true it is deleted first,
        // so the new archive starts empty.
        if (true == file.exists()){
            if (true == overwrite){
                if (false == file.delete()){
                    result = -11;
                    return result;
                }
            } else {
                result = -10;
                return result;
            }
        }

        // Exceptions are only printed here; the null checks below turn a failed construction into
        // -10.
        try {
            mFOS = new FileOutputStream(zfname);
            mBOS = new BufferedOutputStream(mFOS);
            mZOS = new ZipOutputStream(mBOS);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        } catch (Throwable e){
            e.printStackTrace();
        }

        if (null == mFOS){
            result = -10;
            return result;
        }
        if (null == mBOS){
            result = -10;
            return result;
        }
        if (null == mZOS){
            result = -10;
            return result;
        }

        // Recorded only after all three streams exist.
        this.mZFName = zfname;
        return result;
    }



    /**
     * Closes the chain from the outermost stream inward, so the ZipOutputStream writes its central
     * directory through the buffer before the file itself is closed. Each field is nulled after
     * its close attempt even if that attempt failed, which lets open be called again. A second
     * call does nothing because the fields are already null.
     */
    public void close(){

        if (null != this.mZOS){
            try {
                this.mZOS.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            } catch (Throwable e){
                e.printStackTrace();
            }
            this.mZOS = null;
        }


        if (null != this.mBOS){
            try {
                mBOS.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            } catch (Throwable e){
                e.printStackTrace();
            }
            this.mBOS = null;
        }


        if (null != this.mFOS){
            try {
                this.mFOS.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            } catch (Throwable e){
                e.printStackTrace();
            }
            this.mFOS = null;
        }

    }



    /**
     * Does nothing unless an archive is open. It closes the streams before deleting, so the file
     * handle is released first, then deletes the file named at open and ignores the result of
     * delete.
     */
    public void remove(){

        if (true == invalid()){
            return;
        }

        close();

        File file = new File(this.mZFName);

        if (false == file.exists()){
            return;
        }

        file.delete();
    }



    /**
     * Adds one file as an entry named zipPath; when zipPath is null or empty, the name is the last
     * '/'-separated part of filePath, e.g. "/sdcard/logs/a.txt" gives "a.txt". Returns -1 for a
     * null or empty filePath and -2 if no archive is open. Returns -3 or -4 when no name can be
     * derived, e.g. filePath "/" splits into no parts. Returns -10 or -11 when the source cannot
     * be opened, -20 when the entry cannot be started and -21 when copying fails.
     */
    public int addFile(String filePath, String zipPath){

        int result = 0;
        boolean putEntry = false;
        boolean addFileBuffer = false;

        if (null == filePath){
            result = -1;
            return result;
        }

        if (true == filePath.isEmpty()){
            result = -1;
            return result;
        }

        if (true == invalid()){
            result = -2;
            return result;
        }

        // default entry name is the file name
        if (null == zipPath || true == zipPath.isEmpty()){
            String[] parts = filePath.split("/");
            if (null == parts){
                result = -3;
                return result;
            }
            if (parts.length <= 0){
                result = -3;
                return result;
            }

            zipPath = parts[parts.length - 1];
            if (null == zipPath){
                result = -4;
                return result;
            }
            if (zipPath.isEmpty()){
                result = -4;
                return result;
            }
        }

        FileInputStream     fi = null;
        BufferedInputStream bi = null;

        try {
            fi = new FileInputStream(filePath);
            bi = new BufferedInputStream(fi);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        } catch (Throwable e){
            e.printStackTrace();
        }

        if (null == fi){
            result = -10;
            return result;
        }

        if (null == bi){
            try {
                fi.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            } catch (Throwable e){
                e.printStackTrace();
            }
            result = -11;
            return result;
        }

        // putNextEntry also closes any entry left open by the previous call, so no explicit
        // closeEntry is needed. A name already used in this archive makes it throw, which ends as
        // -20.
        ZipEntry ze = new ZipEntry(zipPath);
        try {
            mZOS.putNextEntry(ze);
            putEntry = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        } catch (Throwable e){
            e.printStackTrace();
        }

        // Data is copied only when the entry was started. Either way, the input streams are closed
        // below before any error code is returned.
        if (true == putEntry){
            int err = addFileBuffer(bi);
            if (0 == err){
                addFileBuffer = true;
            }
        }

        try {
            bi.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        } catch (Throwable e){
            e.printStackTrace();
        }

        try {
            fi.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        } catch (Throwable e){
            e.printStackTrace();
        }

        if (false == putEntry){
            result = -20;
            return result;
        }

        if (false == addFileBuffer){
            result = -21;
            return result;
        }

        return result;
    }



    /**
     * Adds the regular files of the directory basePath + path under the archive folder zipPath. It
     * recurses into subdirectories while depth > 0, decrementing depth per level, so depth 0 adds
     * only the directory's own files. Returns -1 for a null or empty basePath, -10 if the
     * directory is missing and -11 if it cannot be listed or is empty. A failing subdirectory
     * gives -20 and a failing file -21. It stops at the first failure, keeping the entries already
     * written.
     */
    public int addPath(String basePath, String path, String zipPath, int depth){

        if (null == basePath){
            return -1;
        }

        if (basePath.length() <= 0){
            return -1;
        }

        // path is normalised to end with '/', e.g. "logs" becomes "logs/", so child names can be
        // appended directly.
        if (null == path){
            path = "/";
        } else if (true == path.isEmpty()){
            path = "/";
        } else {
            String endWithSlash = path.substring(path.length() - 1);
            if (false == endWithSlash.contentEquals("/")){
                path = path + "/";
            }
        }

        File file = new File(basePath + path);

        if (false == file.exists()) {
            return -10;
        }

        File[] files = file.listFiles();
        if (null == files){
            return -11;
        }
        if (files.length <= 0){
            return -11;
        }

        // zipPath also gets a trailing '/', e.g. "out" becomes "out/", and a file a.txt is then
        // stored as "out/a.txt". A null or empty zipPath becomes "/", so those entry names start
        // with '/'.
        if (null == zipPath){
            zipPath = "/";
        } else if (true == zipPath.isEmpty()){
            zipPath = "/";
        } else {
            byte[] arr = null;
            try {
                arr = zipPath.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (null == arr){
                zipPath = zipPath + "/";
            } else if (arr.length <= 0){
                zipPath = zipPath + "/";
            } else if ('/' != arr[arr.length - 1]) {
                zipPath = zipPath + "/";
            }
        }

        // Children that are neither directories nor regular files are skipped. An empty
        // subdirectory reached while depth > 0 returns -11, which makes this call return -20.
        for (int index = 0; index < files.length; index++){
            File child = files[index];

            if (true == child.isDirectory()){
                if (depth > 0){
                    int err = addPath(basePath, path + child.getName(), zipPath + child.getName(), depth - 1);
                    if (0 != err){
                        return -20;
                    }
                }
            } else if (true == child.isFile()){
                int err = addFile(basePath + "/" + path + child.getName(), zipPath + child.getName());
                if (0 != err){
                    return -21;
                }
            }
        }

        return 0;
    }

}
