/*
 * Keeps a per-app cache of JS bundles under the app cache dir's localizationJs folder, with one
 * subfolder per app name (slashes turned to dots) and one per version, each holding app.cfg, an
 * optional engine.js, a dist folder and an endFlag marker once complete. The outer singleton hands
 * out one JSLocalizationUtilImp per app name and owns the single-thread executor that every unzip
 * and download runs on, so init must run before work is queued and release stops it. Each Imp
 * moves through idle, unzipping, downloading, ready and fail states. Cache reads that arrive while
 * it is unzipping or downloading are queued and replayed when a notify method reports the outcome.
 * Callbacks are posted to the main thread, and static helpers at the end extract archives, stream
 * HTTP files to disk and delete directory trees.
 */
package com.pelravo.js_view_app.localization;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.solvetra.jsview.JsView;
import com.pelravo.js_view_app.JSViewApp;
import com.pelravo.js_view_app.JSViewCoreManager;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.util.Common;
import com.pelravo.js_view_app.util.MD5Util;
import com.pelravo.js_view_app.util.NetworkHelper;
import com.pelravo.js_view_app.util.http.JSViewHttpRequester;

import net.lingala.zip4j.ZipFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single entry point reached through INSTANCE; the private constructor means this is the only
 * outer object, so every Imp is bound to it and shares its executor.
 */
public class JSLocalizationUtil {
    private static final String TAG = "JSLocalizationUtil";

    /**
     * Shared by all callers and keyed by the raw app name, slashes included; entries are never
     * removed, and Hashtable rejects a null key, so a null app name throws.
     */
    private static final Hashtable<String, JSLocalizationUtilImp> sInstances = new Hashtable<>();

    public static JSLocalizationUtil INSTANCE = new JSLocalizationUtil();

    /**
     * Every callback except the unzip-failure path in handleCachedParams is delivered through this
     * main-looper handler.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Codes handed to LocalizationCallback.onException.
     */
    public static final int ERROR_CODE_UNKNOWN = -1;
    public static final int ERROR_CODE_CACHE_EMPTY = -2;
    public static final int ERROR_CODE_FAIL_APP_NAME = -3;
    public static final int ERROR_CODE_NETWORK_DISCONNECT = -4;

    /**
     * Single worker thread, so unzips, downloads and jsv-info fetches run one at a time in
     * submission order; it is null until init and after release, and the Imp methods call execute
     * on it directly.
     */
    ExecutorService mExecutors;

    /**
     * shutdown lets tasks already queued finish but accepts no new ones; clearing the field lets a
     * later init create a fresh executor.
     */
    public void release() {
        if (mExecutors != null) {
            mExecutors.shutdown();
            mExecutors = null;
        }
    }

    /**
     * Synchronized so two threads asking for the same new name get the same Imp, and with it the
     * same state and callback lists.
     */
    public synchronized JSLocalizationUtilImp getInstance(String appname) {
        if (sInstances.containsKey(appname)) {
            return sInstances.get(appname);
        }
        JSLocalizationUtilImp instance = new JSLocalizationUtilImp(appname);
        sInstances.put(appname, instance);
        return instance;
    }

    /**
     * With no app name, the real name must first be read from jsv-info.json two path levels above
     * the page URL, and AppConfigResponseCallback receives that text; otherwise the work goes
     * straight to that app's Imp.
     */
    public void doDownloadJS(Context context, MiniAppParams params, LocalizationCallback callback) {
        if (TextUtils.isEmpty(params.getAppName())) {
            String s = getParentUrl(params.getUrl());
            String configUrl = joinUrl(s, "/jsv-info.json");
            JSViewHttpRequester.getText(configUrl, new AppConfigResponseCallback(context, params, callback));
        } else {
            INSTANCE.getInstance(params.getAppName()).doDownloadJS(context, params, callback);
        }
    }

    public void clearLocalVersion(Context context, String appName) {
        INSTANCE.getInstance(appName).clearLocalVersion(context);
    }

    public void getLastLocalizationParams(Context context, String appName, LocalizationCallback callback) {
        INSTANCE.getInstance(appName).getLastLocalizationParams(context, callback);
    }

