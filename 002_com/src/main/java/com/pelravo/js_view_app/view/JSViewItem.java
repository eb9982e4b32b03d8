package com.pelravo.js_view_app.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.pelravo.js_view_app.JSViewCoreManager;
import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.MiniAppObserver;
import com.pelravo.js_view_app.util.http.JSViewHttpRequester;
import com.solvetra.jsview.CoreEmbedded.EmbeddedSdk;
import com.solvetra.jsview.JsView;

import java.net.SocketTimeoutException;

/**
 * One mini app shown in JSViewParent, with the core view that runs it. Loading makes the app's
 * core version ready, fetches the app's URL, then runs it in a new JsView.
 */
public class JSViewItem {
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final JSViewParent mParent;
    private final MiniApp mMiniApp;

    JSViewItem(JSViewParent parent, MiniApp app) {
        mParent = parent;
        mMiniApp = app;
    }

    public MiniApp getMiniApp() {
        return mMiniApp;
    }

    /**
     * An app without a core version range runs on the bundled core's version; one whose range
     * leaves the bundled version out fails with a version mismatch.
     */
    void load() {
        Context context = mParent.getContext();
        String version = EmbeddedSdk.getVersion(context);
        String range = TextUtils.isEmpty(mMiniApp.getParams().getCoreVersionRange())
                ? String.valueOf(version) : mMiniApp.getParams().getCoreVersionRange();
        JSViewCoreManager.getInstance().loadCore(context, range, (code, ready) -> sMainHandler.post(() -> {
            if (!Boolean.TRUE.equals(ready)) {
                mParent.onLoadFail(mMiniApp, version != null && !JsView.isInRange(version, range)
                        ? MiniAppObserver.ERROR_CODE_CORE_VERSION_MISMATCH : MiniAppObserver.ERROR_CODE_CORE_LOAD_FAIL);
                return;
            }
            String url = mMiniApp.getParams().getUrl();
            JSViewHttpRequester.getText(url, new JSViewHttpRequester.HttpResponseCallback() {
                @Override
                public void onResponse(Object response) {
                    run(url);
                }

                @Override
                public void onFail(Exception e) {
                    mParent.onLoadFail(mMiniApp, e instanceof SocketTimeoutException
                            ? MiniAppObserver.ERROR_CODE_MAIN_JS_DOWNLOAD_TIMEOUT : MiniAppObserver.ERROR_CODE_GET_URL_ERROR);
                }
            });
        }));
    }

    /**
     * The app has loaded once its first frame is drawn; its core then takes the focus, so keys go
     * to its JS. The core hands its JS exceptions to the parent's reporter.
     */
    private void run(String url) {
        JsView view = new JsView(mParent.getContext());
        mParent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Context context = mParent.getContext();
        view.attachCore(context instanceof Activity ? (Activity) context : null);
        view.getProxy().setJsExceptionListener(exception -> mParent.onRuntimeException(mMiniApp, exception),
                JsView.JsViewOnJsException.class);
        mMiniApp.setJsView(view);
        view.loadUrl(url, () -> sMainHandler.post(() -> {
            view.getProxy().focusView();
            mParent.onLoadSuccess(mMiniApp);
        }));
    }

    void release() {
        mMiniApp.onAppRelease();
        JsView view = mMiniApp.getJsView();
        if (view != null) {
            view.getProxy().closeView();
            mParent.removeView(view);
        }
    }
}
