package com.wellerio.android.jukebox;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * The FFmpeg retriever's native libraries can't load on the JVM; without them (Robolectric makes
 * the native calls empty) it finds no tags, as on a file it can't read.
 */
@Implements(FFmpegMediaMetadataRetriever.class)
public class ShadowFFmpegRetriever {
    /**
     * This empty body replaces the class's static initializer, which would otherwise try to load
     * the native libraries.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }
}
