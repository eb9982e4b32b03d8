/*
 * Describes an offline bundle kept under the cache directory and turns it into launch parameters
 * that point at local files. The bundle directory is cacheDir/localizationJs/<appName with slashes
 * as dots>/<engine>, so a/b maps to a.b. loadCfg reads app.cfg from there once and keeps it in
 * cfg. buildParams uses that config to set the engine and page URLs.
 */
package com.pelravo.js_view_app.localization;

import android.content.Context;

import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.util.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本信息
 */
public final class LocalJsInfo {

    public long timestamp;
    public String appName;
    public String engine;
    public String[] version;


    public JSONObject cfg;

    /**
     * Keeps only digits and dots and splits on dots: v1.2.3-beta gives [1, 2, 3], while 1.2a3
     * joins to 1.23 and gives [1, 23].
     */
    public static String[] parseVersion (String version) {
        Pattern pattern = Pattern.compile("[0-9.]+");
        Matcher matcher = pattern.matcher(version);
        StringBuilder newVersion = new StringBuilder();
        while (matcher.find()) {
            newVersion.append(matcher.group());
        }
        return newVersion.toString().split("\\.");
    }


    public MiniAppParams buildParams(Context context) {
        File asset = new File(context.getCacheDir().getPath() + "/localizationJs/" + appName.replaceAll("/", ".") + "/" + this.engine);
        try {
            MiniAppParams params = new MiniAppParams();
            JSONObject cfg = loadCfg(context);
            MiniAppParams.parseJsvConfig(params, cfg);
            File file = new File(asset.getPath() + "/engine.js");
            // A local engine.js is used when it exists; otherwise the engine URL is the literal
            // embedded.
            if (file.exists()) {
                params.setEngineUrl("file://" + asset.getPath() + "/engine.js");
            } else {
                params.setEngineUrl("embedded");
            }

            // DIST_DIR.base takes priority over DIST_BASE, and the part of the page URL equal to
            // this base is swapped for the local dist folder.
            String distBase = cfg.has("DIST_DIR") ? cfg.getJSONObject("DIST_DIR").getString("base") : cfg.getString("DIST_BASE");

            params.setAppName(appName);
            params.setUrl(params.getUrl().replace(distBase, "file://" + asset.getPath() + "/dist/"));
            return params;
        } catch (Exception e) {
            e.printStackTrace();
            JSLocalizationUtil.clearDir(asset);
        }
        return null;
    }

    public JSONObject loadCfg(Context context) {
        // A cfg set directly, as the download task does, skips reading app.cfg; read or parse
        // errors leave cfg null, which is then returned.
        if (cfg != null) {
            return cfg;
        }
        try {
            File lib = new File(context.getCacheDir().getPath() + "/localizationJs/" + appName.replaceAll("/", ".") + "/" + this.engine);
            File appCfg = new File(lib, "app.cfg");
            FileInputStream is = new FileInputStream(appCfg);
            String text = Common.InputStreamToString(is);
            is.close();
            cfg = new JSONObject(text);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return cfg;
    }

    @Override
    public String toString() {
        return new StringBuilder("LocalJsInfo{mCfg=").append(cfg)
            .append(", mVersion=").append(version)
            .append(", mAppName='") + appName + "'}";
    }
}
