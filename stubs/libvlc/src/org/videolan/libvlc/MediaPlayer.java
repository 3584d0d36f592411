/*
 * Stand-in for libVLC's MediaPlayer (org.videolan.libvlc), not the real library: libVLC plays through
 * native code that cannot load on a JVM (it calls System.exit). A plain player with only what this
 * app calls; what it knows of a video comes from android.media.MediaMetadataRetriever.
 */
package org.videolan.libvlc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Keeps the playing state and a position that runs with the clock while playing. With the
 * "--start-paused" option the first play() after setMedia only loads the media. At the end of a
 * known length it pauses there (as "--play-and-pause" asks).
 */
public class MediaPlayer {
    public enum ScaleType {
        SURFACE_ORIGINAL
    }

    private final LibVLC libVLC;
    private Media media;
    private boolean loaded;
    private boolean playing;
    private boolean videoTrackEnabled = true;
    private long position;
    private long playingSince;
    private VLCVideoLayout layout;
    private TextureView textureView;

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
    }

    /**
     * Puts a TextureView into the layout. Its id is the host app's id resource named
     * "texture_video", as the real library's resource of that name becomes when merged into the
     * app; without one the id is generated. The stand-in always draws into a TextureView, so the
     * display manager and the two flags change nothing.
     */
    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean enableSubtitles, boolean useTextureView) {
        Context context = layout.getContext();
        this.layout = layout;
        textureView = new FrameTextureView(context);
        int id = context.getResources().getIdentifier("texture_video", "id", context.getPackageName());
        textureView.setId(id != 0 ? id : View.generateViewId());
        layout.addView(textureView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /** Takes out the TextureView that attachViews put in. */
    public void detachViews() {
        if (layout != null) layout.removeView(textureView);
        layout = null;
        textureView = null;
    }

    /** The video output is the TextureView set up by attachViews, so there is nothing to hand out. */
    public void getVLCVout() {
    }

    public void setMedia(Media media) {
        this.media = media;
        loaded = false;
        playing = false;
        position = 0;
        Thread parser = new Thread(media::parse, "libvlc-parse");
        parser.setDaemon(true);
        parser.start();
    }

    /** The view is sized by the app, so the scale type changes nothing. */
    public void setVideoScale(ScaleType scaleType) {
    }

    /** The stand-in's media has one video track; a negative id turns it off. */
    public void setVideoTrack(int index) {
        videoTrackEnabled = index >= 0;
    }

    public IMedia.VideoTrack getCurrentVideoTrack() {
        return media != null && loaded && videoTrackEnabled ? media.getVideoTrack() : null;
    }

    public void play() {
        if (media == null) return;
        if (!loaded) {
            loaded = true;
            if (libVLC.hasOption("--start-paused")) return;
        }
        if (!isPlaying()) {
            playing = true;
            playingSince = SystemClock.uptimeMillis();
        }
    }

    public void pause() {
        position = getTime();
        playing = false;
    }

    /** Stops playing and goes back to the start. */
    public void stop() {
        playing = false;
        position = 0;
    }

    /** The stand-in holds no native player; released, it has no media and plays no more. */
    public void release() {
        stop();
        media = null;
    }

    public boolean isPlaying() {
        getTime();
        return playing;
    }

    /** Clamped to the media: at least 0, at most its length when that is known. */
    public void setTime(long time) {
        long length = getLength();
        position = Math.max(0, length > 0 ? Math.min(time, length) : time);
        playingSince = SystemClock.uptimeMillis();
    }

    public long getTime() {
        if (playing) {
            long now = SystemClock.uptimeMillis();
            position += now - playingSince;
            playingSince = now;
            long length = getLength();
            if (length > 0 && position >= length) {
                position = length;
                playing = false;
            }
        }
        return position;
    }

    /** In milliseconds; 0 while unknown. */
    public long getLength() {
        return media == null ? 0 : media.getLength();
    }

    /**
     * Its picture is the frame at the player's position, scaled to the view, on black (the whole
     * picture is black when no frame can be had). Like a real TextureView it gives null while it
     * has no size.
     */
    private final class FrameTextureView extends TextureView {
        FrameTextureView(Context context) {
            super(context);
        }

        @Override
        public Bitmap getBitmap() {
            if (getWidth() <= 0 || getHeight() <= 0) return null;
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLACK);
            Bitmap frame = media != null && loaded ? media.getFrame(getTime()) : null;
            if (frame != null) {
                // Scaled first and drawn unscaled: the legacy canvas of Robolectric fills no pixels
                // for a bitmap drawn into a rect
                new Canvas(bitmap).drawBitmap(Bitmap.createScaledBitmap(frame, getWidth(), getHeight(), true), 0, 0, null);
                frame.recycle();
            }
            return bitmap;
        }
    }
}
