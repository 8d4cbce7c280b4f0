/*
 * Joins clips into one resized AVC video. Callers add clips, set the output and resolution, then
 * call start, which keeps one muxer and one encoder for the whole run and opens an extractor and
 * decoder per clip. transcode feeds compressed samples to the decoder, scales each decoded frame
 * and queues it to the encoder, while drain moves encoded output into the muxer. Presentation
 * times carry on from clip to clip, so clips play back to back. Only each clip's first video track
 * is read, and the output has that single video track.
 */
package com.im.imlogic.utils.commonvideolibrary;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes the video track of each clip to YUV 4:2:0 frames, scales them to the output size and
 * encodes them as AVC into an MPEG-4 file at the output.
 */
public class VideoResampler {
    /**
     * Wait for each codec dequeue call, in microseconds: 10 ms.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * Longest wait for the encoder's end of stream in drain, in milliseconds: 10 s.
     */
    private static final long DRAIN_MS = 10000;

    /**
     * Clips in the order added; start encodes them in this order.
     */
    private final List<SamplerClip> clips = new ArrayList<SamplerClip>();
    private Uri output;
    private int width;
    private int height;

    public void addSamplerClip(SamplerClip clip) {
        clips.add(clip);
    }

    public void setOutput(Uri output) {
        this.output = output;
    }

