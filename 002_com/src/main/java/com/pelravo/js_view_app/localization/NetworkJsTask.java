/*
 * Wraps a loader.downloadNetworkJS call as a Runnable so it can be queued on an executor, passing
 * the context, config and URL fixed at construction.
 */
package com.pelravo.js_view_app.localization;

import android.content.Context;

import org.json.JSONObject;

public final class NetworkJsTask implements Runnable {
    public final JSLocalizationUtil.JSLocalizationUtilImp loader;
    public final Context context;
    public final JSONObject cfg;
    public final String url;
    public NetworkJsTask(
        JSLocalizationUtil.JSLocalizationUtilImp loader, Context context, JSONObject cfg, String url) {
        this.loader = loader;
        this.context = context;
        this.cfg = cfg;
        this.url = url;
    }

    @Override
    public void run() {
        loader.downloadNetworkJS(context, cfg, url);
    }
}
