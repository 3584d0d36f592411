/*
 * Stand-in for libVLC's IMedia (org.videolan.libvlc), not the real library: libVLC plays through
 * native code that cannot load on a JVM (it calls System.exit). A plain player with only what this
 * app calls; what it knows of a video comes from android.media.MediaMetadataRetriever.
 */
package org.videolan.libvlc.interfaces;

public interface IMedia {
    /** Picture size in pixels and sample aspect ratio (sarNum:sarDen). */
    class VideoTrack {
        public final int width;
        public final int height;
        public final int sarNum;
        public final int sarDen;

        public VideoTrack(int width, int height, int sarNum, int sarDen) {
            this.width = width;
            this.height = height;
            this.sarNum = sarNum;
            this.sarDen = sarDen;
        }
    }
}
