/*
 * Turns core loading results for one app into updates on a JSLocalizationUtilImp. A failure sets
 * its mState to 5 and hands its mDownLoadCallbacks to notifyException with code -1. A ready core
 * sets mState to 2 and hands the same callbacks to notifyDownloaded. Start and progress events are
 * ignored.
 */
package com.pelravo.js_view_app.localization;

import android.content.Context;

import com.pelravo.js_view_app.JSViewCoreManager;

import java.io.File;

public final class CoreLoadingListener implements JSViewCoreManager.CoreLoadingStateListener {
    public final JSLocalizationUtil.JSLocalizationUtilImp localizationImp;
    public final File                               coreFile;
    public final Context                            context;
    public final String                             appName;

    public CoreLoadingListener(JSLocalizationUtil.JSLocalizationUtilImp localizationImp, File coreFile, Context context, String appName) {
        this.localizationImp = localizationImp;
        this.coreFile        = coreFile;
        this.context         = context;
        this.appName         = appName;
    }

    @Override
    public final void onCoreFail(String coreUrl, String reason) {
        this.localizationImp.mState = 5;
        this.localizationImp.notifyException(this.localizationImp.mDownLoadCallbacks,
                -1,
                new Exception("core download failed"));
    }

    @Override
    public final void onCoreReady(String coreUrl, int version, int code) {
        // The core file's modification time is refreshed on each ready event, before the state and
        // callbacks change.
        this.coreFile.setLastModified(System.currentTimeMillis());
        JSLocalizationUtil.JSLocalizationUtilImp imp = this.localizationImp;
        imp.mState = 2;
        // The params come from the local JS info for appName, fetched with true, and are built
        // against the stored context.
        imp.notifyDownloaded(imp.mDownLoadCallbacks, imp.getLocalJsInfo(this.context, this.appName, true).buildParams(this.context));
    }

    @Override
    public final void onCoreStartLoad(String coreUrl) {
    }

    @Override
    public final void onProgress(String coreUrl, int progress, int total, int downloaded, int size, String message) { }
}
