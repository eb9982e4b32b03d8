/*
 * Runs a deferred task chosen by an integer code, so one Runnable type can carry several unrelated
 * jobs to whatever thread executes it. Kind 0 installs a plugin. It first looks for a bundled zip
 * asset whose MD5 matches the expected one and copies it into the plugin directory. Only if that
 * fails does it ask the plugin server for a download url and hand the entity to the plugin manager
 * to download. Kinds 5 and 6 forward to static ViewProxy helpers, and kind 7 resolves a method by
 * name through reflection on the proxy's frame layout, caches it on the ProxyCall and invokes it.
 * Any other kind returns without doing anything.
 */
package dispatch;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import app.dispatch.DownloadListener;
import app.dispatch.PluginConstants;
import app.dispatch.PluginManager;

import com.solvetra.jsview.JsView;
import com.solvetra.jsview.ProxyCall;
import com.solvetra.jsview.ViewProxy;
import com.solvetra.jsview.core.internal.Md5Util;

import entity.PluginEntity;
import net.HttpRequest;
import util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Runs one of several deferred tasks; {@link #kind} selects the task, {@link #receiver}
 * and {@link #argument} are its inputs.
 */
public final class TaskDispatcher implements Runnable {

    /**
     * Task selector read by run(): only 0, 5, 6 and 7 have handlers, and every other value makes
     * run() a no-op.
     */
    public final int kind;

    /**
     * run() casts this to PluginManager for kind 0, ViewProxy for kinds 5 and 6, and ProxyCall for
     * kind 7, so a receiver that does not match its kind fails with ClassCastException.
     */
    public final Object receiver;

    /**
     * run() casts this to PluginEntity (kind 0), ScreenShotCallback (5), Runnable (6) or an
     * Object[] of call arguments (7).
     */
    public final Object argument;

    /**
     * The kind comes last in the parameter list; nothing is validated here, so a bad pairing only
     * shows up when run() executes.
     */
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
                PluginEntity assetPlugin = (PluginEntity) this.argument;
                // First try to install the plugin from the bundled assets when its md5 matches.
                boolean copiedFromAsset = false;
                // With no expected md5 there is nothing to check an asset against, so the asset
                // path is skipped and the server request below runs.
                if (TextUtils.isEmpty(assetPlugin.md5)) {
                    Log.d("PluginManager", "checkAndRequestAsset: empty md5");
                } else {
                    // Assets are looked up under a per-version directory; for example, package a,
                    // version name 1.0 and code 3 give jsviewPlugin/a/1.0/3.
                    String assetDir = "jsviewPlugin/" + assetPlugin.packageName + "/" + assetPlugin.versionName + "/" + assetPlugin.versionCode;
                    Context context = pluginManager.context;
                    AssetManager assets = context.getAssets();
                    try {
                        InputStream assetStream = null;
                        // Only the first entry ending in zip is opened; if there is none,
                        // assetStream stays null and control falls through to the server path.
                        for (String assetName : assets.list(assetDir)) {
                            if (assetName.endsWith("zip")) {
                                assetStream = assets.open(assetDir + "/" + assetName);
                                break;
                            }
                        }
                        if (assetStream != null) {
                            byte[] digestBuffer = new byte[1024];
                            String assetMd5;
                            try {
                                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                                while (true) {
                                    int read = assetStream.read(digestBuffer);
                                    // A read of 0 or -1 ends the loop, so the whole stream is
                                    // hashed in chunks of up to 1024 bytes.
                                    if (read <= 0) {
                                        break;
                                    }
                                    messageDigest.update(digestBuffer, 0, read);
                                }
                                assetMd5 = Md5Util.toHex(messageDigest.digest());
                            } catch (Exception unused) {
                                // A failed digest gives null, which cannot equal the non-empty
                                // expected md5, so the copy is skipped.
                                assetMd5 = null;
                            }
                            if (assetPlugin.md5.equals(assetMd5)) {
                                DownloadListener assetListener = new DownloadListener(pluginManager);
                                // Hashing consumed the stream, so it is rewound to the start
                                // before the same bytes are copied into the file.
                                assetStream.reset();
                                String separator = File.separator;
                                // The zip lands in rootDir, then the app package, plugins_dir, the
                                // plugin package and its versionCode, named after the plugin
                                // package; versionName is not part of this path.
                                String targetDir = PluginConstants.rootDir + context.getPackageName() + separator + "plugins_dir" + separator + assetPlugin.packageName + separator + assetPlugin.versionCode;
                                String targetName = assetPlugin.packageName + ".zip";
                                File file = new File(targetDir, targetName);
                                // Parent directories are created first so that opening the
                                // FileOutputStream does not fail on a missing path.
                                file.getParentFile().mkdirs();
                                // Progress is reported as 0 of 100 before the copy and success
                                // with 100 after it, as a download would, keyed by the entity's
                                // current downloadUrl.
                                assetListener.onProgress(assetPlugin.downloadUrl, 0L, 100L, assetPlugin.preLoad);
                                try (FileOutputStream output = new FileOutputStream(file)) {
                                    byte[] copyBuffer = new byte[8192];
                                    while (true) {
                                        int read = assetStream.read(copyBuffer, 0, 8192);
                                        if (read == -1) {
                                            break;
                                        }
                                        output.write(copyBuffer, 0, read);
                                    }
                                    output.flush();
                                }
                                Log.d("PluginManager", "checkAndRequestAsset: asset copy success");
                                assetListener.onSuccess(assetPlugin.downloadUrl, 100L, targetDir, targetName, assetPlugin.preLoad);
                                copiedFromAsset = true;
                            }
                        }
                    } catch (IOException e) {
                        // Any I/O failure while listing, opening or copying leaves copiedFromAsset
                        // false, so the server request below still runs.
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
                DownloadListener requestListener = new DownloadListener(pluginManager);
                // These are declared outside the try so the catch block can report them; if the
                // failure comes before they are assigned, they stay null and false.
                String packageName = null;
                boolean silent = false;
                InputStream inputStream = null;
                InputStreamReader inputStreamReader = null;
                BufferedReader bufferedReader = null;
                try {
                    packageName = assetPlugin.packageName;
                    silent = assetPlugin.preLoad;
                    String versionName = assetPlugin.versionName;
                    int versionCode = assetPlugin.versionCode;
                    String platform = assetPlugin.platform;
                    // For package a, version 1.0, code 3 and platform p, this builds
                    // serverUrl/plugin/version?packageName=a&versionName=1.0&versionCode=3&platform=p,
                    // with values appended unencoded.
                    requestUrl.append(PluginConstants.serverUrl + "/plugin/version?");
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
                    // A failed cookie lookup is logged and treated as no cookie, so the request
                    // still goes out, just without a Cookie header.
                    try {
                        cookie = CookieManager.getInstance().getCookie(requestUrl.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        cookie = null;
                    }
                    if (cookie != null && !cookie.isEmpty()) {
                        request.headers.put("Cookie", cookie);
                    }
                    HttpURLConnection response = request.open();
                    // A non-200 status, a non-zero reply code and any thrown exception all report
                    // failure code -3; only an empty url in a successful reply uses -2.
                    if (response.getResponseCode() == 200) {
                        inputStream = response.getInputStream();
                        inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                        bufferedReader = new BufferedReader(inputStreamReader, 8192);
                        StringBuffer responseBody = new StringBuffer();
                        // Lines are joined without separators, which still yields the same JSON
                        // body for parsing.
                        while (true) {
                            String readLine = bufferedReader.readLine();
                            if (readLine == null) {
                                break;
                            }
                            responseBody.append(readLine);
                        }
                        Log.d("PluginManager", "::requestPlugin = " + responseBody.toString());
                        JSONObject reply = new JSONObject(responseBody.toString());
                        // The reply is expected to look like {"code":0,"data":{"url":...}}; a
                        // missing key throws a JSONException and ends in the -3 failure in the
                        // catch block.
                        if (reply.getInt("code") == 0) {
                            String downloadUrl = reply.getJSONObject("data").getString("url");
                            if (downloadUrl.isEmpty()) {
                                Log.e("PluginManager", "::requestPlugin downloadUrl is " + downloadUrl);
                                requestListener.onFailure(requestUrl.toString(), null, packageName, silent, -2);
                            } else {
                                String md5 = FileUtils.getMd5FromUrl(downloadUrl);
                                Log.d("PluginManager", "downloadUrl = " + downloadUrl + ",md5 = " + md5);
                                // The entity is updated in place with the server's url and the md5
                                // derived from it before startDownload, so the download step sees
                                // these values instead of the asset ones.
                                assetPlugin.downloadUrl = downloadUrl;
                                assetPlugin.md5 = md5;
                                pluginManager.startDownload(assetPlugin);
                            }
                        } else {
                            requestListener.onFailure(requestUrl.toString(), null, packageName, silent, -3);
                        }
                    } else {
                        requestListener.onFailure(requestUrl.toString(), null, packageName, silent, -3);
                    }
                } catch (Exception e) {
                    Log.d("PluginManager", "::requestPlugin error. " + e);
                    requestListener.onFailure(requestUrl.toString(), null, packageName, silent, -3);
                } finally {
                    try {
                        // The streams are closed one after another inside a single try, so an
                        // exception from one close skips the closes after it and is only printed.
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
            case 5:
                // Delegates the screenshot to the static ViewProxy helper with the callback as
                // argument.
                ViewProxy.takeScreenShotProxy((ViewProxy) this.receiver, (JsView.ScreenShotCallback) this.argument);
                return;
            case 6:
                // Delegates to the static helper, passing the wrapped Runnable through unchanged.
                ViewProxy.proxyRunOnMain((ViewProxy) this.receiver, (Runnable) this.argument);
                return;
            case 7: {
                ProxyCall proxyCall = (ProxyCall) this.receiver;
                Object[] args = (Object[]) this.argument;
                ViewProxy viewProxy = proxyCall.viewProxy;
                try {
                    // Resolution happens only while no Method is cached; once a lookup succeeds,
                    // the Method is kept and methodName and paramTypes are cleared, so later runs
                    // skip straight to the invoke.
                    if (proxyCall.method == null) {
                        if (proxyCall.methodName == null) {
                            throw new RuntimeException("Error: Method name has not set!");
                        }
                        Log.d("JsViewCoreProxy", "build function:" + proxyCall.methodName);
                        if (args != null && args.length > 0) {
                            Class[] parameterTypes = proxyCall.paramTypes;
                            if (parameterTypes == null) {
                                // Without declared paramTypes each argument's runtime class is
                                // used, and getMethod matches types exactly, so a boxed Integer
                                // will not find an int parameter; a null argument throws, which is
                                // caught below and leaves method unset.
                                parameterTypes = new Class[args.length];
                                for (int i = 0; i < args.length; i++) {
                                    parameterTypes[i] = args[i].getClass();
                                }
                            }
                            proxyCall.method = ViewProxy.getFrameLayout(viewProxy).getClass().getMethod(proxyCall.methodName, parameterTypes);
                        } else {
                            // With no arguments the lookup is for a public no-argument method of
                            // that name on the frame layout's class.
                            proxyCall.method = ViewProxy.getFrameLayout(viewProxy).getClass().getMethod(proxyCall.methodName);
                        }
                        // setAccessible is called once here, and the Method cached with it is
                        // reused on later invocations.
                        proxyCall.method.setAccessible(true);
                        proxyCall.paramTypes = null;
                        proxyCall.methodName = null;
                    }
                } catch (NoSuchMethodException unused) {
                    // methodName is still available for this log because it is cleared only after
                    // a successful lookup.
                    Log.w("JsViewCoreProxy", "No found in core name=" + proxyCall.methodName);
                } catch (Exception e) {
                    Log.e("JsViewCoreProxy", "load method with error:", e);
                }
                Method method = proxyCall.method;
                // If resolution failed, the call is dropped after logging, and a later run on the
                // same ProxyCall tries the lookup again because method is still null.
                if (method != null) {
                    try {
                        // Exceptions thrown by the target method arrive wrapped in an
                        // InvocationTargetException, which is caught and logged here rather than
                        // passed on to the caller.
                        method.invoke(ViewProxy.getFrameLayout(viewProxy), args);
                    } catch (Exception e) {
                        Log.e("JsViewCoreProxy", "call with error:", e);
                    }
                }
                return;
            }
        }
    }

}
