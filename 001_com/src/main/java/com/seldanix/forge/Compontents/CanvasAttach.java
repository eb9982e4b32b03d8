/*
 * Keeps the per-attachment state shared between a canvas and its host: a listener, a text-resource
 * bridge, a resource loader, an optional ForgeCanvas and a five-slot UI cover color. Resource and
 * IME calls are passed unchanged to the loader or the bridge. Enabling or disabling the cover
 * edits the color array in place and then asks the attached canvas, if one is set, to redraw.
 * setCanvas must therefore come first for a cover change to show at once.
 */
package com.seldanix.forge.Compontents;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import jsv.layout.ResourceLoader;
import jsv.layout.TextResource;

public class CanvasAttach {
    // [0] = cover enabled flag, [1..4] = r, g, b, a
      private float[] uiCoverColor = new float[5];
    private AttachInfo listener;
    private TextResource imeBridge = new TextResource();
    private ResourceLoader resourceLoader = new ResourceLoader();
    private ForgeCanvas canvas = null;

    public void setListener(AttachInfo listener) {
        this.listener = listener;
    }

    public AttachInfo getListener() {
        return this.listener;
    }

    public synchronized TextResource getImeBridge() {
        return this.imeBridge;
    }

    /**
     * Returns the live array, not a copy, so a reader sees later enable and disable calls.
     */
    public float[] getUiCoverColor() {
        return this.uiCoverColor;
    }

    /**
     * After this, cover changes still update the array but trigger no redraw.
     */
    public void detachCanvas() {
        this.canvas = null;
    }

    public void dispatchImeEvent(String name, String data) {
        this.imeBridge.loadFont(name, data);
    }

    public void setCanvas(ForgeCanvas canvas2) {
        this.canvas = canvas2;
    }

    public void handleEvent(String key, Object value, Object extra) {
        this.resourceLoader.handleEvent(key, value, extra);
    }

    public boolean checkResource(String key, String value, String extra) {
        return this.resourceLoader.checkResource(key, value, extra);
    }

    public Bitmap loadBitmap(Context context, String key, String value) {
        return this.resourceLoader.loadBitmap(context, key, value);
    }

    public interface AttachInfo {
        long getHandle();

        boolean isReady();
    }

    public void enableUICover(float r, float g, float b, float a) {
        StringBuilder sb = new StringBuilder();
        sb.append("enableUICover r=");
        sb.append(r);
        sb.append(" g=");
        sb.append(g);
        sb.append(" b=");
        sb.append(b);
        sb.append(" a=");
        sb.append(a);
        Log.d("CanvasAttach", sb.toString());
        // Slot 0 is set to 1.0f to mark the cover as on. For example, enableUICover(0, 0, 0, 0.5f)
        // leaves the array as {1, 0, 0, 0, 0.5}.
        this.uiCoverColor[0] = 1.0f;
        this.uiCoverColor[1] = r;
        this.uiCoverColor[2] = g;
        this.uiCoverColor[3] = b;
        this.uiCoverColor[4] = a;
        // Copied to a local so the null check and the call use the same reference.
        ForgeCanvas forgeCanvas = this.canvas;
        if (forgeCanvas != null) {
            forgeCanvas.requestRender();
        }
    }

    public void disableUICover() {
        Log.d("CanvasAttach", "disableUICover");
        // Only the flag is cleared; the last r, g, b, a values stay in slots 1 to 4.
        this.uiCoverColor[0] = 0.0f;
        ForgeCanvas forgeCanvas = this.canvas;
        if (forgeCanvas != null) {
            forgeCanvas.requestRender();
        }
    }
}
