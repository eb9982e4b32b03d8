/*
 * Stores the proxy it serves and declares no methods of its own.
 */
package com.pelravo.js_view_app;

/**
 * MainPageProxy's own lifecycle callback.
 */
final class InnerLifecycleCallback implements MiniAppLifecycleCallback {
    private final MainPageProxy mProxy;

    InnerLifecycleCallback(MainPageProxy proxy) {
        mProxy = proxy;
    }
}
