package com.pelravo.js_view_app.services;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.localization.ILocalizationCallback;
import com.pelravo.js_view_app.localization.ISyncJSLocalization;
import com.pelravo.js_view_app.localization.JSLocalizationUtil;

/**
 * Shares the main process's JSLocalizationUtil with other processes: they bind here and call it
 * through ISyncJSLocalization.
 */
public class JSLocalizationService extends Service {
    public static Application sApplication;

    public static final ISyncJSLocalization sBinder = new ISyncJSLocalization.Stub() {
        @Override
        public void getLastLocalizationParams(String appName, ILocalizationCallback callback) {
            JSLocalizationUtil.INSTANCE.getLastLocalizationParams(sApplication, appName, new RemoteCallback(callback));
        }

        @Override
        public void doDownloadJS(MiniAppParams miniAppParams, ILocalizationCallback callback) {
            JSLocalizationUtil.INSTANCE.doDownloadJS(sApplication, miniAppParams, new RemoteCallback(callback));
        }

        @Override
        public void clearLocalVersion(String appName) {
            JSLocalizationUtil.INSTANCE.clearLocalVersion(sApplication, appName);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = getApplication();
        JSLocalizationUtil.INSTANCE.init();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sBinder.asBinder();
    }

    /** Hands JSLocalizationUtil's results on to a caller's ILocalizationCallback. */
    private static final class RemoteCallback implements JSLocalizationUtil.LocalizationCallback {
        private final ILocalizationCallback mCallback;

        RemoteCallback(ILocalizationCallback callback) {
            mCallback = callback;
        }

        private interface Call {
            void run() throws RemoteException;
        }

        private static void tell(Call call) {
            try {
                call.run();
            } catch (RemoteException e) {
                Log.w("JSLocalizationService", "caller gone", e);
            }
        }

        @Override
        public void onResult(MiniAppParams params) {
            tell(() -> mCallback.onResult(params));
        }

        @Override
        public void onException(int code, Exception e) {
            tell(() -> mCallback.onException(code, String.valueOf(e)));
        }

        @Override
        public void onJSDownloaded(MiniAppParams params) {
            tell(() -> mCallback.onJSDownloaded(params));
        }

        @Override
        public void onJSNothingToUpdate() {
            tell(mCallback::onJSNothingToUpdate);
        }
    }
}
