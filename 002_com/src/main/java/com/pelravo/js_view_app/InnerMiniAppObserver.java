/*
 * Logs the start and the failure of a mini app load together with its URL, ignores progress, and
 * on success writes the app's params into the proxy's mLastParams.
 */
package com.pelravo.js_view_app;

import android.util.Log;

/**
 * MainPageProxy's own observer: it keeps the params of the app that loaded last.
 */
final class InnerMiniAppObserver implements MiniAppObserver {
    private final MainPageProxy mProxy;

    InnerMiniAppObserver(MainPageProxy proxy) {
        mProxy = proxy;
    }

    @Override
    public void onMiniAppStartLoad(MiniApp app) {
        Log.d("MainPageProxy", "start load " + app.getParams().getUrl());
    }

    @Override
    public void onMiniAppLoadProgress(MiniApp app, int progress) {
    }

    @Override
    public void onMiniAppLoadSuccess(MiniApp app) {
        // Only a successful load overwrites mLastParams, so a failed load leaves the params of the
        // last good app in place.
        mProxy.mLastParams = app.getParams();
    }

    @Override
    public void onMiniAppLoadFail(MiniApp app, int code) {
        Log.w("MainPageProxy", "load failed " + code + ": " + app.getParams().getUrl());
    }
}
