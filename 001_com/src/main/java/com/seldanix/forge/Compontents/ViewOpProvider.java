/*
 * Gives native code layout operations on a canvas that is resolved once from its handle.
 * Shared-view layout goes straight to the canvas's event pump, while video player layout runs on
 * the main thread.
 */
package com.seldanix.forge.Compontents;

import android.util.Log;

import com.seldanix.forge.NativeBridge.HandleBridge;

import jsv.layout.MediaPlayerControl;

public class ViewOpProvider {

    private ForgeCanvas canvas;
    private ViewOpProvider(long canvasHandle) {
        canvas = HandleBridge.getObject(canvasHandle, ForgeCanvas.class);
    }

    public static ViewOpProvider create(long canvasHandle) {
        return new ViewOpProvider(canvasHandle);
    }

    public void dispatchSharedViewLayout(String trackIdString, int[] iParamList, double[] dParamList, long mat4) {
        // Runs on the calling thread, unlike the video update below.
        canvas.getSharedViewEventPump().onSharedViewLayout(trackIdString, iParamList, dParamList, mat4);
    }

    public void updateVideoPlayerLayout(long handle, int x, int y, int width, int height) {
        ForgeCanvas.getMainThreadHandler().post(() -> {
            try {
                // The player is looked up only when the task runs, and any failure, including that
                // lookup, is logged instead of thrown.
                MediaPlayerControl player = HandleBridge.getObject(handle, MediaPlayerControl.class);
                player.setLayoutParams(x, y, width, height);
            } catch (Exception e) {
                Log.e("ViewOpProvider", "UpdateVideoPlayerLayoutParams error ", e);
            }
        });
    }

}
