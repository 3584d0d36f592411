/*
 * Stand-in for libVLC's Media (org.videolan.libvlc), not the real library: libVLC plays through
 * native code that cannot load on a JVM (it calls System.exit). A plain player with only what this
 * app calls; what it knows of a video comes from android.media.MediaMetadataRetriever.
 */
package org.videolan.libvlc;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import org.videolan.libvlc.interfaces.IMedia;

/**
 * A video by its Uri. Its length, picture size and frames are read with MediaMetadataRetriever;
 * while they are unknown the length is 0, the track null and the frame null.
 */
public class Media implements IMedia {
    private final LibVLC libVLC;
    private final Uri uri;
    private volatile long length;
    private volatile VideoTrack videoTrack;
    private volatile MediaMetadataRetriever retriever;

    public Media(LibVLC libVLC, Uri uri) {
        this.libVLC = libVLC;
        this.uri = uri;
    }

    /** The stand-in decodes nothing itself, so the decoder choice changes nothing. */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    /** Reads what the retriever knows; blocks for a stream, so it runs off the main thread. */
    void parse() {
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        try {
            metadataRetriever.setDataSource(libVLC.context, uri);
            length = parseNumber(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            int width = (int) parseNumber(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = (int) parseNumber(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            if (width > 0 && height > 0) {
                videoTrack = new VideoTrack(width, height, 1, 1);
            }
            retriever = metadataRetriever;
        } catch (RuntimeException e) {
            Log.w("LibVLC", "Cannot read " + uri, e);
        }
    }

    /** Lets go of the retriever, the stand-in's hold on the video. */
    public void release() {
        MediaMetadataRetriever metadataRetriever = retriever;
        retriever = null;
        if (metadataRetriever != null) {
            try {
                metadataRetriever.release();
            } catch (java.io.IOException e) {
                Log.w("LibVLC", "Cannot release " + uri, e);
            }
        }
    }

    long getLength() {
        return length;
    }

    VideoTrack getVideoTrack() {
        return videoTrack;
    }

    /** The frame at or just before timeMs, or null when none can be had. */
    Bitmap getFrame(long timeMs) {
        MediaMetadataRetriever metadataRetriever = retriever;
        return metadataRetriever == null ? null
                : metadataRetriever.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }

    private static long parseNumber(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
