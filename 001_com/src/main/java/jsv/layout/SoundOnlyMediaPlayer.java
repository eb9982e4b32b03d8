/*
 * Each setSrc releases the old MediaPlayer and opens a new one, which prepares asynchronously. The
 * modifier fields hold what JS last set. Before preparation the setters only store; onPrepared
 * then replays the stored values. Player callbacks become MediaEvent messages to the listener:
 * load start, load with duration and size, end, error, and buffering or first-frame info. With
 * preDownload and a network URI, the download runs on a worker thread and the result is opened on
 * the main looper. If no file comes back, the URI itself is opened.
 */
package jsv.layout;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

/**
 * A media element played by Android's MediaPlayer, sound only. Modifiers set before the source is
 * prepared are kept and applied once it is. With preDownload, an http source is downloaded into
 * the cache first.
 */
public class SoundOnlyMediaPlayer implements MediaPlayerControl {
    protected final Context context;
    private final DownloadManagerProxy downloads;
    private final AudioTrackMediaPlayer.EventCallback listener;
    /**
     * Brings the downloaded file back to the main looper for open.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected MediaPlayer player;
    /**
     * True only between onPrepared and the next release or stop. Player calls wait on it, because
     * a MediaPlayer that is not prepared rejects them.
     */
    private boolean prepared;
    private boolean repeat;
    /**
     * Starts paused, so playback begins only once JS clears paused.
     */
    private boolean paused = true;
    private boolean muted;
    private float volume = 1.0f;
    private float rate = 1.0f;
    /**
     * Milliseconds; applied only when a source is prepared.
     */
    private int startTime;
    private boolean preDownload;

    public SoundOnlyMediaPlayer(Context context, DownloadManagerProxy downloads, AudioTrackMediaPlayer.EventCallback listener) {
        this.context = context;
        this.downloads = downloads;
        this.listener = listener;
    }

    protected void send(MediaEvent event, JSONObject data) {
        listener.onEvent(event.toString(), data);
    }

    @Override
    public void setSrc(String uri) {
        releasePlayer();
        // about:blank and about:null only clear the player; no events are sent.
        if (uri.equalsIgnoreCase("about:blank") || uri.equalsIgnoreCase("about:null")) {
            return;
        }
        // Only http and https count as network, and this check is case-sensitive, unlike the
        // about: test.
        boolean isNetwork = uri.startsWith("http://") || uri.startsWith("https://");
        try {
            send(MediaEvent.EVENT_LOAD_START, new JSONObject().put("src",
                    new JSONObject().put("uri", uri).put("isNetwork", isNetwork)));
        } catch (JSONException e) {
            Log.e("SoundOnlyMediaPlayer", "json", e);
        }
        if (isNetwork && preDownload && downloads != null) {
            new Thread(() -> {
                FileDownloader downloader = new FileDownloader(downloads);
                downloader.download(uri, null, null, true, 0);
                File file = downloader.getFile();
                // A failed download, where getFile is null, falls back to streaming the original
                // URI.
                mainHandler.post(() -> open(file != null ? Uri.fromFile(file) : Uri.parse(uri)));
            }).start();
        } else {
            open(Uri.parse(uri));
        }
    }

