/*
 * Exposes one media player to JavaScript and routes its events back through a JS callback
 * function. onPlatformCreate picks the MediaPlayerControl implementation from soundOnly, mediaType
 * and offscreen, registers it with HandleRegistry and keeps the returned handle for mediaHandler.
 * Property changes, manual events and release are deferred with context.runWhenResumed and run in
 * that order once the context is resumed. The on-screen player is itself created that way, so
 * player can still be null when those tasks run, and they then do nothing.
 */
package com.solvetra.enhance;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;

import jsv.layout.AudioTrackMediaPlayer;
import jsv.layout.MediaPlayerControl;
import jsv.layout.HandleRegistry;
import jsv.layout.PlayerFactory;
import jsv.layout.OffscreenMediaPlayer;
import jsv.layout.SoundOnlyMediaPlayer;

import org.json.JSONObject;

public class JSIMedia extends JSIExtraAdvance {
    private JSIEnhanceContext context;
    private AbstractLayer.Extra.Function callback = null;
    private MediaPlayerControl player = null;
    /**
     * Stays 0 until a player has been registered, and is not reset after release.
     */
    private long playerHandle = 0;

    /* configuration */
    private boolean offscreen = false;
    private boolean soundOnly = false;

    /* runtime event */
    private String mediaType = null;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Passes the event name and its data, serialized as a JSON string or null when there is no
     * data, to the JS callback.
     */
    private void sendEvent(final String name, final JSONObject data) {
        if (callback == null) {
            Log.i("JSIHelper", "JSIMedia.sendEvent() not ready");
        }
        String dataStr = data != null ? data.toString() : null;
        callNative(callback, new String[] {name, dataStr}, 3);
    }

    @JavascriptInterface
    public void jsvManualPlayerEvent(final int eventCode, final int param) {
        Log.i("JSIHelper", "JSIMedia.jsvManualPlayerEvent() what=" + eventCode + " extra=" + param);
        context.runWhenResumed(() -> {
            MediaPlayerControl current = player;
            if ( current != null ) {
                current.onPlayerEvent(eventCode, param);
            }
        });
    }

    @JavascriptInterface
    public int mediaHandler() {
        // The handle is narrowed to int, so only its low 32 bits reach JavaScript.
        return (int)playerHandle;
    }

    @Override
    @JavascriptInterface
    public void onPlatformCreate(Object... argv) {
        super.onPlatformCreate(argv);

        // Bad arguments are only logged; the casts below still run.
        if (argv == null || argv.length != 6 || argv[1].getClass() != AbstractLayer.Extra.Function.class ) {
            Log.e("JSIHelper", "", new RuntimeException("JSIMedia create with invalid arguments."));
        }

        /**
         * param 0 : context        JSIEnhanceContext context
         * param 1 : callback       function
         * param 2 : number passed to the player factory
         * param 3 : offscreen      boolean
         * param 4 : soundOnly      boolean
         * param 5 : mediaType      String
         */
        this.context = (JSIEnhanceContext)argv[0];
        this.callback = (AbstractLayer.Extra.Function)argv[1];
        // Only used by PlayerFactory.create for the on-screen player.
        final long playerArg = toLong(argv[2]);
        this.offscreen = toBoolean(argv[3]);
        this.soundOnly = toBoolean(argv[4]);
        this.mediaType = toStringValue(argv[5]);

        // soundOnly with media type AudioTrack uses AudioTrackMediaPlayer, and any other soundOnly
        // type uses SoundOnlyMediaPlayer. Otherwise an on-screen player comes from PlayerFactory,
        // and offscreen uses OffscreenMediaPlayer. mediaType must be non-null when soundOnly is
        // set.
        if (soundOnly) {
            if (mediaType.equals("AudioTrack")) {
                this.player =
                    new AudioTrackMediaPlayer(context.getAppContext(), context.getBridge(),
                        (syncEnv, data) -> sendEvent(syncEnv, data));
                this.playerHandle = HandleRegistry.register(player);
            } else {
                this.player = new SoundOnlyMediaPlayer(context.getAppContext(), context.getBridge(),
                    (syncEnv, data) -> sendEvent(syncEnv, data));
                this.playerHandle = HandleRegistry.register(player);
            }
        } else if (!offscreen) {
            // Created only after the context resumes, so mediaHandler returns 0 until this runs.
            context.runWhenResumed(() -> {
                player = PlayerFactory.create(context, (syncEnv, data) -> sendEvent(syncEnv, data), playerArg);
                this.playerHandle = HandleRegistry.register(player);
            });
        } else {
            player = new OffscreenMediaPlayer(context.getAppContext(), (syncEnv, data) -> sendEvent(syncEnv, data));
            this.playerHandle = HandleRegistry.register(player);
        }
    }

