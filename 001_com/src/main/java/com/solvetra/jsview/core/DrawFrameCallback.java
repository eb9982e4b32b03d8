/*
 * Draw listener that reacts to the next frame drawn on the core's canvas by logging the
 * milliseconds since startMillis and running the core's pending load callback when one is set.
 */
package com.solvetra.jsview.core;

import android.util.Log;

import com.seldanix.forge.Compontents.ForgeCanvas;

class DrawFrameCallback implements ForgeCanvas.DrawListener
{
    final JsViewCore jsViewCore;
    final long startMillis;

    DrawFrameCallback(JsViewCore core, long startMillis)
    {
        this.jsViewCore = core;
        this.startMillis = startMillis;
    }

    @Override
    public void onDrawn()
    {
        // Detaching first means later frames neither log again nor rerun the callback.
        jsViewCore.canvas.setListener(null);
        long currentMillis = System.currentTimeMillis();
        Log.v("JsViewCore", "JsView.loadUrl() onDrawFrame end timestamp=" + currentMillis + ", cost " + (currentMillis - startMillis) + "ms.");
        if (jsViewCore.pendingLoadCallback != null)
        {
            jsViewCore.pendingLoadCallback.run();
        }
    }
}
