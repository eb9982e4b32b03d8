package com.pelravo.js_view_app.view;

import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelravo.js_view_app.JSViewCoreManager;
import com.pelravo.js_view_app.R;

/**
 * Shows in its container how a core version is made ready: progress, then nothing, or the failure.
 */
public class DefaultCoreLoadProgress implements JSViewCoreManager.CoreLoadingStateListener {
    private final FrameLayout mContainer;
    private final TextView mText;

    public DefaultCoreLoadProgress(FrameLayout container) {
        mContainer = container;
        mText = new TextView(container.getContext());
        mText.setTextColor(container.getResources().getColor(R.color.jsv_text, null));
        mText.setBackgroundResource(R.color.jsv_progress_background);
        mText.setVisibility(FrameLayout.GONE);
        container.addView(mText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
    }

    private void show(String text) {
        mContainer.post(() -> {
            mText.setText(text);
            mText.setVisibility(text == null ? FrameLayout.GONE : FrameLayout.VISIBLE);
        });
    }

    @Override
    public void onCoreStartLoad(String version) {
        show(mContainer.getContext().getString(R.string.jsv_core_loading, version, 0));
    }

    @Override
    public void onProgress(String version, int downloadedBytes, int totalBytes, int percent, int speed, String message) {
        show(mContainer.getContext().getString(R.string.jsv_core_loading, version, percent));
    }

    @Override
    public void onCoreFail(String version, String msg) {
        show(mContainer.getContext().getString(R.string.jsv_core_failed, version, msg));
    }

    @Override
    public void onCoreReady(String version, int code, int update) {
        show(null);
    }
}
