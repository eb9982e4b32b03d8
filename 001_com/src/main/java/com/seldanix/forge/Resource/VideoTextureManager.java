/*
 * Maps GL texture ids to SurfaceTextures that receive video frames and lets the render side poll
 * whether a new frame arrived. createSurface wraps a texture in a SurfaceTexture and Surface,
 * registers it and gives the Surface to the player found through HandleBridge; releaseSurface
 * disables that player and releases the texture. The frame listener raises a flag and consumeFrame
 * clears it before latching the image, so several arrivals between polls count as one.
 */
package com.seldanix.forge.Resource;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import com.seldanix.forge.NativeBridge.HandleBridge;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jsv.layout.MediaPlayerControl;

public class VideoTextureManager {
    private Map<Integer, VideoSurface> textures;
    private String tag = "VideoTextureManager";
    private Object lock;

    public VideoTextureManager() {
        textures = new ConcurrentHashMap<>();
        lock = new Object();
    }

    public class VideoSurface {
        public SurfaceTexture surfaceTexture;
        private SurfaceTexture.OnFrameAvailableListener frameListener = new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                // Inside the anonymous listener, this is the listener itself, so both blocks and
                // consumeFrame lock the same monitor.
                synchronized (frameListener) {
                    frameReady = true;
                }

                synchronized (this) {
                    if (onFrameCallback != null) {
                        onFrameCallback.run();
                    }
                }
            }
        };
        private Runnable onFrameCallback;
        private long playerId;
        private boolean frameReady;

        VideoSurface(long player, SurfaceTexture surface, Surface nativeSurface, Runnable onFrame) {
            surfaceTexture = surface;
            surfaceTexture.setOnFrameAvailableListener(frameListener);
            onFrameCallback = onFrame;
            playerId = player;
            frameReady = false;
        }

        /**
         * updateTexImage runs outside the lock and, per SurfaceTexture rules, must run on the
         * thread that owns the texture's GL context.
         */
        public boolean consumeFrame() {
            boolean result = false;
            synchronized (frameListener) {
                result = (surfaceTexture != null) && frameReady;
                if (result) {
                    frameReady = false;
                }
            }

            if (result) {
                surfaceTexture.updateTexImage();
            }
            return result;
        }
    }

    /**
     * A texture id already registered is replaced; when the player handle no longer resolves the
     * surface is still registered but not attached to any player.
     */
    public void createSurface(long playerId, int texId, Runnable onFrame) {
        synchronized (lock) {
            SurfaceTexture surface = new SurfaceTexture(texId);
            Surface nativeSurface = new Surface(surface);

            VideoSurface newSurface = new VideoSurface(playerId, surface, nativeSurface, onFrame);
            textures.put(texId, newSurface);
            MediaPlayerControl player = HandleBridge.getObject(playerId, MediaPlayerControl.class);
            if (null != player) {
                player.setSurface(nativeSurface);
            }
        }
    }

    /**
     * Unknown texture ids are only logged.
     */
    public void releaseSurface(int texId) {
        synchronized (lock) {
            if (textures.containsKey(texId)) {
                VideoSurface surface = textures.remove(texId);
                MediaPlayerControl player = HandleBridge.getObject(surface.playerId, MediaPlayerControl.class);
                if (null != player) {
                    player.setEnablePlayer(false);
                }
                surface.surfaceTexture.release();
            } else {
                Log.e(tag, "releaseSurface video texture not exist! texture_id:" + texId);
            }
        }
    }

    /**
     * Returns false when the player handle no longer resolves; otherwise it consumes the frame of
     * the first surface found for that player.
     */
    public boolean isFrameAvailable(long playerId) {
        synchronized (lock) {
            MediaPlayerControl player = HandleBridge.getObject(playerId, MediaPlayerControl.class);
            if (null != player) {
                for (VideoSurface surface: textures.values()) {
                    if (surface.playerId == playerId) {
                        return surface.consumeFrame();
                    }
                }
            }
        }
        return false;
    }
}
