package com.pelravo.js_view_app.view;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.MiniAppLifecycleCallback;
import com.pelravo.js_view_app.MiniAppObserver;
import com.pelravo.js_view_app.R;

/**
 * The startup screen: shown while a mini app loads, hidden once it has loaded, and left showing the
 * error when the load fails. While paused it is not hidden; that waits for resume().
 */
public class DefaultStartupRenderer implements MiniAppObserver, MiniAppLifecycleCallback {
    private final ViewGroup mContainer;
    private final TextView mText;
    private boolean mPaused;
    private boolean mHidePending;

    public DefaultStartupRenderer(ViewGroup container, JSViewParent parent) {
        mContainer = container;
        mText = new TextView(container.getContext());
        mText.setTextColor(container.getResources().getColor(R.color.jsv_text, null));
        container.addView(mText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private static String nameOf(MiniApp app) {
        String name = app.getParams().getAppName();
        return TextUtils.isEmpty(name) ? app.getParams().getUrl() : name;
    }

    @Override
    public void onMiniAppStartLoad(MiniApp app) {
        mHidePending = false;
        mText.setText(mContainer.getContext().getString(R.string.jsv_startup_loading, nameOf(app)));
        mContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMiniAppLoadProgress(MiniApp app, int progress) {
    }

    @Override
    public void onMiniAppLoadSuccess(MiniApp app) {
        if (mPaused) {
            mHidePending = true;
        } else {
            hideStartup();
        }
    }

    @Override
    public void onMiniAppLoadFail(MiniApp app, int code) {
        mHidePending = false;
        mText.setText(mContainer.getContext().getString(R.string.jsv_startup_failed, nameOf(app), code));
        mContainer.setVisibility(View.VISIBLE);
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
        if (mHidePending) {
            hideStartup();
        }
    }

    public boolean isShowing() {
        return mContainer.getVisibility() == View.VISIBLE;
    }

    public void hideStartup() {
        mHidePending = false;
        mContainer.setVisibility(View.GONE);
    }
}
