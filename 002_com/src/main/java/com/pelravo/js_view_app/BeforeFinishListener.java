/*
 * Attached to JSViewParent's before-finish notice, it finishes the activity held by MainPageProxy
 * whichever app is passed in.
 */
package com.pelravo.js_view_app;

import com.pelravo.js_view_app.view.JSViewParent;

/**
 * When the last mini app finishes, the host activity finishes too.
 */
final class BeforeFinishListener implements JSViewParent.OnMiniAppBeforeFinish {
    private final MainPageProxy mProxy;

    BeforeFinishListener(MainPageProxy proxy) {
        mProxy = proxy;
    }

    @Override
    public void onMiniAppBeforeFinish(MiniApp app) {
        mProxy.mActivity.finish();
    }
}
