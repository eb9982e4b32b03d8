/*
 * Handles core-ready events for bundles fetched from a network URL, in the same way as the offline
 * download listener. When the core is ready, it queues a NetworkJsDownloadTask on the loader's
 * executor. That task receives this listener plus the config, download info, URL, context and
 * cache key.
 */
package com.pelravo.js_view_app.localization;

import android.content.Context;
import android.util.Log;

import com.solvetra.jsview.NetworkJsDownloadTask;
import com.pelravo.js_view_app.JSViewCoreManager;

import org.json.JSONObject;

public final class NetworkDownloadListener implements JSViewCoreManager.CoreLoadingStateListener {
    public final JSLocalizationUtil.JSLocalizationUtilImp loader;
    public final JSONObject cfg;
    public final JSDownloadInfo downloadInfo;
    public final String url;
    public final Context context;
    public final String cacheKey;
    public NetworkDownloadListener(JSLocalizationUtil.JSLocalizationUtilImp loader, JSONObject cfg, JSDownloadInfo downloadInfo, String url, Context context, String cacheKey) {
        this.loader = loader;
        this.cfg = cfg;
        this.downloadInfo = downloadInfo;
        this.url = url;
        this.context = context;
        this.cacheKey = cacheKey;
    }

    @Override
    public void onCoreStartLoad(String version) {

    }

    @Override
    public void onProgress(String version, int progress, int increase, int current, int total, String unit) {

    }

    @Override
    public void onCoreFail(String version, String msg) {
        // A core failure sets mState to 5 and reports -1 to the download callbacks.
        loader.mState = 5;
        loader.notifyException(loader.mDownLoadCallbacks, -1, new Exception("core download failed"));
    }

    @Override
    public void onCoreReady(String version, int code, int update) {
        Log.d("JSLocalizationUtil", "onVersionReady:" + version);
        // The ready version is only logged and is not passed to the task.
        loader.util.mExecutors.execute(new NetworkJsDownloadTask(this, cfg, downloadInfo, url, context, cacheKey));
    }
}