    public void setOutputResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void start() throws Exception {
        // All three setters must have run. An empty clip list, no output or a non-positive size
        // fails before any file is opened.
        if (clips.isEmpty() || output == null || width <= 0 || height <= 0) {
            throw new IllegalStateException("no clip, output or size");
        }
        // Parent folders of the output path are created before the muxer opens the file.
        new File(output.getPath()).getParentFile().mkdirs();
        MediaMuxer muxer = new MediaMuxer(output.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaCodec encoder = null;
        // The muxer track index sits in a one-element array so the static drain can set it. -1
        // means the track is not added and the muxer has not started.
        int[] track = {-1};
        try {
            // Running presentation time in microseconds; each clip starts where the previous one
            // ended.
            long ptsUs = 0;
            for (SamplerClip clip : clips) {
                MediaExtractor extractor = new MediaExtractor();
                extractor.setDataSource(clip.getUri().getPath());
                MediaFormat in = selectVideoTrack(extractor);
                // The encoder is built with the first clip and reused for later ones, so every
                // clip lands in one stream at the output size.
                if (encoder == null) {
                    MediaFormat out = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                    // The encoder takes YUV 4:2:0 input; transcode fills its buffers with the
                    // planar frames that scaleI420 builds.
                    out.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                    // 2 Mbit/s at 30 frames per second, with a key frame every second.
                    out.setInteger(MediaFormat.KEY_BIT_RATE, 2000000);
                    out.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                    out.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                    encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    encoder.configure(out, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    encoder.start();
                }
                // Each clip gets its own decoder from its track's MIME type, so clips may differ
                // in codec and size.
                MediaCodec decoder = MediaCodec.createDecoderByType(in.getString(MediaFormat.KEY_MIME));
                decoder.configure(in, null, null, 0);
                decoder.start();
                // The decoder and extractor are released after each clip, even when transcode
                // throws.
                try {
                    ptsUs = transcode(extractor, in, decoder, encoder, muxer, track, ptsUs);
                } finally {
                    decoder.stop();
                    decoder.release();
                    extractor.release();
                }
            }
            // After the last clip, an empty end-of-stream buffer closes the encoder's input,
            // stamped with the time after the last frame. While no input buffer is free, output is
            // drained so the encoder can free one.
            int index;
            while ((index = encoder.dequeueInputBuffer(TIMEOUT_US)) < 0) {
                drain(encoder, muxer, track, false);
            }
            encoder.queueInputBuffer(index, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            // Waits for the encoder to report end of stream, throwing if that takes longer than
            // DRAIN_MS.
            drain(encoder, muxer, track, true);
        } finally {
            // Runs on success and failure alike; the encoder is still null only if the first clip
            // failed before it was built.
            if (encoder != null) {
                encoder.stop();
                encoder.release();
            }
            // MediaMuxer.stop is valid only after start, which drain does when it adds the track.
            // A run with no encoded output only releases the muxer.
            if (track[0] >= 0) {
                muxer.stop();
            }
            muxer.release();
        }
    }

    /**
     * Picks the first track whose MIME type starts with "video/". A clip without one fails the
     * whole run with IOException.
     */
    private static MediaFormat selectVideoTrack(MediaExtractor extractor) throws IOException {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                extractor.selectTrack(i);
                return format;
            }
        }
        throw new IOException("no video track");
    }

    /**
     * Runs one clip through decoder, scaler and encoder; frames are timed from ptsUs at the clip's
     * frame rate (30 when it names none). Returns the time after its last frame.
     */
    private long transcode(MediaExtractor extractor, MediaFormat in, MediaCodec decoder, MediaCodec encoder, MediaMuxer muxer, int[] track, long ptsUs) {
        // Input size comes from each clip's own format, so scaling follows each clip's dimensions.
        int inWidth = in.getInteger(MediaFormat.KEY_WIDTH);
        int inHeight = in.getInteger(MediaFormat.KEY_HEIGHT);
        // Frame period from the clip's declared rate, with 30 as the fallback. At 30 fps this is
        // 1000000 / 30 = 33333 us. Output frames get evenly spaced times from ptsUs, not the
        // source timestamps.
        long frameUs = 1000000L / (in.containsKey(MediaFormat.KEY_FRAME_RATE) ? in.getInteger(MediaFormat.KEY_FRAME_RATE) : 30);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        while (true) {
            // Feeds at most one compressed sample per pass. A negative size from readSampleData
            // marks the clip's end and is sent as an end-of-stream buffer.
            if (!inputDone) {
                int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
                    inputDone = size < 0;
                    // Math.max queues size 0 for the end-of-stream buffer, where readSampleData
                    // returned -1.
                    decoder.queueInputBuffer(index, 0, Math.max(size, 0), ptsUs, inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    extractor.advance();
                }
            }
            // Takes at most one decoded buffer per pass. Negative results such as try-again or a
            // format change fall through to the drain and the next pass.
            int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index >= 0) {
                boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                // Only buffers holding data are scaled and encoded; an empty end-of-stream buffer
                // just ends the clip.
                if (info.size > 0) {
                    ByteBuffer frame = decoder.getOutputBuffer(index);
                    // Position and limit narrow the buffer to the valid frame bytes, which
                    // scaleI420 copies through remaining().
                    frame.position(info.offset);
                    frame.limit(info.offset + info.size);
                    // The frame is read as tightly packed I420 of inWidth by inHeight; a shorter
                    // frame makes scaleI420 throw.
                    byte[] scaled = scaleI420(frame, inWidth, inHeight, width, height);
                    int encodeIndex;
                    // While the encoder has no free input buffer, its output is drained to free
                    // one; otherwise this wait could go on forever.
                    while ((encodeIndex = encoder.dequeueInputBuffer(TIMEOUT_US)) < 0) {
                        drain(encoder, muxer, track, false);
                    }
                    // The whole scaled frame of frameSize(width, height) bytes goes in at the
                    // start of the buffer.
                    encoder.getInputBuffer(encodeIndex).put(scaled);
                    encoder.queueInputBuffer(encodeIndex, 0, scaled.length, ptsUs, 0);
                    // Time advances only for encoded frames, so each output frame follows the
                    // previous one by frameUs.
                    ptsUs += frameUs;
                }
                // The decoded buffer is returned whether or not it was encoded; false means it is
                // not rendered to a surface.
                decoder.releaseOutputBuffer(index, false);
                // The returned time is where the next clip, or the closing end-of-stream buffer,
                // begins.
                if (end) {
                    return ptsUs;
                }
            }
            // Each pass drains ready encoder output without waiting, which keeps encoder buffers
            // free.
            drain(encoder, muxer, track, false);
        }
    }

