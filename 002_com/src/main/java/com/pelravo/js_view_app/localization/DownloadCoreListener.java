/*
 * Waits for the JS core manager to report a core version and then starts the offline bundle
 * download. The constructor only stores the bundle's settings. onCoreReady forwards them unchanged
 * to a LocalizationDownloadTask on the loader's executor, together with the ready version as the
 * core version range. This keeps the download and unzip off the callback thread. Start and
 * progress events are ignored.
 */
package com.pelravo.js_view_app.localization;

import android.content.Context;
import android.util.Log;

import com.pelravo.js_view_app.JSViewCoreManager;
import com.pelravo.js_view_app.bean.MiniAppParams;

import java.io.File;

import org.json.JSONObject;

public final class DownloadCoreListener implements JSViewCoreManager.CoreLoadingStateListener {
    public final JSLocalizationUtil.JSLocalizationUtilImp loader;
    public final String engine;
    public final String distBase;
    public final MiniAppParams params;
    public final File cfgFile;
    public final File localDir;
    public final String[] versionParts;
    public final JSONObject cfg;
    public final Context context;
    public final String cacheKey;

    /**
     * 构造方法
     *
     * @param loader             加载器
     * @param engine             引擎
     * @param distBase           离线包的资源链接
     * @param params             离线包参数
     * @param cfgFile            配置文件
     * @param localDir           本地文件夹
     * @param versionParts       离线包版本
     * @param cfg                配置文件
     * @param context            上下文
     * @param cacheKey           缓存key
     */
    public DownloadCoreListener(
        JSLocalizationUtil.JSLocalizationUtilImp loader,
              String engine,
              String distBase,
              MiniAppParams params, File cfgFile, File localDir, String[] versionParts,
              JSONObject cfg, Context context, String cacheKey) {
        this.loader = loader;
        this.engine = engine;
        this.distBase = distBase;
        this.params = params;
        this.cfgFile = cfgFile;
        this.localDir = localDir;
        this.versionParts = versionParts;
        this.cfg = cfg;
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
        // A core failure sets mState to 5 and reports error code -1 to the download callbacks, and
        // no bundle download is attempted.
        loader.mState = 5;
        loader.notifyException(loader.mDownLoadCallbacks, -1, new Exception("core download failed"));
    }

    @Override
    public void onCoreReady(String version, int code, int update) {
        Log.d("JSLocalizationUtil", "onVersionReady:" + version);
        // The version given here becomes the COREVERSIONRANGE value that the task writes into the
        // saved config.
        loader.util.mExecutors.execute(new LocalizationDownloadTask(this, version, engine, distBase, params, cfgFile, localDir, versionParts, cfg, context, cacheKey));
    }
}
