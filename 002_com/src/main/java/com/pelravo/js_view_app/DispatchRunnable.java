/*
 * Packs one of several unrelated deferred jobs into a single Runnable. Four generic slots (target,
 * context, payload, extra) hold the job's arguments, and taskType decides how run() casts and uses
 * them. Types 0 to 5 cover loading a JsView core, reloading a mini app with merged parameters,
 * dispatching cached localization params, downloading a file, a step of Sentry's
 * EnvelopeFileObserverIntegration, and setting a window callback. Any other type draws a view onto
 * a canvas for a screenshot. The typed constructors fix the slot layout for types 2, 3 and 4; the
 * other types rely on the general constructor getting the right objects in the right slots.
 */
package com.pelravo.js_view_app;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.localization.JSLocalizationUtil;
import com.pelravo.js_view_app.util.http.DownloadTask;
import com.pelravo.js_view_app.util.http.JSViewHttpRequester;

import io.sentry.ILogger;
import io.sentry.SentryLevel;
import io.sentry.android.core.EnvelopeFileObserverIntegration;
import io.sentry.i0_2;
import io.sentry.l3;
import io.sentry.y2;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import shell.ShellBridgeHolder;

public final class DispatchRunnable implements Runnable {
    // Selects which of the bundled tasks run() performs.
    public final int taskType;
    /**
     * What each slot holds depends on taskType, and run() casts each slot to the type that case
     * expects, so a wrong layout throws ClassCastException.
     */
    public final Object target;
    public final Object context;
    public final Object payload;
    public final Object extra;

    public DispatchRunnable(Object target, Object context, Object payload, Object extra, int taskType) {
        this.taskType = taskType;
        this.target = target;
        this.context = context;
        this.payload = payload;
        this.extra = extra;
    }

    public DispatchRunnable(JSLocalizationUtil.JSLocalizationUtilImp util, JSLocalizationUtil.LocalizationCallback callback,
            Context context, String payload) {
        // Type 2 keeps the callback in extra and the context in context, matching the argument
        // order that run() passes to dispatchCachedParams.
        this.taskType = 2;
        this.target = util;
        this.extra = callback;
        this.context = context;
        this.payload = payload;
    }

    public DispatchRunnable(EnvelopeFileObserverIntegration integration, l3 options, String path) {
        // The context slot gets io.sentry.b0_2.a rather than a caller argument, and run() reads it
        // back as an i0_2.
        io.sentry.b0_2 hub = io.sentry.b0_2.a;
        this.taskType = 4;
        this.target = integration;
        this.context = hub;
        this.extra = options;
        this.payload = path;
    }

    public DispatchRunnable(String url, File file, DownloadTask task,
            JSViewHttpRequester.HttpProgressDownloadCallback callback) {
        // Type 3 stores the url in payload and the file in target; run() hands them back to
        // doDownloadFile in url, file, task, callback order.
        this.taskType = 3;
        this.payload = url;
        this.target = file;
        this.context = task;
        this.extra = callback;
    }

    @Override
    public void run() {
        switch (taskType) {
            case 0:
                JSViewCoreManager.doLoadCore((JSViewCoreManager) target, (Context)context, (String)payload, (JSViewCoreManager.CoreLoadingStateListener)extra);
                break;
            case 1: {
                final y2 holder = (y2) target;
                final MiniAppParams params = (MiniAppParams) context;
                final String baseUrl = (String) payload;
                final MiniAppParams newParams = (MiniAppParams) extra;

                // An empty engine URL in the incoming params is filled from the params of the mini
                // app the bridge currently shows. setBaseUrl and replace(newParams) are applied
                // after that, and the result reloads the item.
                boolean noEngineUrl = TextUtils.isEmpty(params.getEngineUrl());
                Object bridgeHolder = holder.c_3;
                if (noEngineUrl) { params.setEngineUrl(((ShellBridgeHolder)bridgeHolder).bridge.mJsViewItem.getMiniApp().getParams().getEngineUrl()); 
				}
                params.setBaseUrl(baseUrl);
                params.replace(newParams);
                ((ShellBridgeHolder)bridgeHolder).bridge.mJsViewItem.reload(params);
                break;
            }
            case 2:
                JSLocalizationUtil.JSLocalizationUtilImp.dispatchCachedParams((JSLocalizationUtil.JSLocalizationUtilImp) target,
                        (JSLocalizationUtil.LocalizationCallback)extra,
                        (Context) context,
                        (String) payload);
                break;
            case 3:
                JSViewHttpRequester.doDownloadFile((String) payload,
                        (File)target,
                        (DownloadTask)context,
                        (JSViewHttpRequester.HttpProgressDownloadCallback)extra);
                break;
            case 4: {
                EnvelopeFileObserverIntegration integration = (EnvelopeFileObserverIntegration)target;
                i0_2 hub = (i0_2) context;
                l3 options = (l3) extra;
                String path = (String)payload;
                // The check of integration.c and the call to t both happen inside a single lock on
                // integration.d.
                synchronized (integration.d) {
                    if (!integration.c) {
                        integration.t(hub, options, path);
                    }
                }

                // Returning here has the same effect as break, since nothing follows the switch.
                return;
            }
            case 5: {
                Window window = (Window)target;
                Window.Callback callback = (Window.Callback)context;
                Runnable action = (Runnable)payload;
                io.sentry.android.core.b0_2 provider = (io.sentry.android.core.b0_2)extra;
                // peekDecorView does not create the decor view, so when none exists yet this case
                // does nothing and the window callback stays unchanged.
                View decorView = window.peekDecorView();
                if (decorView != null) {
                    window.setCallback(callback);
                    io.sentry.android.core.internal.util.g_2.a(decorView, action, provider);
                }
                break;
            }
            default: {
                View view = (View) target;
                Canvas canvas = (Canvas) context;
                ILogger logger = (ILogger) payload;
                CountDownLatch latch = (CountDownLatch) extra;

                // Drawing errors are logged rather than thrown, and the finally block counts the
                // latch down either way, so a thread waiting on it is always released.
                try {
                    view.draw(canvas);
                } catch (Throwable e) {
                    logger.log(SentryLevel.ERROR, "Taking screenshot failed (view.draw).", e);
                } finally {
                    latch.countDown();
                }
            }
        }

    }
}
