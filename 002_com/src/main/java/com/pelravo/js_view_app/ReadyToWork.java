package com.pelravo.js_view_app;

import com.pelravo.js_view_app.util.Common;

/**
 * Work waiting for a core version: the callback hears (0, true) once it is ready, or (-1, false).
 */
public final class ReadyToWork {
    public final String version;
    public final Common.CommonResultCallback callback;

    public ReadyToWork(String version, Common.CommonResultCallback callback) {
        this.version = version;
        this.callback = callback;
    }
}
