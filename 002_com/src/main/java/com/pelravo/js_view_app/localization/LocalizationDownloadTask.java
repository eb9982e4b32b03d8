/*
 * Downloads, unpacks and registers an offline web bundle once a JS core is ready. It saves a small
 * JSON config, fetches distBaseUrl/dist.dat into localDir, and decrypts and unzips it into
 * localDir/dist. It then writes an endFlag2 marker holding the folder's MD5. Finally it builds
 * launch parameters through LocalJsInfo and hands them to the loader's download callbacks. Any
 * exception sets mState to 5 and reports error -1 with that exception.
 */
package com.pelravo.js_view_app.localization;

import android.content.Context;
import android.net.Uri;

import com.pelravo.js_view_app.JSViewApp;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.util.MD5Util;
import com.pelravo.js_view_app.util.http.JSViewHttpRequester;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * 下载离线包
 */
public final class LocalizationDownloadTask implements Runnable {
    public final String distBaseUrl;
    public final File cfgFile;
    public final MiniAppParams params;
    public final File localDir;
    public final String[] versionParts;
    public final JSONObject cfg;
    public final Context context;
    public final String cacheKey;
    public final String engine;
    public final DownloadCoreListener listener;
    public final String coreVersionRange;

    /**
     * 构造方法
     * @param listener 引擎监听
     * @param range 引擎版本
     * @param engine 离线包的引擎
     * @param distBaseUrl 离线包的资源链接
     * @param params 离线包参数
     * @param cfgFile 配置文件
     * @param localDir 本地文件夹
     * @param versionParts 离线包版本
     * @param cfg 配置文件
     * @param context 上下文
     * @param cacheKey 缓存key
     */
    public LocalizationDownloadTask(
            DownloadCoreListener listener,
            String range, String engine,
            String distBaseUrl, MiniAppParams params,
            File cfgFile, File localDir,
            String[] versionParts,
            JSONObject cfg, Context context, String cacheKey) {
        this.listener = listener;
        this.coreVersionRange = range;
        this.engine = engine;
        this.distBaseUrl = distBaseUrl;
        this.params = params;
        this.cfgFile = cfgFile;
        this.localDir = localDir;
        this.versionParts = versionParts;
        this.cfg = cfg;
        this.context = context;
        this.cacheKey = cacheKey;
    }

    public void run() {
        JSLocalizationUtil.JSLocalizationUtilImp loader = listener.loader;
        String coreVersionRange = this.coreVersionRange;
        String engine = this.engine;
        String distBaseUrl = this.distBaseUrl;
        MiniAppParams params = this.params;
        File cfgFile = this.cfgFile;
        File localDir = this.localDir;
        String[] versionParts = this.versionParts;
        JSONObject cfg = this.cfg;
        Context context = this.context;
        String cacheKey = this.cacheKey;
        try {
            JSONObject cfgJSON = new JSONObject();
            cfgJSON.put("APP_NAME", loader.mAppName);
            cfgJSON.put("COREVERSIONRANGE", coreVersionRange);
            cfgJSON.put("ENGINE", engine);
            // The trailing slash is added because buildParams replaces this exact string in the
            // page URL with the local dist path.
            cfgJSON.put("DIST_BASE", distBaseUrl + '/');
            cfgJSON.put("URL", Uri.parse(params.getUrl()).buildUpon().clearQuery().build().toString());

            //保存配置
            Writer writer = new FileWriter(cfgFile);
            writer.write(cfgJSON.toString());
            writer.close();

            //下载web文件
            HttpURLConnection conn = JSViewHttpRequester.getHttpConnection(distBaseUrl + "/dist.dat");
            // Any status other than 200 skips the download and ends in the IOException below,
            // which the catch reports.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                File distFile = new File(localDir, "dist.dat");
                localDir.mkdirs();
                distFile.createNewFile();
                try (InputStream is = conn.getInputStream();
                     FileOutputStream os = new FileOutputStream(distFile)) {
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = is.read(buffer)) != -1) {
                        os.write(buffer, 0, bytesRead);
                    }
                }
                //解压文件
                String jsDir = localDir.getPath() + "/dist";
                // The unzip key comes from the app's localizationKey setting, with a fixed
                // fallback when that setting is absent.
                String aesKey = (String) JSViewApp.getInstance().getConfig("localizationKey");
                if (aesKey == null) {
                    aesKey = "YOUR_LOCALIZATION_KEY";
                }
                JSLocalizationUtil.unzip(distFile, jsDir, aesKey);

                //写入完成标记
                File endFlagFile = new File(localDir, "endFlag2");

                endFlagFile.createNewFile();

                FileOutputStream os = new FileOutputStream(endFlagFile);

                os.write(MD5Util.getMD5ForFolderV2(jsDir).getBytes());
                os.flush();
                // sync forces the marker bytes to storage before the bundle is announced to the
                // callbacks.
                os.getFD().sync();
                os.close();

                //组装离线包信息
                LocalJsInfo info = new LocalJsInfo();
                info.appName = loader.mAppName;
                info.version = versionParts;
                // The engine name, which buildParams uses as the directory under the app, comes
                // from the AppVersion key of the passed cfg, not from the engine field.
                info.engine = cfg.getString("AppVersion");
                // Setting cfg directly makes buildParams use this JSON and its DIST_BASE without
                // reading app.cfg back.
                info.cfg = cfgJSON;

                //通知更新
                loader.mState = 2;
                // buildParams may return null, and that null is passed to the callbacks as it is.
                loader.notifyDownloaded(loader.mDownLoadCallbacks, info.buildParams(context));

                // The downloaded archive is deleted only after the callbacks, and then the cache
                // folder named by cacheKey is cleared.
                distFile.delete();
                //清理缓存
                File lib = new File(context.getCacheDir() + "/localizationJs/" + cacheKey);
                loader.clearCache(lib);
            } else {
                throw new IOException("Failed to download file: " + conn.getResponseCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
            loader.mState = 5;
            loader.notifyException(loader.mDownLoadCallbacks, -1, e);
        }

    }

}
