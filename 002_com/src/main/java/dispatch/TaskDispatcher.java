package dispatch;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Choreographer;
import android.webkit.CookieManager;

import com.solvetra.jsview.CoreBridge;
import com.solvetra.jsview.CoreMessage;
import com.solvetra.jsview.CoreScheduler;
import com.solvetra.jsview.JsView;
import com.solvetra.jsview.JsViewRuntime;
import com.solvetra.jsview.LoaderServiceConnection;
import com.solvetra.jsview.ProxyCall;
import com.solvetra.jsview.ViewProxy;
import com.solvetra.jsview.loader.core.CoreLoaderClient;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.localization.JSLocalizationUtil;
import com.pelravo.js_view_app.util.http.JSViewHttpRequester;
import com.pelravo.js_view_app.view.MiniAppViewHelper;

import files.FileStreams;
import model.PluginInfo;
import net.HttpRequest;
import util.HashUtil;

import io.sentry.IHub;
import io.sentry.ILogger;
import io.sentry.SentryLevel;
import io.sentry.SentryOptions;
import io.sentry.SpanContext;
import io.sentry.android.core.ANRWatchDog;
import io.sentry.android.core.AppLifecycleIntegration;
import io.sentry.android.core.SentryPerformanceProvider;
import io.sentry.android.core.TempSensorBreadcrumbsIntegration;
import io.sentry.android.core.internal.util.SentryFrameMetricsCollector;
import io.sentry.android.core.performance.AppStartMetrics;
import io.sentry.android.core.x0_2;
import io.sentry.cache.CacheUtils;
import io.sentry.cache.PersistingOptionsObserver;
import io.sentry.cache.PersistingScopeObserver;
import io.sentry.instrumentation.file.h_2;
import io.sentry.l_2;
import io.sentry.p0_2;
import io.sentry.protocol.Request;
import io.sentry.protocol.SdkVersion;
import io.sentry.transport.ICurrentDateProvider;
import io.sentry.y2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Runs one of several deferred tasks; {@link #kind} selects the task, {@link #receiver}
 * and {@link #argument} are its inputs.
 */
public final class TaskDispatcher implements Runnable {

    public final int kind;

    public final Object receiver;

    public final Object argument;

    public TaskDispatcher(Object receiver, Object argument, int kind) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public void run() {
        switch (this.kind) {
            case 0: {
                PluginManager pluginManager = (PluginManager) this.receiver;
                PluginInfo assetPlugin = (PluginInfo) this.argument;
                // First try to install the plugin from the bundled assets when its md5 matches.
                boolean copiedFromAsset = false;
                if (TextUtils.isEmpty(assetPlugin.md5)) {
                    Log.d("PluginManager", "checkAndRequestAsset: empty md5");
                } else {
                    String assetDir = "jsviewPlugin/" + assetPlugin.packageName + "/" + assetPlugin.versionName + "/" + assetPlugin.versionCode;
                    Context context = pluginManager.context;
                    AssetManager assets = context.getAssets();
                    try {
                        InputStream open = null;
                        for (String assetName : assets.list(assetDir)) {
                            if (assetName.endsWith("zip")) {
                                open = assets.open(assetDir + "/" + assetName);
                                break;
                            }
                        }
                        if (open != null) {
                            byte[] digestBuffer = new byte[1024];
                            String assetMd5;
                            try {
                                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                                while (true) {
                                    int read = open.read(digestBuffer);
                                    if (read <= 0) {
                                        break;
                                    }
                                    messageDigest.update(digestBuffer, 0, read);
                                }
                                assetMd5 = HashUtil.toHex(messageDigest.digest());
                            } catch (Exception unused) {
                                assetMd5 = null;
                            }
                            if (assetPlugin.md5.equals(assetMd5)) {
                                PluginProgressListener IAssetListener = new PluginProgressListener(pluginManager);
                                open.reset();
                                String separator = File.separator;
                                String targetDir = PluginStorage.rootPath + context.getPackageName() + separator + "plugins_dir" + separator + assetPlugin.packageName + separator + assetPlugin.versionCode;
                                String targetName = assetPlugin.packageName + ".zip";
                                File file = new File(targetDir, targetName);
                                file.getParentFile().mkdirs();
                                IAssetListener.onProgress(assetPlugin.downloadUrl, 0L, 100L, assetPlugin.silent);
                                try (h_2 output = FileStreams.wrapOutput(new FileOutputStream(file), file)) {
                                    byte[] copyBuffer = new byte[8192];
                                    while (true) {
                                        int read = open.read(copyBuffer, 0, 8192);
                                        if (read == -1) {
                                            break;
                                        }
                                        output.write(copyBuffer, 0, read);
                                    }
                                    output.flush();
                                }
                                Log.d("PluginManager", "checkAndRequestAsset: asset copy success");
                                IAssetListener.onSuccess(assetPlugin.downloadUrl, 100L, targetDir, targetName, assetPlugin.silent);
                                copiedFromAsset = true;
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (copiedFromAsset) {
                    Log.d("PluginManager", "checkAndRequestAsset: true");
                    return;
                }
                Log.d("PluginManager", "checkAndRequestAsset: false");
                // Otherwise ask the plugin server for a download url.
                StringBuffer requestUrl = new StringBuffer();
                PluginProgressListener IAssetListener2 = new PluginProgressListener(pluginManager);
                String packageName = null;
                boolean silent = false;
                InputStream inputStream = null;
                InputStreamReader inputStreamReader = null;
                BufferedReader bufferedReader = null;
                try {
                    packageName = assetPlugin.packageName;
                    silent = assetPlugin.silent;
                    String versionName = assetPlugin.versionName;
                    int versionCode = assetPlugin.versionCode;
                    String platform = assetPlugin.platform;
                    requestUrl.append("http://plugin-service.example/plugin/version?");
                    requestUrl.append("packageName=");
                    requestUrl.append(packageName);
                    requestUrl.append("&versionName=");
                    requestUrl.append(versionName);
                    requestUrl.append("&versionCode=");
                    requestUrl.append(versionCode);
                    requestUrl.append("&platform=");
                    requestUrl.append(platform);
                    Log.d("PluginManager", "::requestPlugin requestUrl = " + requestUrl.toString());
                    HttpRequest request = new HttpRequest();
                    request.method = "GET";
                    request.url = requestUrl.toString();
                    String cookie;
                    try {
                        cookie = CookieManager.getInstance().getCookie(requestUrl.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        cookie = null;
                    }
                    if (cookie != null && !cookie.isEmpty()) {
                        request.headers.put("Cookie", cookie);
                    }
                    y2 response = (y2) PluginManager.requester.doRequest(request);
                    if (response.i() == 200) {
                        inputStream = response.g();
                        inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                        bufferedReader = new BufferedReader(inputStreamReader, 8192);
                        StringBuffer responseBody = new StringBuffer();
                        while (true) {
                            String readLine = bufferedReader.readLine();
                            if (readLine == null) {
                                break;
                            }
                            responseBody.append(readLine);
                        }
                        Log.d("PluginManager", "::requestPlugin = " + responseBody.toString());
                        JSONObject jSONObject = new JSONObject(responseBody.toString());
                        if (jSONObject.getInt("code") == 0) {
                            String string = jSONObject.getJSONObject("data").getString("url");
                            if (string.isEmpty()) {
                                io.sentry.android.core.d.c("PluginManager", "::requestPlugin downloadUrl is " + string);
                                IAssetListener2.onFailure(requestUrl.toString(), null, packageName, silent, -2);
                            } else {
                                String md5 = HashUtil.getMd5(string);
                                Log.d("PluginManager", "downloadUrl = " + string + ",md5 = " + md5);
                                assetPlugin.downloadUrl = string;
                                assetPlugin.md5 = md5;
                                pluginManager.startDownload(assetPlugin);
                            }
                        } else {
                            IAssetListener2.onFailure(requestUrl.toString(), null, packageName, silent, -3);
                        }
                    }
                } catch (Exception e) {
                    Log.d("PluginManager", "::requestPlugin error. " + e);
                    IAssetListener2.onFailure(requestUrl.toString(), null, packageName, silent, -3);
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (inputStreamReader != null) {
                            inputStreamReader.close();
                        }
                        if (bufferedReader != null) {
                            bufferedReader.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
            case 1:
                CoreBridge.handleMessage((CoreBridge) this.receiver, (CoreMessage) this.argument);
                return;
            case 2:
                CoreBridge.handleList((CoreBridge) this.receiver, (ArrayList) this.argument);
                return;
            case 3:
                CoreScheduler.runTask((CoreScheduler) this.receiver, (CoreScheduler.Task) this.argument);
                return;
            case 4:
                CoreScheduler.execute((CoreScheduler) this.receiver, (Runnable) this.argument);
                return;
            case 5:
                ViewProxy.takeScreenShot((ViewProxy) this.receiver, (JsView.ScreenShotCallback) this.argument);
                return;
            case 6:
                ViewProxy.post((ViewProxy) this.receiver, (Runnable) this.argument);
                return;
            case 7: {
                ProxyCall proxyCall = (ProxyCall) this.receiver;
                Object[] args = (Object[]) this.argument;
                ViewProxy viewProxy = proxyCall.viewProxy;
                try {
                    if (proxyCall.method == null) {
                        if (proxyCall.methodName == null) {
                            throw new RuntimeException("Error: Method name has not set!");
                        }
                        Log.d("JsViewCoreProxy", "build function:" + proxyCall.methodName);
                        if (args != null && args.length > 0) {
                            Class[] parameterTypes = proxyCall.parameterTypes;
                            if (parameterTypes == null) {
                                parameterTypes = new Class[args.length];
                                for (int i = 0; i < args.length; i++) {
                                    parameterTypes[i] = args[i].getClass();
                                }
                            }
                            proxyCall.method = ViewProxy.getFrameLayout(viewProxy).getClass().getMethod(proxyCall.methodName, parameterTypes);
                        } else {
                            proxyCall.method = ViewProxy.getFrameLayout(viewProxy).getClass().getMethod(proxyCall.methodName);
                        }
                        proxyCall.method.setAccessible(true);
                        proxyCall.parameterTypes = null;
                        proxyCall.methodName = null;
                    }
                } catch (NoSuchMethodException unused) {
                    Log.w("JsViewCoreProxy", "No found in core name=" + proxyCall.methodName);
                } catch (Exception e) {
                    Log.e("JsViewCoreProxy", "load method with error:", e);
                }
                Method method = proxyCall.method;
                if (method != null) {
                    try {
                        method.invoke(ViewProxy.getFrameLayout(viewProxy), args);
                    } catch (Exception e) {
                        Log.e("JsViewCoreProxy", "call with error:", e);
                    }
                }
                return;
            }
            case 8:
                CoreLoaderClient.onBundle((CoreLoaderClient) this.receiver, (Bundle) this.argument);
                return;
            case 9:
                JsViewRuntime.deliver((String) this.receiver, (JsViewRuntime.Receiver) this.argument);
                return;
            case 10: {
                LoaderServiceConnection loaderServiceConnection = (LoaderServiceConnection) this.receiver;
                Intent intent = (Intent) this.argument;
                if (intent != null) {
                    try {
                        JsViewRuntime.getContext(loaderServiceConnection.owner).bindService(intent, loaderServiceConnection, 1);
                    } catch (Exception e) {
                        Log.e("SdkSync", "Rebind task failed:", e);
                    }
                }
                return;
            }
            case 11:
                JSLocalizationUtil.JSLocalizationUtilImp.dispatchDownloaded((MiniAppParams) this.receiver, (JSLocalizationUtil.LocalizationCallback) this.argument);
                return;
            case 12:
                JSViewHttpRequester.deliverDownloadSuccess((JSViewHttpRequester.HttpProgressDownloadCallback) this.receiver, (File) this.argument);
                return;
            case 13:
                JSViewHttpRequester.deliverDownloadError((JSViewHttpRequester.HttpProgressDownloadCallback) this.receiver, (Exception) this.argument);
                return;
            case 14:
                JSViewHttpRequester.deliverResponseError((JSViewHttpRequester.HttpResponseCallback) this.receiver, (Exception) this.argument);
                return;
            case 15: {
                MiniAppViewHelper viewHelper = (MiniAppViewHelper) this.receiver;
                viewHelper.miniAppView.loadBackUpParams((List) this.argument);
                return;
            }
            case 16: {
                MiniAppViewHelper viewHelper = (MiniAppViewHelper) this.receiver;
                viewHelper.miniAppView.reload((MiniAppParams) this.argument);
                return;
            }
            case 17:
                ((l_2) this.receiver).o((p0_2) this.argument);
                return;
            case 18:
                ((IHub) this.receiver).flush(((SentryOptions) this.argument).getFlushTimeoutMillis());
                return;
            case 19: {
                ANRWatchDog anrWatchDog = (ANRWatchDog) this.receiver;
                ICurrentDateProvider timeProvider = (ICurrentDateProvider) this.argument;
                anrWatchDog.lastKnownActiveUiTimestampMs = timeProvider.getCurrentTimeMillis();
                anrWatchDog.reported.set(false);
                return;
            }
            case 20:
                ((AppLifecycleIntegration) this.receiver).addObserver((IHub) this.argument);
                return;
            case 21: {
                x0_2 lifecycleCallback = (x0_2) this.receiver;
                AtomicBoolean done = (AtomicBoolean) this.argument;
                if (done.compareAndSet(false, true)) {
                    SentryPerformanceProvider sentryPerformanceProvider = lifecycleCallback.d;
                    synchronized (sentryPerformanceProvider) {
                        AppStartMetrics appStartMetrics = AppStartMetrics.getInstance();
                        appStartMetrics.c.d();
                        appStartMetrics.b.d();
                        Application application = sentryPerformanceProvider.b;
                        if (application != null) {
                            x0_2 activityCallback = sentryPerformanceProvider.c_3;
                            if (activityCallback != null) {
                                application.unregisterActivityLifecycleCallbacks(activityCallback);
                            }
                        }
                    }
                }
                return;
            }
            case 22:
                commitIfOpen();
                return;
            case 23: {
                SentryFrameMetricsCollector frameMetricsCollector = (SentryFrameMetricsCollector) this.receiver;
                ILogger logger = (ILogger) this.argument;
                try {
                    frameMetricsCollector.choreographer = Choreographer.getInstance();
                } catch (Throwable th) {
                    logger.log(SentryLevel.ERROR, "Error retrieving Choreographer instance. Slow and frozen frames will not be reported.", th);
                }
                return;
            }
            case 24: {
                PersistingOptionsObserver optionsObserver = (PersistingOptionsObserver) this.receiver;
                SdkVersion sdkVersion = (SdkVersion) this.argument;
                if (sdkVersion == null) {
                    CacheUtils.delete(optionsObserver.options, ".options-cache", "sdk-version.json");
                } else {
                    optionsObserver.store(sdkVersion, "sdk-version.json");
                }
                return;
            }
            case 25:
                ((PersistingOptionsObserver) this.receiver).store((Map) this.argument, "tags.json");
                return;
            case 26: {
                PersistingOptionsObserver optionsObserver = (PersistingOptionsObserver) this.receiver;
                Runnable task = (Runnable) this.argument;
                try {
                    task.run();
                } catch (Throwable th) {
                    optionsObserver.options.getLogger().log(SentryLevel.ERROR, "Serialization task failed", th);
                }
                return;
            }
            case 27: {
                PersistingScopeObserver scopeObserver = (PersistingScopeObserver) this.receiver;
                SentryLevel level = (SentryLevel) this.argument;
                if (level == null) {
                    CacheUtils.delete(scopeObserver.options, ".scope-cache", "level.json");
                } else {
                    scopeObserver.store(level, "level.json");
                }
                return;
            }
            case 28: {
                PersistingScopeObserver scopeObserver = (PersistingScopeObserver) this.receiver;
                Request request = (Request) this.argument;
                if (request == null) {
                    CacheUtils.delete(scopeObserver.options, ".scope-cache", "request.json");
                } else {
                    scopeObserver.store(request, "request.json");
                }
                return;
            }
            default: {
                PersistingScopeObserver scopeObserver = (PersistingScopeObserver) this.receiver;
                SpanContext spanContext = (SpanContext) this.argument;
                if (spanContext == null) {
                    CacheUtils.delete(scopeObserver.options, ".scope-cache", "trace.json");
                } else {
                    scopeObserver.store(spanContext, "trace.json");
                }
                return;
            }
        }
    }

    private void commitIfOpen() {
        TempSensorBreadcrumbsIntegration tempSensorBreadcrumbsIntegration = (TempSensorBreadcrumbsIntegration) this.receiver;
        SentryOptions options = (SentryOptions) this.argument;
        synchronized (tempSensorBreadcrumbsIntegration.startLock) {
            if (!tempSensorBreadcrumbsIntegration.isClosed) {
                tempSensorBreadcrumbsIntegration.startSensorListener(options);
            }
        }
    }
}