    private void open(Uri uri) {
        MediaPlayer mp = new MediaPlayer();
        // Stored at once, so a setSurface arriving during preparation reaches this player.
        player = mp;
        mp.setOnPreparedListener(p -> onPrepared());
        mp.setOnCompletionListener(p -> send(MediaEvent.EVENT_END, null));
        mp.setOnErrorListener((p, what, extra) -> {
            sendError(what, extra);
            // Returning true marks the error as handled, so the completion listener does not also
            // fire.
            return true;
        });
        mp.setOnInfoListener((p, what, extra) -> {
            onPlayerEvent(what, extra);
            return true;
        });
        // Called before setDataSource, so a video player's surface is in place from the start.
        attachSurface(mp);
        try {
            mp.setDataSource(context, uri);
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w("SoundOnlyMediaPlayer", "can't open " + uri, e);
            // An open failure is reported like a player error, with what UNKNOWN and extra IO.
            sendError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /** A video player hands its surface to a new MediaPlayer here. */
    protected void attachSurface(MediaPlayer mp) {
    }

    private void sendError(int what, int extra) {
        try {
            send(MediaEvent.EVENT_ERROR, new JSONObject().put("error", new JSONObject().put("what", what).put("extra", extra)));
        } catch (JSONException e) {
            Log.e("SoundOnlyMediaPlayer", "json", e);
        }
    }

    private void onPrepared() {
        prepared = true;
        try {
            // Times are sent in seconds, so a duration of 125400 ms is sent as 125.4. orientation
            // is landscape when width >= height, so a sound-only source reporting 0 by 0 comes out
            // landscape.
            send(MediaEvent.EVENT_LOAD, new JSONObject()
                    .put("duration", player.getDuration() / 1000.0)
                    .put("currentTime", player.getCurrentPosition() / 1000.0)
                    .put("naturalSize", new JSONObject().put("width", player.getVideoWidth())
                            .put("height", player.getVideoHeight())
                            .put("orientation", player.getVideoWidth() >= player.getVideoHeight() ? "landscape" : "portrait")));
        } catch (JSONException e) {
            Log.e("SoundOnlyMediaPlayer", "json", e);
        }
        // A start time of 0 skips the seek. A start time set after preparation waits for the next
        // source.
        if (startTime > 0) {
            player.seekTo(startTime);
        }
        // Stored modifiers are replayed with paused last, so playback starts only once looping,
        // volume and rate are in place.
        setRepeatModifier(repeat);
        setMutedModifier(muted);
        // Rate 1.0 is the player's default, so it is not set again.
        if (rate != 1.0f) {
            setRateModifier(rate);
        }
        setPausedModifier(paused);
    }

    private void releasePlayer() {
        // Cleared first, so the setters stop touching the player being released.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void setRepeatModifier(boolean repeat) {
        this.repeat = repeat;
        if (prepared) {
            player.setLooping(repeat);
        }
    }

    @Override
    public void setPausedModifier(boolean paused) {
        this.paused = paused;
        if (prepared) {
            if (paused) {
                // pause is only called while playing, since a just-prepared MediaPlayer does not
                // accept it.
                if (player.isPlaying()) {
                    player.pause();
                }
            } else {
                player.start();
            }
        }
    }

    @Override
    public void setMutedModifier(boolean muted) {
        this.muted = muted;
        if (prepared) {
            // Mute is volume 0 on both channels, and the stored volume returns on unmute. Example:
            // with volume 0.6, muting gives 0 and unmuting gives 0.6 again.
            float v = muted ? 0 : volume;
            player.setVolume(v, v);
        }
    }

    @Override
    public void setVolumeModifier(float volume) {
        this.volume = volume;
        // Goes through setMutedModifier, so a new volume stays silent while muted.
        setMutedModifier(muted);
    }

    @Override
    public void setRateModifier(float rate) {
        this.rate = rate;
        // A rate of 0 or below is stored but never applied.
        if (prepared && rate > 0) {
            player.setPlaybackParams(new PlaybackParams().setSpeed(rate));
            // A nonzero speed can start a paused MediaPlayer, so a player meant to be paused is
            // paused again.
            if (paused && player.isPlaying()) {
                player.pause();
            }
        }
    }

    @Override
    public void seek(int ms) {
        // A seek before preparation is dropped, not stored.
        if (prepared) {
            player.seekTo(ms);
        }
    }

    @Override
    public void setPlayInBackground(boolean background) {
    }

    @Override
    public void setTimeUpdateLess(boolean less) {
    }

    @Override
    public void setAspectRatio(String aspectRatio) {
    }

    @Override
    public void setStartTime(int ms) {
        this.startTime = ms;
    }

    @Override
    public void setEnablePlayer(boolean enable) {
        // Enabling does nothing by itself; after disabling, a new setSrc is needed to play.
        if (!enable) {
            releasePlayer();
        }
    }

    @Override
    public void setStyle(String json) {
    }

    @Override
    public void setPreDownload(boolean preDownload) {
        this.preDownload = preDownload;
    }

    @Override
    public void setRotation(int rotation) {
    }

    @Override
    public void setLayoutParams(int left, int top, int width, int height) {
    }

    @Override
    public void onPlayerEvent(int what, int extra) {
        // Other info codes are ignored.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            send(MediaEvent.EVENT_STALLED, null);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            send(MediaEvent.EVENT_RESUME, null);
        } else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            send(MediaEvent.EVENT_READY_FOR_DISPLAY, null);
        }
    }

    @Override
    public void stop() {
        // After stop the player is kept but treated as unprepared, so modifiers are only stored
        // until a new setSrc.
        if (prepared) {
            player.stop();
            prepared = false;
        }
    }
}
