/*
 * Builds the file list of one mini app's offline JS and downloads it for the loader held by a
 * NetworkDownloadListener. The list comes inline from the config's DIST_DIR, or is fetched as a
 * JSON array from DIST_URL, which is first resolved against the page URL when it is relative. The
 * base URL, the list, the config text and the version go into the JSDownloadInfo, which
 * JSLocalizationUtil.downloadJS then uses with a cache folder per app and version. On success the
 * loader's state becomes 2 and its download callbacks get the built params. Any exception sets the
 * state to 5 and reports the exception with code -1 instead.
 */
package com.solvetra.jsview;

import android.content.Context;
import android.net.Uri;

import com.pelravo.js_view_app.localization.JSDownloadInfo;
import com.pelravo.js_view_app.localization.JSLocalizationUtil;
import com.pelravo.js_view_app.localization.LocalJsInfo;
import com.pelravo.js_view_app.localization.NetworkDownloadListener;
import com.pelravo.js_view_app.util.http.JSViewHttpRequester;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the file list of a mini app's offline version and downloads its files (mode 1). The
 * untyped fields are cast inside the branch.
 */
public final class NetworkJsDownloadTask implements Runnable {
    /**
     * The constructor shown always sets 1, and run handles every value in its default branch.
     */
    public final int mode;
    public final Object owner;
    public final Object config;
    public final Object info;
    public final String version;
    public final Object context;
    public final String appId;

    /**
     * Mode 1: fetch the file list, download the JS and notify the loader's callbacks.
     */
    public NetworkJsDownloadTask(NetworkDownloadListener owner, JSONObject config, JSDownloadInfo info, String version, Context context, String appId) {
        this.mode = 1;
        this.owner = owner;
        this.config = config;
        this.info = info;
        this.version = version;
        this.context = context;
        this.appId = appId;
    }

