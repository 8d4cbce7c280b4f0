package com.im.imlogic.utils.commonvideolibrary;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes the clips' video track and encodes it at the output size into the output file.
 */
public class VideoResampler {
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
        throw new UnsupportedOperationException("resampling not written yet");
    }
}
