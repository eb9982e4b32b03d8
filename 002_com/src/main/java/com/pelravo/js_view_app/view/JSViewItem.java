package com.pelravo.js_view_app.view;

import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.MiniAppObserver;

/**
 * One mini app shown in JSViewParent, with the core view that runs it.
 */
public class JSViewItem {
    private final JSViewParent mParent;
    private final MiniApp mMiniApp;

    JSViewItem(JSViewParent parent, MiniApp app) {
        mParent = parent;
        mMiniApp = app;
    }

    public MiniApp getMiniApp() {
        return mMiniApp;
    }

    void load() {
        mParent.onLoadFail(mMiniApp, MiniAppObserver.ERROR_CODE_CORE_LOAD_FAIL);
    }

    void release() {
        mMiniApp.onAppRelease();
    }
}