    /**
     * Idempotent; a second call keeps the existing executor.
     */
    public void init() {
        if (mExecutors == null) {
            mExecutors = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Per-app worker holding the download state, the deferred cache reads and the waiting download
     * callbacks; it is an inner class, so it uses the outer executor through util.
     */
    public class JSLocalizationUtilImp {
        /**
         * mState drives deferral: UNZIPPING and DOWNLOADING queue cache reads and block new
         * unzips, and a second doDownloadJS while DOWNLOADING only adds its callback.
         */
        private static final int STATE_IDLE = 0;
        private static final int STATE_UNZIPPING = 1;
        private static final int STATE_READY = 2;
        private static final int STATE_UNZIP_FAIL = 3;
        private static final int STATE_DOWNLOADING = 4;
        private static final int STATE_DOWNLOAD_FAIL = 5;

        final String mAppName;
        final JSLocalizationUtil util = JSLocalizationUtil.this;

        /**
         * Cache reads postponed by getParamsFromCache; runDelayWork drains them when a notify
         * method fires.
         */
        private final List<Runnable> mDelayWorks = new LinkedList<>();
        /**
         * Callbacks waiting on the current download; each notify method posts to all of them and
         * then empties the list.
         */
        public final List<LocalizationCallback> mDownLoadCallbacks = new LinkedList<>();
        public int mState = STATE_IDLE;
        /**
         * The broken-file scan runs once per Imp, on its first getLastLocalizationParams call.
         */
        private boolean mNeedCheckLocalFile = true;
        /**
         * Optional preloaded jsv-info.json text, used once by handleDownloadDat and then dropped.
         */
        private String mAppConfig;


        public JSLocalizationUtilImp(String appName) {
            mAppName = appName;
        }

        /**
         * Empties (but does not remove) each version folder that fails a check: dist/jsv-list.json
         * unreadable or naming a missing or empty file, an empty engine.js, or an endFlag2 whose
         * text is neither the marker downloadJS writes nor the MD5 of the dist folder.
         */
        private void checkAndClearBrokenFile(Context context) {
            try {
                // Turns the app name into a single path segment, e.g. "team/app" becomes
                // "team.app".
                String appName = mAppName.replaceAll("/", ".");
                File cacheDir = context.getCacheDir();
                File baseDir = new File(cacheDir.getPath() + "/localizationJs/" + appName);
                if (!baseDir.exists()) {
                    return;
                }
                File[] files = baseDir.listFiles();
                if (files != null) {
                    for (File d : files) {
                        //检查jsv-list.json中所有的文件是否都存在
                        boolean b = checkDistList(d);
                        if (!b) {
                            Log.w(TAG, "checkJSVList false ");
                            clearDir(d);
                        } else {
                            //检查是否已经下载完毕
                            Log.d(TAG, "checkJSVList true ");
                            File[] listFiles = d.listFiles();
                            if (!d.isDirectory()) {
                                continue;
                            }
                            if (listFiles == null) {
                                continue;
                            }
                            boolean isBroken = false;
                            String endFlag2 = null;
                            // The scan stops at whichever comes first in listing order: endFlag2,
                            // whose text is kept for the MD5 check, or a zero-length engine.js.
                            for (File file : listFiles) {
                                if (file.getName().equals("endFlag2")) {
                                    String cat = Common.cat(file.getPath()).trim();
                                    endFlag2 = cat;
                                    break;
                                }
                                if (file.getName().equals("engine.js") && file.length() == 0) {
                                    isBroken = true;
                                    break;
                                }
                            }
                            if (isBroken) {
                                clearDir(d);
                                continue;
                            }

                            //如果下载完毕，校验文件是否完整
                            if (endFlag2 != null && !endFlag2.equals("seldanix")) {
                                //当标记文件有内容时，需要校验md5
                                String md5 = MD5Util.getMD5ForFolderV2(d.getPath() + "/dist").trim();

                                Log.i(TAG, "checkAndClearBrokenFile: " + md5);
                                Log.i(TAG, "checkAndClearBrokenFile: " + endFlag2);
                                if (!md5.equals(endFlag2)) {
                                    clearDir(d);
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Reads dist/jsv-list.json as a JSON array of paths relative to dist and returns false at
         * the first path that is missing or zero bytes, or if the list itself cannot be read or
         * parsed; an empty array passes.
         */
        private boolean checkDistList(File d) {
            File distFile = new File(d, "dist");
            File jsonFile = new File(distFile, "jsv-list.json");
            try {
                FileInputStream fileInputStream = new FileInputStream(jsonFile);
                String jString = Common.InputStreamToString(fileInputStream);
                fileInputStream.close();
                JSONArray jsonArray = new JSONArray(jString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String distPath = jsonArray.getString(i);
                    File distF = new File(distFile, distPath);
                    if (!distF.exists() || distF.length() == 0) {
                        Log.w(TAG, "broken file: " + distF.getPath());
                        return false;
                    }
                }

            } catch (IOException | JSONException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        // keeps the three entries that sort last and deletes the rest
        public final void clearCache(File file) {
            // Entries are ordered by FileModifiedComparator; with three or fewer entries nothing
            // is deleted.
            if (file.listFiles() == null) {
                return;
            }
            File[] files = file.listFiles();
            if (files != null && files.length > 3) {
                Arrays.sort(files, new FileModifiedComparator());
                // With five entries, indices 0 and 1 are deleted and 2 to 4 survive.
                for (int i = 0; i < files.length - 3; i++) {
                    Log.d(TAG, "delete:" + files[i].getName());
                    deleteFile(files[i]);
                }
            }
        }

        /**
         * Synchronized with runDelayWork. When no usable local version exists, unGzipAssetJs sets
         * UNZIPPING before getParamsFromCache runs, so the read is queued until the unzip outcome
         * is notified; otherwise the state becomes READY and the read runs now.
         */
        public synchronized void getLastLocalizationParams(final Context context, LocalizationCallback callback) {
            Log.d(TAG, "getLastLocalizationParams");
            if (mNeedCheckLocalFile) {
                mNeedCheckLocalFile = false;
                checkAndClearBrokenFile(context);
            }

            LocalJsInfo jsInfo = getLocalJsInfo(context, mAppName, true);
            if (jsInfo == null) {
                unGzipAssetJs(context);
            } else {
                mState = STATE_READY;
            }
            getParamsFromCache(context, mAppName, callback);
        }

        public void setAppConfig(String config) {
            mAppConfig = config;
        }

        /**
         * Returns the completed version folder (one holding any endFlag* file) with the latest
         * lastModified, or null while unzipping or when the app folder is absent. When a core
         * check applies, a candidate whose app.cfg cannot be loaded or whose core range is not
         * installed is skipped, so an older folder can win.
         */
        LocalJsInfo getLocalJsInfo(Context context, String appName, boolean checkCore) {
            if (mState == STATE_UNZIPPING) {
                Log.e(TAG, "is unzipping state");
                return null;
            }
            String appname = appName.replaceAll("/", ".");
            LocalJsInfo lastJsInfo = null;
            File cacheDir = context.getCacheDir();
            File dir = new File(cacheDir.getPath() + "/localizationJs/" + appname);
            if (!dir.exists()) {
                return null;
            }
            for (File file : dir.listFiles()) {
                if (!file.isDirectory()) {
                    continue;
                }
                Log.i(TAG, "check dir:" + file.getPath());
                boolean hasFlag = false;
                for (String name : file.list()) {
                    if (name.startsWith("endFlag")) {
                        hasFlag = true;
                        break;
                    }
                }
                if (!hasFlag) {
                    //non-downloaded js
                    continue;
                }
                long timestamp = file.lastModified();
                String[] versionStrs = LocalJsInfo.parseVersion(file.getName());
                // Strictly greater, so with equal timestamps the folder listed first is kept.
                boolean pickFlag = lastJsInfo == null || timestamp > lastJsInfo.timestamp;
                if (!pickFlag) {
                    continue;
                }
                LocalJsInfo tplastJsInfo = new LocalJsInfo();
                tplastJsInfo.appName = appname;
                tplastJsInfo.version = versionStrs;
                tplastJsInfo.engine = file.getName();
                tplastJsInfo.timestamp = timestamp;
                //当checkCore==false时，检测network情况，否则直接检测本地core
                if (checkCore || !NetworkHelper.getInstance().isConnected(context)) {
                    JSONObject jsonObject = tplastJsInfo.loadCfg(context);
                    if (jsonObject == null) {
                        continue;
                    }
                    String s = jsonObject.optString("COREVERSIONRANGE");
                    boolean c = isCoreDownloaded(context, s);
                    if (!c) {
                        continue;
                    }
                }
                lastJsInfo = tplastJsInfo;
            }
            return lastJsInfo;
        }

        /**
         * Builds info for one named version without checking its end flag or core; a missing
         * folder gives timestamp 0 because File.lastModified returns 0 for it.
         */
        private LocalJsInfo getLocalJsInfo(Context context, String appName, String version) {
            if (mState == STATE_UNZIPPING) {
                Log.e(TAG, "is unzipping state");
                return null;
            }
            String appname = appName.replaceAll("/", ".");
            File cacheDir = context.getCacheDir();
            long timestamp = new File(cacheDir.getPath() + "/localizationJs/" + appname + "/" + version).lastModified();
            String[] versionStrs = LocalJsInfo.parseVersion(version);
            LocalJsInfo jsInfo = new LocalJsInfo();
            jsInfo.appName = appname;
            jsInfo.version = versionStrs;
            jsInfo.engine = version;
            jsInfo.timestamp = timestamp;
            // The return value is unused, but loadCfg is what fills jsInfo.cfg, which
            // handleDownloadDat reads next.
            jsInfo.loadCfg(context);
            return jsInfo;
        }

        //从本地缓存中获取miniAppParams
        private void getParamsFromCache(Context context, String mAppName, LocalizationCallback callback) {
            Log.d(TAG, "getParamsFromCache");
            Runnable dispatchRunnable = () -> handleCachedParams(callback, context, mAppName);
            // While busy, the read is deferred so it sees the finished cache; otherwise it runs on
            // the calling thread.
            if (mState == STATE_UNZIPPING || mState == STATE_DOWNLOADING) {
                mDelayWorks.add(dispatchRunnable);
            } else {
                dispatchRunnable.run();
            }
        }

        private void unGzipAssetJs(final Context context) {
            Log.d(TAG, "unGzipAssetJs:" + mState);
            // Only one unzip or download may run at a time; this also keeps repeated calls from
            // queueing duplicate unzip tasks.
            if (mState == STATE_UNZIPPING || mState == STATE_DOWNLOADING) {
                Log.d(TAG, "skip unGzipAssetJs");
                return;
            }
            // Set before the task is queued so any read arriving in between is deferred instead of
            // finding a half-extracted folder.
            mState = STATE_UNZIPPING;
            final String zipName = mAppName.replaceAll("/", ".");
            final AssetManager assets = context.getAssets();
            AssetUnzipTask unzipTask = new AssetUnzipTask(this);
            unzipTask.assets = assets;
            unzipTask.zipName = zipName;
            unzipTask.targetDir = new File(context.getCacheDir().getPath() + "/localizationJs");
            mExecutors.execute(unzipTask);
        }

        /**
         * The config travels as Object and is cast here, so callers must pass a JSONObject; the
         * task runs after any work already queued.
         */
        private void doDownload(Context context, String appName, Object aa) {
            JSONObject params = (JSONObject) aa;
            mExecutors.execute(new NetworkJsTask(this, context, params, appName));
        }

        final void doDownloadJS(Context context, MiniAppParams params, LocalizationCallback callback) {
            // Added before the busy check, so a caller arriving mid-download is still told the
            // outcome of the download already running.
            mDownLoadCallbacks.add(callback);
            if (mState == STATE_DOWNLOADING) {
                Log.w(TAG, "is downloading");
                return;
            }
            boolean b = NetworkHelper.getInstance().isConnected(context);
            if (b) {
                mState = STATE_DOWNLOADING;
                // Without a dist URL the version info comes from jsv-info.json on the executor;
                // with one, a config is built from params and checked on the calling thread.
                if (TextUtils.isEmpty(params.getDistUrl())) {
                    downloadDat(context, params);
                } else {
                    Uri uri = Uri.parse(params.getUrl());
                    try {
                        JSONObject cfg = new JSONObject();
                        //app info
                        cfg.put("APP_NAME", params.getAppName());
                        cfg.put("DIST_URL", params.getDistUrl());
                        cfg.put("DIST_VERSION", params.getDistVersion());
                        cfg.put("DIST_BASE", params.getDistBase());
                        cfg.put("ENGINE", params.getEngineUrl());
                        cfg.put("COREVERSIONRANGE", params.getCoreVersionRange());

                        // The query string is dropped, so "…/index.html?x=1" is stored as
                        // "…/index.html".
                        cfg.put("URL", uri.buildUpon().clearQuery().build().toString());
                        cfg.put("STARTIMG", params.getStartupImage());
                        cfg.put("ADDHISTORY", params.isAddToHistory());
                        cfg.put("STARTVIDEO", params.getStartupVideo());
                        cfg.put("STARTDURATION", params.getStartupDuration());
                        handleRemoteCfg(context, cfg);
                    } catch (Exception e) {
                        e.printStackTrace();
                        mState = STATE_DOWNLOAD_FAIL;
                        notifyException(mDownLoadCallbacks, ERROR_CODE_UNKNOWN, e);
                    }
                }
            } else {
                mState = STATE_DOWNLOAD_FAIL;
                notifyException(mDownLoadCallbacks, ERROR_CODE_NETWORK_DISCONNECT,
                        new IOException("net disconnect"));
            }

        }

        /**
         * A missing version hands off to NetworkDownloadListener once the required core
         * pre-download reports back; a version already present, or any exception here, ends in
         * READY and onJSNothingToUpdate rather than an error.
         */
        final void downloadNetworkJS(Context context, JSONObject cfg, String appName) {
            Log.d(TAG, "downloadNetworkJS");
            try {
                String appname = appName.replaceAll("/", ".");
                JSDownloadInfo downloadInfo = new JSDownloadInfo();
                downloadInfo.setAppName(appname);
                downloadInfo.setEngineUrl(cfg.getString("ENGINE"));
                String distVersion = cfg.getString("DIST_VERSION");
                String coreRange = cfg.getString("COREVERSIONRANGE");
                if (!hasVersion(context, appname, distVersion)) {
                    JSViewCoreManager.getInstance().preDownloadCore(context, coreRange,
                            new NetworkDownloadListener(this, cfg, downloadInfo, distVersion, context, appname));
                    return;
                }
                Log.d(TAG, "version early exist.");
            } catch (Exception e) {
                e.printStackTrace();
            }
            mState = STATE_READY;
            notifyNothingToUpdate(mDownLoadCallbacks);
        }

        /**
         * Rejects a config whose APP_NAME differs from this Imp's name. A version already on disk
         * is reused; otherwise the download is queued on the executor.
         */
        private void handleRemoteCfg(Context context, JSONObject cfg) throws JSONException {
            // Read before the timestamp update below, so it still names the previous newest
            // version for the comparison.
            LocalJsInfo lastJsInfo = getLocalJsInfo(context, mAppName, false);

            String lastVersion = cfg.getString("DIST_VERSION");
            LocalJsInfo.parseVersion(lastVersion);
            String am = cfg.getString("APP_NAME");
            if (!mAppName.equals(am)) {
                mState = STATE_DOWNLOAD_FAIL;
                notifyException(mDownLoadCallbacks, ERROR_CODE_FAIL_APP_NAME,
                        new IllegalArgumentException("Real AppName is " + am));
                return;
            }
            boolean hasVersion = hasVersion(context, mAppName.replaceAll("/", "."), cfg.getString("DIST_VERSION"));
            if (hasVersion) {
                Log.d(TAG, "do not update");
                //不需要更新，将ts更新
                new File(context.getCacheDir() + "/localizationJs/" + mAppName.replaceAll("/", ".") + "/" + cfg.getString("DIST_VERSION")).setLastModified(System.currentTimeMillis());
                mState = STATE_READY;
                // Same version as before gives onJSNothingToUpdate; a different one is re-read
                // after the update and reported as downloaded.
                if (cfg.getString("DIST_VERSION").equals(lastJsInfo.engine)) {
                    notifyNothingToUpdate(mDownLoadCallbacks);
                } else {
                    LocalJsInfo localJsInfo = getLocalJsInfo(context, mAppName, false);
                    notifyDownloaded(mDownLoadCallbacks, localJsInfo.buildParams(context));
                }
                return;
            }
            doDownload(context, mAppName, cfg);
        }

        /**
         * Expects the dotted app name. A version counts as present if it has endFlag, or an
         * endFlag2 with any content: an endFlag2 holding the marker counts, but a zero-byte one
         * does not.
         */
        private boolean hasVersion(Context context, String mAppName, String remoteVersion) {
            File file = new File(new StringBuilder().append(context.getCacheDir().getPath())
                    .append("/localizationJs/").append(mAppName).append("/") + remoteVersion + "/endFlag");
            if (file.exists()) {
                return true;
            }
            File w = new File(new StringBuilder().append(context.getCacheDir().getPath())
                    .append("/localizationJs/").append(mAppName).append("/") + remoteVersion + "/endFlag2");
            if (w.exists() && w.length() == 0) {
                return false;
            }
            return w.exists();
        }

        private void downloadDat(Context context, MiniAppParams params) {
            // Runs on the executor because it performs blocking HTTP calls.
            mExecutors.execute(() -> handleDownloadDat(params, context));
        }

        /**
         * Reads AppName, AppVersion, EngineJsUrl and Core from the "version" object of
         * jsv-info.json, with the engine URL and core range in params taking precedence. It then
         * either reuses a present version or prepares its folder, fetches engine.js, and continues
         * in DownloadCoreListener after the core pre-download.
         */
        private void handleDownloadDat(MiniAppParams params, final Context context) {
            try {
                //parent url
                String s = getParentUrl(params.getUrl());
                String configString = TextUtils.isEmpty(mAppConfig) ? JSViewHttpRequester.getText(s + "/jsv-info.json") : mAppConfig;
                // Cleared after one use, so the next download fetches jsv-info.json again.
                mAppConfig = null;
                JSONObject jsonObject = new JSONObject(configString);
                jsonObject = jsonObject.getJSONObject("version");
                final String reamAppName = jsonObject.getString("AppName");
                if (!mAppName.equals(reamAppName)) {
                    mState = STATE_DOWNLOAD_FAIL;
                    notifyException(mDownLoadCallbacks, ERROR_CODE_FAIL_APP_NAME,
                            new IllegalArgumentException("Real AppName is " + reamAppName));
                    return;
                }
                String appName = reamAppName.replaceAll("/", ".");
                String distVersion = jsonObject.getString("AppVersion");
                String[] versionStrs = LocalJsInfo.parseVersion(distVersion);
                File storeDir = new File(context.getCacheDir() + "/localizationJs/" + appName + "/" + distVersion);

                //在下载前对比是否更新，避免重复下载核心
                if (hasVersion(context, appName, distVersion)) {
                    Log.d(TAG, "do not update");
                    // The stored version's own app.cfg supplies the core range it needs.
                    String coreRange = getLocalJsInfo(context, appName, distVersion).cfg.getString("COREVERSIONRANGE");
                    boolean c = isCoreDownloaded(context, coreRange);
                    if (!c) {
                        Log.w(TAG, "core is not exist. try download");
                        // The state stays DOWNLOADING and the callbacks keep waiting;
                        // CoreLoadingListener receives the outcome.
                        JSViewCoreManager.getInstance().preDownloadCore(
                                context, coreRange, new CoreLoadingListener(this, storeDir, context, appName));
                        return;
                    }
                    // Looked up before the timestamp update, so the comparison below is against
                    // the previous newest version.
                    LocalJsInfo localJsInfo = getLocalJsInfo(context, appName, true);
                    storeDir.setLastModified(System.currentTimeMillis());
                    mState = STATE_READY;
                    if (jsonObject.getString("AppVersion").equals(localJsInfo.engine)) {
                        notifyNothingToUpdate(mDownLoadCallbacks);
                    } else {
                        LocalJsInfo updatedInfo = getLocalJsInfo(context, appName, true);
                        notifyDownloaded(mDownLoadCallbacks, updatedInfo.buildParams(context));
                    }
                    return;
                }
                Log.d(TAG, "downloadDat");
                File configFile = new File(storeDir, "app.cfg");
                // A fresh folder gets an empty app.cfg; an existing one, which has no end flag, is
                // emptied first so files from the earlier attempt do not mix in.
                if (!configFile.exists()) {
                    configFile.getParentFile().mkdirs();
                    configFile.createNewFile();
                } else {
                    clearDir(storeDir);
                }
                String engineUrl = TextUtils.isEmpty(params.getEngineUrl()) ? jsonObject.getString("EngineJsUrl")
                        : params.getEngineUrl();

                //如果是http开头的需要下载，以embedded结尾的忽略
                if (!TextUtils.isEmpty(engineUrl) && engineUrl.startsWith("http")
                        && !engineUrl.endsWith("embedded")) {
                    // Blocks this executor thread until engine.js is fully written to the version
                    // folder.
                    downloadInternal(new URI(engineUrl), new File(storeDir,
                            "engine.js"));
                } else {
                    Log.d(TAG, "downloadDat: skip engine js");
                }

                //下载核心
                String distRange = TextUtils.isEmpty(params.getCoreVersionRange()) ? jsonObject.getString("Core")
                        : params.getCoreVersionRange();
                // The range from params wins over the "Core" field of jsv-info.json.
                JSViewCoreManager.getInstance().preDownloadCore(context,
                        distRange, new DownloadCoreListener(this, engineUrl,
                                s, params, configFile, storeDir, versionStrs,
                                jsonObject, context, appName));

            } catch (Exception e) {
                e.printStackTrace();
                mState = STATE_DOWNLOAD_FAIL;
                notifyException(mDownLoadCallbacks, ERROR_CODE_UNKNOWN, e);
            }
        }

        /**
         * Empties the app folder but keeps the folder itself; a missing folder or any delete error
         * is caught and ignored.
         */
        public void clearLocalVersion(Context context) {
            try {
                String appName = mAppName.replaceAll("/", ".");
                File cacheDir = context.getCacheDir();
                File baseDir = new File(cacheDir.getPath() + "/localizationJs/" + appName);
                clearDir(baseDir);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Exact string match, not range evaluation: "1.2.0" is found only if listValidRevisions
         * holds exactly "1.2.0".
         */
        private boolean isCoreDownloaded(Context context, String versionString) {
            List<String> rangeList = JsView.listValidRevisions(context);
            Log.i(TAG, "listValidRevisions:" + rangeList.size());
            Log.i(TAG, "listValidRevisions:" + rangeList);
            for (String range : rangeList) {
                if (range.equals(versionString)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Runs on the main thread; null params become onException with ERROR_CODE_UNKNOWN instead
         * of onJSDownloaded.
         */
        private void handleDownloaded(MiniAppParams params, LocalizationCallback callback) {
            if (params == null) {
                callback.onException(ERROR_CODE_UNKNOWN, new IllegalStateException("fail to get params"));
                return;
            }
            callback.onJSDownloaded(params);
        }

        private void handleParamsFromInfo(LocalJsInfo lastJsInfo, Context context, LocalizationCallback callback) {
            // No local info (a failed download or a missing core) gives no params.
            MiniAppParams params = lastJsInfo == null ? null : lastJsInfo.buildParams(context);
            if (params == null) {
                callback.onException(ERROR_CODE_UNKNOWN, new IllegalStateException("fail to get params"));
                return;
            }
            callback.onResult(params);
        }

        /**
         * An unzip failure is reported directly on the current thread. Otherwise the lookup runs
         * here and only its delivery is posted to the main thread.
         */
        private void handleCachedParams(LocalizationCallback callback, Context context, String mAppName) {
            LocalJsInfo lastJsInfo;
            if (mState == STATE_UNZIP_FAIL) {
                callback.onException(ERROR_CODE_CACHE_EMPTY, new IOException("Local cache is empty"));
                return;
            }
            lastJsInfo = getLocalJsInfo(context, mAppName, true);
            sMainHandler.post(() -> handleParamsFromInfo(lastJsInfo, context, callback));
        }

        /**
         * Replays deferred reads in queue order on the calling thread, then empties the queue.
         * Callers set mState first, so getLocalJsInfo no longer sees UNZIPPING and returns null.
         */
        final synchronized void runDelayWork() {
            for (Runnable w : mDelayWorks) {
                w.run();

            }
            mDelayWorks.clear();
        }

        /**
         * Delayed cache reads are replayed first, then each waiting callback receives the same
         * params on the main thread; clearing the list means the next download starts with no
         * callbacks.
         */
        public final void notifyDownloaded(final List<LocalizationCallback> callbacks, final MiniAppParams params) {
            runDelayWork();
            for (LocalizationCallback callback : callbacks) {
                if (callback == null) {
                    continue;
                }
                sMainHandler.post(() -> handleDownloaded(params, callback));
            }
            callbacks.clear();
        }

        /**
         * Same drain-then-notify order as notifyDownloaded, giving every waiting callback the same
         * code and exception.
         */
        public final void notifyException(final List<LocalizationCallback> callbacks, final int code, final Exception e) {
            runDelayWork();
            for (final LocalizationCallback callback : callbacks) {
                if (callback == null) {
                    continue;
                }
                sMainHandler.post(() -> callback.onException(code, e));
            }
            callbacks.clear();
        }

        /**
         * Same drain-then-notify order, ending in onJSNothingToUpdate.
         */
        private void notifyNothingToUpdate(final List<LocalizationCallback> callbacks) {
            runDelayWork();
            for (final LocalizationCallback callback : callbacks) {
                if (callback == null) {
                    continue;
                }
                sMainHandler.post(callback::onJSNothingToUpdate);
            }
            callbacks.clear();
        }


    }

    /**
     * onResult answers a cache read, onJSDownloaded reports a newly usable version,
     * onJSNothingToUpdate means the newest version was already present, and onException carries
     * one of the ERROR_CODE values.
     */
    public interface LocalizationCallback {
        void onResult(MiniAppParams params);

        void onException(int code, Exception e);

        void onJSDownloaded(MiniAppParams params);

        void onJSNothingToUpdate();
    }

    /**
     * Throws any Throwable without declaring it, since the cast to T is unchecked; the
     * RuntimeException return type lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }


    private JSLocalizationUtil() {

    }

    private static final int PROGRESS_CHUNK = 10240;

    /**
     * Extracts an encrypted archive with zip4j; any failure is rethrown unchanged, checked
     * exceptions included.
     */
    static void unzip(final File file, final String targetPath, final String password) {
        try {
            new ZipFile(file, password.toCharArray()).extractAll(targetPath);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    private static final int DEFAULT_BUFF_SIZE = 1024 * 10;

    /**
     * Extracts every entry below localFile and then closes the stream. A file entry's parent
     * folder must already exist, either from an earlier directory entry or beforehand.
     */
    static void doDecompress(File localFile,
                             ZipInputStream in)
            throws IOException {
        ZipEntry zipEntry = null;
        String basePath = localFile.getCanonicalPath();
        // The trailing separator stops sibling prefixes from matching: with base "/c/x", an entry
        // resolving to "/c/xy/f" does not start with "/c/x/".
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        while ((zipEntry = in.getNextEntry()) != null) {
            File file = new File(localFile.getPath() + File.separator
                    + zipEntry.getName());
            String entryPath = file.getCanonicalPath();
            // An entry such as "../y" resolves to "/c/y", so the stream is closed and extraction
            // stops before anything is written outside the target.
            if (!entryPath.equals(basePath) && !entryPath.startsWith(basePrefix)) {
                in.close();
                throw new IOException("Zip entry is outside of the target dir: " + zipEntry.getName());
            }
            if (zipEntry.isDirectory()) {
                file.mkdirs();
            } else {
                doDecompressFile(file, in);
            }
            in.closeEntry();
        }
        in.close();
    }

    /**
     * Copies the current entry until read returns -1, which marks the end of this entry rather
     * than the whole archive.
     */
    private static void doDecompressFile(File file,
                                         ZipInputStream in) throws IOException {

        FileOutputStream fileOutputStream = new FileOutputStream(file);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
                fileOutputStream);
        byte[] decompressBuff = new byte[DEFAULT_BUFF_SIZE];
        int readbytes = -1;
        while ((readbytes = in.read(decompressBuff, 0, DEFAULT_BUFF_SIZE)) != -1) {
            bufferedOutputStream.write(decompressBuff, 0, readbytes);
        }
        // The buffered bytes must be flushed into the file stream before the descriptor sync, or
        // sync would miss them.
        bufferedOutputStream.flush();
        fileOutputStream.getFD().sync();
        bufferedOutputStream.close();
        // An entry named dist.dat is itself an encrypted archive and is extracted into a sibling
        // dist folder, using the configured localizationKey or the fixed fallback.
        if (file.getName().equals("dist.dat")) {
            Log.d(TAG, "is dat");
            String c = file.getParent() + "/dist";
            String key = (String) JSViewApp.getInstance().getConfig("localizationKey");

            unzip(file, c, key == null ? "app.vendor.example" : key);
        }

    }

    /**
     * Rebuilds the URI from its decoded parts without user info; the multi-argument URI
     * constructor re-quotes characters that are not legal in their component.
     */
    private static URI safeUri(URI uri) {
        try {
            return new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment());
        } catch (URISyntaxException e) {
            throw new RuntimeException("Failed to parse URI", e);
        }
    }

    private static final int BUFFER_SIZE = 100 * 1024;

    /**
     * Streams the response into file in 100 KB reads, flushing each chunk and syncing to storage
     * at the end. The interrupt check between chunks turns cancellation of the executor thread
     * into an IOException.
     */
    private static void downloadInternal(URI uri, File file) throws IOException {
        String location = safeUri(uri).toString();
        OutputStream out = null;
        InputStream in = null;
        try {
            FileOutputStream ff = new FileOutputStream(file);
            out = new BufferedOutputStream(ff);

            HttpURLConnection connection = JSViewHttpRequester.getHttpConnection(location);
            // A stall of more than 10 seconds between reads ends in a timeout exception.
            connection.setReadTimeout(1000 * 10);
            in = connection.getInputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) {
                    System.out.print("interrupted");
                    throw new IOException("Download was interrupted.");
                }
                out.write(buffer, 0, count);
                out.flush();
            }
            ff.getFD().sync();
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Fills targetDir with app.cfg, an optional engine.js and every listed dist file. endFlag2 is
     * written last, so an interrupted run leaves no flag, and getLocalJsInfo and hasVersion treat
     * the folder as incomplete.
     */
    public static void downloadJS(JSDownloadInfo downloadInfo, String targetDir) throws IOException, URISyntaxException {
        Log.d(TAG, "downloadJS");
        File file = new File(targetDir, "app.cfg");
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } else {
            // Clearing also removes app.cfg; the FileWriter below creates it again.
            clearDir(new File(targetDir));
        }
        Writer writer = new FileWriter(file);
        writer.write(downloadInfo.getCfg());
        writer.close();
        String engineUrl = downloadInfo.getEngineUrl();
        if (!TextUtils.isEmpty(engineUrl) && engineUrl.startsWith("http") && !engineUrl.endsWith("embedded")) {
            downloadInternal(new URI(engineUrl), new File(targetDir, "engine.js"));
        } else {
            Log.d(TAG, "downloadJS: skip engine js");
        }

        String baseUrl = downloadInfo.getBaseUrl();
        String distPath = new File(targetDir, "dist").getCanonicalPath() + File.separator;
        for (String s : downloadInfo.getAbsFilePathList()) {
            // Removes the first "./" anywhere in the path: "./js/a.js" becomes "js/a.js", and
            // "a/./b" becomes "a/b".
            s = s.replaceFirst("\\./", "");
            String fileUrl = joinUrl(baseUrl, s);
            File tf = new File(targetDir + "/dist/" + s);
            // Each listed file stays inside dist.
            if (!tf.getCanonicalPath().startsWith(distPath)) {
                throw new IOException("File is outside of the target dir: " + s);
            }
            tf.getParentFile().mkdirs();
            downloadInternal(new URI(fileUrl), tf);
        }
        File tf = new File(targetDir, "endFlag2");
        tf.createNewFile();
        FileOutputStream os = new FileOutputStream(tf);
        // This marker is what checkAndClearBrokenFile accepts without an MD5 check and what
        // hasVersion counts as finished.
        os.write("seldanix".getBytes());
        os.flush();
        os.close();
        Log.d(TAG, "downloadJS end");
    }

    /**
     * file must be an existing directory: listFiles returns null otherwise and the loop throws.
     * Only the contents are removed.
     */
    static void clearDir(File file) {
        File[] files = file.listFiles();
        for (File f : files) {
            deleteFile(f);
        }
    }

    /**
     * Depth-first, so a directory is emptied before its own delete; failed deletes are not
     * reported.
     */
    private static void deleteFile(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File f : files) {
                deleteFile(f);
            }
        }
        file.delete();//如要保留文件夹，只删除文件，请注释这行
    }

    /** a and b joined by exactly one slash. */
    private static String joinUrl(String a, String b) {
        // Trailing slashes of a and leading slashes of b are stripped: "h/a/" and "//x" give
        // "h/a/x".
        return a.replaceAll("/+$", "") + "/" + b.replaceAll("^/+", "");
    }

    public static String getParentUrl(String url) {
        Uri uri = Uri.parse(url);
        url = uri.buildUpon().clearQuery().build().toString();
        url = url.substring(0, url.lastIndexOf('/'));
        url = url.substring(0, url.lastIndexOf('/'));
        Log.i("JSLocalizationUtil", "parentUrl:" + url);
        return url;
    }
}
