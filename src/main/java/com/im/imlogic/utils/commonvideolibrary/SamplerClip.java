/*
 * Immutable holder of one clip's URI; VideoResampler opens the URI's path.
 */
package com.im.imlogic.utils.commonvideolibrary;

import android.net.Uri;

/**
 * One source video for VideoResampler.
 */
public class SamplerClip {
    private final Uri uri;

    public SamplerClip(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
