/*
 * Stand-in for the device's media stack, on top of Robolectric's MediaMuxer shadow: what a muxer
 * writes, the device's MediaMetadataRetriever can then read back, as on a phone. When a muxer
 * stops, the duration (from the last sample's time) and the video size (from its track format)
 * of the file it wrote are handed to Robolectric's ShadowMediaMetadataRetriever for that path.
 */
package standin;

import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MediaMuxer.class)
public class ShadowReadableMediaMuxer extends ShadowMediaMuxer {
    /** What each open muxer (by native handle) has written: path, width, height, last time (us). */
    private static final Map<Long, Object[]> written = new ConcurrentHashMap<>();

    @RealObject
    private MediaMuxer muxer;

    @Override
    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        super.__constructor__(path, format);
        long handle = ReflectionHelpers.getField(muxer, "mNativeObject");
        written.put(handle, new Object[]{path, "0", "0", 0L});
    }

    @Implementation
    protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
        Object[] file = written.get(handle);
        for (int i = 0; i < keys.length && file != null; i++) {
            if ("width".equals(keys[i])) {
                file[1] = String.valueOf(values[i]);
            } else if ("height".equals(keys[i])) {
                file[2] = String.valueOf(values[i]);
            }
        }
        return ShadowMediaMuxer.nativeAddTrack(handle, keys, values);
    }

    @Implementation
    protected static void nativeWriteSampleData(long handle, int trackIndex, ByteBuffer buffer, int offset, int size, long presentationTimeUs, int flags) {
        Object[] file = written.get(handle);
        if (file != null) {
            file[3] = Math.max((Long) file[3], presentationTimeUs);
        }
        ShadowMediaMuxer.nativeWriteSampleData(handle, trackIndex, buffer, offset, size, presentationTimeUs, flags);
    }

    @Implementation
    protected static void nativeStop(long handle) {
        ShadowMediaMuxer.nativeStop(handle);
        Object[] file = written.remove(handle);
        if (file != null) {
            String path = (String) file[0];
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf((Long) file[3] / 1000));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, (String) file[1]);
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, (String) file[2]);
        }
    }
}
