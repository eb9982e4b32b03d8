/*
 * Extracts a zip bundled under the app's localizationJs asset folder into a target directory and
 * reports the result to the loader. The caller sets assets, zipName and targetDir after
 * construction and before run. On success the loader's mState becomes 2, and on any IO failure it
 * becomes 3. In both cases the task then calls runDelayWork.
 */
package com.pelravo.js_view_app.localization;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

//解压离线包
public final class AssetUnzipTask implements Runnable {
    public final JSLocalizationUtil.JSLocalizationUtilImp loader;

    public AssetManager assets;

    public String zipName;

    public File targetDir;

    public AssetUnzipTask(JSLocalizationUtil.JSLocalizationUtilImp loader) {
        super();
        this.loader = loader;
    }

    @Override
    public void run () {
        JSLocalizationUtil.JSLocalizationUtilImp loader = this.loader;
        AssetManager assets = this.assets;
        String zipName = this.zipName;
        File targetDir = this.targetDir;
        try {
            String[] assetNames = assets.list("localizationJs");
            for (String assetName : assetNames) {
                if (assetName.endsWith(".zip")) {
                    // Drops the four-character .zip suffix, so core.zip gives core, which is then
                    // compared with zipName.
                    String prefix = assetName.substring(0, assetName.length() - 4); // 截取前缀
                    if (prefix.equals(zipName)) {
                        InputStream in = assets.open("localizationJs/" + assetName);
                        ZipInputStream zis = new ZipInputStream(in);
                        JSLocalizationUtil.doDecompress(targetDir, zis);
                        Log.d("JSLocalizationUtil", "un zip success！");
                        // mState is set before runDelayWork is called, so the new state is already
                        // in place when the deferred work runs.
                        loader.mState = 2;
                        loader.runDelayWork();
                        return;
                    }
                }
            }
            // Reaching here means no asset name matched, and this exception takes the same failure
            // path as a read error.
            throw new IOException("No such file " + zipName + ".zip in asset");
        } catch (IOException e) {
            e.printStackTrace();
            loader.mState = 3;
            loader.runDelayWork();
        }
    }
}
