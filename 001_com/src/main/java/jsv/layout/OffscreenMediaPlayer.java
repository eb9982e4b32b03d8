/*
 * Adds a video surface to the sound-only player. setSurface stores the surface and gives it at
 * once to any current MediaPlayer. attachSurface gives it to every MediaPlayer opened later, so
 * the surface survives a change of source.
 */
package jsv.layout;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Surface;

/**
 * A video element drawn off screen: its frames go to the surface the renderer gives it (a texture).
 */
public class OffscreenMediaPlayer extends SoundOnlyMediaPlayer {
    private Surface surface;

    public OffscreenMediaPlayer(Context context, AudioTrackMediaPlayer.EventCallback listener) {
        // No DownloadManagerProxy is passed, so preDownload never downloads for this player.
        super(context, null, listener);
    }

    @Override
    public void setSurface(Surface surface) {
        this.surface = surface;
        if (player != null) {
            player.setSurface(surface);
        }
    }

    @Override
    protected void attachSurface(MediaPlayer mp) {
        if (surface != null) {
            mp.setSurface(surface);
        }
    }
}
