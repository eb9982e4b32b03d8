/*
 * Gives each process one entry point to the localization service. The process whose name equals
 * the package name initialises JSLocalizationUtil and uses JSLocalizationService.sBinder directly;
 * any other process binds to JSLocalizationService. Each request first calls init, then either
 * runs at once or waits in mRunnableWhenConnect.
 */
package com.pelravo.js_view_app.localization;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.services.JSLocalizationService;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 多进程环境下的工具类，
 * 在多进程下创建 {@link SyncJSLocalizationUtil} 实例即可，
 * 内部会帮忙连接的 JSLocalizationService
 */
public class SyncJSLocalizationUtil {

    /**
     * Holds requests made before a connection exists, appended in call order; this class only adds
     * to the list.
     */
    final List<Runnable> mRunnableWhenConnect = new ArrayList<>();
    ISyncJSLocalization mLocalizationUtil;
    boolean mIsBinding;

    public static final SyncJSLocalizationUtil INSTANCE = new SyncJSLocalizationUtil();

    private SyncJSLocalizationUtil() {
    }

    private ServiceConnection mServiceConnection;

    private void bindServices(Context applicationContext) {

        mServiceConnection = new SyncServiceConnection(this);
        Intent intent = new Intent(applicationContext, JSLocalizationService.class);
        // Holds the result of bindService, so a bind the system refuses leaves mIsBinding false
        // and the next init tries again.
        mIsBinding =
                applicationContext.getApplicationContext().bindService(
                        intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void release(Context applicationContext) {
        // A non-null connection means this process bound to the service, so it unbinds. Otherwise
        // a held binder came from the main-process path, and JSLocalizationUtil itself is
        // released.
        if (mServiceConnection != null) {
            applicationContext.getApplicationContext().unbindService(mServiceConnection);
            mServiceConnection = null;
            mLocalizationUtil = null;
            // A bind still pending is dropped too, so a later init binds again.
            mIsBinding = false;

        } else if (mLocalizationUtil != null) {
            JSLocalizationUtil.INSTANCE.release();
            mLocalizationUtil = null;
        }
    }
    public boolean isConnect() {
        return mLocalizationUtil != null;
    }

    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {

            reader = new BufferedReader(
                    new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    public void init (Context applicationContext) {
        // Does nothing while connected or while a bind is pending, so the repeated calls from
        // every request method are cheap.
        if (mLocalizationUtil == null && !mIsBinding) {

            String currentProcessName = getProcessName(android.os.Process.myPid());

            // Only a process named exactly like the package takes the direct path; a process whose
            // name adds a ":remote" suffix binds instead.
            if (currentProcessName.equals(applicationContext.getPackageName())) {

                JSLocalizationService.sApplication = (Application)applicationContext.getApplicationContext();
                JSLocalizationUtil.INSTANCE.init();
                mLocalizationUtil = JSLocalizationService.sBinder;

            } else {
                bindServices(applicationContext);
            }
        }
    }

    private void fetchLastLocalizationParams(String appName, ILocalizationCallback callback) {
        try {
            mLocalizationUtil.getLastLocalizationParams(appName, callback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 异步运行时机，data同参数，但是存在成功概念，采用回调事件触发
     */
    public void getLastLocalizationParams(Context applicationContext,
            String appName, ILocalizationCallback callback) {
        init(applicationContext);
        runOnConnected(() -> fetchLastLocalizationParams(appName, callback));
    }

    private void runOnConnected(Runnable runnable) {
        // Connected means mLocalizationUtil is set, which the main-process path does inside init,
        // so there requests run immediately.
        if (isConnect()) {
            runnable.run();
        } else  {
            mRunnableWhenConnect.add(runnable);
        }
    }

    private void downloadJS(MiniAppParams miniAppParams, ILocalizationCallback callback) {
        try {
            mLocalizationUtil.doDownloadJS(miniAppParams, callback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 异步运行时机，data同参数，但是存在成功概念，采用回调事件触发
     */
    public void doDownloadJS(
            Context applicationContext, MiniAppParams miniAppParams, ILocalizationCallback callback) {
        init(applicationContext);
        runOnConnected(() -> downloadJS(miniAppParams, callback));
    }


    public void clearLocalVersion(Context applicationContext, String appName) {
        init(applicationContext);
        // Unlike the other requests, this one is not queued: while a bind is still pending the
        // call does nothing, and a RemoteException surfaces as an unchecked exception.
        if (mLocalizationUtil != null) {
            try {
                mLocalizationUtil.clearLocalVersion(appName);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