    /**
     * Writes what the encoder has ready to the muxer, starting it at the first output; with
     * untilEnd, waits for the end of the stream.
     */
    private static void drain(MediaCodec encoder, MediaMuxer muxer, int[] track, boolean untilEnd) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // The deadline matters only with untilEnd and bounds the wait for end of stream.
        long deadline = System.currentTimeMillis() + DRAIN_MS;
        while (true) {
            int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Without untilEnd, the first empty poll returns so the caller can go back to
                // feeding input.
                if (!untilEnd) {
                    return;
                }
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("the encoder did not finish");
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && track[0] < 0) {
                // The track is added and the muxer started at the encoder's format change; the
                // muxer can start only once its track exists.
                track[0] = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                // Codec config buffers are not written as samples, because the muxer takes that
                // data from the track format. Empty buffers are skipped as well.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    // Starts the muxer at the first data buffer when no format change has been
                    // seen.
                    if (track[0] < 0) {
                        track[0] = muxer.addTrack(encoder.getOutputFormat());
                        muxer.start();
                    }
                    muxer.writeSampleData(track[0], encoder.getOutputBuffer(index), info);
                }
                // Every dequeued output buffer is released, written or not, so the encoder can
                // reuse it.
                encoder.releaseOutputBuffer(index, false);
                // End of stream ends the drain in both modes.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /** Bytes of a YUV 4:2:0 planar frame: the luma plane and two chroma planes of half size. */
    private static int frameSize(int width, int height) {
        // Odd sides round the chroma planes up: 5x3 gives 15 + 2 * 3 * 2 = 27 bytes.
        return width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
    }

    /** Nearest-neighbour scaling of a YUV 4:2:0 planar (I420) frame. */
    private static byte[] scaleI420(ByteBuffer frame, int inWidth, int inHeight, int outWidth, int outHeight) {
        // The frame is copied out of the codec buffer so all three planes can be indexed in one
        // array.
        byte[] in = new byte[frame.remaining()];
        frame.get(in);
        // A frame shorter than the packed size for inWidth by inHeight is rejected before any
        // index could run past its end.
        if (in.length < frameSize(inWidth, inHeight)) {
            throw new IllegalStateException("frame smaller than " + inWidth + "x" + inHeight);
        }
        byte[] out = new byte[frameSize(outWidth, outHeight)];
        // Chroma plane sides, rounded up the same way as in frameSize.
        int inCw = (inWidth + 1) / 2;
        int inCh = (inHeight + 1) / 2;
        int outCw = (outWidth + 1) / 2;
        int outCh = (outHeight + 1) / 2;
        // Planes are scaled one by one in I420 order on both sides: Y, then U after Y, then V
        // after U. For 640x480 to 320x240, U starts at 307200 in the input and 76800 in the
        // output.
        scalePlane(in, 0, inWidth, inHeight, out, 0, outWidth, outHeight);
        scalePlane(in, inWidth * inHeight, inCw, inCh, out, outWidth * outHeight, outCw, outCh);
        scalePlane(in, inWidth * inHeight + inCw * inCh, inCw, inCh, out, outWidth * outHeight + outCw * outCh, outCw, outCh);
        return out;
    }

    /**
     * Each output pixel copies the input pixel at the proportional row and column, rounded down.
     * Halving a 640-wide row takes every second byte, since x * 640 / 320 = 2x.
     */
    private static void scalePlane(byte[] in, int inOffset, int inWidth, int inHeight, byte[] out, int outOffset, int outWidth, int outHeight) {
        for (int y = 0; y < outHeight; y++) {
            // Because y < outHeight, y * inHeight / outHeight stays below inHeight, so rows stay
            // inside the plane.
            int row = inOffset + (y * inHeight / outHeight) * inWidth;
            for (int x = 0; x < outWidth; x++) {
                out[outOffset + y * outWidth + x] = in[row + x * inWidth / outWidth];
            }
        }
    }
}
