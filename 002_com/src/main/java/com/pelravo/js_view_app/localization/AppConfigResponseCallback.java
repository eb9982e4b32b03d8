/*
 * Handles the HTTP reply for an app config. It reads the app name from the JSON and stores the raw
 * config on that app's JSLocalizationUtil instance. It then starts the JS download with the same
 * context, params and callback this object was built with. Any parse failure goes to the
 * callback's onException with code -1.
 */
package com.pelravo.js_view_app.localization;

import android.content.Context;

import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.util.http.JSViewHttpRequester;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppConfigResponseCallback implements JSViewHttpRequester.HttpResponseCallback {
    public final Context            context;
    public final MiniAppParams      params;
    public final JSLocalizationUtil.LocalizationCallback callback;

    public AppConfigResponseCallback(Context context, MiniAppParams params, JSLocalizationUtil.LocalizationCallback callback) {
        this.context  = context;
        this.params   = params;
        this.callback = callback;
    }

    @Override
    public final void onFail(Exception e) {
        this.callback.onException(-1, e);
    }

    @Override
    public final void onResponse(Object response) {
        try {
            // For {"version":{"AppName":"demo"}}, s is "demo". A missing key or malformed text
            // throws JSONException, which reaches onFail.
            String s = new JSONObject(((String) response)).getJSONObject("version").getString("AppName");
            JSLocalizationUtil.INSTANCE.getInstance(s).setAppConfig(((String)response));
            JSLocalizationUtil.INSTANCE.getInstance(s).doDownloadJS(
                    this.context,
                    this.params,
                    this.callback);
        } catch (JSONException e) {
            e.printStackTrace();
            this.onFail(((Exception)e));
        }
    }
}
