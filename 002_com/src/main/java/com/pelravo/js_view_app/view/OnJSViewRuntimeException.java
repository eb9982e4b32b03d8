package com.pelravo.js_view_app.view;

import android.os.Bundle;

import com.pelravo.js_view_app.MiniApp;

/**
 * The host's reporter of a mini app's JS exceptions (name, message and stack in the Bundle).
 */
public interface OnJSViewRuntimeException {
    void onJSViewRuntimeException(MiniApp app, Bundle exception);
}
