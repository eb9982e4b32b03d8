package com.solvetra.jsview;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.nio.IntBuffer;

/**
 * The SDK's view over one core (JsViewCore).
 */
public class JsView extends FrameLayout {
    public JsView(Context context) {
        super(context);
    }

    public void addJavascriptInterface(Object jsInterface, String name) {
    }

    public interface ScreenShotCallback {
        void onScreenShotDone(int width, int height, IntBuffer pixels);
    }

    public interface RemoteAppConfigCallback {
        void onResult(Bundle config);
    }

    public interface JsViewOnJsException {
        void onException(Bundle exception);
    }
}