    @Override
    public final void run() {
        Object ownerObj = this.owner;
        Object configObj = this.config;
        Object infoObj = this.info;
        Object contextObj = this.context;
        switch (this.mode) {
            default: {
                // The casts match the constructor's parameter types, which the Object fields hide.
                NetworkDownloadListener listener = (NetworkDownloadListener)ownerObj;
                JSONObject configJson = (JSONObject)configObj;
                JSDownloadInfo downloadInfo = (JSDownloadInfo)infoObj;
                String jsVersion = this.version;
                Context ctx = (Context)contextObj;
                String appDir = this.appId;
                // The loader whose mState and mDownLoadCallbacks are updated at the end, on
                // success and on failure alike.
                JSLocalizationUtil.JSLocalizationUtilImp util = listener.loader;
                try {
                    ArrayList<String> fileList = new ArrayList<>();
                    JSONArray dirInfo;
                    // DIST_DIR carries the base URL and file list inline; otherwise the list is
                    // fetched as a JSON array from DIST_URL.
                    if (configJson.has("DIST_DIR")) {
                        JSONObject distDir = configJson.getJSONObject("DIST_DIR");
                        downloadInfo.setBaseUrl(distDir.getString("base"));
                        dirInfo = distDir.getJSONArray("dirInfo");
                    } else {
                        // getString also throws when DIST_URL is absent, so a config with neither
                        // key ends in the catch with state 5.
                        String distUrl = configJson.getString("DIST_URL");
                        // Both http and https count as absolute; anything else is resolved against
                        // URL.
                        if (!distUrl.startsWith("http")) {
                            // Resolve a relative DIST_URL against the page URL
                            Uri pageUri = Uri.parse(configJson.getString("URL"));
                            Uri relativeUri = Uri.parse(distUrl);
                            List<String> pagePath = pageUri.getPathSegments();
                            List<String> relativePath = relativeUri.getPathSegments();
                            int upLevels;
                            // Throws if the relative URL has no pagePath segments; the catch below
                            // reports it.
                            if (relativePath.get(0).startsWith(".")) {
                                // Counts dots in the first segment minus one, e.g. ".." gives 1
                                // and "." gives 0. That segment is then dropped.
                                upLevels = relativePath.get(0).length() - relativePath.get(0).replaceAll("\\.", "").length() - 1;
                                relativePath = relativePath.subList(1, relativePath.size());
                            } else {
                                upLevels = 0;
                            }
                            // Drops the page's file name plus upLevels directories, e.g. page
                            // /a/b/index.html with "../x/list.json" keeps [a] and gives
                            // /a/x/list.json, and with "list.json" keeps [a, b]. Too many levels
                            // throws and is reported as a failure.
                            List<String> parentPath = pagePath.subList(0, pagePath.size() - upLevels - 1);
                            String pageUrl = pageUri.toString();
                            // Keeps only the scheme and authority of the page URL, then appends
                            // the segments.
                            Uri.Builder builder = Uri.parse(pageUrl.substring(0, pageUrl.indexOf(pageUri.getPath()))).buildUpon();
                            for (String segment : parentPath) {
                                // Parent segments go in first, then the relative ones, each joined
                                // with a slash.
                                builder.appendEncodedPath(segment);
                            }
                            for (String segment : relativePath) {
                                builder.appendEncodedPath(segment);
                            }
                            distUrl = builder.build().toString();
                        }
                        Uri distUri = Uri.parse(distUrl);
                        // A stored DIST_BASE is used as it is; the base is derived from distUrl
                        // only when there is none.
                        if (!configJson.has("DIST_BASE")) {
                            String base = distUrl.replace(distUri.getLastPathSegment(), "");
                            downloadInfo.setBaseUrl(base);
                            // Stored in the config, which is saved into cfg below, so later runs
                            // reuse this base.
                            configJson.put("DIST_BASE", base);
                        } else {
                            downloadInfo.setBaseUrl(configJson.getString("DIST_BASE"));
                        }
                        // The response must be a JSON array of file paths; anything else makes the
                        // JSONArray constructor throw into the catch.
                        String text = JSViewHttpRequester.getText(distUrl);
                        dirInfo = new JSONArray(text);
                    }
                    int index = 0;
                    while (index < dirInfo.length()) {
                        // optString turns a null entry into an empty string rather than throwing.
                        fileList.add(dirInfo.optString(index));
                        ++index;
                    }
                    // fileList keeps dirInfo's order and length, empty strings included.
                    downloadInfo.setAbsFilePathList(fileList);
                    downloadInfo.setCfg(configJson.toString());
                    downloadInfo.setVersion(jsVersion);
                    // Files go under cacheDir/localizationJs/<appId>/<version>.
                    JSLocalizationUtil.downloadJS(downloadInfo, ctx.getCacheDir() + "/localizationJs/" + appDir + "/" + jsVersion);
                    LocalJsInfo localJsInfo = new LocalJsInfo();
                    localJsInfo.appName = downloadInfo.getAppName();
                    // version gets the parsed form, while engine keeps the raw version string.
                    localJsInfo.version = LocalJsInfo.parseVersion(downloadInfo.getVersion());
                    localJsInfo.engine = downloadInfo.getVersion();
                    localJsInfo.cfg = configJson;
                    // The state is set before the callbacks run, so they see the new value.
                    util.mState = 2;
                    util.notifyDownloaded(util.mDownLoadCallbacks, localJsInfo.buildParams(ctx));
                    // Given the app's folder, which is the parent of the version folder just
                    // filled; it runs only after the callbacks have been told.
                    util.clearCache(new File(ctx.getCacheDir() + "/localizationJs/" + appDir));
                }
                catch (Exception exception) {
                    // Catches JSON, HTTP and index errors alike, including those of the path
                    // resolution. One thrown by notifyDownloaded or clearCache also lands here and
                    // turns state 2 into 5.
                    exception.printStackTrace();
                    // As with state 2, the callbacks see 5 by the time they run.
                    util.mState = 5;
                    util.notifyException(util.mDownLoadCallbacks, -1, exception);
                }
                return;
            }
        }
    }
}
