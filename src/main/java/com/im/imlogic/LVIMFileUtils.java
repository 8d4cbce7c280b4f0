/*
 * Media and file helpers for the IM layer: cache paths from the IMBaseHelper singleton, file sizes
 * and raw reads, WAV and video durations, bitmap decoding and resizing, JPEG/PNG saving, stream
 * copying and background video transcoding. Image scaling goes from readBitMap, which downsamples
 * huge images, through scaleSize or a fixed height, into a new ARGB_8888 bitmap drawn on a Canvas,
 * after which the decoded source is recycled. transVideoWithPath builds a timestamped cache
 * destination and hands source and destination to TransVideoTask, which resamples with
 * VideoResampler off the UI thread and reports to an IMTransVideoLintener. The outer class keeps
 * no state of its own.
 */
package com.im.imlogic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

import com.im.imcore.IMBridger;
import com.im.imhttp.IMHttpHelper;
import com.im.imlogic.utils.commonvideolibrary.SamplerClip;
import com.im.imlogic.utils.commonvideolibrary.VideoResampler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LVIMFileUtils {

    /**
     * AsyncTask taking two Uris, source then destination, and yielding the destination on success
     * or null on failure.
     */
    public static class TransVideoTask extends AsyncTask<Uri, Void, Uri> {
        /**
         * Assigned before execute; when null the task still transcodes but reports nothing.
         */
        public IMBridger.IMTransVideoLintener mLintener = null;

        @Override
        protected void onPostExecute(Uri uri) {
            // Reports code 0 with the destination path returned by doInBackground; a failure has
            // already been reported and returns null.
            if (null != this.mLintener && null != uri) {
                this.mLintener.onComplete(0, uri.getPath());
            }
        }

        /**
         * Fewer than two params returns null with no callback. Example: a 1920x1080 source gives
         * sizing 960/1080 ≈ 0.889 and output 1706x960, while 640x480 has sizing 2 and keeps its
         * size. A height of exactly 960 takes the else branch and still keeps its own width by
         * 960.
         */
        protected Uri doInBackground(Uri... params) {
            if (params.length < 2) { return null; }
            Uri _src = params[0];
            Uri _dst = params[1];

            VideoResampler _resampler = new VideoResampler();
            _resampler.addSamplerClip(new SamplerClip(_src));
            _resampler.setOutput(_dst);

            IMSize _videoSize = LVIMFileUtils.videoSize(_src.getPath());

            // limit the output height to 960, keeping the aspect ratio
            double _sizing = 960.0 / (_videoSize.getHeight() * 1.0);

            IMSize _imSize = null;
            if (_sizing > 1) {
                _imSize = _videoSize;
            }
            else {
                _imSize = new IMSize((int) (_videoSize.getWidth() * _sizing), 960);
            }

            _resampler.setOutputResolution(_imSize.getWidth(), _imSize.getHeight());
            try {
                _resampler.start();
            }
            catch (Throwable e) {
                // Any Throwable is reported as code -1 with a null path; this callback runs on the
                // background thread, not in onPostExecute.
                e.printStackTrace();
                if (null != this.mLintener) {
                    this.mLintener.onComplete(-1, null);
                }
                return null;
            }

            return _dst;
        }
    }

    public static String getLogPath() {
        return IMBaseHelper.getInstance().getLogPath();
    }

    public static String getCacheDataBasePath() {
        return IMBaseHelper.getInstance().getCacheDataBasePath();
    }

    public static String getCacheMediaFileName(boolean isLocal, int type, String uid, String to, String suffix) {
        return IMBaseHelper.getInstance().getCacheMediaFileName(isLocal, type, uid, to, suffix);
    }

    /**
     * Maps a file content to <cachePath>/local/<MD5 of key>.<extension>, so equal key and
     * extension give the same path. A null content, null or empty key, null extension or empty
     * hash returns null.
     */
    public static String localPathWithFileContent(LVIMFileContent fileContent) {
        if (null == fileContent || null == fileContent.getKey() || 0 == fileContent.getKey().length()) { return null; }
        if (null == fileContent.getPathExtension()) { return null; }
        String key = IMHttpHelper.getStringMD5(fileContent.getKey());
        if (null == key || 0 == key.length()) { return null; }
        String _folder = IMBaseHelper.getInstance().getCachePath() + "/local/";
        File file = new File(_folder);
        if (false == file.exists()) {
            // mkdir creates only the last folder level and its result is not checked.
            file.mkdir();
        }
        return _folder + key + "." + fileContent.getPathExtension();
    }

    /**
     * Returns the count from available() on a fresh stream, or 0 when opening or reading fails. A
     * missing file is created empty as a side effect and 0 is returned.
     */
    public static long getFileSize(String filePath) {
        long _fileMax = 0;
        File _file = new File(filePath);
        if (true == _file.exists()) {
            try (InputStream fis = new FileInputStream(_file)) {
                _fileMax = fis.available();

            }
            catch (Exception e) {
            }
        }
        else {
            try{
                _file.createNewFile();
            }
            catch (Exception e){
            }
        }

        return _fileMax;
    }

    /**
     * The duration metadata is in milliseconds; the retriever is released before the string is
     * parsed.
     */
    public static long getVideoLength(String url) {
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        retr.setDataSource(url);
        String _durationText = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        release(retr);
        return Long.valueOf(_durationText);
    }

    /**
     * Wraps end - start + 1 bytes from start and reads them as a little-endian int, so callers
     * pass a four-byte span such as 28 to 31.
     */
    private static int byteArrayToInt(byte[] bytes, int start, int end) {
        ByteBuffer bb = ByteBuffer.wrap(bytes, start, end - start + 1) ;
        bb.order(ByteOrder.LITTLE_ENDIAN) ;
        return bb.getInt() ;
    }

    /**
     *
     * @return [ms] millsec
     */
    public static long getWavLength(String url) {
        // Reads the canonical 44-byte WAV header: byte rate at offsets 28 to 31 and data size at
        // 40 to 43, both little-endian; files of 44 bytes or fewer return 0. Example: byte rate
        // 16000 and data size 32000 give 32000 * 1000 / 16000 = 2000 ms. The long cast before
        // multiplying keeps sizes above about 2 MB from overflowing int.
        byte[] data = loadFileData(url);
        if (data == null || data.length <= 44) {
            return 0;
        }

        int byteRate = byteArrayToInt(data, 28, 31);
        int intDataSize = byteArrayToInt(data,40,43);
        return (long) intDataSize * 1000 / byteRate;
    }

    /**
     * Big-endian, unlike the private overload: the first four bytes combine most significant
     * first. Example: {0, 0, 1, 2} gives 1 * 256 + 2 = 258. Needs at least four bytes.
     */
    public static int byteArrayToInt(byte[] b)
    {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int shift = (4 - 1 - i) * 8;
            value += (b[i] & 0x000000FF) << shift;
        }
        return value;
    }

    /**
     * Sizes the array from File.length() and fills it with one read call; any exception, including
     * a missing file, prints the trace and returns null.
     */
    public static byte[] loadFileData(String path) {

        byte[] data = null;

        try {
            File f = new File(path);
            data = new byte[(int) f.length()];
            try (FileInputStream fis = new FileInputStream(f)) {
                fis.read(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            data = null;
        }
        return data;

    }


    /**
     * 缩放图片尺寸
     * @param currentSize  当前尺寸
     * @param wantedSize  想要缩放的尺寸
     * @return 缩放后的尺寸
     */
    public static IMSize scaleSize(IMSize currentSize, IMSize wantedSize){

        // Portrait images (width less than height) cap the height; landscape and square ones cap
        // the width. The other side follows the ratio and is truncated, and a size within the cap
        // is copied unchanged, so this never enlarges. Example: 1000x2000 against 500x800 scales
        // by 0.4 to 400x800.
        IMSize resultSize = null;
        //按照 高 优先的规则
        if(currentSize.getWidth() < currentSize.getHeight()){

            // 固定高
            if(currentSize.getHeight()> wantedSize.getHeight()){

                //需要缩小
                double sizing = wantedSize.getHeight()*1.0/(currentSize.getHeight()*1.0);

                resultSize = new IMSize( (int)(currentSize.getWidth() * sizing), wantedSize.getHeight());

            }else {
                //维持原尺寸
                resultSize = new IMSize( currentSize.getWidth(), currentSize.getHeight());

            }


        }else{

            //固定宽
            if(currentSize.getWidth()> wantedSize.getWidth()){
                //需要缩小
                double sizing = wantedSize.getWidth()*1.0/(currentSize.getWidth() * 1.0);

                resultSize = new IMSize(wantedSize.getWidth(), (int)(currentSize.getHeight() * sizing) );

            }else {
                //维持原尺寸
                resultSize = new IMSize( currentSize.getWidth(), currentSize.getHeight());
            }

        }

        return resultSize;

    }

    public static IMSize getImageSize(String imagePath) {
        BitmapFactory.Options _options = new BitmapFactory.Options();
        _options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, _options);
        int _width = _options.outWidth;
        int _height = _options.outHeight;

        return new IMSize(_width, _height);
    }

    public static Bitmap readBitMap(String imagePath) {
        try {

            File _file = new File(imagePath);
            // Two passes: the first stream reads only bounds, a second stream is opened because
            // the first is consumed, and the real decode uses the computed inSampleSize with fresh
            // options.
            BitmapFactory.Options _options = new BitmapFactory.Options();
            _options.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(_file)) {
                BitmapFactory.decodeStream(in, null, _options);
            }
            int _width = _options.outWidth;
            int _height = _options.outHeight;
            int dimension = 1;
            int sampleSize = 1;
            // Halves only while both sides are at least 16384. Example: 20000x17000 halves once to
            // 10000x8500 and stops, so sampleSize is 2. Only I/O errors are caught.
            while (_width / 2 >= 8192 && _height / 2 >= 8192)
            {
                _width /= 2;
                _height /= 2;
                dimension *= 2;
                sampleSize = dimension;
            }

            BitmapFactory.Options newOpts = new BitmapFactory.Options();
            newOpts.inSampleSize = sampleSize;

            try (FileInputStream in = new FileInputStream(_file)) {
                return BitmapFactory.decodeStream(in, null, newOpts);
            }

        }catch (IOException e){
            e.printStackTrace();
        }


        return null;
    }


    /**
     * Scales to the given height at the source aspect ratio, enlarging or shrinking. Example:
     * 800x600 to height 300 gives sizing 0.5 and 400x300. The source is recycled and the caller
     * owns the result; an unreadable image returns null.
     */
    public static Bitmap scaleImage(String imagePath, int height) {

        Bitmap bitmap = readBitMap(imagePath);

        if(bitmap == null){
            return null;
        }

        int h = bitmap.getHeight();
        int w = bitmap.getWidth();
        double sizing = height*1.0/(h*1.0);
        int s_w = (int)(w*sizing);

        IMSize size = new IMSize(s_w, height);

        Bitmap targetBitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(targetBitmap);

        canvas.drawBitmap(bitmap, null, new RectF(0, 0, size.getWidth(), size.getHeight()), null);

        if(bitmap.isRecycled() == false){
            bitmap.recycle();
        }
        return targetBitmap;

    }


    /***
     * 缩放图片到特定尺寸
     */
    public static Bitmap scaleImage(String imagePath, IMSize size) {

        // Fits the image inside size through scaleSize, so it never enlarges; a null size returns
        // null.
        Bitmap bitmap = readBitMap(imagePath);

        if(bitmap == null){
            return null;
        }
        if(size == null){
            return null;
        }
        int h = bitmap.getHeight();
        int w = bitmap.getWidth();

        IMSize imSize = new IMSize(w,h);

        imSize = LVIMFileUtils.scaleSize(imSize, size);
        Bitmap targetBitmap = Bitmap.createBitmap(imSize.getWidth(), imSize.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(targetBitmap);
        canvas.drawBitmap(bitmap, null, new RectF(0, 0, imSize.getWidth(), imSize.getHeight()), null);

        if(bitmap.isRecycled() == false){
            bitmap.recycle();
        }
        return targetBitmap;

    }

    /**
     * The format comes from substrings of the path: JPEG by default, PNG when ".png" appears
     * anywhere, which wins over ".jpg". Quality 80 matters only for JPEG. Any exception returns
     * false, and the stream is closed in finally.
     */
    public static boolean saveImageFromName(String filePath, Bitmap bmp){
        try {
            File _file = new File(filePath);
            if(!_file.exists()){
                _file.createNewFile();
            }
            FileOutputStream out;

            out = new FileOutputStream(_file);
            Bitmap.CompressFormat _format = Bitmap.CompressFormat.JPEG;
            if(filePath.indexOf(".jpg") != -1){
                _format = Bitmap.CompressFormat.JPEG;
            }if(filePath.indexOf(".png") != -1){
                _format = Bitmap.CompressFormat.PNG;
            }
            try {
                return bmp.compress(_format, 80, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Targets <cachePath>/local/<current millis>.mp4 and returns true once the task is queued; the
     * outcome arrives later through the listener, whose path comes from getPath on the parsed Uri.
     */
    public static boolean transVideoWithPath(String videoPath, IMBridger.IMTransVideoLintener lintener) {
        TransVideoTask task = new LVIMFileUtils.TransVideoTask();
        task.mLintener = lintener;
        IMBaseHelper _imBaseHelper = IMBaseHelper.getInstance();

        String _postfix = "mp4";
        String _folder = "local";
        String _dstPath = _imBaseHelper.getCachePath() + "/" + _folder + "/" + System.currentTimeMillis() + "." + _postfix;

        Uri _src = Uri.parse(videoPath);
        Uri _dst = Uri.parse(_dstPath);
        task.execute(new Uri[] {_src, _dst});
        return true;
    }

    public static IMSize videoSize(String videoPath) {
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        retr.setDataSource(videoPath);
        String _widthText = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String _heightText = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        release(retr);
        int _width = Integer.parseInt(_widthText);
        int _height = Integer.parseInt(_heightText);
        return new IMSize(_width, _height);
    }

    /**
     * getFrameAtTime with no time lets the retriever choose the frame; the result may be null.
     */
    public static Bitmap getVideoFirstImage(String videoPath) {
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        retr.setDataSource(videoPath);
        Bitmap bitmap = retr.getFrameAtTime();
        release(retr);
        return bitmap;
    }

    /**
     * Wraps release so callers need not handle its checked IOException.
     */
    private static void release(MediaMetadataRetriever retr) {
        try {
            retr.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies in chunks of size bytes; a zero size reads 0 and copies nothing. Errors are dropped
     * silently. Each close has its own try, so a failing or never-opened stream does not skip the
     * other.
     */
    public static void copyFile(String srcPath, String dstPath, int size) {
        InputStream in = null;
        OutputStream out = null;
        try {

            in = new FileInputStream(new File(srcPath));

            out = new FileOutputStream(new File(dstPath));

            byte[] buffer = new byte[size];

            int read;

            while ((read = in.read(buffer)) > 0) {

                out.write(buffer, 0, read);

            }

        } catch (Exception e) {

        } finally {

            try {

                in.close();

            } catch (Exception e) {

            }

            try {

                out.close();

            } catch (Exception e) {

            }

        }
    }

}
