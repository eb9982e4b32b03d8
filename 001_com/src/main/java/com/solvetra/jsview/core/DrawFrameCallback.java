package com.solvetra.jsview.core;

import android.util.Log;

import com.seldanix.forge.Compontents.ForgeCanvas;

class DrawFrameCallback implements ForgeCanvas.FrameListener
{
    final JsViewCore jsViewCore;
    final long startMillis;

    DrawFrameCallback(JsViewCore core, long startMillis)
    {
        this.jsViewCore = core;
        this.startMillis = startMillis;
    }

    @Override
    public void onFrameDrawn()
    {
        jsViewCore.mForgeCanvas.setListener(null);
        long currentMillis = System.currentTimeMillis();
        Log.v("JsViewCore", "JsView.loadUrl() onDrawFrame end timestamp=" + currentMillis + ", cost " + (currentMillis - startMillis) + "ms.");
        if (jsViewCore.mOnDoneListener != null)
        {
            jsViewCore.mOnDoneListener.run();
        }
    }
}
