/*
 * Bridges the script running in a view session to native services: its @JavascriptInterface
 * methods resolve and verify cached script files, download remote resources, drive canvas and
 * frame-rate settings, fetch network time, hash strings and pass configuration to the session
 * core. Nearly every method reaches the core through viewHolder, which performLinkingJsiEnhance
 * assigns, so that call must come before all others. Script loading goes from getJsvCachedPath or
 * getJsvCachedPathAsync through resolveJsPath into resolveCachedJsPath. That method opens or
 * downloads the file, checks the hash embedded in its name and its signature through native
 * readers, and returns a path or a sentinel string. Verifying the main script stores the public
 * key and a per-app SharedPreferences, which later chunk checks rely on, and queues chunk preloads
 * on a three-thread pool that also serves async path resolution. Calls that touch views or the
 * canvas are posted to the main looper.
 */
package com.solvetra.jsview.core.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;

import com.seldanix.forge.NativeBridge.NativeBridge;
import com.solvetra.enhance.JSIEnhanceContext;
import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsview.core.CalledByReflect;
import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;
import com.solvetra.jsi.JSIExtra.JSIExtraTimer;
import com.solvetra.jsi.JSIPlugin.JSIPlugin;
import com.solvetra.jsview.core.DynamicConfig;
import com.solvetra.jsview.core.JsViewCore;
import com.solvetra.jsview.core.NamePairStack;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import jsv.layout.DownloadManagerProxy;
import jsv.layout.FileDownloader;
import jsv.layout.LogSink;
import jsv.layout.JsTimers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuntimeUtils extends JSIExtraAdvance {
    /**
     * Static, so it is shared by every instance: app() sets it on its first call and getRuntimeEnv
     * compares against it.
     */
    private static String appKey;

    /**
     * Null until performLinkingJsiEnhance runs; every bridge method that dereferences it depends
     * on that call coming first.
     */
    private JsViewSession viewHolder;
    /**
     * Copied from the core in performLinkingJsiEnhance and passed to the native main-script
     * readers to identify this view.
     */
    private int jsViewId;
    /**
     * Created in performLinkingJsiEnhance; downloadResource sends all promise-style downloads
     * through it.
     */
    private RuntimeDownloader fileDownloader;

    /**
     * Posting through this handler moves the work onto the main thread, because bridge calls
     * arrive on a non-main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds in-flight cacheRemoteResource downloads keyed by the script's event code; every access
     * synchronizes on the map itself. Reusing an event code replaces the earlier loader, so a
     * later cancel reaches only the newest one.
     */
    private Map<Integer, FileDownloader> remoteTasks = new HashMap<>();

    /**
     * Reports the session's suspended flag, which enableDevtoolsStarterBreak sets.
     */
    @JavascriptInterface
    public boolean doStarterBreak() {
        return viewHolder.isSuspended();
    }

    @JavascriptInterface
    public void enableDevtoolsStarterBreak(boolean enable) {
        viewHolder.setSuspended(enable);
    }

    /**
     * Single-entry cache of the last main script that passed verification. Both fields are read
     * and written only while cacheLock is held.
     */
    private String mainJsUrl = null;
    private String mainJsPath = null;

    /**
     * Signing key for chunk scripts. verifyMainJs takes it from the main script header; otherwise
     * it is fetched lazily from the core the first time a chunk is checked.
     */
    private String publicKey = null;

    private Object cacheLock = new Object();

    /**
     * Null until a main script is verified; chunk size and time are recorded only after that.
     */
    private SharedPreferences loadingPrefs;
    /**
     * Matches a hashed script name segment: ".jsv", an optional single digit, a dot, a run of
     * lowercase hex, a dot, then lowercase alphanumerics. For example, "app.jsv2.1a2b3c4d.js"
     * matches, while "main.jsv.js" does not, because "js" is not hex.
     */
    private Pattern cachedRulePattern = Pattern.compile("\\.jsv\\d{0,1}\\.[0-9a-f]+\\.[0-9a-z]+");
    /**
     * Gives each call its own ReleaseFlag so concurrent resolutions from the pool never share one,
     * and returns resolveCachedJsPath's result unchanged.
     */
    String resolveJsPath(String fileUrl, boolean bIsMainJs) {
        ReleaseFlag flag = new ReleaseFlag();
        flag.released = false;

        String result =
                resolveCachedJsPath(fileUrl, bIsMainJs, flag);
        boolean released = flag.released;
        return result;
    }

    /**
     * Out-parameter that the finally block of resolveCachedJsPath sets to true when it releases a
     * rejected download.
     */
    private class ReleaseFlag {
        boolean released = false;
    }

    /**
     * Sentinel returned to the script whenever a main or chunk script fails its native read,
     * hash-name check or signature check.
     */
    private String failedResult = "RET:FORMAT_FAILED";
    /**
     * Returns a local file path on success, "RET:USE_URL_LOAD" for remote debug URLs, failedResult
     * on a verification failure, or localPath on other failures. localPath is null for remote
     * URLs.
     */
    String resolveCachedJsPath(String fileUrl, boolean bIsMainJs, ReleaseFlag flag) {
        boolean isDebugJs = false;
        if (!cachedRulePattern.matcher(fileUrl).find()) {
            isDebugJs = true;
            android.util.Log.d("RuntimeUtils", "no cached rule(.jsv2. or .jsv.) of url: " + fileUrl);
            if (!fileUrl.endsWith("main.jsv.mjs") && !fileUrl.endsWith("main.jsv.js")) {
                viewHolder.pending = true;
                android.util.Log.d("RuntimeUtils", "found debug url: " + fileUrl);
            }
            if (fileUrl.startsWith("file://")) {
                if (!fileUrl.endsWith("main.jsv.mjs") && !fileUrl.endsWith("main.jsv.js")) {
                    return fileUrl.substring("file://".length());
                }
            } else {
                return "RET:USE_URL_LOAD";
            }
        }

        // Taken from the URL, not from bIsMainJs. The parameter selects the name-hash branch,
        // while this flag separates main from chunk in the signature branch.
        boolean isMainJs = fileUrl.contains("main.jsv.");
        if (isMainJs) {
            synchronized (cacheLock) {
                // Returning the cached path for an already verified main URL avoids a second
                // download and a second native verification.
                if (fileUrl.equals(mainJsUrl)) {
                    android.util.Log.d("RuntimeUtils", "Instance return main-js cache.");
                    return mainJsPath;
                }
            }
        }

        FileDownloader loader = null;
        String url = fileUrl;
        long encodeStart = System.currentTimeMillis();
        String localPath = null;
        File file;
        if (url.startsWith("file://")) {
            localPath = url.substring("file://".length());
            file = new File(localPath);
        } else {
            DownloadManagerProxy downloadManagerProxy = viewHolder.getCore().getDownloadManagerProxy();
            loader = new FileDownloader(downloadManagerProxy);
            loader.download(url, null,
                    "{\"header\":{\"If-Modified-Since\":\"0\"}}",
                    true, 0);
            file = loader.getFile();
        }

        // The downloaded file is released only when it is rejected
        boolean passed = false;
        try {
            long encodeEnd = System.currentTimeMillis();
            android.util.Log.d("RuntimeUtils", "js cache file url=" + url
                    + " file=" + (file != null ? file.getAbsolutePath() : null)
                    + " cost=" + (encodeEnd - encodeStart));

            if (file == null || !file.exists()) {
                android.util.Log.e("RuntimeUtils", "Failed to download file from: " + url);
                return localPath;
            }
            // When the caller says the script is not main, the first 8 characters of the file hash
            // must appear after ".jsv." or ".jsv2." in the URL. For example, a hash starting
            // "1a2b3c4d" needs "x.jsv2.1a2b3c4d.js". On success the path returns at once with no
            // signature check. A hash shorter than 8 characters makes substring throw, and the
            // catch below returns localPath.
            if (!bIsMainJs) {
                String md5 = FileHashUtils.computeFileHash(file.getAbsolutePath(), 0, 0);
                String matchPattern1 = ".jsv." + md5.substring(0, 8) + ".";
                String matchPattern2 = ".jsv2." + md5.substring(0, 8) + ".";
                if (!url.contains(matchPattern1)
                        && !url.contains(matchPattern2)) {
                    android.util.Log.e("RuntimeUtils", "ERROR: cached rule file md5 mismatch");
                    return localPath;
                }
                passed = true;
                return file.getAbsolutePath();
            }
            // Only reached when bIsMainJs is true, because the branch above always returns. From
            // here the URL flag alone decides between main-script and chunk verification.
            if (isMainJs) {
                // Holding cacheLock covers the native read, the verification and the cache update,
                // so two main-script verifications never interleave their writes to the shared
                // fields.
                synchronized (cacheLock) {
                    JsFileHeaderParser.FileHeader header = new JsFileHeaderParser.FileHeader();
                    final String nativeRet = NativeBridge.NativeReadMainJsInfoFromFile(jsViewId, file.getAbsolutePath());
                    if (nativeRet == null) {
                        android.util.Log.e("RuntimeUtils", "Failed to get jsv sign from url: " + fileUrl);
                        viewHolder.pending = true;
                        return failedResult;
                    }

                    // The native result is header JSON, signature and hash joined by ";;;;". Fewer
                    // than three segments throws ArrayIndexOutOfBoundsException, which the outer
                    // catch turns into localPath.
                    String[] segs = nativeRet.split(";;;;");
                    String md5 = segs[2];
                    String sign = segs[1];
                    String headerJson = segs[0];
                    JsFileHeaderParser.parseHeader(headerJson, md5, header, false);

                    if (!isDebugJs && !url.contains("main.jsv." + md5.substring(0, 8) + ".")) {
                        android.util.Log.e("RuntimeUtils", "main.js name md5 check failed md5=" + md5 + " name=" + url);
                        return failedResult;
                    }
                    // Besides returning the result, verifyMainJs replaces publicKey and, on
                    // success, loadingPrefs, which later chunk checks use.
                    if (!verifyMainJs(url, header, sign, md5)) {
                        return failedResult;
                    }

                    // The cache is written only after verification passes, so a failed main script
                    // never becomes a cache hit.
                    mainJsUrl = url;
                    mainJsPath = file.getAbsolutePath();
                }
            } else {
                if (publicKey == null) {
                    publicKey = viewHolder.getCore().getAppMainPublicKey();
                }
                // With no key from either the main header or the core, a chunk is accepted without
                // any signature check.
                if (publicKey == null) {
                    android.util.Log.d("RuntimeUtils", "no public key(debug mode) name=" + url);
                } else {
                    // "chunk.jsv2." is 11 characters, so adding 10 lands on its final dot and the
                    // name keeps that dot. For example, ".../chunk.jsv2.ab12cd34.js" gives
                    // ".ab12cd34". If ".js" does not follow, substring throws and the outer catch
                    // applies.
                    int nameStart = url.indexOf("chunk.jsv2.") + 10;
                    String chunkName = url.substring(nameStart, url.indexOf(".js", nameStart));
                    {
                        // Segments are signed data, signature and file size. The signature is
                        // checked over segment 0 with publicKey.
                        String signInfo = NativeBridge.NativeReadFileJsvSign(file.getAbsolutePath(), false);
                        if (signInfo == null) {
                            android.util.Log.e("RuntimeUtils", "Failed to get jsv sign from url: " + url);
                            viewHolder.pending = true;
                            return failedResult;
                        }
                        String[] segs = signInfo.split(";;;;");
                        int fileSize = 0;
                        // A size that does not parse is recorded as 0 rather than failing the
                        // chunk.
                        try {
                            fileSize = Integer.parseInt(segs[2]);
                        } catch (Exception ex) {
                        }
                        String sign = segs[1];
                        if (!JsFileHeaderParser.verifySignature(sign, publicKey, segs[0])) {
                            android.util.Log.e("RuntimeUtils", "sign check failed name=" + url);
                            return failedResult;
                        }
                        // Size and modification time are stored per chunk name. verifyMainJs
                        // clears these entries whenever a main script with a new hash is first
                        // seen.
                        if (loadingPrefs != null) {
                            loadingPrefs.edit().putInt("chunk_js_sz_" + chunkName, fileSize).apply();
                            loadingPrefs.edit().putLong("chunk_js_tim_" + chunkName,
                                    file.lastModified()).apply();
                        }
                    }
                }
            }
            android.util.Log.d("RuntimeUtils", "js cache file confirm passed cost=" + (System.currentTimeMillis() - encodeStart) + " url=" + url);
            // Marking the file as passed keeps the finally block from releasing the download the
            // caller will now load.
            passed = true;
            return file.getAbsolutePath();
        } catch (Exception ex) {
            android.util.Log.e("RuntimeUtils", "cache js failed. url=" + url, ex);
            return localPath;
        } finally {
            if (!passed && loader != null) {
                loader.release();
                flag.released = true;
            }
        }
    }

    /**
     * Requires at least one public key in the header and makes the first one the chunk signing
     * key. Because publicKey is assigned before the check, it holds that key even when
     * verification fails. On success it publishes the keys and extras to the core, opens per-app
     * preferences named by a hash of appName, and queues chunk preloads.
     */
    private boolean verifyMainJs(String fileUrl, JsFileHeaderParser.FileHeader header, String sign, String md5) {
        if (header.publicKeys.size() == 0) {
            android.util.Log.e("RuntimeUtils", "main.js get public key failed name=" + fileUrl);
            return false;
        }

        // Verify signature
        this.publicKey = header.publicKeys.get(0);
        if (!JsFileHeaderParser.verifySignature(sign, this.publicKey, md5)) {
            android.util.Log.e("RuntimeUtils", "main.js check sign failed name=" + fileUrl);
            return false;
        }

        viewHolder.getCore().setAppConfigList(header.publicKeys, header.extras);

        this.loadingPrefs = viewHolder.getCore()
                .getContext().getSharedPreferences(
                        "js_loading_" + Md5Util.md5(header.appName),
                        Context.MODE_PRIVATE
                );
        // The first time a main script with this hash is seen for the app, all stored entries,
        // including chunk sizes and times from earlier scripts, are cleared and the hash is
        // recorded with the current time.
        if (loadingPrefs.getString("main_js_" + md5, null) == null) {
            loadingPrefs.edit().clear().apply();
            loadingPrefs.edit().putString("main_js_" + md5,
                    System.currentTimeMillis() + "").apply();
        }

        // Preloads run only for remote main scripts whose extras list "PreloadChunks". Each entry
        // is resolved against the main URL's directory, so ".../a/main.jsv.x.js" plus "c.js" gives
        // ".../a/c.js". The downloads only warm the downloader; nothing here reads their result.
        if (!fileUrl.startsWith("file://")
                && header.extras.containsKey("PreloadChunks")) {
            ArrayList<String> keys = header.extras
                    .getStringArrayList("PreloadChunks");
            String baseUrl = fileUrl.substring(
                    0, fileUrl.lastIndexOf("/") + 1);
            for (String key : keys) {
                String finalUrl = baseUrl + key;
                DownloadManagerProxy downloadManagerProxy = viewHolder.getCore().getDownloadManagerProxy();
                preloadExecutor.execute(() -> {
                            android.util.Log.d("RuntimeUtils", "start preload url=" + finalUrl);
                            FileDownloader loader = new FileDownloader(downloadManagerProxy);
                            loader.download(finalUrl, null,
                                    "{\"header\":{\"If-Modified-Since\":\"0\"}}",
                                    true, 0);
                            android.util.Log.d("RuntimeUtils", "finish preload url=" + finalUrl);
                        }
                );
            }
        }
        return true;
    }

    /**
     * Three threads are shared by chunk preloads and getJsvCachedPathAsync, so a backlog of
     * preloads can delay async path results.
     */
    private ExecutorService preloadExecutor =
            java.util.concurrent.Executors.newFixedThreadPool(3);

    /**
     * Blocks the calling script thread for the whole download and verification.
     */
    @JavascriptInterface
    public String getJsvCachedPath(String fileUrl, boolean isMainJs) {
        return resolveJsPath(fileUrl, isMainJs);
    }

    /**
     * Resolves on the pool and delivers {"id", "filePath"} through the "__EvCode" event. If
     * building the JSON fails, the error is logged and no event is sent.
     */
    @JavascriptInterface
    public void getJsvCachedPathAsync(int evCode, String fileUrl, boolean isMainJs) {
        preloadExecutor.execute(() -> {
            String result =
                    resolveJsPath(fileUrl, isMainJs);
            JSONObject json = new JSONObject();
            try {
                json.put("id", evCode);
                json.put("filePath", result);
                viewHolder.emitEvent("__EvCode", json.toString());
            } catch (JSONException ex) {
                android.util.Log.e("RuntimeUtils", "JSON error:", ex);
            }
        });
    }

    /**
     * The loader is registered before its thread starts, so a cancel can find it immediately. Each
     * call starts its own thread, which emits "__RemoteLoadDone" with taskId, filePath (null when
     * no file) and the loader's error code, then unregisters the task.
     */
    @JavascriptInterface
    public void cacheRemoteResource(int evCode, String url) {
        DownloadManagerProxy downloadManagerProxy = viewHolder.getCore().getDownloadManagerProxy();
        FileDownloader remoteLoader = new FileDownloader(downloadManagerProxy);
        synchronized (remoteTasks) {
            remoteTasks.put(evCode, remoteLoader);
        }

        new Thread(() -> {
            remoteLoader.download(url, null, null, true, 0);
            File file = remoteLoader.getFile();
            String path = null;
            if (null != file) {
                path = file.getAbsolutePath();
            }

            JSONObject json = new JSONObject();
            try {
                json.put("taskId", evCode);
                json.put("filePath", path);
                json.put("errorCode", remoteLoader.getErrorCode());
                viewHolder.emitEvent("__RemoteLoadDone", json.toString());
            } catch (JSONException ex) {
                android.util.Log.e("RuntimeUtils", "JSON error:", ex);
            }
            synchronized (remoteTasks) {
                remoteTasks.remove(evCode);
            }
        }).start();
    }

    /**
     * Cancels only while the task is still registered; after completion the call does nothing.
     */
    @JavascriptInterface
    public void cancelCacheRemoteResource(int evCode) {
        synchronized (remoteTasks) {
            if (remoteTasks.containsKey(evCode)) {
                remoteTasks.get(evCode).cancel();
            }
        }
    }

    @JavascriptInterface
    public void enableDebugLog(boolean enable) {
        mainHandler.post(() -> {
            viewHolder.getCore().enableDebugLog(enable);
        });
    }

    /**
     * Marked CalledByReflect and always returns true.
     */
    @CalledByReflect
    public static boolean DeclareInMain() {
        return true;
    }

    @JavascriptInterface
    public void onMainTsDone() {
        viewHolder.getCore().reportAppConfig();
    }

    @JavascriptInterface
    public String getUrlParameter() {
        return viewHolder.getCore().getUrlParameter();
    }

    @JavascriptInterface
    public String getLogServerUrl() {
        return viewHolder.getCore().getLogServerUrl();
    }

    @JavascriptInterface
    public void startUserInput() {
        viewHolder.getCore().releaseResources();
    }

    @JavascriptInterface
    public void ackOneManualBlocker() {
        viewHolder.getCore().flushCallbacks();
    }

    @JavascriptInterface
    public void triggerManualBlocker() {
        viewHolder.getCore().notifyBackgroundMode();
    }

    /**
     * Returns an int rather than a boolean: 1 when the core reports pending JS, otherwise 0.
     */
    @JavascriptInterface
    public int hasPendingUserInput() {
        return viewHolder.getCore().hasPendingJs() ? 1 : 0;
    }

    @JavascriptInterface
    public void logD(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    @JavascriptInterface
    public void logE(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    /**
     * Binds this bridge to the session registered under viewSeq and must run before any other
     * bridge call. It passes the core's context, net trace headers and cookie setting to the
     * enhance context, hands the timer to both the core and the pause handling, and creates the
     * downloader used by downloadResource.
     */
    @JavascriptInterface
    public void performLinkingJsiEnhance(
            int viewSeq,
            JSIEnhanceContext jsiEnhanceContext,
            DynamicConfig dynamicConfig,
            JSIExtraTimer jsiExtraTimer) {
        viewHolder = JsViewSession.find(viewSeq);
        JsViewCore viewCore = viewHolder.getCore();
        jsViewId = viewCore.getJsViewId();
        dynamicConfig.setSession(viewHolder);

        jsiEnhanceContext.setContext(viewCore.getContext());
        jsiEnhanceContext.setHostListener(viewCore.getNetTraceHeaders());
        jsiEnhanceContext.setDebugMode(viewCore.getAllowCookies());
        viewHolder.getCore().setJSIEnhanceContext(jsiEnhanceContext);

        JsTimers timers = jsiExtraTimer.getTimer();
        viewHolder.getCore().setJSITimer(jsiExtraTimer.getTimer());
        jsiEnhanceContext.registerPauseHandler(timers);
        fileDownloader = new RuntimeDownloader(viewHolder);
    }

    @JavascriptInterface
    public void windowLocationReload() {
        mainHandler.post(() -> {
            viewHolder.getCore().reload();
        });
    }

    /**
     * Returns the runtime environment only for the key that app() produced. Any other value, or
     * any call before app() has run, gets "{}".
     */
    @JavascriptInterface
    public String getRuntimeEnv(String appKey) {
        if (appKey != null && appKey.equals(RuntimeUtils.appKey)) {
            return RuntimeEnv.buildRuntimeEnv(viewHolder.getCore().getContext(), RuntimeUtils.appKey);
        }
        return "{}";
    }

    /**
     * A handled value of 1 is passed to the core as 0; every other value becomes 1.
     */
    @JavascriptInterface
    public void notifyUnhandledBack(int handled) {
        android.util.Log.d("RuntimeUtils", "notifyUnhandledBack action=" + handled);
        mainHandler.post(() -> {
            viewHolder.getCore().clearAckCallbacks(handled == 1 ? 0 : 1);
        });
    }

    /**
     * Pops only when the value returned by peek equals the requested hash. On a mismatch the stack
     * is left untouched and null is returned, so callers must ask in the reverse of savePageInfo's
     * push order.
     */
    @JavascriptInterface
    public String getPageInfo(String appIdPathHash) {
        NamePairStack pageInfo = viewHolder.getCore().getPageHistoryData();
        String requiredPathHash = pageInfo.peek();
        if (requiredPathHash != null && requiredPathHash.equals(appIdPathHash)) {
            return pageInfo.pop();
        }
        return null;
    }

    @JavascriptInterface
    public void savePageInfo(String appIdPathHash, String data) {
        viewHolder.getCore().getPageHistoryData().push(appIdPathHash, data);
    }

    /**
     * The first call fixes the shared key as a hash of target plus the current world time. Every
     * later call, from any instance, ignores target and returns that same key.
     */
    @JavascriptInterface
    public String app(String target) {
        if (appKey == null) {
            appKey = Md5Util.md5(target + TimeOfWorld.getCurrentWorldTime());
        }
        return appKey;
    }

    /**
     * Applies Md5Util.md5 twice, so the result equals doMd5(doMd5(text)); null passes through
     * unchanged.
     */
    @JavascriptInterface
    public String doEncryption(String text) {
        if (text == null) {
            return text;
        }
        return Md5Util.md5(Md5Util.md5(text));
    }

    @JavascriptInterface
    public String doMd5(String text) {
        if (text == null) {
            return text;
        }
        return Md5Util.md5(text);
    }

    /**
     * Runs on a new thread and always answers through cb with a millisecond timestamp string, "0"
     * when offline or on failure. It makes up to two HEAD attempts with 5-second connect and read
     * timeouts. Any attempt that finishes without an exception ends the loop, and a non-zero Date
     * sets the world time base. An attempt that throws sleeps 15 seconds first, so two failures
     * delay the callback by at least 30 seconds.
     */
    @JavascriptInterface
    public void getTimeFromNet(String url, AbstractLayer.Extra.Function cb) {
        new Thread(() -> {
            if (!CoreNetHelper.isConnected()) {
                callNative(cb, new String[]{"0"}, 1);
                return;
            }

            long timeStamp = 0;
            for (int i = 0; i < 2; i++) {
                try {
                    URL urlObj = new URL(url);
                    HttpURLConnection conn =
                            (HttpURLConnection) urlObj.openConnection();
                    conn.setRequestMethod("HEAD");
                    conn.setConnectTimeout(5 * 1000);
                    conn.setReadTimeout(5 * 1000);
                    if (conn.getResponseCode() == 200 || conn.getResponseCode() == 206) {
                        String gmtDate = conn.getHeaderField("Date");
                        timeStamp = parseHttpDate(gmtDate);
                    }
                    if (timeStamp != 0) {
                        TimeOfWorld.setWorldTimeBase(timeStamp);
                    }
                    break;
                } catch (Exception e) {
                    android.util.Log.e("RuntimeUtils", "get net time failed.", e);
                }
                SystemClock.sleep(15000);
            }
            callNative(cb, new String[]{timeStamp + ""}, 1);
        }).start();
    }

    /**
     * Parses the RFC 1123 form, weekday comma day month year time zone, in the US locale and falls
     * back to asctime form. A missing Date header passes null, whose NullPointerException is
     * caught by the retry loop in getTimeFromNet.
     */
    private static long parseHttpDate(String now) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            Date date = sdf.parse(now);
            return date.getTime();
        } catch (ParseException e) {
            return parseAscTime(now);
        }
    }

    /**
     * Returns 0 when the asctime form also fails, which getTimeFromNet treats as no time obtained.
     */
    private static long parseAscTime(String now) {
        long timeStamp = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);
            Date date = sdf.parse(now);
            timeStamp = date.getTime();
        } catch (ParseException e) {
            android.util.Log.e("RuntimeUtils", "Parse error.", e);
        }
        return timeStamp;
    }

    @JavascriptInterface
    public void enableFpsDisplay(boolean enable) {
        mainHandler.post(() -> {
            viewHolder.getCore().enableFpsDisplay(enable);
        });
    }

    @JavascriptInterface
    public void triggerTextureRecycle() {
        mainHandler.post(() -> {
            viewHolder.getCore().refreshCanvas();
        });
    }

    @JavascriptInterface
    public void setDebugImageBaseUrl(String imgPath) {
        String url = "file://" + imgPath + "/image_path.js";
        viewHolder.getCore().getCanvas().setSourceUrl(url);
    }

    /**
     * true is passed to the core as 0 and false as 4.
     */
    @JavascriptInterface
    public void debugToggleViewVisible(boolean visible) {
        mainHandler.post(() -> {
            android.util.Log.d("RuntimeUtils", "debugChangeViewVisible to visible=" + visible);
            viewHolder.getCore().applyVisibility(visible ? 0 : 4);
        });
    }

    /**
     * Reads header, signature and hash natively from publicKeys and verifies them with appConfig
     * in the URL role, so appConfig decides whether preloads run and sets their base directory.
     * When reading or verifying fails, the core receives the keys and extras of a freshly built,
     * unparsed header instead.
     */
    @JavascriptInterface
    public boolean updateAppConfig(String appConfig, String publicKeys) {
        JsFileHeaderParser.FileHeader header = new JsFileHeaderParser.FileHeader();
        boolean ret = false;
        try {
            String info = NativeBridge.NativeReadMainJsInfo(jsViewId, publicKeys);
            if (info != null) {
                String[] segs = info.split(";;;;");
                String md5 = segs[2];
                String headerJson = segs[0];
                JsFileHeaderParser.FileHeader header1 = new JsFileHeaderParser.FileHeader();
                JsFileHeaderParser.parseHeader(headerJson, md5, header1, false);
                // Verify main.js
                ret = verifyMainJs(appConfig, header1, segs[1], md5);
            } else {
                android.util.Log.e("RuntimeUtils", "read AppConfig is null");
            }
        } catch (Exception ex2) {
            android.util.Log.e("RuntimeUtils", "updateAppConfig failed", ex2);
        }

        if (!ret) {
            android.util.Log.e("RuntimeUtils", "Error: read appConfig failed, may be 'npm run start' mode");
            viewHolder.getCore().setAppConfigList(header.publicKeys, header.extras);
        }
        return ret;
    }

    @JavascriptInterface
    public boolean isInvalidUrl(String url) {
        return viewHolder.getCore().isInvalidUrl(url);
    }

    /**
     * Expects a JSON object of string keys to string values. The whole map is built before it is
     * applied, so malformed JSON applies nothing; null is ignored.
     */
    @JavascriptInterface
    public void debugSetUrlAlter(String rule) {
        if (rule != null) {
            try {
                HashMap<String, String> urlAlterMap = new HashMap<>();
                JSONObject json = new JSONObject(rule);
                Iterator<String> iter = json.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String val = json.getString(key);
                    android.util.Log.d("RuntimeUtils", "debugSetUrlAlter set alter key=[" + key + "] alt=[" + val + "]");
                    urlAlterMap.put(key, val);
                }

                JSIPlugin.debugSetUrlAlter(urlAlterMap);
            } catch (JSONException ex) {
                android.util.Log.e("RuntimeUtils", "debugSetUrlAlter json failed", ex);
            }
        }
    }

    /**
     * Null clears the setting. A JSON array of strings replaces it, and a parse error leaves the
     * previous setting in place.
     */
    @JavascriptInterface
    public void setIgnoreSizeCheckWebSites(String sites) {
        if (sites == null) {
            viewHolder.getCore().setIgnoreSizeCheckWebSites(null);
            return;
        }

        try {
            JSONArray array = new JSONArray(sites);
            ArrayList<String> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                String string = array.getString(i);
                items.add(string);
            }
            viewHolder.getCore().setIgnoreSizeCheckWebSites(items);
        } catch (JSONException ex) {
            android.util.Log.e("RuntimeUtils", "JSON error:", ex);
        }
    }

    /**
     * The callback fires only after the core's canvas is ready and the canvas itself reports
     * ready, and it receives the canvas handlers JSON.
     */
    @JavascriptInterface
    public void takeCanvas(AbstractLayer.Extra.Function cb) {
        android.util.Log.d("RuntimeUtils", "RuntimeUtils.takeCanvas()");
        JsViewCore viewCore = viewHolder.getCore();
        viewCore.runWhenCanvasReady(()-> {
            viewCore.getCanvas().runWhenReady(()-> {
                callNative(cb, new String[] {viewCore.getCanvas().getHandlersJson()}, 1);
            });
        });
    }

    @JavascriptInterface
    public void reduceFps(int targetFps) {
        mainHandler.post(() -> {
            JsViewCore viewCore = viewHolder.getCore();
            viewCore.runWhenCanvasReady(()-> {
                viewCore.getCanvas().setFpsLimit(targetFps);
            });
        });
    }

    @JavascriptInterface
    public void delayRemoveGLView(int delayMs, boolean appActive) {
        mainHandler.post(() -> {
            JsViewCore viewCore = viewHolder.getCore();
            viewCore.runWhenCanvasReady(()-> {
                // The value is multiplied by 1000 before it is passed on, so 3 becomes 3000.
                viewCore.getCanvas().scheduleDispose(delayMs * 1000, appActive);
            });
        });
    }

    @JavascriptInterface
    public void restoreGLView() {
        mainHandler.post(() -> {
            JsViewCore viewCore = viewHolder.getCore();
            viewCore.runWhenCanvasReady(()-> {
                viewCore.getCanvas().restoreGlView();
            });
        });
    }

    @JavascriptInterface
    public void setIdleFps(boolean enable, int fps, int intervalMs) {
        mainHandler.post(() -> {
            JsViewCore viewCore = viewHolder.getCore();
            viewCore.runWhenCanvasReady(()-> {
                // Disabling passes an fps of 0, whatever fps value was given.
                viewCore.getCanvas().setFpsPolicy(
                        !enable ? 0 : fps, intervalMs);
            });
        });
    }

    @JavascriptInterface
    public void keepFpsHighPerf(boolean value) {
        mainHandler.post(() -> {
            JsViewCore viewCore = viewHolder.getCore();
            viewCore.runWhenCanvasReady(()-> {
                viewCore.getCanvas().setFpsSuspended(value);
            });
        });
    }

    /**
     * Sends a test exception only when the core has an exception reporter.
     */
    @JavascriptInterface
    public void testTriggerFatalReporter() {
        LogSink logSink = viewHolder.getCore().getExceptionReporter();
        if (logSink != null) {
            logSink.logError("JsTestTrigger", "test-trigger from js",
                    new RuntimeException("Fatal-Test"));
        }
    }

    @JavascriptInterface
    public boolean isJsViewVisible() {
        return viewHolder.isShown();
    }

    /**
     * Copies each top-level key of the JSON object into a Bundle as a string and appends it to the
     * core's trace headers. Any parse error is logged and nothing is appended.
     */
    @JavascriptInterface
    public void appendNetTraceHeaders(String headersJson) {
        try {
            JSONObject json = new JSONObject(headersJson);
            Iterator<String> it = json.keys();
            Bundle headers = new Bundle();

            while (it.hasNext()) {
                String key = it.next();
                String value = json.optString(key, null);
                if (value != null) {
                    headers.putString(key, value);
                }
            }

            viewHolder.getCore().getNetTraceHeaders().append(headers);
        } catch (Exception ex) {
            android.util.Log.e("RuntimeUtils", "appendNetTraceHeaders error str=" + headersJson, ex);
        }
    }

    @JavascriptInterface
    public void applyFont(String fontName, String fontPath) {
        viewHolder.getCore().getCanvasAttach().dispatchImeEvent(fontName, fontPath);
    }

    @JavascriptInterface
    public boolean loadRenderPlugin(String pluginPath, String pluginName, String pluginHash) {
        boolean ret =
                viewHolder.getCore().getCanvas().getCanvasAttach().checkResource(pluginPath, pluginName, pluginHash);
        android.util.Log.d("RuntimeUtils", "loadRenderPlugin " + pluginPath + " " + ret);
        return ret;
    }

    @JavascriptInterface
    public void changeInteractionMode(String pageId, String mode) {
        viewHolder.getCore().isCanvasUrlMatch(pageId, mode);
    }

    @JavascriptInterface
    public String getCurrentKeyInfo(int keyCode, boolean isDown) {
        return viewHolder.getCore().getJsValueById(keyCode, isDown);
    }

    /**
     * Each int channel is divided by 0xFF, so 255 maps to 1.0 and 128 to about 0.502; opacity is
     * only narrowed to float.
     */
    @JavascriptInterface
    public void enableUICover(int color, int alpha, int fade, double opacity) {
        viewHolder.getCore().getCanvasAttach().enableUICover(
                ((float) color) / 0xFF, ((float) alpha) / 0xFF, ((float) fade) / 0xFF, (float) opacity
        );
    }

    @JavascriptInterface
    public void disableUICover() {
        viewHolder.getCore().getCanvasAttach().disableUICover();
    }

    @JavascriptInterface
    public void ensureTesterUtils() {
        viewHolder.initDemoTester();
    }

    /**
     * Returns {"now": <world time>}; if the put fails, the empty object "{}" is returned.
     */
    @JavascriptInterface
    public String getCurrentTimeMsJson() {
        JSONObject retObj = new JSONObject();
        try {
            retObj.put("now",
                    TimeOfWorld.getCurrentWorldTime());
        } catch (JSONException ex) {
            android.util.Log.e("RuntimeUtils", "getCurrentTimeMsJson error,", ex);
        }
        return retObj.toString();
    }

    @JavascriptInterface
    public void notifyStartingStep(String step) {
        viewHolder.getCore().sendToJsContext(step);
    }

    /**
     * true maps to status 0 (success) and false to 1. info is itself a JSON string nested inside
     * the payload, and a null callback is skipped.
     */
    private void callPromise(AbstractLayer.Extra.Function callback,
                                  boolean status /* 0 success, 1 failed */, String info) {
        try {
            if (callback != null) {
                JSONObject json = new JSONObject();
                json.put("status", status ? 0 : 1);
                json.put("info", info);
                invokeFunction(true, callback, new Object[] { json.toString() });
            }
        } catch (Exception ex) {
            android.util.Log.e("RuntimeUtils", "jsPromiseCallback error", ex);
        }
    }

    /**
     * Adapts downloader results into promise payloads. Success reports path, fileType and url, and
     * for images also the pixel size. If building that info fails, the payload is replaced with
     * error 101 and the promise fails.
     */
    private RuntimeDownloader.DownloadCallback jsPromiseCallback(AbstractLayer.Extra.Function callback, String url,
                                                                 String fileType) {
        return new RuntimeDownloader.DownloadCallback() {
            @Override
            public void onSuccess(String filePath) {
                try {
                    JSONObject json = new JSONObject();
                    boolean promiseStatus = true;
                    try {
                        json.put("path", filePath);
                        json.put("fileType", fileType);
                        json.put("url", url);
                        if (fileType != null && fileType.equals("image")) {
                            // Failing to read the image size is logged without failing the
                            // promise; the payload then lacks imageSize.
                            InputStream is = null;
                            try {
                                File file = new File(filePath);
                                is = new FileInputStream(file);
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // Bounds-only decoding reads the header dimensions without
                                // allocating pixels; undecodable data leaves the sizes at -1.
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeStream(is, null, options);
                                JSONObject sizeInfo = new JSONObject();
                                sizeInfo.put("width", options.outWidth);
                                sizeInfo.put("height", options.outHeight);
                                json.put("imageSize", sizeInfo);
                            } catch (Exception ex) {
                                android.util.Log.e("RuntimeUtils", "getImageSize error:", ex);
                            } finally {
                                if (is != null) {
                                    try {
                                        is.close();
                                    } catch (Exception ex3) {
                                    }
                                }
                            }
                        }
                    } catch (Exception ex2) {
                        android.util.Log.e("RuntimeUtils", "create file info error", ex2);
                        promiseStatus = false;
                        json = new JSONObject();
                        json.put("url", url);
                        json.put("errorCode", 101);
                        json.put("errorInfo", "create file info failed");
                    }
                    callPromise(callback, promiseStatus, json.toString());
                } catch (Exception ex) {
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("url", url);
                    json.put("errorCode", errorCode);
                    json.put("errorInfo", errorMsg);
                    callPromise(callback, false, json.toString());
                } catch (Exception ex2) {
                }
            }
        };
    }

    /**
     * An empty or null url fails at once with error 100. Options may set netSetting and fileType;
     * optString turns absent keys into empty strings, while malformed options leave both null.
     */
    @JavascriptInterface
    public void downloadResource(String url, String optionsStr, AbstractLayer.Extra.Function callback) {
        if (url == null || url.isEmpty()) {
            try {
                JSONObject json = new JSONObject();
                json.put("url", "");
                json.put("errorCode", 100);
                json.put("errorInfo", "url is empty");
                callPromise(callback, false, json.toString());
            } catch (Exception ex2) {
            }
            return;
        }

        String netSetting = null;
        String fileType = null;
        if (optionsStr != null && !optionsStr.isEmpty()) {
            try {
                JSONObject json = new JSONObject(optionsStr);
                netSetting = json.optString("netSetting");
                fileType = json.optString("fileType");
            } catch (Exception ex) {
                android.util.Log.e("RuntimeUtils", "");
            }
        }
        fileDownloader.download(url, netSetting, jsPromiseCallback(callback, url, fileType));
    }

    /**
     * Blocks until the session yields a homepage path, or returns "{}" when it is null. Before
     * answering, it makes the core load the current URL on the canvas, then reports the path and
     * whether it is an http or https URL.
     */
    @JavascriptInterface()
    public String getHomepagePath() {
        android.util.Log.w("RuntimeUtils", "RuntimeUtils.getHomepagePath()");
        String path = viewHolder.waitForHomepage();
        if (null == path) {
            return "{}";
        }
        boolean isRemote = URLUtil.isNetworkUrl(path);
        viewHolder.getCore().loadCurrentUrlOnCanvas();
        try {
            JSONObject json = new JSONObject();
            json.put("url", path);
            json.put("isRemote", isRemote);
            return json.toString();
        } catch (JSONException ex) {
            android.util.Log.d("RuntimeUtils", "JSON error:", ex);
            return "{}";
        }
    }

    /**
     * A non-empty base URL is also pushed to the core before it is returned.
     */
    @JavascriptInterface
    public String getAppUrl() {
        String appUrl = viewHolder.getBaseUrl();
        if (appUrl != null && !appUrl.isEmpty()) {
            viewHolder.getCore().setAppUrl(appUrl);
        }
        return appUrl;
    }

    /**
     * The size is stored in bytes in the GlobalConfig preferences, so 64 becomes 67108864. The
     * first multiply is done in int, and the final 1024L widens the result to long.
     */
    @JavascriptInterface
    public void setLruCacheSize(int mb) {
        Context ctx = viewHolder.getCore().getContext();
        SharedPreferences preferences = ctx.getSharedPreferences("GlobalConfig", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("lruCacheByteSize", mb * 1024 * 1024L);
        editor.apply();
        android.util.Log.d("RuntimeUtils", "setLruCacheSize to " + mb
                + "MB. This change will take effect after restarting.");
    }

    /**
     * Key simulation is posted so the engine receives it on the main thread.
     */
    @JavascriptInterface
    public void simKey(int iKeyCode, int iKeyState) {
        mainHandler.post(() -> {
            viewHolder.getCore().getJsEngine().simulateKey(iKeyCode, iKeyState);
        });
    }

    @JavascriptInterface
    public void setMiniAppPermissionInfo(String permission) {
        if (permission != null && !permission.isEmpty()) {
            viewHolder.getCore().setMiniAppPermissionInfo(permission);
        }
    }

    @JavascriptInterface
    public void notifyAppName(String defaultName) {
        if (defaultName != null && !defaultName.isEmpty()) {
            viewHolder.getCore().setAppNameFromJs(defaultName);
        }
    }

    @JavascriptInterface
    public String getJsViewCoreRevision() {
        try {
            JSONObject json = new JSONObject();
            // coreVersion must hold a decimal integer. Only JSONException is caught here, so a
            // NumberFormatException would reach the caller.
            json.put("rev", Integer.parseInt(JsViewCore.coreVersion));
            json.put("branch", JsViewCore.buildType);
            return json.toString();
        } catch (JSONException ex) {
            android.util.Log.e("RuntimeUtils", "JSON error ", ex);
            return "{}";
        }
    }

    @JavascriptInterface
    public String getNetStatus() {
        return viewHolder.getNetStatusJson();
    }

    @JavascriptInterface
    public String getHistoryHashSpec() {
        return viewHolder.getHash();
    }

    @JavascriptInterface
    public String getScreenInfo() {
        return null;
    }
}
