/*
 * Stand-in for a phone's recorded clip and its codecs: registers a video of raw YUV 4:2:0 frames
 * with Robolectric's media shadows (MediaExtractor track, MediaMetadataRetriever metadata and first
 * frame) and an AVC decoder and encoder that pass frames through, so the SDK's video code runs on
 * them as on a device.
 */
package standin;

import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public final class MediaDevice {

    /** Writes a clip of `frames` frames of width x height at 30 frames a second to path. */
    public static void recordClip(File path, int width, int height, int frames) throws Exception {
        int frame = width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
        byte[] data = new byte[frames * frame];
        Arrays.fill(data, (byte) 7);
        Files.write(path.toPath(), data);
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path.getPath()), format, data);
        ShadowMediaMetadataRetriever.addMetadata(path.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(frames * 1000 / 30));
        ShadowMediaMetadataRetriever.addMetadata(path.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(path.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        // getFrameAtTime() asks for the frame at 1 us
        ShadowMediaMetadataRetriever.addFrame(path.getPath(), 1, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        ShadowMediaCodec.CodecConfig.Codec passThrough = (in, out) -> out.put(in);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(frame, frame, passThrough));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(frame, frame, passThrough));
    }
}
