/*
 * Declares the calls JS makes on a player, almost all of them setters. A player may store a value
 * until it is ready, or ignore it. Only confirmInitSetup and setSurface have defaults, and both do
 * nothing. SoundOnlyMediaPlayer leaves layout, rotation, aspect ratio and style empty. The
 * view-backed player in PlayerFactory uses them to place and size its video.
 */
package jsv.layout;

import android.view.Surface;

/**
 * A media element's player as JS drives it: its source, the modifiers, and for video the layout
 * and the surface it renders to.
 */
public interface MediaPlayerControl {
    void setSrc(String uri);

    void setRepeatModifier(boolean repeat);

    void setPausedModifier(boolean paused);

    void setMutedModifier(boolean muted);

    void setVolumeModifier(float volume);

    void setRateModifier(float rate);

    /** Moves to ms milliseconds. */
    void seek(int ms);

    void setPlayInBackground(boolean background);

    void setTimeUpdateLess(boolean less);

    void setAspectRatio(String aspectRatio);

    /** Where playing starts, in ms. */
    void setStartTime(int ms);

    void setEnablePlayer(boolean enable);

    void setStyle(String json);

    void setPreDownload(boolean preDownload);

    void setRotation(int rotation);

    void setLayoutParams(int left, int top, int width, int height);

    /** A MediaPlayer info code, also sent by JS (jsvManualPlayerEvent). */
    void onPlayerEvent(int what, int extra);

    void stop();

    /** JS has set every initial property. */
    default void confirmInitSetup() {
    }

    /** The surface a video renders to; null takes it away. */
    default void setSurface(Surface surface) {
    }
}
