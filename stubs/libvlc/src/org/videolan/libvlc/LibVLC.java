/*
 * Stand-in for libVLC's LibVLC (org.videolan.libvlc), not the real library: libVLC plays through
 * native code that cannot load on a JVM (it calls System.exit). A plain player with only what this
 * app calls; what it knows of a video comes from android.media.MediaMetadataRetriever.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    final Context context;
    private final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.context = context;
        this.options = options;
    }

    /** The stand-in loads no native library, so there is nothing to free. */
    public void release() {
    }

    boolean hasOption(String option) {
        return options != null && options.contains(option);
    }
}
