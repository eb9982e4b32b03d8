package com.pelravo.js_view_app.bridge;

import com.pelravo.js_view_app.MiniApp;

/**
 * Builds one JS bridge object per mini app, added under bridgeName() once its JsView exists.
 */
public interface JSViewBridgeCreator {
    Object createBridge(MiniApp app);

    String bridgeName();

    void destroyBridge(MiniApp app);
}