    @JavascriptInterface
    @Override
    public void onPlatformDestroy() {
        Log.w("JSIHelper", "JSIMedia.onPlatformDestroy()");
        onReleaseResource();
        super.onPlatformDestroy();
    }

    @JavascriptInterface
    public void onPlatformSetProperty(String key, Object value) {
        Log.i("JSIHelper", "JSIMedia.onPlatformSetProperty() key=" + key + " value=" + value);
        
        // Runs later, on resume; a property that arrives before the player exists or after release
        // is dropped.
        context.runWhenResumed(() -> {
            if (player == null) {
                return;
            }
            if (key.equals("src")) {
                // src must be a String; empty values are ignored and surrounding whitespace is
                // trimmed.
                if (value == null || ((String) value).isEmpty()) {
                    Log.w("JSIHelper", "JSIMedia.onPlatformSetProperty() src is null or empty");
                    return;
                } else {
                    String src = ((String) value).trim();
                    Log.d("JSIHelper", "JSIMedia play src=[" + src + "] Offscreen:" + offscreen + " SoundOnly:" + soundOnly);
                    player.setSrc(src);
                }
            } else if (key.equals("repeat")) {
                player.setRepeatModifier((Boolean) value);
            } else if (key.equals("paused")) {
                player.setPausedModifier((Boolean) value);
            } else if (key.equals("muted")) {
                player.setMutedModifier((Boolean) value);
            } else if (key.equals("volume")) {
                player.setVolumeModifier((float) toDouble(value));
            } else if (key.equals("seek")) {
                // Seconds to milliseconds, e.g. 1.5 becomes 1500.
                player.seek((int) (toDouble(value) * 1000));
            } else if (key.equals("rate")) {
                player.setRateModifier((float) toDouble(value));
            } else if (key.equals("playInBackground")) {
                player.setPlayInBackground((Boolean) value);
            } else if (key.equals("timeUpdateLess")) {
                player.setTimeUpdateLess((Boolean) value);
            } else if (key.equals("aspectRatio")) {
                player.setAspectRatio((String) value);
            } else if (key.equals("startTime")) {
                // Also seconds to milliseconds, passed through float first: 2.25 becomes 2250.
                player.setStartTime((int) ((float) toDouble(value) * 1000));
            } else if (key.equals("enablePlayer")) {
                player.setEnablePlayer((Boolean) value);
            } else if (key.equals("style")) {
                player.setStyle((String) value);
            } else if (key.equals("confirmInitSetup")) {
                // The value is ignored for this key.
                player.confirmInitSetup();
            } else if (key.equals("preDownload")) {
                player.setPreDownload((Boolean) value);
            } else {
                Log.w("JSIHelper", "JSIMedia.onPlatformSetProperty() UNIMPLEMENT: key=" + key);
            }
        });
    }

    @JavascriptInterface
    public void onPlatformSetVideoRotation(int rotation) {
        // Unlike the other setters, rotation is applied at once on the calling thread, and only if
        // a player already exists.
        MediaPlayerControl current = player;
        if ( current != null ) {
            current.setRotation(rotation);
        }
    }

    @JavascriptInterface
    public void onReleaseResource() {
        // The callback is dropped at once, while the player itself is released only when the
        // context resumes.
        callback = null;
        context.runWhenResumed(() -> {
            MediaPlayerControl current = player;
            if (current == null) {
                return;
            }
            // Sound-only and offscreen players are just disabled, while the on-screen player goes
            // back through PlayerFactory.release. Every branch unregisters the handle and clears
            // player, so later deferred tasks see null and skip.
            if (soundOnly) {
                current.setEnablePlayer(false);
                HandleRegistry.remove(playerHandle);
                player = null;
            } else if (!offscreen) {
                PlayerFactory.release(current, context);
                HandleRegistry.remove(playerHandle);
                player = null;
            } else {
                current.setEnablePlayer(false);
                HandleRegistry.remove(playerHandle);
                player = null;
            }
        });
    }
}
