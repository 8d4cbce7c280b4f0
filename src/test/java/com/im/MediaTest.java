/*
 * Exercises image, audio and video messages end to end: each media test initialises the SDK, logs
 * in, builds a message from a local file, checks the sizes or duration derived from it, uploads
 * it, then rebuilds it from its extend3 JSON as a receiver would and downloads the files back for
 * a byte comparison. Helpers make input files (a PNG with a diagonal line, a minimal WAV), block
 * on upload callbacks through waitFor, and strip a message down to cmdType and extend3. The last
 * two tests call the upload URL listener and the size, type and parsing helpers directly,
 * including batches that must be refused.
 */
package com.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import com.im.imcore.IMBridger;
import com.im.imlogic.IMMsg;
import com.im.imlogic.LVIMAudioMessage;
import com.im.imlogic.LVIMImageMessage;
import com.im.imlogic.IMSize;
import com.im.imlogic.LVIMFileContent;
import com.im.imlogic.LVIMFileData;
import com.im.imlogic.LVIMFileUtils;
import com.im.imlogic.LVIMMediaMessage;
import com.im.imlogic.UploadUrlsListener;
import com.im.imlogic.LVIMVideoMessage;
import com.im.imlogic.uploader.IMUploaderHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import standin.IMService;
import standin.MediaDevice;

/** Image, audio and video messages. */
public class MediaTest extends SdkTestBase {

