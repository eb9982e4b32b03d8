/*
 * A process-wide singleton, created eagerly when the class loads, that stores SDK configs in a
 * concurrent map and owns a single params parser. The parser accepts an intent that carries a
 * non-empty URL extra and builds MiniAppParams holding only that URL.
 */
package com.pelravo.js_view_app;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.pelravo.js_view_app.bean.MiniAppParams;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * App-wide settings of the SDK and the parser that turns an intent into mini app params.
 */
public final class JSViewApp {
    private static final JSViewApp sInstance = new JSViewApp();

    private final Map<String, Object> mConfigs = new ConcurrentHashMap<>();
    private final MiniAppParamsParser mParser = new MiniAppParamsParser();

    public static JSViewApp getInstance() {
        return sInstance;
    }

    public Object getConfig(String key) {
        // A key that was never set returns null; because the map is a ConcurrentHashMap, a null
        // key or value passed to setConfig throws.
        return mConfigs.get(key);
    }

    /** Sets one of the SDK's configs, e.g. "localizationKey", the password of offline packages. */
    public void setConfig(String key, Object value) {
        mConfigs.put(key, value);
    }

    public MiniAppParamsParser getMiniAppParamsParser() {
        return mParser;
    }

    /**
     * An "intent://" uri means the app URL travels in the intent's "URL" extra.
     */
    public static final class MiniAppParamsParser {
        public boolean sniff(Uri uri, Intent intent) {
            return intent != null && !TextUtils.isEmpty(intent.getStringExtra("URL"));
        }

        public MiniAppParams parse(Uri uri, Intent intent) {
            MiniAppParams params = new MiniAppParams();
            // Meant to run after sniff returns true, since it needs a non-null intent.
            params.setUrl(intent.getStringExtra("URL"));
            return params;
        }
    }
}
