package com.pelravo.js_view_app;

/**
 * A type the host hands to MainPageProxy; no member of it is called.
 */
public interface MiniAppLifecycleCallback {
}