    /**
     * Draws one pixel per column along the diagonal at row x*h/w, which stays below h because x
     * stays below w; for 1920x1080 the last column lands on row 1919*1080/1920 = 1079. The
     * nanoTime suffix keeps files from separate calls apart in the shared cache directory.
     */
    private static File png(int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            img.setRGB(x, x * h / w, 0xff8800);
        }
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo" + System.nanoTime() + ".png");
        ImageIO.write(img, "png", f);
        return f;
    }

    /**
     * Formats a size as WIDTHxHEIGHT so several sizes can be checked in one assertEquals string.
     */
    private static String size(com.im.imlogic.IMSize s) {
        return s.getWidth() + "x" + s.getHeight();
    }

    /** Uploads the message's files and waits: the completion code. */
    private int upload(LVIMMediaMessage msg) throws InterruptedException {
        // The completion may come from another thread, hence the copy-on-write list; the wait ends
        // on exactly one completion, and its error code, 0 on success, is returned.
        List<Integer> done = new CopyOnWriteArrayList<>();
        msg.uploadFiles(new IMBridger.IMUploadLintener() {
            public void onProgress(double progress) { }
            public void onComplete(int errorCode) { done.add(errorCode); }
        });
        waitFor("the upload", () -> done.size() == 1);
        return done.get(0);
    }

    /** The message another client would parse from msg's extend3, with no local files yet. */
    private static LVIMMediaMessage received(LVIMMediaMessage msg, String... localPaths) {
        // Deleting the sender's local files first means the later byte comparison reads what the
        // download wrote, not the sender's copy.
        for (String path : localPaths) {
            new File(path).delete();
        }
        // Only cmdType and extend3 are carried over, so every media field of the returned message
        // must be rebuilt from the extend3 JSON.
        IMMsg copy = new IMMsg();
        copy.cmdType = msg.cmdType;
        copy.extend3 = msg.extend3;
        return (LVIMMediaMessage) LVIMMediaMessage.mediaMessageWithIMMessahe(copy);
    }

    /**
     * Writes a 44-byte PCM WAV header, mono and 8-bit with sample rate and byte rate both set to
     * byteRate, followed by dataSize zero bytes from the freshly allocated buffer. The RIFF size
     * field is 36 + dataSize, the length after its own 8-byte chunk header. With byteRate 8000 and
     * dataSize 16000 the audio lasts 16000 / 8000 = 2 s.
     */
    private static File wav(int byteRate, int dataSize) throws Exception {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + dataSize).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(byteRate).putInt(byteRate).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(dataSize);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice" + System.nanoTime() + ".wav");
        Files.write(f.toPath(), b.array());
        return f;
    }

    @Test
    public void anAudioMessageKnowsItsDurationAndItsDataComesBack() throws Exception {
        assertEquals(0, init());
        loginAs(user("alice"));
        File voice = wav(8000, 16000);
        LVIMAudioMessage msg = LVIMAudioMessage.buildAudioPrivateRequest("bob", "audio", voice.getPath(), "a voice note", null);
        // The duration is expected in milliseconds: 16000 data bytes at 8000 bytes per second
        // gives 2000.
        assertEquals(2000L, msg.getDuration());
        File other = new File(voice.getParent(), "song" + System.nanoTime() + ".mp3");
        Files.write(other.toPath(), new byte[]{1, 2, 3});
        // The three-byte file holds no real audio, so its 4500 ms can only come from the metadata
        // registered for that path with Robolectric's ShadowMediaMetadataRetriever.
        ShadowMediaMetadataRetriever.addMetadata(other.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4500");
        assertEquals(4500L, LVIMAudioMessage.buildAudioGroupRequest("g1", "audio", other.getPath(), "a song", null).getDuration());

        // With saving to the database on, the history query below is expected to return this
        // message carrying the same key the upload assigned.
        msg.setNeedSaveToDB(true);
        msg.send_state = IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SENDING;
        assertEquals(0, upload(msg));
        String key = msg.getAudioFile().getKey();
        assertNotNull(key);
        List<IMMsg> stored = new ArrayList<>();
        sdk.getMsgManager().queryLocalPrivateHistoryMessage("bob", 0, 1, false, stored);
        assertEquals(key, ((LVIMAudioMessage) stored.get(0)).getAudioFile().getKey());

        LVIMAudioMessage copy = (LVIMAudioMessage) received(msg, msg.getAudioFile().getLocalPath());
        List<Integer> down = new CopyOnWriteArrayList<>();
        // downloadAudio reports a single code, 0 on success, after which the copy's local path
        // must hold bytes identical to the WAV written at the start.
        copy.downloadAudio(down::add);
        waitFor("the download", () -> down.size() == 1);
        assertEquals(0, (int) down.get(0));
        assertArrayEquals(Files.readAllBytes(voice.toPath()), Files.readAllBytes(new File(copy.getAudioFile().getLocalPath()).toPath()));
    }

    @Test
    public void aVideoMessageHasItsFrameUploadsDownloadsAndIsResampled() throws Exception {
        assertEquals(0, init());
        loginAs(user("alice"));
        File path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip" + System.nanoTime() + ".mp4");
        MediaDevice.recordClip(path, 100, 1200, 3);
        LVIMVideoMessage msg = LVIMVideoMessage.buildVideoPrivateRequest("bob", "video", path.getPath(), "a clip", null);
        // The expected string packs duration, video size, frame size and thumbnail size; the
        // thumbnail at height 200 keeps the 1:12 shape, 100*200/1200 = 16.67, kept as 16.
        assertEquals("100 100x1200 100x1200 16x200", msg.getDuration() + " " + size(msg.getVideoSize()) + " "
                + size(msg.getImageSize()) + " " + size(msg.getThumbnailImageSize()));
        LVIMVideoMessage group = LVIMVideoMessage.buildVideoGroupRequest("g1", "video", path.getPath(), "a clip", null);
        // A group message built from the same clip also extracts a frame file, whose name is
        // expected to begin with "7_".
        assertTrue(new File(group.getImageFile().getLocalPath()).getName().startsWith("7_"));
        List<String> resampled = new CopyOnWriteArrayList<>();
        // The resample callback's code and output path are joined as "code path" so one string
        // records both.
        msg.transVideo((error, file) -> resampled.add(error + " " + file));
        waitFor("the resampled video", () -> resampled.size() == 1);
        // Dropping the first two characters assumes a one-character code followed by a space; the
        // next assertion then holds only when that code is 0.
        String file = resampled.get(0).substring(2);
        assertEquals("0 " + file, resampled.get(0));
        // Expected output length for frames resampled to 80x960 (1200 scaled to 960 by 0.8, and
        // 100 by the same factor to 80): one 80x960 plane plus two 40x480 planes, 76800 + 38400 =
        // 115200 bytes, times 3 gives 345600.
        assertEquals(3 * (80 * 960 + 2 * 40 * 480), new File(file).length());
        // After resampling, the message points at the new file and reports the smaller size.
        assertEquals(file, msg.getVideoFile().getLocalPath());
        assertEquals("80x960", size(msg.getVideoSize()));
        msg.send_state = IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SENDING;
        // The upload must put keys on both the video file and its thumbnail frame.
        assertEquals(0, upload(msg));
        assertNotNull(msg.getVideoFile().getKey());
        assertNotNull(msg.getThumbnailImageFile().getKey());

        LVIMVideoMessage copy = (LVIMVideoMessage) received(msg, msg.getVideoFile().getLocalPath());
        List<Integer> down = new CopyOnWriteArrayList<>();
        // The copy downloads what was uploaded, the resampled file, so its bytes are compared with
        // that file rather than the source clip.
        copy.downloadVideo(down::add);
        waitFor("the download", () -> down.size() == 1);
        assertEquals(0, (int) down.get(0));
        assertArrayEquals(Files.readAllBytes(new File(file).toPath()), Files.readAllBytes(new File(copy.getVideoFile().getLocalPath()).toPath()));

        // A one-byte file whose registered metadata describes a 100 ms, 100x1200 video yet which
        // yields no frame: building a message from it must give null, and resampling it must
        // report -1 with no file.
        File noFrame = new File(path.getParent(), "still" + System.nanoTime() + ".mp4");
        Files.write(noFrame.toPath(), new byte[]{1});
        ShadowMediaMetadataRetriever.addMetadata(noFrame.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "100");
        ShadowMediaMetadataRetriever.addMetadata(noFrame.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "100");
        ShadowMediaMetadataRetriever.addMetadata(noFrame.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1200");
        assertNull(LVIMVideoMessage.buildVideoPrivateRequest("bob", "video", noFrame.getPath(), "no frame", null));
        List<String> failed = new CopyOnWriteArrayList<>();
        LVIMFileUtils.transVideoWithPath(noFrame.getPath(), (error, f) -> failed.add(error + " " + f));
        waitFor("the failed resample", () -> failed.size() == 1);
        // The pause and the main-looper drain give any second callback time to arrive, so the
        // exact list content also shows the failure is reported only once.
        Thread.sleep(300);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("[-1 null]", failed.toString());
    }

    @Test
    public void anImageMessageIsScaledUploadedAndDownloadedAgain() throws Exception {
        assertEquals(0, init());
        loginAs(user("alice"));
        // The expected sizes keep the 16:9 shape with truncation: 960 high gives 1920*960/1080 =
        // 1706.67, kept as 1706, and 200 high gives 355.56, kept as 355.
        LVIMImageMessage msg = LVIMImageMessage.buildImagePrivateRequest("bob", "image", png(1920, 1080).getPath(), false, "a photo", 1, null);
        assertNotNull(msg);
        assertEquals("1706x960 355x200", size(msg.getImageSize()) + " " + size(msg.getThumbnailImageSize()));
        byte[] image = Files.readAllBytes(new File(msg.getImageFile().getLocalPath()).toPath());
        byte[] thumbnail = Files.readAllBytes(new File(msg.getThumbnailImageFile().getLocalPath()).toPath());
        // The scaled image sits at a temporary path that is expected to be gone once the upload
        // completes.
        String tempPath = msg.getImageFile().getLocalPath();
        msg.send_state = IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SENDING;
        assertEquals(0, upload(msg));
        assertNotNull(msg.getImageFile().getKey());
        assertNotNull(msg.getThumbnailImageFile().getKey());
        assertTrue(!new File(tempPath).exists());
        // The key must be written into extend3, since a receiver rebuilds the message from extend3
        // alone.
        assertTrue(new String(msg.extend3).contains(msg.getImageFile().getKey()));

        LVIMImageMessage other = (LVIMImageMessage) received(msg, msg.getImageFile().getLocalPath(), msg.getThumbnailImageFile().getLocalPath());
        List<Integer> down = new CopyOnWriteArrayList<>();
        // Both downloads report into one list, so their order does not matter; two zeros are
        // expected.
        other.downloadImage(down::add);
        other.downloadThumbnailImage(down::add);
        waitFor("the downloads", () -> down.size() == 2);
        assertEquals("[0, 0]", down.toString());
        assertArrayEquals(image, Files.readAllBytes(new File(other.getImageFile().getLocalPath()).toPath()));
        assertArrayEquals(thumbnail, Files.readAllBytes(new File(other.getThumbnailImageFile().getLocalPath()).toPath()));
        // The received copy takes the scaled size from extend3, not from the deleted file.
        assertEquals("1706x960", size(other.getImageSize()));
        assertNotNull(LVIMImageMessage.buildImageGroupRequest("g1", "image", png(100, 50).getPath(), true, "small", 1, null));
        File notImage = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken" + System.nanoTime() + ".png");
        Files.write(notImage.toPath(), "not an image".getBytes());
        // By default Robolectric's BitmapFactory accepts undecodable bytes; turning that off makes
        // the text file fail to decode, and the build must then return null. It is switched only
        // after the real PNGs above have been built.
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
        assertNull(LVIMImageMessage.buildImagePrivateRequest("bob", "image", notImage.getPath(), true, "broken", 2, null));
    }

    @Test
    public void anOriginalImageMessageUploadsTheSourceAsItIs() throws Exception {
        assertEquals(0, init());
        loginAs(user("alice"));
        // A tall source built with the flag true must keep its size, and after upload its local
        // file must still match the source byte for byte.
        File source = png(900, 2400);
        LVIMImageMessage msg = LVIMImageMessage.buildImagePrivateRequest("rosa", "image", source.getPath(), true, "original", 1, null);
        msg.send_state = IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SENDING;
        assertEquals(0, upload(msg));
        assertNotNull(msg.getImageFile().getKey());
        assertEquals("900x2400", size(msg.getImageSize()));
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(msg.getImageFile().getLocalPath()).toPath()));
    }

    /**
     * Builds one entry of the URL batch handed to onGroupOprationCallback.
     */
    private static LVIMFileData url(String url, String key) {
        LVIMFileData data = new LVIMFileData();
        data.setFileupurl(url);
        data.setFilekey(key);
        return data;
    }

    @Test
    public void uploadsMatchUrlsByExtensionAndRefuseBadBatches() throws Exception {
        assertEquals(0, init());
        loginAs(user("alice"));
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File jpg = new File(dir, "a photo.jpg");
        File png = new File(dir, "b.png");
        Files.write(jpg.toPath(), new byte[]{1});
        Files.write(png.toPath(), new byte[]{2});
        List<LVIMFileContent> files = java.util.Arrays.asList(new LVIMFileContent(jpg.getPath(), 1), new LVIMFileContent(png.getPath(), 1));
        List<Integer> done = new CopyOnWriteArrayList<>();
        IMBridger.IMUploadLintener listener = new IMBridger.IMUploadLintener() {
            public void onProgress(double progress) { }
            public void onComplete(int errorCode) { done.add(errorCode); }
        };
        // Element 0 of each array is used as the file key and element 1 as the upload URL.
        String[] p = IMService.newUpload("png");
        String[] j = IMService.newUpload("jpg");
        // URLs come png first while the files list jpg first; each file must take the entry
        // matching its extension, so the jpg ends up with j's key and the png with p's, as the
        // next assertion checks.
        new UploadUrlsListener(files, listener, 2, 2).onGroupOprationCallback(0, 0, java.util.Arrays.asList(url(p[1], p[0]), url(j[1], j[0])));
        waitFor("the upload", () -> done.size() == 1);
        assertEquals("0 " + j[0] + " " + p[0], done.get(0) + " " + files.get(0).getKey() + " " + files.get(1).getKey());

        // Batches that must be refused: one URL for two files, a null URL list, a file with no
        // extension, an empty file list, and a service type one past the last valid index.
        new UploadUrlsListener(files, listener, 2, 2).onGroupOprationCallback(0, 0, java.util.Arrays.asList(url(p[1], p[0])));
        new UploadUrlsListener(files, listener, 2, 2).onGroupOprationCallback(0, 0, null);
        File noExtension = new File(dir, "noext");
        Files.write(noExtension.toPath(), new byte[]{3});
        LVIMFileContent.uploadFileWithContents(java.util.Arrays.asList(new LVIMFileContent(noExtension.getPath(), 1)), listener, 2);
        LVIMFileContent.uploadFileWithContents(new ArrayList<>(), listener, 2);
        LVIMFileContent.uploadFileWithContents(files, listener, IMUploaderHelper.IM_UPLOAD_SERVICE_TYPES.length);
        // Checked without waiting, so every code listed must already be recorded when these calls
        // return; the 0 comes from the first, complete batch.
        assertEquals("[0, -1, -1, -1, -1]", done.toString());

        File huge = new File(dir, "huge.mp4");
        // setLength makes a file of 200 MiB + 1 byte (209715201) without writing data; a content
        // built from it is expected to have no local path.
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(huge, "rw")) {
            f.setLength(200L * 1024 * 1024 + 1);
        }
        assertNull(new LVIMFileContent(huge.getPath(), 3).getLocalPath());
        int[] kinds = new int[10];
        // Expected type mapping: 1 to 4 and 5 to 8 each give 1 to 4 in turn, while 0 and 9 give 0.
        for (int t = 0; t < 10; t++) {
            kinds[t] = LVIMFileContent.fTypesFromContent(new LVIMFileContent("k", t, "jpg"));
        }
        assertArrayEquals(new int[]{0, 1, 2, 3, 4, 1, 2, 3, 4, 0}, kinds);
    }

    @Test
    public void imagesScaleDownByTheirLongSideAndBadMediaDataIsNoMediaMessage() {
        // Each size is shrunk by one factor to fit inside the bound and never enlarged: 600x1200
        // in 300x400 uses min(0.5, 0.333) and gives 200x400; 1600x900 in 800x800 uses 0.5 and
        // gives 800x450; 100x50 already fits and stays.
        assertEquals("200x400", size(LVIMFileUtils.scaleSize(new IMSize(600, 1200), new IMSize(300, 400))));
        assertEquals("800x450", size(LVIMFileUtils.scaleSize(new IMSize(1600, 900), new IMSize(800, 800))));
        assertEquals("100x50", size(LVIMFileUtils.scaleSize(new IMSize(100, 50), new IMSize(800, 800))));
        IMMsg msg = new IMMsg();
        msg.cmdType = 17;
        // Text that is not JSON, a file-message type, and an image type with no other fields must
        // each yield null instead of a media message.
        for (String extend3 : new String[]{"not json", "{\"lvim_type\":\"LVIMFileMessage\"}", "{\"lvim_type\":\"LVIMImageMessage\"}"}) {
            msg.setExtend3(extend3);
            assertNull(LVIMMediaMessage.mediaMessageWithIMMessahe(msg));
        }
    }
}
