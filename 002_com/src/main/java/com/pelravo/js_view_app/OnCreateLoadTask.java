package com.pelravo.js_view_app;

/**
 * The first load, posted from onCreate.
 */
final class OnCreateLoadTask implements Runnable {
    private final MainPageProxy mProxy;

    OnCreateLoadTask(MainPageProxy proxy) {
        mProxy = proxy;
    }

    @Override
    public void run() {
        mProxy.loadUrl();
    }
}
