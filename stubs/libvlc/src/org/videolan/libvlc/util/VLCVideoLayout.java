/*
 * Stand-in for libVLC's VLCVideoLayout (org.videolan.libvlc), not the real library: libVLC plays through
 * native code that cannot load on a JVM (it calls System.exit). A plain player with only what this
 * app calls; what it knows of a video comes from android.media.MediaMetadataRetriever.
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame a player draws into: black, holding the TextureView that MediaPlayer.attachViews adds.
 */
public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }
}
