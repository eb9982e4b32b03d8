package com.solvetra.jsview;

import android.content.Context;
import android.graphics.Typeface;

import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.localization.ILocalizationCallback;
import com.pelravo.js_view_app.localization.JSLocalizationUtil;
import com.pelravo.js_view_app.localization.LocalJsInfo;
import com.pelravo.js_view_app.localization.SyncJSLocalizationUtil;
import com.pelravo.js_view_app.view.JSViewParent;

import java.io.File;

/**
 * One Runnable type for many deferred static calls. Mode picks the call, and target, argument and
 * extra are passed in that order.
 */
public final class DispatchRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final Object argument;
    public final Object extra;

    /**
     * Types are not checked here. A mismatch with the mode only shows up as a ClassCastException
     * when run executes.
     */
    public DispatchRunnable(Object target, Object argument, Object extra, int mode) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
        this.extra = extra;
    }

    @Override
    public final void run() {
        Object targetVal = this.target;
        Object argumentVal = this.argument;
        Object extraVal = this.extra;
        switch (mode) {
            case 0: {
                JsView.applyTypeface((JsView)targetVal, (String)argumentVal, (Typeface)extraVal);
                return;
            }
            case 1: {
                ViewProxy.fetchAppConfigProxy((ViewProxy)targetVal, (String)argumentVal, (JsView.RemoteAppConfigCallback)extraVal);
                return;
            }
            case 2: {
                CoreSyncManager.performSync((CoreSyncManager)targetVal, (SyncRequest)argumentVal, (CoreSyncManager.SyncCallback)extraVal);
                return;
            }
            case 3: {
                CoreSyncManager.syncFromFile((CoreSyncManager)targetVal, (File)argumentVal, (CoreSyncManager.SyncCallback)extraVal);
                return;
            }
            case 4: {
                CoreSyncManager.connectService((CoreSyncManager)targetVal, (String)argumentVal, (LoaderServiceConnection)extraVal);
                return;
            }
            case 5: {
                JSLocalizationUtil.JSLocalizationUtilImp.dispatchParamsFromInfo((LocalJsInfo)targetVal, (Context)argumentVal, (JSLocalizationUtil.LocalizationCallback)extraVal);
                return;
            }
            case 6: {
                JSLocalizationUtil.JSLocalizationUtilImp.dispatchDownloadDat((JSLocalizationUtil.JSLocalizationUtilImp)targetVal, (MiniAppParams)argumentVal, (Context)extraVal);
                return;
            }
            case 7: {
                SyncJSLocalizationUtil.dispatchGetLastLocalizationParams((SyncJSLocalizationUtil)targetVal, (String)argumentVal, (ILocalizationCallback)extraVal);
                return;
            }
            case 8: {
                SyncJSLocalizationUtil.dispatchDoDownloadJS((SyncJSLocalizationUtil)targetVal, (MiniAppParams)argumentVal, (ILocalizationCallback)extraVal);
                return;
            }
            // Any mode outside 0–8 attaches a mini app, so an unknown mode never fails silently.
            default: {
                JSViewParent.attachMiniApp((JSViewParent)targetVal, (MiniAppParams)argumentVal, (MiniApp)extraVal);
            }
        }
    }
}
