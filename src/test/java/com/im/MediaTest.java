package com.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import com.im.imcore.IMBridger;
import com.im.imlogic.IMMsg;
import com.im.imlogic.LVIMAudioMessage;
import com.im.imlogic.LVIMImageMessage;
import com.im.imlogic.LVIMMediaMessage;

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

/** J11, J12, J13: image, audio and video messages. */
public class MediaTest extends SdkTestBase {

    private static File png(int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            img.setRGB(x, x * h / w, 0xff8800);
        }
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo" + System.nanoTime() + ".png");
        ImageIO.write(img, "png", f);
        return f;
    }

    private static String size(com.im.imlogic.IMSize s) {
        return s.getWidth() + "x" + s.getHeight();
    }

    /** Uploads the message's files and waits: the completion code. */
    private int upload(LVIMMediaMessage msg) throws InterruptedException {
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
        for (String path : localPaths) {
            new File(path).delete();
        }
        IMMsg copy = new IMMsg();
        copy.cmdType = msg.cmdType;
        copy.extend3 = msg.extend3;
        return (LVIMMediaMessage) LVIMMediaMessage.mediaMessageWithIMMessahe(copy);
    }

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
        assertEquals(2000L, msg.getDuration());
        File other = new File(voice.getParent(), "song" + System.nanoTime() + ".mp3");
        Files.write(other.toPath(), new byte[]{1, 2, 3});
        ShadowMediaMetadataRetriever.addMetadata(other.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4500");
        assertEquals(4500L, LVIMAudioMessage.buildAudioGroupRequest("g1", "audio", other.getPath(), "a song", null).getDuration());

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
        copy.downloadAudio(down::add);
        waitFor("the download", () -> down.size() == 1);
        assertEquals(0, (int) down.get(0));
        assertArrayEquals(Files.readAllBytes(voice.toPath()), Files.readAllBytes(new File(copy.getAudioFile().getLocalPath()).toPath()));
    }

    @Test
    public void anImageMessageIsScaledUploadedAndDownloadedAgain() throws Exception {
        assertEquals(0, init());
        loginAs(user("alice"));
        LVIMImageMessage msg = LVIMImageMessage.buildImagePrivateRequest("bob", "image", png(1920, 1080).getPath(), false, "a photo", 1, null);
        assertNotNull(msg);
        assertEquals("1706x960 355x200", size(msg.getImageSize()) + " " + size(msg.getThumbnailImageSize()));
        byte[] image = Files.readAllBytes(new File(msg.getImageFile().getLocalPath()).toPath());
        byte[] thumbnail = Files.readAllBytes(new File(msg.getThumbnailImageFile().getLocalPath()).toPath());
        String tempPath = msg.getImageFile().getLocalPath();
        msg.send_state = IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SENDING;
        assertEquals(0, upload(msg));
        assertNotNull(msg.getImageFile().getKey());
        assertNotNull(msg.getThumbnailImageFile().getKey());
        assertTrue(!new File(tempPath).exists());
        assertTrue(new String(msg.extend3).contains(msg.getImageFile().getKey()));

        LVIMImageMessage other = (LVIMImageMessage) received(msg, msg.getImageFile().getLocalPath(), msg.getThumbnailImageFile().getLocalPath());
        List<Integer> down = new CopyOnWriteArrayList<>();
        other.downloadImage(down::add);
        other.downloadThumbnailImage(down::add);
        waitFor("the downloads", () -> down.size() == 2);
        assertEquals("[0, 0]", down.toString());
        assertArrayEquals(image, Files.readAllBytes(new File(other.getImageFile().getLocalPath()).toPath()));
        assertArrayEquals(thumbnail, Files.readAllBytes(new File(other.getThumbnailImageFile().getLocalPath()).toPath()));
        assertEquals("1706x960", size(other.getImageSize()));
        assertNotNull(LVIMImageMessage.buildImageGroupRequest("g1", "image", png(100, 50).getPath(), true, "small", 1, null));
    }
}
