/*
 * Hosts a JavaScript page inside an Android FrameLayout: a static per-process setup (preload or
 * preloadWithAnt, optionally followed by setGlobalConfig) loads the native libraries and records
 * directories, and each JsViewCore then owns one session, one JS engine and, once built, one
 * ForgeCanvas. A load runs loadUrl, loadUrlInner, runJsContext and then resetJsContext, which
 * waits off the main thread for any running JS loop to exit, rebuilds canvas and engine, runs the
 * bundle and finally a continuation that resets per-context state and starts the loop. Calls that
 * arrive before the JS context is ready are queued in pendingTasks. Calls that need the canvas are
 * queued by runWhenCanvasReady until initCanvas drains them. Warm-up mode loads a page with the
 * canvas deferred and timers held until warmLoad, and detaching from the window closes the core
 * for good.
 */
package com.solvetra.jsview.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.widget.FrameLayout;

import com.seldanix.forge.Base.ForgeInit;
import com.seldanix.forge.Base.TextPaintJsApi;
import com.seldanix.forge.Compontents.CanvasAttach;
import com.seldanix.forge.Compontents.ForgeCanvas;
import com.seldanix.forge.Compontents.PixelReader;
import com.seldanix.forge.Compontents.SharedAttachManager;
import com.seldanix.forge.NativeBridge.NativeBridge;
import com.seldanix.forge.NativeBridge.SharedDataAccess;
import com.solvetra.enhance.JSIEnhanceContext;
import com.solvetra.enhance.JSIMessageSubject;
import com.solvetra.enhance.JsDataTempStorage;
import com.solvetra.enhance.JavaInterfaces.JSIIntfManager;
import com.solvetra.enhance.JavaInterfaces.JsPromiseManager;
import com.solvetra.enhance.JavaInterfaces.JavaApiManager;
import com.solvetra.enhance.JavaInterfaces.JavaApiManagerBase;
import com.solvetra.enhance.JavaInterfaces.ApiMethod;
import com.solvetra.enhance.JavaInterfaces.DynamicApiManager;
import com.solvetra.enhance.JSIHelper;
import com.solvetra.jsview.core.internal.JsAssetExtractor;
import com.solvetra.jsview.core.internal.JsFileHeaderParser;
import com.solvetra.jsview.core.internal.JsKeyDispatcher;
import com.solvetra.jsview.core.internal.CoreNetHelper;
import com.solvetra.jsview.core.internal.ForgeBlocker;
import com.solvetra.jsview.core.internal.JsViewSession;
import com.solvetra.jsview.core.internal.Md5Util;
import com.solvetra.jsview.core.internal.RuntimeUtils;
import com.solvetra.jsview.core.internal.TimeOfWorld;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jsv.layout.AckEventKind;
import jsv.layout.DownloadManagerProxy;
import jsv.layout.ImageCacheManager;
import jsv.layout.LogSink;
import jsv.layout.NetDefaults;
import jsv.layout.NetTraceHeaders;
import jsv.layout.PreDecodeManager;
import jsv.layout.ScriptCache;
import jsv.layout.SqlDatabaseModule;
import jsv.layout.JsTimers;
import jsv.layout.URLClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsViewCore extends FrameLayout {
    /**
     * Receiver handed as the first argument to runWhenReadyMethod; it is set only when
     * preloadWithAnt gets a non-null runObject.
     */
    private static Object runWhenReadyTarget;

    /**
     * Used by runOnMainThreadWhenReady only when runWhenReadyMethod is null, and then invoked with
     * the task as its single argument.
     */
    private static Method runWhenReadyStaticMethod;

    /**
     * Live list taken by reflection from the class loader's path list and cached after the first
     * successful lookup, so later appends go straight into it.
     */
    private static List<File> nativeLibraryDirs;

    /**
     * Maps a session id to that session's data domain for the shared SQL module, and falls back to
     * an empty prefix once the session has been removed.
     */
    private static SqlDatabaseModule.KeyPrefixProvider sqlErrorNameProvider = new SqlDatabaseModule.KeyPrefixProvider() {
        @Override
        public String getPrefix(int sessionId) {
            JsViewSession session = JsViewSession.find(sessionId);
            if (session != null) {
                return session.getDataDomain();
            }
            return "";
        }
    };

    private static Context appContext = null;

    /**
     * Next id handed to a new core. preloadWithAnt sets it to the offset plus five ids per earlier
     * process, and each constructor takes the current value and increments it.
     */
    private static int contextIdBase = 9226;

    /**
     * Fixed start of this process's id range; a core's contextIdValue minus this gives its
     * ordinal, which is used in the devtools name.
     */
    private static int contextIdOffset = 9226;

    private static String cacheDir = null;

    private static String nativeLibDir = null;

    private static String forgeLibDir = null;

    private static String jsBundleDir = null;

    /**
     * Guards initCoreOnce so the native libraries load at most once per process, even if preload
     * is called again.
     */
    private static boolean librariesLoaded = false;

    /**
     * Load mode used by loadUrl, loadBasicJs and warmUp; reload passes 1 instead.
     */
    private static int defaultLoadMode = 100;
    /**
     * Source of JS context ids shared by every core in the process, starting at 100 and
     * incremented once per runJsContext, so two loads never reuse an id.
     */
    private static Integer contextCounter = 100;

    public static String antVersion = "8.0";

    public static String forgeVersion = "1659.0a51";

    public static String coreVersion = "1022296";

    public static String buildType = "release_build";

    /**
     * Set by initCoreOnce from elapsedRealtime and handed both to the forge library loader and to
     * each LicenseVerifier; it stays 0 until preload runs.
     */
    public static long startTimeMillis = 0;

    private static String authServerUrl = null;
    private static String logServerUrl = null;
    /**
     * Read only in the constructor, so setGlobalConfig must come before a core is created for
     * these values to reach it.
     */
    private static Bundle netTraceHeadersBundle = null;
    private static boolean allowCookies = true;
    /**
     * Both are read when a context is rebuilt. A value of 0 means unset, and the first rebuild may
     * fill them in for the whole process.
     */
    private static int v8InitialHeapSize = 0;
    private static int v8MaxHeapSize = 0;
    /**
     * 1-based ordinal of this process among processes sharing the core data, set once in
     * initCoreOnce.
     */
    private static int processIndex = 0;
    private static Method runWhenReadyMethod;
    /**
     * Callback for the current load; runJsContext clears it and then installs the new one in its
     * continuation, and reload reuses it.
     */
    Runnable pendingLoadCallback;
    ForgeCanvas canvas;
    private String urlParameter;
    private JSONArray authorityArray = null;
    private String authorityStatus = null;
    private String currentUrl;
    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = null;
    /**
     * Lifecycle state that resetJsContext and closeAndRecycle check to decide whether to wait for
     * a loop exit, queue a reset or refuse to run.
     */
    private CoreStatus status = CoreStatus.STATUS_IDLE;
    /**
     * Latest reset requested while another is preparing; a newer request replaces it, so only the
     * last one runs.
     */
    private Runnable pendingResetTask = null;
    /**
     * Scripts queued by evaluateJavascript while the JS loop is not ready, run in order on the
     * main thread once the loop reports ready and cleared on every new context.
     */
    private List<ContextTask> pendingTasks = new ArrayList();
    /**
     * Id of the context last started; -1 means none has run, and releaseJsContext and
     * sendToJsContext skip their sends in that case.
     */
    private int currentContextId = -1;
    /**
     * Becomes false at the start of each context and true only after the loop's ready callback
     * reaches the main thread.
     */
    private boolean jsContextReady = false;
    private int jsViewId = -1;
    private JsTimerHolder jsTimer = null;
    private AppConfigHolder appConfig = new AppConfigHolder();
    /**
     * Last value set through toggleViewVisible, compared with View.VISIBLE; copied into the canvas
     * config at attach time.
     */
    private int visibility = View.VISIBLE;
    /**
     * While true, initCanvas builds nothing and resuming the activity leaves timers held; only
     * warmLoad clears it.
     */
    private boolean warmUpMode = false;
    /**
     * Canvas-bound tasks queued while no canvas exists; null means none are queued.
     */
    private ArrayList<Runnable> pendingCanvasTasks = null;
    /**
     * Guards canvas creation in warmLoad against tasks queued or run by runWhenCanvasReady.
     */
    private Object canvasLock = new Object();
    private DownloadManagerProxy downloadManager;
    private PreDecodeManager bitmapCache;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private LogSink exceptionReporter = null;
    private NetTraceHeaders netTraceHeaders = new NetTraceHeaders();
    private LicenseVerifier runtimeConfig;
    private JsViewCoreProxy pluginRegistry;
    private String processTypeName = null;
    private String devToolsName;
    private JSIHelper jsEngine;
    private JsKeyDispatcher jsEnhanceBridge;
    private ForgeBlocker jsSubjectHub;
    private JsPromiseManager promiseManager;
    private JavaApiManager jsInterfaceRegistry;
    private DynamicApiManager dynamicInterfaces;
    private ActEventPump eventAckCallbacks;
    private AckEventManager ackEventRegistry;
    private AuthEventPump eventRouter;
    private NamePairStack pageHistory;
    private ForgeCanvas.CanvasConfig canvasConfig;
    private JsViewSession jsContext;
    private FrameLayout canvasContainer;
    private FrameLayout canvasHolder;
    private SqlDatabaseModule sqlDb;
    private BackKeyEventPump callbackRegistry;
    private Activity activity;
    private Runnable netStatusRunnable;
    /**
     * Engine id of this core, taken from contextIdBase at construction; a positive exit code from
     * the previous engine replaces it during a reset.
     */
    private int contextIdValue;
    private JSIEnhanceContext jsiEnhanceContext;

    /**
     * Delegates to the two-argument constructor, which in turn reaches the four-argument one with
     * no exception listener.
     */
    public JsViewCore(Context context) {
        this(context, (AttributeSet) null);
        Log.d("JsViewCore", "new JsViewCore");
    }

    /**
     * 获取ant版本需要
     *
     */
    @CalledByReflect
    public static String getAntVersion() {
        return antVersion;
    }

    /**
     * 获取并递增core进程序号
     */
    private static int getCoreProcessIndex() {
        // Shared slot 10 holds the last index handed out; -1 means none yet. The first caller gets
        // 1 and each later caller gets one more, and the new value is written back.
        int i = SharedDataAccess.getCoreSharedData(10);
        if (i != -1) {
            i++;
        } else {
            i = 1;
        }
        SharedDataAccess.setCoreSharedData(10, i);
        return i;
    }

    /**
     * 获取core版本需要
     *
     */
    @CalledByReflect
    public static String getCoreVersion() {
        return coreVersion;
    }

    /**
     * Builds the canvas from the current canvasConfig unless warm-up defers it, and then drains
     * queued canvas tasks. Callers are warmLoad and the rebuild step of resetJsContext.
     */
    private void initCanvas() {
        if (this.warmUpMode) {
            Log.d("JsViewCore", "Delay canvas buiding for warm up mode");
        } else {
            this.canvas = new ForgeCanvas(getContext());

            // Visibility and activity are copied only here, so changes made after attach reach the
            // canvas only through applyVisibility or the next rebuild.
            this.canvasConfig.visibility = this.visibility;
            this.canvasConfig.activity = this.activity;
            this.canvas.attach(this.jsViewId, this.canvasConfig);
            // canvasHolder is added after canvasContainer in the constructor, so the canvas is
            // drawn above the media views placed in canvasContainer.
            this.canvasHolder.addView(this.canvas, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            this.runtimeConfig.attachCanvas(this.canvas);
            // If focus already sits inside this view's parent, focus is requested again so that it
            // can move to the newly added canvas.
            if (isFocusInside()) {
                Log.d("JsViewCore", "Trigger focus chain re-check again, will pass focus to ForgeCanvas");
                requestFocus();
            }
            // Routes kind-B/kind-F ack events to this canvas's event pump; releaseJsContext
            // removes the same key before the canvas is replaced.
            this.ackEventRegistry.replaceListener(AckEventKind.KIND_B, AckEventKind.KIND_F, this.canvas.getSharedViewEventPump());
            // Queued tasks run in the order they were added and the list is then dropped, so later
            // calls to runWhenCanvasReady run directly.
            if (this.pendingCanvasTasks != null) {
                for (Runnable local : this.pendingCanvasTasks) {
                    local.run();
                }
                this.pendingCanvasTasks = null;
            } else {
                Log.d("JsViewCore", "warm load before systems js ready");
            }
        }
    }

    /**
     * Undoes both registrations made in startNetStatusReporting and forgets the runnable, so a
     * second call does nothing.
     */
    private void cancelNetStatusTask() {
        Runnable netStatusTask = this.netStatusRunnable;
        if (netStatusTask != null) {
            CoreNetHelper.removeNetworkCallback(netStatusTask);
            CoreNetHelper.unregisterConnectedCallbacks(netStatusTask);
            this.netStatusRunnable = null;
        }
    }

    /**
     * 暴露给外部预加载，在使用JsViewCore之前调用。
     *
     * @param context        上下文，建议传入application对象，这样可以防止内存泄漏。
     * @param runWhenReady       静态方法 void runOnMainThreadWhenReady(Runnable r)，用于在主线程就绪时执行任务。
     * @param cacheDir            程序缓存目录
     * @param nativeLibDir        app类nativeLib（.so）文件目录
     * @param forgeLibDir         app类forgeLib（.so或其他文件）文件目录
     * @param jsBundleDir         app类bundleJs文件目录
     * @param contextIdOffsetLess 上下文id的偏移量
     */
    @CalledByReflect
    public static void preload(Context context, Method runWhenReady, String cacheDir, String nativeLibDir, String forgeLibDir, String jsBundleDir, int contextIdOffsetLess) {
        preloadWithAnt(context, runWhenReady, null, cacheDir, nativeLibDir, forgeLibDir, jsBundleDir, contextIdOffsetLess, null);
    }

    /**
     * 暴露给外部预加载，使用ant环境预加载，在使用JsViewCore之前调用。
     *
     * @param context        上下文，建议传入application对象，这样可以防止内存泄漏。
     * @param runWhenReady       在主线程就绪时执行任务的静态方法。
     * @param runObject           非null时作为paramRunnable的第一个参数传入，为null时paramRunnable只接收Runnable。
     * @param cacheDir            程序缓存目录
     * @param nativeLibDir        app类nativeLib（.so）文件目录
     * @param forgeLibDir         app类forgeLib（.so或其他文件）文件目录
     * @param jsBundleDir         app类bundleJs文件目录
     * @param contextIdOffsetLess 上下文id的偏移量
     * @param expectAntVersion    期望的ant版本，与当前版本不一致时返回false；为null时加载ant库
     */
    @CalledByReflect
    public static boolean preloadWithAnt(Context context, Method runWhenReady, Object runObject, String cacheDir, String nativeLibDir, String forgeLibDir, String jsBundleDir, int contextIdOffsetLess, String expectAntVersion) {
        // A non-null expected version must equal antVersion, or the method returns false before
        // touching any static state; a null version means the ant library is loaded here.
        boolean loadAnt = expectAntVersion == null;
        if ((expectAntVersion != null) && (!expectAntVersion.equals(antVersion))) {
            Log.e("JsViewCore", "FATAL: Ant mismatch");
            return false;
        }
        // The method is stored in one of two slots, and runOnMainThreadWhenReady picks the call
        // shape from whichever slot is set.
        if (runObject == null) {
            runWhenReadyStaticMethod = runWhenReady;
            runWhenReadyStaticMethod.setAccessible(true);
        } else {
            runWhenReadyMethod = runWhenReady;
            runWhenReadyTarget = runObject;
        }
        JsViewCore.cacheDir = cacheDir;
        JsViewCore.nativeLibDir = nativeLibDir;
        JsViewCore.forgeLibDir = forgeLibDir;
        JsViewCore.jsBundleDir = jsBundleDir;
        // Activities and services are replaced by their Application before being kept in the
        // static appContext, so no component instance is held for the life of the process.
        if ((context instanceof Activity)) {
            context = ((Activity) context).getApplication();
        } else if ((context instanceof Service)) {
            context = ((Service) context).getApplication();
        }
        JsViewCore.appContext = context;
        initCoreOnce(context, loadAnt);
        // Gives each process five ids. For example, with offset 100 and processIndex 3 the base is
        // 100 + 2 * 5 = 110, and the first core built in that process gets engine id 110 and
        // devtools ordinal 0.
        int i = contextIdOffsetLess + (processIndex - 1) * 5;
        contextIdBase = i;
        contextIdOffset = i;
        return true;
    }

    /**
     * Pushes network type and connectivity into the session, and into the canvas when one exists,
     * on every connectivity change.
     */
    private void startNetStatusReporting() {
        this.netStatusRunnable = () -> {
            if (JsViewCore.this.jsContext != null) {
                Bundle netStatus = new Bundle();
                netStatus.putString("NetType", CoreNetHelper.getNetType());
                netStatus.putBoolean("Connected", CoreNetHelper.isConnected());
                JsViewCore.this.jsContext.setNetStatus(netStatus);
                if (JsViewCore.this.canvas != null) {
                    JsViewCore.this.canvas.updateNetStatus(netStatus);
                }
            }
        };
        // Runs once immediately so the session holds a status before any callback fires; the two
        // registrations are removed again in cancelNetStatusTask.
        this.netStatusRunnable.run();
        CoreNetHelper.registerConnectedCallback(this.netStatusRunnable, true);
        CoreNetHelper.addNetworkCallback(this.netStatusRunnable);
    }

    /**
     * Reports whether the activity's focused view is this view's parent or lies below that parent,
     * by walking the parent chain up to the root view.
     */
    private boolean isFocusInside() {
        boolean inside = false;
        if (this.activity == null) {
            return false;
        }
        View view = this.activity.getCurrentFocus();
        if (view == null) {
            return false;
        }
        // The comparison is against getParent(), not this view, both here and in the loop below.
        if (view == getParent()) {
            return true;
        }
        View root = view.getRootView();
        if (root == null) {
            return false;
        }
        // Starts one level above the focused view and stops at the root, so a focused root view
        // never counts as inside.
        view = (View) view.getParent();
        while ((view != null) && (view != root)) {
            if (view == getParent()) {
                inside = true;
                break;
            }
            view = (View) view.getParent();
        }
        return inside;
    }

    /**
     * Ends the core permanently: it is marked closed at once and hidden, and then engine, session,
     * database owner and listeners are released after the JS loop has exited.
     */
    private void closeAndRecycle() {
        if (this.status != CoreStatus.STATUS_CLOSED) {
            Runnable closeTask = () -> {
                // The check runs again inside the task because a posted task may run after another
                // close has already finished.
                if (JsViewCore.this.status == CoreStatus.STATUS_CLOSED) {
                    return;
                }
                JsViewCore.this.status = CoreStatus.STATUS_CLOSED;
                JsViewCore.this.pluginRegistry.detachCore();
                JsViewCore.this.cancelNetStatusTask();
                // canvas is cleared before the background wait so canvas-bound calls made
                // meanwhile are queued rather than run on a canvas about to be released.
                final ForgeCanvas closedCanvas = JsViewCore.this.canvas;
                JsViewCore.this.canvas = null;
                if (closedCanvas != null) {
                    closedCanvas.setVisibility(View.INVISIBLE);
                }
                // awaitLoopExit and waitLoopExited block until the JS loop is gone, so they run on
                // a new thread instead of the main thread.
                new Thread(() -> {
                    JsViewCore.this.jsEngine.awaitLoopExit();
                    JsViewCore.this.jsEngine.waitLoopExited();
                    JsViewCore.this.runtimeConfig.reset();
                    // The release work is posted back to the main thread, where the views and the
                    // session are touched.
                    JsViewCore.this.mainHandler.post(() -> {
                        JsViewCore.this.jsEngine.stopJsThread();
                        JsViewCore.this.releaseJsContext();
                        if (closedCanvas != null) {
                            closedCanvas.release();
                            JsViewCore.this.canvasHolder.removeAllViews();
                        }
                        // Callbacks were registered through the activity's application context;
                        // here they are removed through appContext, which only preload sets.
                        if (JsViewCore.this.activityLifecycleCallbacks != null) {
                            ((Application) JsViewCore.appContext.getApplicationContext()).unregisterActivityLifecycleCallbacks(JsViewCore.this.activityLifecycleCallbacks);
                        }
                        // The session token keys the SQL owner, the shared attach and the session
                        // registry, so the session itself is removed last of the three.
                        JsViewCore.this.sqlDb.closeForOwner(JsViewCore.this.jsContext.getToken());
                        SharedAttachManager.removeAttach(JsViewCore.this.jsContext.getToken());
                        JsViewSession.remove(JsViewCore.this.jsContext.getToken());
                        JsViewCore.this.ackEventRegistry.clear();
                        Log.d("JsViewCore", "Recycle JsViewCore done ref=" + JsViewCore.this);
                    });
                }).start();
            };
            if (Looper.myLooper() == Looper.getMainLooper()) {
                closeTask.run();
            } else {
                this.mainHandler.post(closeTask);
            }
        } else {
            Log.d("JsViewCore", "already in closed status");
        }
    }

    /**
     * 设置鉴权服务器地址。
     *
     * @param url 鉴权服务器地址。
     */
    @CalledByReflect
    public static void setAuthServerUrl(String url) {
        authServerUrl = url;
    }

    /**
     * 设置全局属性
     *
     */
    @CalledByReflect
    public static void setGlobalConfig(Bundle extraValue) {
        // Only keys present in the bundle change state; a null bundle does nothing. The LRU cache
        // values go straight into static ImageCacheManager fields.
        if (extraValue != null) {
            Log.d("JsViewCore", "setGlobalConfig=" + extraValue);
            if (extraValue.containsKey("LruCacheSize")) {
                ImageCacheManager.defaultCacheSize = extraValue.getLong("LruCacheSize");
            }
            if (extraValue.containsKey("LruCacheDirType")) {
                ImageCacheManager.useExternalStorage = extraValue.getInt("LruCacheDirType");
            }
            // Stored for later: the constructor copies it into each new core's NetTraceHeaders, so
            // cores built earlier keep their old headers.
            if (extraValue.containsKey("NetTraceHeaders")) {
                netTraceHeadersBundle = extraValue.getBundle("NetTraceHeaders");
            }
            if (extraValue.containsKey("AllowCookie")) {
                allowCookies = extraValue.getBoolean("AllowCookie");
            }
            // Heap sizes are read on the next context rebuild, not here.
            if (extraValue.containsKey("V8InitialHeapSize")) {
                v8InitialHeapSize = extraValue.getInt("V8InitialHeapSize");
            }
            if (extraValue.containsKey("V8MaxHeapSize")) {
                v8MaxHeapSize = extraValue.getInt("V8MaxHeapSize");
            }
            // A nested bundle may set the auth and log server urls; a missing or null nested
            // bundle leaves both unchanged.
            if (extraValue.containsKey("NetServers")) {
                Bundle netServerBundle = extraValue.getBundle("NetServers");
                if (netServerBundle != null) {
                    if (netServerBundle.containsKey("auth")) {
                        authServerUrl = netServerBundle.getString("auth");
                    }
                    if (netServerBundle.containsKey("log")) {
                        logServerUrl = netServerBundle.getString("log");
                    }
                }
            }
        }
    }

    /**
     * Hands one message subject to the session, both API managers, the key dispatcher and the
     * blocker now, and to the canvas once it exists.
     */
    private void setJSIMessageSubject(JSIMessageSubject subject) {
        this.jsContext.setMessageSubject(subject);
        this.jsInterfaceRegistry.setMessageSubject(subject);
        this.jsEnhanceBridge.setMessageSubject(subject);
        this.dynamicInterfaces.setMessageSubject(subject);
        this.jsSubjectHub.setSubject(subject);
        runWhenCanvasReady(() -> {
            JsViewCore.this.canvas.setJSIMessageSubject(subject);
        });
    }

    /**
     * Tells the ack side that the current context is reset and schedules expiry in the auth pump,
     * but only after some context has run.
     */
    private void releaseJsContext() {
        if (this.currentContextId != -1) {
            this.eventAckCallbacks.sendReset(this.currentContextId);
            this.eventRouter.scheduleExpiry();
        }
        // Removes the canvas event route installed by initCanvas, whether or not a context ran.
        this.ackEventRegistry.removeListenerKey(AckEventKind.KIND_B, AckEventKind.KIND_F);
    }

    @CalledByReflect
    public void addAckEventListener(int eventKind, int eventId, String name, Object target, Method method) {
        this.ackEventRegistry.addListener(eventKind, eventId, name, target, method);
    }

    @CalledByReflect
    public void addDynamicJavascriptInterface(Object object, String name) {
        Log.v("JsViewCore", "JsViewCore.addDynamicJavascriptInterface() obj=" + object + " name=" + name);
        this.dynamicInterfaces.addDynamicInterface(object, name);
    }

    @CalledByReflect
    public void addJavascriptInterface(Object object, String name) {

        Log.v("JsViewCore", "JsViewCore.addJavascriptInterface() obj=" + object + " name=" + name);
        try {
            // One ApiMethodInfo wraps the target object and is shared by all of its registered
            // methods.
            JavaApiManagerBase.ApiMethodInfo methodInfo = new JavaApiManagerBase.ApiMethodInfo(object);
            for (Method method : object.getClass().getMethods()) {
                if (method.isAnnotationPresent(JavascriptInterface.class)) {
                    String apiName = name + "_" + method.getName();
                    ApiMethod apiObj = new ApiMethod(name, methodInfo, method);
                    this.jsInterfaceRegistry.addApi(apiName, apiObj);
                }
            }
        } catch (Exception e) {
            // An exception here stops registration of the remaining methods of this object and is
            // only logged.
            Log.e("JsViewCore", "addJavascriptInterface ERROR:", e);
        }
    }

    @CalledByReflect
    public void addKeysMapping(String keyMap) {
        this.jsEnhanceBridge.addKeyMap(keyMap);
    }

    /**
     * Binds activity lifecycle events to this core; a different activity replaces the current one,
     * while the same activity is ignored.
     */
    @CalledByReflect
    public void attachToActivityStatus(Activity activity) {
        if ((this.activity == null) || (activity != this.activity)) {
            Log.d("JsViewCore", "attachToActivityStatus activity=" + activity);
            this.activity = activity;
            // The callbacks object is created and registered only once; because each callback
            // compares against the current activity field, switching activities needs no
            // re-registration.
            if (this.activityLifecycleCallbacks == null) {
                this.activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                    public void onActivityCreated(Activity changedActivity, Bundle savedState) {
                    }

                    public void onActivityDestroyed(Activity changedActivity) {
                    }

                    public void onActivityPaused(Activity changedActivity) {
                        // Events from other activities in the application are ignored by all four
                        // handlers.
                        if (JsViewCore.this.activity == changedActivity) {
                            JsViewCore.this.sendActivityState("onActivityPaused");
                            // resumeTimer pauses the held timer and sets the flag that makes a
                            // later timer start paused too.
                            JsViewCore.this.jsTimer.resumeTimer();
                            if (JsViewCore.this.canvas != null) {
                                JsViewCore.this.canvas.onPause();
                            }
                        }
                    }

                    public void onActivityResumed(Activity changedActivity) {
                        if (JsViewCore.this.activity == changedActivity) {
                            JsViewCore.this.sendActivityState("onActivityResumed");
                            // The session is told it is connected on resume and disconnected on
                            // stop.
                            JsViewCore.this.jsContext.setNetConnected(true);
                            // During warm-up timers stay held on resume; warmLoad releases them
                            // instead.
                            if (!JsViewCore.this.warmUpMode) {
                                JsViewCore.this.jsTimer.pauseTimer();
                            }
                            if (JsViewCore.this.canvas != null) {
                                JsViewCore.this.canvas.onResume();
                            }
                        }
                    }

                    public void onActivitySaveInstanceState(Activity changedActivity, Bundle savedState) {
                    }

                    public void onActivityStarted(Activity changedActivity) {
                        if (JsViewCore.this.activity == changedActivity) {
                            JsViewCore.this.sendActivityState("onActivityStarted");
                            if (JsViewCore.this.canvas != null) {
                                JsViewCore.this.canvas.onStart();
                            }
                        }
                    }

                    public void onActivityStopped(Activity changedActivity) {
                        if (JsViewCore.this.activity == changedActivity) {
                            JsViewCore.this.sendActivityState("onActivityStopped");
                            JsViewCore.this.jsContext.setNetConnected(false);
                            if (JsViewCore.this.canvas != null) {
                                JsViewCore.this.canvas.onStop();
                            }
                        }
                    }
                };
                ((Application) activity.getApplicationContext()).registerActivityLifecycleCallbacks(this.activityLifecycleCallbacks);
            }
        } else {
            Log.d("JsViewCore", "Activity is already attached");
        }
    }

    @CalledByReflect
    public void changeKeyEventSyncAction(boolean intercept) {
        this.jsEnhanceBridge.setInterceptEnabled(intercept);
    }

    @CalledByReflect
    public void closeView() {
        closeAndRecycle();
    }

    @CalledByReflect
    public void confirmRegisterApi() {
        this.jsInterfaceRegistry.confirmAllMethods();
    }

    /**
     * Key events also steer the canvas: the first few repeats of a held key keep it unpaused and
     * boost its frame rate, and later repeats pause it until the key goes up.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.v("JsViewCore", "JsViewCore.dispatchKeyEvent() keyEvent=" + event);
        if (this.canvas != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Repeat count is 0 for the first down, so the canvas pauses from the fourth down
                // event of a held key onward.
                this.canvas.setPaused(event.getRepeatCount() > 2);
                this.canvas.boostFrameRate();
            } else {
                this.canvas.setPaused(false);
            }
        }
        // The JS key dispatcher sees the event first; only an unconsumed event goes to the normal
        // FrameLayout dispatch.
        boolean bool = this.jsEnhanceBridge.dispatchKeyEvent(event);
        if (bool) {
            Log.v("JsViewCore", "JsViewCore.dispatchKeyEvent() js consumed=" + bool);
            return bool;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * eventTag is not used by this method.
     */
    @CalledByReflect
    public void emitEvent(String eventName, JSONObject data, String eventTag) {
        // String.valueOf turns a null data object into the text "null"; the tick is then scheduled
        // so the event is processed.
        this.jsContext.emitEventForced(eventName, String.valueOf(data));
        this.jsSubjectHub.scheduleTick(1, false);
    }

    /**
     * Read only when the canvas attaches, so it must be set before initCanvas runs.
     */
    @CalledByReflect
    public void enableAntiAliasing(boolean enable) {
        this.canvasConfig.msaaEnabled = enable;
    }

    @CalledByReflect
    public void enableDebugLog(boolean enable) {
        // Queued until a canvas exists; a reset before the canvas is built discards the queued
        // call.
        runWhenCanvasReady(() -> {
            JsViewCore.this.canvas.setEnableDebugLog(enable);
        });
    }

    @CalledByReflect
    public void enableFpsDisplay(final boolean isShow) {
        runWhenCanvasReady(() -> {
            canvas.setFpsDisplay(isShow);
        });
    }

    /**
     * Hops to the main thread first; without a ready JS context the script is queued with the
     * current context id and runs once the loop reports ready.
     */
    @CalledByReflect
    public void evaluateJavascript(String script) {
        Runnable local = new Runnable() {
            public void run() {
                if (JsViewCore.this.jsContextReady) {
                    JsViewCore.this.jsEngine.runScript(script);
                } else {
                    // runJsContext clears this queue, so scripts queued for a context that is
                    // replaced never run.
                    JsViewCore.this.pendingTasks.add(JsViewCore.this.new ContextTask(JsViewCore.this.currentContextId, new Runnable() {
                        public void run() {
                            JsViewCore.this.jsEngine.runScript(script);
                        }
                    }));
                }
            }
        };
        runOnMainThreadWhenReady(local);
    }

    protected void finalize() throws Throwable {
        Log.d("JsViewCore", "finalize");
        super.finalize();
    }

    @CalledByReflect
    public void focusView() {
        requestFocus();
    }

    /**
     * Changes the homepage of the already running context, without starting a new one, and
     * installs onLoaded as the load callback.
     */
    @CalledByReflect
    public void fulfillUrl(String url, Runnable onLoaded) {
        this.pendingLoadCallback = onLoaded;
        loadUrlInternal(url);
    }

    /**
     * 获取allowCookie开关，用于控制是否可以使用cookie
     *
     * @return allowCookie开关状态
     */
    public boolean getAllowCookies() {
        return allowCookies;
    }

    /**
     * Fills the given bundle with the app name, copies of the signature and MD5 lists, and the
     * extra bundle.
     */
    @CalledByReflect
    public void getAppConfig(Bundle outputValue) {
        this.appConfig.fillAppConfig(outputValue);
    }

    public String getAppMainPublicKey() {
        return this.appConfig.getFirstSignature();
    }

    public ForgeCanvas getCanvas() {
        return this.canvas;
    }

    public CanvasAttach getCanvasAttach() {
        return this.canvasConfig.canvasAttach;
    }

    public DownloadManagerProxy getDownloadManagerProxy() {
        return this.downloadManager;
    }

    public LogSink getExceptionReporter() {
        return this.exceptionReporter;
    }

    public int getJsViewId() {
        return this.jsViewId;
    }

    /**
     * 获取日志服务器地址
     *
     * @return 日志服务器地址
     */
    public String getLogServerUrl() {
        return logServerUrl;
    }

    public NetTraceHeaders getNetTraceHeaders() {
        return this.netTraceHeaders;
    }

    public NamePairStack getPageHistoryData() {
        return this.pageHistory;
    }

    /**
     * 获取urlParameter，用于传递额外参数
     *
     * @return 额外参数
     */
    public String getUrlParameter() {
        return this.urlParameter;
    }

    /**
     * A null bundle is ignored; otherwise the engine's context memory value is stored under
     * "Handle".
     */
    @CalledByReflect
    public void getV8ContextHandle(Bundle result) {
        if (result == null) {
            return;
        }
        result.putLong("Handle", this.jsEngine.getContextMemory());

    }

    /**
     * The bundle carries the file's public keys, their MD5s and its extras. It is passed to
     * method on target, and an invocation failure is only logged.
     */
    @CalledByReflect
    public void loadAppConfigFromUrl(String url, Object target, Method method) {
        // The view id is passed to the native header reader along with the downloaded file.
        fetchMainJsInfo(this.jsViewId, url, this.netTraceHeaders, new ResultCallback() {
            public void onResult(JsFileHeaderParser.FileHeader fileHeader) {
                // A finish without a response brings no header, and the target is not called.
                if (target != null && fileHeader != null) {
                    Bundle config = new Bundle();
                    // Built index by index, so each MD5 sits at the same position as its public
                    // key.
                    ArrayList keyMd5s = new ArrayList();
                    if (fileHeader.publicKeys != null) {
                        for (int j = 0; j < fileHeader.publicKeys.size(); j++) {
                            keyMd5s.add(Md5Util.md5(fileHeader.publicKeys.get(j)));
                        }
                    }
                    // No app name is put, so the bundle carries only keys, their MD5s and extras.
                    // A non-200 response still gives an empty header here, and then both lists are
                    // null.
                    JsViewCore.putAppConfigBundle(config, null, fileHeader.publicKeys, keyMd5s, fileHeader.extras);
                    try {
                        // The target runs on the thread that delivers the fetch result; nothing
                        // here posts it to the main thread.
                        method.invoke(target, new Object[]{config});
                    } catch (Exception e) {
                        Log.e("JsViewCore", "loadAppConfigFromUrl failed,", e);
                    }

                }
            }
        }, true);
    }

    /**
     * Starts a new context and runs the bundle without setting any homepage.
     */
    @CalledByReflect
    public void loadBasicJs() {
        runJsContext(null, null, defaultLoadMode);
    }

    /**
     * Uses defaultLoadMode and leaves the session's visibility flag as it is, unlike the
     * two-argument overload.
     */
    @CalledByReflect
    public void loadUrl(String url) {
        loadUrlInner(url, null, defaultLoadMode);
    }

    public void refreshCanvas() {
        runWhenCanvasReady(() -> canvas.requestScreenReshow());
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Detaching closes the core for good; runJsContext then refuses to run, so a new JsViewCore is
     * needed.
     */
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        closeAndRecycle();
    }

    /**
     * The task runs on the main thread once both app name and signatures are known; a context
     * reset before then drops it.
     */
    @CalledByReflect
    public void prepareAppConfig(Runnable task) {
        this.appConfig.addPendingRunnable(task);
    }

    /**
     * Forwards the plugin to the canvas attach object together with the proxy that closeAndRecycle
     * detaches.
     */
    @CalledByReflect
    public void registerPluginInstance(String name, Object plugin) {
        this.canvasConfig.canvasAttach.handleEvent(name, plugin, this.pluginRegistry);
    }

    /**
     * Key dispatch is stopped before the current url is loaded again with load mode 1 and the
     * existing load callback; a null currentUrl leads to a context with no homepage.
     */
    @CalledByReflect
    public void reload() {
        // releaseResources starts the dispatcher again.
        this.jsEnhanceBridge.stop();
        loadUrlInner(this.currentUrl, this.pendingLoadCallback, 1);
    }

    @CalledByReflect
    public void removeAckEventListener(int eventKind, int eventId, String name, Object target) {
        this.ackEventRegistry.removeListener(eventKind, eventId, name, target);
    }

    /**
     * Keeps the status and rule list used by isInvalidUrl, and stops rendering right away if the
     * page already loaded matches a rule.
     */
    @CalledByReflect
    public void saveAuthorityData(String paramString, JSONArray paramJSONArray) {
        Log.d("JsViewCore", "saveAuthorityData in!");
        this.authorityArray = paramJSONArray;
        this.authorityStatus = paramString;
        if (isInvalidUrl(this.jsContext.getBaseUrl()) && (this.canvas != null)) {
            this.canvas.stopRendering();
        }
    }

    /**
     * Registers a one-off pixel reader on the current canvas; with no canvas the request is
     * dropped and the target is never called.
     */
    @CalledByReflect
    public void screenShot(final Object target, final Method method) {
        if (this.canvas != null) {

            this.canvas.setPixelCallback(new PixelReader() {
                public void onPixelsRead(int width, int height, IntBuffer buffer) {
                    Log.d("JsViewCore", "screenShot onScreenShotDone");
                    // The target method receives width, height and the pixel buffer; reflection
                    // errors are only printed.
                    if (target != null) {
                        try {
                            method.invoke(target, new Object[]{width, height, buffer});
                        } catch (IllegalAccessException illegalAccessException) {
                            illegalAccessException.printStackTrace();
                        } catch (InvocationTargetException invocationTargetException) {
                            invocationTargetException.printStackTrace();
                        }
                    }
                }
            });
        }
        return;
    }

    /**
     * 设置由js传入的App名称
     *
     * @param appName appName
     */
    public void setAppNameFromJs(String appName) {
        appConfig.setAppName(appName);
    }

    /**
     * The base url is what isInvalidUrl checks in saveAuthorityData, what reportAppConfig reports,
     * and what lets an "embedded" load skip path conversion.
     */
    @CalledByReflect
    public void setAppUrl(String url) {
        this.jsContext.setBaseUrl(url);
    }

    /**
     * 设置CanvasView的绘制方式："surface" = surfaceView(默认), "texture" = textureView
     *
     * @param mode 绘制方式："surface" 或 "texture"。
     */
    @CalledByReflect
    public void setCanvasViewMode(String mode) {
        // Surface maps to 1 and texture to 0; the constructor default is 1, and the value is read
        // when the canvas attaches.
        if (mode != null) {
            if (mode.equals("surface")) {
                this.canvasConfig.viewMode = 1;
            } else if (mode.equals("texture")) {
                this.canvasConfig.viewMode = 0;
            } else {
                Log.e("JsViewCore", "setSurfaceMode: Unknown mode=" + mode);
            }
        } else {
            Log.e("JsViewCore", "setSurfaceMode: Mode is null");
        }
    }

    public void setIgnoreSizeCheckWebSites(ArrayList webSites) {
        this.downloadManager.setIgnoreSizeCheckWebSites(webSites);
    }

    /**
     * 设置JSIEnhanceContext
     *
     * @param enhanceContext
     */
    public void setJSIEnhanceContext(JSIEnhanceContext enhanceContext) {
        this.jsiEnhanceContext = enhanceContext;
        setJSIMessageSubject(enhanceContext.getMessageSubject());
        // Both API managers are shared with the enhance context so its interfaces resolve through
        // the same registries this core fills.
        JSIIntfManager interfaceManager = enhanceContext.getInterfaceManager();
        interfaceManager.setApiManager(this.jsInterfaceRegistry);
        interfaceManager.setDynamicApiManager(this.dynamicInterfaces);
        // canvas为surface模式时mediaView使用surface(0)，否则使用texture(1)
        int mode = this.canvasConfig.viewMode == 1 ? 0 : 1;
        Log.d("JsViewCore", "mediaView use " + (mode == 1 ? "texture" : "surface"));
        enhanceContext.setMediaView(this.canvasContainer, mode);
        // The enhance context stays paused during warm-up until warmLoad unpauses it.
        enhanceContext.setPaused(this.warmUpMode);
        enhanceContext.attachBridge(this.downloadManager);
        // A reporter set later through setJsExceptionListener is pushed to the enhance context
        // there instead.
        if (this.exceptionReporter != null) {
            enhanceContext.setExceptionCallback(this.exceptionReporter);
        }
    }

    /**
     * If timers are currently held, the new timer is paused as soon as it is set.
     */
    public void setJSITimer(JsTimers timer) {
        this.jsTimer.setTimer(timer);
    }

    /**
     * 设置JS异常监听器，构造时已设置过时不再生效
     *
     * @param exceptionTarget 接收异常的对象
     * @param exceptionMethod 接收异常的类
     */
    @CalledByReflect
    public void setJsExceptionListener(Object exceptionTarget, Class<?> exceptionMethod) {
        // The first reporter wins, whether set in the constructor or here; a second call only
        // logs.
        if (this.exceptionReporter == null) {
            this.exceptionReporter = new ExceptionReporter(exceptionTarget, exceptionMethod, true);
            if (this.jsiEnhanceContext != null) {
                this.jsiEnhanceContext.setExceptionCallback(this.exceptionReporter);
            }
        } else {
            Log.e("JsViewCore", "setJsExceptionListener failed for already declared in JsView init");
        }
    }

    /**
     * 设置小程序权限信息
     *
     * @param permissionInfo 权限设置的信息
     */
    public void setMiniAppPermissionInfo(String permissionInfo) {
        runtimeConfig.setPendingConfig(permissionInfo);
    }

    /**
     * Stored in canvasConfig and used at the next canvas attach.
     */
    @CalledByReflect
    public void setUiFixedSize(int width, int height) {
        this.canvasConfig.surfaceWidth = width;
        this.canvasConfig.surfaceHeight = height;
    }

    @CalledByReflect
    public void setUrlParameter(String parameter) {
        this.urlParameter = parameter;
    }

    /**
     * View.VISIBLE is 0, so the session is marked visible only for that value; an unchanged value
     * does nothing.
     */
    @CalledByReflect
    public void toggleViewVisible(int value) {
        if (this.visibility != value) {
            this.visibility = value;
            this.jsContext.setVisible(value == 0);
            applyVisibility(value);
        }
    }

    /**
     * 结束warmUp状态，创建canvas并开始显示。
     * @param url  传给页面的hash，可为null
     */
    @CalledByReflect
    public void warmLoad(String url) {
        // Runs once per warm-up: it needs warm-up mode and no canvas, and both conditions are
        // checked under canvasLock, so concurrent runWhenCanvasReady calls see either no canvas or
        // a finished one.
        synchronized (this.canvasLock) {
            // warmUpMode is cleared before initCanvas because initCanvas builds nothing while it
            // is set.
            if ((this.canvas == null) && (this.warmUpMode)) {
                this.warmUpMode = false;
                this.jsContext.setVisible(this.visibility == 0);
                if (this.visibility == 0) {
                    setVisibility(View.VISIBLE);
                }
                if (url != null) {
                    this.jsContext.setHash(url);
                }
                // Releases the timers that warmUp held.
                this.jsTimer.pauseTimer();
                initCanvas();
                if (this.jsiEnhanceContext != null) {
                    this.jsiEnhanceContext.setPaused(false);
                } else {
                    Log.e("JsViewCore", "Error: No JSIEnhanceContext on warmLoad");
                }
            } else {
                Log.e("JsViewCore", "ERROR: Page already started, do nothing (warmup=" + this.warmUpMode + " canvas=" + this.canvas + ")");
            }
        }
    }

    /**
     * 预热加载：隐藏视图，暂停js定时器，在后台加载页面，直到warmLoad时再创建canvas。
     * @param url
     */
    @CalledByReflect
    public void warmUp(String url) {
        // Set before the load starts so the rebuild step in resetJsContext skips canvas creation.
        this.warmUpMode = true;

        // Holds the JS timers, including any timer set later, until warmLoad.
        this.jsTimer.resumeTimer();

        // The view stays GONE until warmLoad shows it again, and only if visibility is VISIBLE.
        setVisibility(View.GONE);
        loadUrlInner(url, null, defaultLoadMode);
    }

    /**
     * Adds a directory to the class loader's native library search list, reached through
     * BaseDexClassLoader's pathList field; a null directory only logs.
     */
    private static void appendNativeLibDir(String nativeLibDir) {
        if (nativeLibDir == null) {
            Log.w("JsViewCore", "Failed to append empry dir to native library directories: ");
            return;
        }
        File dir = new File(nativeLibDir);
        // Reflection runs only until it first succeeds; after a failure the list stays null, so
        // the next call tries again.
        if (nativeLibraryDirs == null) {
            try {
                ClassLoader classLoader = JsViewCore.class.getClassLoader();
                Field field = BaseDexClassLoader.class.getDeclaredField("pathList");
                field.setAccessible(true);
                Object pathList = field.get(classLoader);
                field = pathList.getClass().getDeclaredField("nativeLibraryDirectories");
                field.setAccessible(true);
                nativeLibraryDirs = (List) field.get(pathList);
            } catch (Exception e) {
                Log.d("JsViewCore", "Will ignore(no support) to append native library directories: " + dir, e);
                return;
            }
        }
        // Directories are compared by absolute path, so adding the same directory twice leaves one
        // entry.
        boolean absent = true;
        Iterator<File> it = nativeLibraryDirs.iterator();
        while (it.hasNext()) {
            File file = it.next();
            if (TextUtils.equals(file.getAbsolutePath(), dir.getAbsolutePath())) {
                absent = false;
                break;
            }
        }
        if (absent) {
            Log.e("JsViewCore", "Append native library directories: " + dir);
            nativeLibraryDirs.add(dir);
        } else {
            Log.i("JsViewCore", "Ignore native library directories: " + dir);
        }
    }

    /**
     * True while the key dispatcher holds keys or the blocker holds messages.
     */
    public boolean hasPendingJs() {
        return (this.jsEnhanceBridge.hasPendingKeys()) || (this.jsSubjectHub.hasMessages());
    }

    /**
     * Returns the key dispatcher, not the JSIHelper engine.
     */
    public JsKeyDispatcher getJsEngine() {
        return this.jsEnhanceBridge;
    }

    /**
     * Posted to the main thread; if no context has started yet the message is dropped.
     */
    public void sendToJsContext(String message) {
        this.mainHandler.post(() -> {
            if (JsViewCore.this.currentContextId != -1) {
                JsViewCore.this.eventAckCallbacks.sendAct(JsViewCore.this.currentContextId, message);
            }
        });
    }

    /**
     * Queued until a canvas exists, like the other canvas-bound calls.
     */
    public void evaluateOnCanvas(String value) {
        runWhenCanvasReady(() -> {
            canvas.setSourceUrl(value);
        });
    }

    /**
     * Sends the app name, the MD5 of the first signature (or null when there is none), build type,
     * core version and base url.
     */
    public void reportAppConfig() {
        runtimeConfig.verifyAsync(appConfig.appName, appConfig.signatures != null && appConfig.signatures.size() != 0 ? Md5Util.md5(appConfig.signatures.get(0)) : null, JsViewCore.buildType, JsViewCore.coreVersion, jsContext.getBaseUrl());
    }

    /**
     * Starts key dispatch again after reload stopped it and re-enables the blocker.
     */
    public void releaseResources() {
        this.jsEnhanceBridge.start();
        this.jsSubjectHub.enable();
    }

    public void notifyBackgroundMode() {
        this.jsSubjectHub.scheduleTick(3, true);
    }

    /**
     * Marks the session visible or hidden from the current visibility before starting the load.
     */
    @CalledByReflect
    public void loadUrl(String url, Runnable onLoaded) {
        this.jsContext.setVisible(this.visibility == View.VISIBLE);
        loadUrlInner(url, onLoaded, defaultLoadMode);
    }

    public void loadCurrentUrlOnCanvas() {
        runWhenCanvasReady(() -> {
            canvas.setSourceUrl(currentUrl);
        });
    }

    /**
     * Delegates with no exception listener, so setJsExceptionListener can still install one later.
     */
    public JsViewCore(Context context, AttributeSet attrs) {
        this(context, attrs, null, null);
        Log.d("JsViewCore", "new JsViewCore2");
    }

    /**
     * 在主线程里执行
     *
     * @param task
     */
    public static void runOnMainThreadWhenReady(Runnable task) {
        // Needs preload to have set one of the two methods; with neither set the call fails inside
        // the try and is only logged, so the task never runs.
        try {
            // The target-bound form is called statically with the target and the task; the other
            // form gets only the task.
            if (runWhenReadyMethod != null) {
                runWhenReadyMethod.invoke(null, new Object[]{runWhenReadyTarget, task});
            } else {
                runWhenReadyStaticMethod.invoke(null, new Object[]{task});
            }
        } catch (Exception e) {
            Log.e("JsViewCore", "JsViewCore.runWhenReadyOnMainThread()", e);
        }
    }

    /**
     * Turns the url into something the session can load and sets it as homepage; network urls pass
     * through unchanged, and asset or resource urls are copied into the cache and replaced by file
     * urls.
     */
    private void loadUrlInternal(String url) {
        this.currentUrl = url;
        if (URLUtil.isNetworkUrl(url)) {
            this.jsContext.setHomepage(url);
        } else {
            // "embedded" is kept as is when a base url is already set; otherwise it falls through
            // the checks below.
            if (!url.equalsIgnoreCase("embedded") || this.jsContext.getBaseUrl() == null) {
                String path;
                if (url.startsWith("file:///android_asset/")) {
                    path = url.replace("file:///android_asset/", "");
                    File file = new File(appContext.getCacheDir(), "/js-view/assets/" + path);
                    JsAssetExtractor.extractAssets(appContext, path, file, false);
                    url = "file://" + file.getAbsolutePath();
                } else if (url.startsWith("file:///android_res/")) {
                    path = url.replace("file:///android_res/", "");
                    String[] parts = path.split("/");
                    String name = parts[1].replaceAll("\\.\\w+", "");
                    String type = parts[0];
                    int resId = getResources().getIdentifier(name, type, getContext().getPackageName());
                    File file = new File(appContext.getCacheDir(), "/js-view/res/" + path);
                    JsAssetExtractor.extractRawResource(appContext, resId, file, false);
                    url = "file://" + file.getAbsolutePath();
                } else if (!URLUtil.isFileUrl(url)) {
                    Log.e("JsViewCore", "", new RuntimeException("Unsupport type. url: " + url));
                }
            }

            this.jsContext.setHomepage(url);
        }
    }

    /**
     * Sends {"State": state} as the onActivityState event and schedules a tick so it is processed;
     * failures are only logged.
     */
    private void sendActivityState(String state) {
        try {
            JSONObject event = new JSONObject();
            event.put("State", state);
            this.jsContext.emitEvent("onActivityState", event.toString());
            this.jsSubjectHub.scheduleTick(1, false);
        } catch (Exception e) {
            Log.e("JsViewCore", "sendActivityStateToJs error:", e);
        }
    }

    /**
     * Runs the task at once under canvasLock when a canvas exists; otherwise queues it for
     * initCanvas, which runs the queue in order. A context reset drops the queue.
     */
    public void runWhenCanvasReady(Runnable task) {
        synchronized (this.canvasLock) {
            if (this.canvas != null) {
                if (task != null) {
                    task.run();
                }
            } else {
                if (this.pendingCanvasTasks == null) {
                    this.pendingCanvasTasks = new ArrayList();
                }
                this.pendingCanvasTasks.add(task);
            }
        }
    }

    /**
     * Discards messages waiting in the blocker.
     */
    public void flushCallbacks() {
        this.jsSubjectHub.clearMessages();
    }

    /**
     * Builds the whole core except the engine and canvas, which come with the first load. Static
     * settings from preload and setGlobalConfig are read here, so they must come first.
     */
    public JsViewCore(Context context, AttributeSet attrs, Object exceptionListener, Class<?> exceptionInterface) {
        super(context, attrs);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setFocusable(true);
        setClickable(true);
        Log.d("JsViewCore", "new JsViewCore3");
        // Cookie sync setup is done only for non-system processes on releases older than Lollipop.
        if ((Process.myUid() != Process.SYSTEM_UID) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) {
            CookieSyncManager.createInstance(context);
        }
        // Created before the download manager because that manager takes the reporter.
        if (exceptionListener != null) {
            this.exceptionReporter = new ExceptionReporter(exceptionListener, exceptionInterface, false);
        }
        this.canvasConfig = new ForgeCanvas.CanvasConfig();
        this.canvasConfig.viewMode = 1;
        if (netTraceHeadersBundle != null) {
            this.netTraceHeaders.load(netTraceHeadersBundle);
        }
        // The process index and cookie switch are read from statics here, so later changes do not
        // reach this core.
        this.downloadManager = new DownloadManagerProxy(context, this.exceptionReporter, processIndex, allowCookies);
        this.canvasConfig.downloadManager = this.downloadManager;
        this.downloadManager.setNetTraceHeaders(this.netTraceHeaders);
        this.bitmapCache = new PreDecodeManager(context, 31457280L);
        this.canvasConfig.preDecodeManager = this.bitmapCache;
        this.pageHistory = new NamePairStack();
        // The session id also becomes the jsViewId used for canvas attach and native injection.
        int j = JsViewSession.create(this);
        this.jsContext = JsViewSession.find(j);
        String type = "a32";
        // Process.is64Bit exists only from M onward, so older releases are always reported as
        // "a32".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            type = Process.is64Bit() ? "a64" : "a32";
        } else {
            type = "a32";
        }
        this.processTypeName = type;
        this.eventRouter = new AuthEventPump();
        // Uses the auth server url set before construction; later changes to it do not reach this
        // core.
        this.runtimeConfig = new LicenseVerifier(getContext(), authServerUrl, this.eventRouter, this.jsContext, startTimeMillis);
        this.jsViewId = j;
        this.pluginRegistry = new JsViewCoreProxy(this);
        // Net status reporting starts now, so the session has a status before any page runs.
        startNetStatusReporting();
        // The root layout holds canvasContainer, handed to the enhance context for media views,
        // and canvasHolder, which later holds the canvas on top.
        FrameLayout rootLayout = new FrameLayout(context);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        addView(rootLayout, layoutParams);
        this.canvasContainer = new FrameLayout(context);
        rootLayout.addView(this.canvasContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.canvasHolder = new FrameLayout(context);
        rootLayout.addView(this.canvasHolder, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.ackEventRegistry = new AckEventManager();
        this.callbackRegistry = new BackKeyEventPump();
        // Back-key acks go to callbackRegistry, which the key dispatcher also uses.
        this.ackEventRegistry.replaceListener(AckEventKind.KIND_C, AckEventKind.KIND_G, this.callbackRegistry);
        this.jsEngine = new JSIHelper();
        this.jsEnhanceBridge = new JsKeyDispatcher(this.callbackRegistry);

        this.jsSubjectHub = new ForgeBlocker();
        this.promiseManager = new JsPromiseManager();
        this.jsInterfaceRegistry = new JavaApiManager(this.promiseManager);
        // 动态加载js接口
        this.dynamicInterfaces = new DynamicApiManager(this.promiseManager);
        // The attach object is shared under the session token, and closeAndRecycle removes it with
        // the same token.
        this.canvasConfig.canvasAttach = new CanvasAttach();
        SharedAttachManager.putAttach(this.jsContext.getToken(), this.canvasConfig.canvasAttach);
        // The attach reports readiness from the dispatcher's pending keys and its handle from the
        // dispatcher's idle time.
        this.canvasConfig.canvasAttach.setListener(new CanvasAttach.AttachInfo() {
            public boolean isReady() {
                return JsViewCore.this.jsEnhanceBridge.hasPendingKeys();
            }

            public long getHandle() {
                return JsViewCore.this.jsEnhanceBridge.getIdleSince();
            }
        });
        this.eventAckCallbacks = new ActEventPump();
        // Both kind-A routes are fixed for the life of the core, while the canvas route is swapped
        // on each rebuild.
        this.ackEventRegistry.replaceListener(AckEventKind.KIND_A, AckEventKind.KIND_D, this.eventAckCallbacks);
        this.ackEventRegistry.replaceListener(AckEventKind.KIND_A, AckEventKind.KIND_E, this.eventRouter);
        // 注册绑定一些接口方法
        TextPaintJsApi.registerApis(this.jsInterfaceRegistry);
        // Registered under fixed names, so their methods become e.g. jSqlDB_<method>.
        addJavascriptInterface(JsDataTempStorage.getInstance(), "jStringStorage");
        this.sqlDb = SqlDatabaseModule.getInstance(context);
        this.sqlDb.setPrefixProvider(sqlErrorNameProvider);
        addJavascriptInterface(this.sqlDb, "jSqlDB");
        // jsTimer must exist before attachToActivityStatus, because the lifecycle callbacks use
        // it.
        this.jsTimer = new JsTimerHolder();
        Activity activity = findActivity(context);
        if (activity != null) {
            attachToActivityStatus(activity);
        }
        // Taken last and post-incremented, so the next core gets the following id.
        this.contextIdValue = (contextIdBase++);
        Log.d("JsViewCore", "JsViewCore created done");
    }

    /**
     * Returns the dispatcher's JSON for a key code, for the down or the up event.
     */
    public String getJsValueById(int keyCode, boolean isDown) {
        if (isDown) {
            return this.jsEnhanceBridge.getKeyDownJson(keyCode);
        }
        return this.jsEnhanceBridge.getKeyUpJson(keyCode);
    }

    /**
     * Applies visibility to this view, to the canvas if one exists, and to the enhance context's
     * render view.
     */
    public void applyVisibility(int visibility) {
        setVisibility(visibility);
        if (this.canvas != null) {
            this.canvas.setVisibilityValue(visibility);
        }
        if (this.jsiEnhanceContext != null) {
            this.jsiEnhanceContext.setRenderViewVisibility(visibility);
        }
    }

    /**
     * Rebuilds the JS engine, the canvas and the bundle for a new context id and then runs
     * onReady. It must be called on the main thread; from any other thread it only logs and
     * returns. It is synchronized, so two calls never interleave the status checks.
     */
    private synchronized void resetJsContext(final Context context, final int contextId, final int loadMode, final Runnable onReady) {
        final Runnable rebuild;
        if (Looper.getMainLooper() != Looper.myLooper()) {
            Log.e("JsViewCore", "Error: resetJsContext only run on main-thread");
            return;
        }
        // A reset asked for while one is preparing is parked and run after the old loop exits; its
        // own caller returns at once.
        if (this.status == CoreStatus.STATUS_PREPARING) {
            this.pendingResetTask = () -> JsViewCore.this.resetJsContext(context, contextId, loadMode, onReady);
            return;
        }
        // runtimeConfig is reset here and again after the loop exits.
        this.runtimeConfig.reset();
        // Rebuild order matters: old listeners and canvas go first, then the new canvas, then the
        // engine, the injected globals and the bundle, and only then onReady.
        rebuild = () -> {
            JsViewCore.this.releaseJsContext();
            if (JsViewCore.this.canvas != null) {
                JsViewCore.this.canvas.release();
            }
            JsViewCore.this.canvas = null;
            JsViewCore.this.canvasHolder.removeAllViews();
            // Canvas tasks queued before the reset are discarded rather than run on the new
            // canvas.
            if (JsViewCore.this.pendingCanvasTasks != null) {
                JsViewCore.this.pendingCanvasTasks = null;
            }
            JsViewCore.this.initCanvas();
            // Uses the per-process ordinal, e.g. contextIdValue 112 with offset 110 gives
            // "Jsv-<pid>-2".
            JsViewCore.this.devToolsName = ("Jsv-" + Process.myPid() + "-" + (JsViewCore.this.contextIdValue - JsViewCore.contextIdOffset));
            // If only the initial size is set, it is used as the maximum too. With neither set and
            // at least 1073741824 bytes of RAM, initial becomes 1048576 and the maximum 268435456
            // (logged as 256MB); with less RAM both stay 0.
            if (JsViewCore.v8MaxHeapSize <= 0) {
                if (JsViewCore.v8InitialHeapSize > 0) {
                    JsViewCore.v8MaxHeapSize = JsViewCore.v8InitialHeapSize;
                } else {
                    long sysRamSize = JsViewCore.getTotalMemory(JsViewCore.this.getContext());
                    Log.i("JsViewCore", "System RAM is " + sysRamSize / 1048576L + "MB.");
                    if (sysRamSize >= 1073741824L) {
                        JsViewCore.v8InitialHeapSize = 1048576;
                        JsViewCore.v8MaxHeapSize = 268435456;
                    }
                }

            }

            Log.i("JsViewCore", "Initialize the v8 max heap size to " + JsViewCore.v8MaxHeapSize / 1048576 + "MB.");
            // Because the sizes are static, the first rebuild fixes them for every later context
            // in the process.
            JsViewCore.this.jsEngine.initEngine(JsViewCore.v8InitialHeapSize, JsViewCore.v8MaxHeapSize, JsViewCore.this.contextIdValue, loadMode, JsViewCore.this.devToolsName);

            Method local1 = null;
            Method local2 = null;
            try {
                // The inject and uninject methods are looked up by reflection; a failed lookup is
                // only logged and the values stay null.
                local1 = NativeBridge.class.getDeclaredMethod("JSCoreInject", long.class, Integer.TYPE, Integer.TYPE);
                local2 = NativeBridge.class.getDeclaredMethod("JSCoreUnInject", Integer.TYPE);
            } catch (Exception e) {
                Log.e("JsViewCore", "", e);
            }
            JsViewCore.this.jsEngine.injectNativeMethod(local1, local2, JsViewCore.this.jsViewId, contextId);
            // Globals are set before the bundle runs so it can read the session token, context id,
            // view id and process type, e.g. __ProcessType='a64'.
            JsViewCore.this.jsEngine.evalScript("global.__CommonUtilsIdToken=" + JsViewCore.this.jsContext.getToken() + ";global.__JsContextIdToken=" + contextId + ";global.__JsViewIdToken=" + JsViewCore.this.jsViewId + ";global.__ProcessType='" + JsViewCore.this.processTypeName + "'");

            String[] jsFiles = new String[]{"jsview.index.bundle.js"};
            Log.d("JsViewCore", "Run jsview.index.bundle.js time=" + System.currentTimeMillis());
            int i = 0;
            while (i < 1) {
                String jsFile = jsFiles[i];
                File jsFilePath = new File(JsViewCore.jsBundleDir, jsFile);
                JsViewCore.this.jsEngine.runJavaScriptFromFile(jsFilePath);
                i++;
            }
            // onReady runs only after the bundle has been run.
            onReady.run();
        };
        // The previous status decides the path: a running loop must exit first, while any other
        // state rebuilds at once.
        CoreStatus last = this.status;
        this.status = CoreStatus.STATUS_PREPARING;

        if (last == CoreStatus.STATUS_RUNNING) {
            new Thread(() -> {
                // A positive exit code from the old engine becomes the id used by the next engine
                // and devtools name.
                int i = jsEngine.getExitCode();
                if (i > 0) {
                    contextIdValue = i;
                }
                // Blocking waits stay off the main thread; only the final step is posted back.
                jsEngine.awaitLoopExit();
                jsEngine.waitLoopExited();
                runtimeConfig.reset();
                mainHandler.post(() -> {
                    JsViewCore.this.status = CoreStatus.STATUS_JSLOOP_EXITED;
                    // A reset parked during the wait replaces this one: it runs with status
                    // JSLOOP_EXITED and rebuilds at once, and this call's onReady never runs.
                    if (JsViewCore.this.pendingResetTask != null) {
                        Runnable queuedReset = JsViewCore.this.pendingResetTask;
                        JsViewCore.this.pendingResetTask = null;
                        queuedReset.run();
                    } else {
                        // Session state and the enhance context are cleared so nothing from the
                        // old page carries into the rebuild.
                        JsViewCore.this.jsContext.resetHomepage();
                        JsViewCore.this.jsContext.setMessageSubject(null);
                        JsViewCore.this.jsContext.clearDemoTester();
                        JsViewCore.this.jsiEnhanceContext = null;
                        rebuild.run();
                    }
                });
            }).start();
        } else {
            // No running loop means no wait, so the rebuild and onReady run before this method
            // returns.
            this.status = CoreStatus.STATUS_JSLOOP_EXITED;
            rebuild.run();
        }
    }

    /**
     * Passes the action to the back-key pump.
     */
    public void clearAckCallbacks(int action) {
        this.callbackRegistry.onBackKeyEvent(action);
    }

    /**
     * The rule list is an array of groups of substrings; a url matches when status is "success"
     * and every entry of some non-empty group occurs in it, ignoring case.
     */
    public boolean isInvalidUrl(String invalidUrl) {
        if ((authorityArray != null) && (authorityArray.length() != 0) && (invalidUrl != null) && (!invalidUrl.isEmpty())) {
            String lowerUrl = invalidUrl.toLowerCase();
            if ((authorityStatus != null) && (authorityStatus.equals("success"))) {
                boolean bool = false;
                for (int i = 0; i < authorityArray.length(); i++) {
                    try {
                        if (authorityArray.getJSONArray(i).length() > 0) {
                            boolean bool1 = true;
                            for (int j = 0; j < authorityArray.getJSONArray(i).length(); j++) {
                                String str = authorityArray.getJSONArray(i).getString(j);
                                // For example, groups [["ads","track"],["promo"]] and url
                                // ".../Promo/1": the first group fails on "ads" and stops early,
                                // the second matches, so the result is true.
                                bool1 &= lowerUrl.contains(str.toLowerCase());
                                if (!bool1) {
                                    break;
                                }
                            }
                            if (bool1) {
                                bool = true;
                                Log.d("JsViewCore", "This url is invalid, url:" + invalidUrl);
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed group is logged and skipped; the other groups are still
                        // checked.
                        Log.e("JsViewCore", "check invalid:", e);
                    }
                }
                return (boolean) bool;

            }
        }
        return false;
    }

    /**
     * Setting signatures may release tasks waiting in prepareAppConfig, provided the app name is
     * known.
     */
    public void setAppConfigList(ArrayList<String> paramArrayList, Bundle appBudle) {
        this.appConfig.setSignatures(paramArrayList, appBudle);
    }

    /**
     * Loads libraries and sets process-wide state once; a second call only logs and leaves
     * processIndex and startTimeMillis as they were.
     */
    private synchronized static void initCoreOnce(Context context, boolean loadAnt) {
        if (librariesLoaded) {
            Log.e("JsViewCore", "already reloaded.");
            return;
        }
        ForgeInit.init(context);
        CoreNetHelper.init(context);
        CoreNetHelper.enableNetworkMonitoring();
        TimeOfWorld.init(context);
        // A missing cache dir is only logged; loading continues.
        if (cacheDir == null) {
            Log.e("JsViewCore", "Error: cache dir is not set");
        }
        // Library directories are added to the class loader before any library is loaded below.
        appendNativeLibDir(forgeLibDir);
        appendNativeLibDir(nativeLibDir);
        // Ant is loaded only when no expected version was given; the ABI name it returns also
        // configures JSIHelper.
        if (loadAnt) {
            Log.d("JsViewCore", "load ant with version=" + antVersion);
            String abiName = JSIHelper.getLibraryInfo(context, nativeLibDir);
            NativeBridge.loadAntLibrary(context, forgeLibDir, antVersion, abiName);
            JSIHelper.configureNative(abiName);
        }

        // The timestamp is taken just before the forge library load, which receives it.
        startTimeMillis = SystemClock.elapsedRealtime();
        NativeBridge.loadForgeLibrary(context, forgeLibDir, forgeVersion, startTimeMillis);
        Log.d("JsViewCore", "load forge with version=" + forgeVersion);
        JSIHelper.initNative(context, cacheDir, nativeLibDir, jsBundleDir);
        ScriptCache.getInstance().register(RuntimeUtils.class);
        ScriptCache.getInstance().register(DynamicConfig.class);
        ForgeCanvas.setMainThreadHandler(new Handler(Looper.getMainLooper()));
        // Computed last, and preloadWithAnt reads it right after this call to place the process's
        // id range.
        processIndex = getCoreProcessIndex();
        Log.d("JsViewCore", "Core " + coreVersion + " starts processIndex=" + processIndex);
        librariesLoaded = true;

    }

    /**
     * Starts a fresh JS context and optionally loads url into it. It must be called on the
     * main thread. A closed core refuses to run, so a new JsViewCore is needed after a detach.
     */
    private void runJsContext(final String url, final Runnable onLoaded, int loadMode) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            Log.e("JsViewCore", "Error: runJsContext only run on main-thread");
            return;
        }
        if (this.status == CoreStatus.STATUS_CLOSED) {
            Log.e("JsViewCore", "Error: already closed, should new JsView after the old one detach from window");
            return;
        }
        long startTime = System.currentTimeMillis();
        Log.v("JsViewCore", "JsViewCore.runJsContext() start timestamp=" + startTime);
        // The previous load callback is dropped here. The continuation below installs
        // onLoaded once the new context is built.
        this.pendingLoadCallback = null;
        int contextId;
        // Each call takes a fresh id from the process-wide counter, e.g. 100, then 101.
        synchronized (contextCounter) {
            contextId = contextCounter;
            contextCounter += 1;
        }
        // The continuation runs after the old loop has exited and the engine and bundle are
        // rebuilt, either during this call or later on the main thread.
        resetJsContext(getContext(), contextId, loadMode, new Runnable() {
            public void run() {
                JsViewCore.this.pendingLoadCallback = onLoaded;
                JsViewCore.this.jsTimer.clearTimer();
                JsViewCore.this.appConfig.reset();
                JsViewCore.this.downloadManager.reset();
                JsViewCore.this.dynamicInterfaces.clear();
                JsViewCore.this.pendingTasks.clear();
                // The new id is set before the loop starts, so scripts queued from now on carry
                // it.
                JsViewCore.this.currentContextId = contextId;
                JsViewCore.this.eventRouter.setContextId(contextId);
                // Cleared so evaluateJavascript queues until this context's loop reports ready.
                JsViewCore.this.jsContextReady = false;
                JsViewCore.this.jsContext.pending = false;
                // A null url, as from loadBasicJs, leaves the homepage as the reset cleared it.
                if (url != null) {
                    JsViewCore.this.loadUrlInternal(url);
                }
                // Marked running before the loop starts, so a reset requested from now on waits
                // for this loop to exit.
                JsViewCore.this.status = CoreStatus.STATUS_RUNNING;

                // The loop's ready callback hops to the main thread, then runs the queued scripts
                // in order and empties the queue.
                JsViewCore.this.jsEngine.loop(new Runnable() {
                    public void run() {
                        JsViewCore.this.runOnMainThreadWhenReady(new Runnable() {
                            public void run() {
                                JsViewCore.this.jsContextReady = true;
                                // The token is only logged, not compared, so every queued task
                                // runs.
                                for (int i = 0; i < JsViewCore.this.pendingTasks.size(); i++) {
                                    JsViewCore.ContextTask task = JsViewCore.this.pendingTasks.get(i);
                                    Log.d("JsViewCore", "JsContext token invoker=" + task.token + " cur=" + JsViewCore.this.currentContextId);
                                    task.task.run();
                                }
                                JsViewCore.this.pendingTasks.clear();
                            }
                        });
                    }
                }, contextId);
                // Only set when a canvas exists; during warm-up no listener is set.
                if (JsViewCore.this.canvas != null) {
                    JsViewCore.this.canvas.setListener(new LoadUrlFrameListener(JsViewCore.this, startTime));
                }
            }
        });
    }

    /**
     * AppName is written only when non-null, while the two lists are always written, possibly as
     * null. Extras are merged last, so an extra with the same key replaces these.
     */
    private static void putAppConfigBundle(Bundle bundle, String appName, ArrayList<String> signatures, ArrayList<String> signatureMd5s, Bundle extras) {
        if (bundle != null) {
            if (appName != null) {
                bundle.putString("AppName", appName);
            }
            bundle.putStringArrayList("Signature", signatures);
            bundle.putStringArrayList("SignatureMd5", signatureMd5s);
            if (extras != null) {
                bundle.putAll(extras);
            }
        }
    }

    /**
     * Total device RAM in bytes, as reported by ActivityManager.
     */
    private static long getTotalMemory(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }

    /**
     * Returns false when there is no canvas.
     */
    public boolean isCanvasUrlMatch(String pageId, String mode) {
        if (this.canvas != null) {
            return this.canvas.handleJsCall(pageId, mode);
        }
        return false;
    }

    /**
     * Follows base contexts through any ContextWrapper chain until an Activity is found; a context
     * that is not a wrapper ends the search with null.
     */
    private Activity findActivity(Context context) {
        while ((context instanceof ContextWrapper)) {
            if ((context instanceof Activity)) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Downloads the url on a new thread and passes a parsed header to the callback. The flag
     * decides how the header is parsed.
     */
    private static void fetchMainJsInfo(final int paramInt, final String paramString, NetTraceHeaders paramNetTraceHeaders, final ResultCallback paramResultCallback, final boolean paramBoolean) {
        new Thread(() -> {
            URLClient localURLClient = new URLClient(true, paramNetTraceHeaders, null);
            URLClient.Request localRequest = new URLClient.Request();
            localRequest.url = paramString;
            localRequest.method = "GET";
            localRequest.jsonHeaders = NetDefaults.defaultJsonHeaders();
            // The request is binary and not async, and the response bytes are turned into a String
            // with the default charset for the native reader.
            localRequest.binary = 1;
            localRequest.async = false;
            localURLClient.send(localRequest, new URLClient.Callback() {
                public void onProgress(URLClient.Response paramAnonymousResponse, int paramAnonymousInt) {
                }

                public void onResponse(URLClient.Response paramAnonymousResponse) {
                    JsFileHeaderParser.FileHeader localFileHeader = new JsFileHeaderParser.FileHeader();
                    // Only status 200 is parsed; any other status still delivers an empty,
                    // non-null header.
                    if (paramAnonymousResponse.status == 200) {
                        String str = NativeBridge.NativeReadMainJsInfo(paramInt, new String(paramAnonymousResponse.data));
                        if (str != null) {
                            // The native result is split on ";;;;", and the first and third parts
                            // are the ones parsed.
                            String[] arrayOfString = str.split(";;;;");
                            JsFileHeaderParser.parseHeader(arrayOfString[0], arrayOfString[2], localFileHeader, paramBoolean);
                        }
                    }
                    if (paramResultCallback != null) {
                        paramResultCallback.onResult(localFileHeader);
                    }
                }

                // A finish without a response delivers null, which loadAppConfigFromUrl ignores.
                public void onFinish() {
                    if (paramResultCallback != null) {
                        paramResultCallback.onResult(null);
                    }
                }
            });
        }).start();
    }

    /**
     * APIs registered so far are confirmed before the new context starts.
     */
    private void loadUrlInner(String url, Runnable onLoaded, int runParameter ) {
        Log.v("JsViewCore", "JsViewCore.loadUrlInner() url=" + url);
        this.jsInterfaceRegistry.confirmAllMethods();
        runJsContext(url, onLoaded, runParameter);
    }

    @CalledByReflect
    public static void setSharedObjectMap(Map<String, Object> obj) {
    }

    @CalledByReflect
    public void updateNetStatus(Bundle value) {
    }

    /**
     * A queued script with the context id that was current when it was queued.
     */
    class ContextTask {
        public int token = 0;
        public Runnable task = null;

        public ContextTask(int token, Runnable task) {
            this.token = token;
            this.task = task;
        }
    }

    private interface ResultCallback {
        void onResult(JsFileHeaderParser.FileHeader fileHeader);
    }

    /**
     * Holds the app name, signatures and extras reported for the current page, and releases tasks
     * from prepareAppConfig once both name and signatures are known. Every access goes through
     * lock.
     */
    private class AppConfigHolder {
        private String appName = null;
        private Bundle appBundle = null;
        private ArrayList<String> signatures = null;
        private ArrayList<String> signatureMd5s = null;
        private Object lock = new Object();
        private ArrayList<Runnable> pendingTasks = new ArrayList();
        private int version = 1;

        private boolean isConfigReady() {
            return (this.appName != null) && (this.signatures != null);
        }

        /**
         * The task list is swapped out under the lock and run outside it, on the main thread, so
         * tasks added meanwhile go to the new list.
         */
        private void flushPendingRunnables() {
            if ((this.appName == null) || (this.signatures == null)) {
                return;
            }
            ArrayList<Runnable> tasks = null;
            synchronized (this.lock) {
                if ((isConfigReady()) && (this.pendingTasks.size() > 0)) {
                    tasks = this.pendingTasks;
                    this.pendingTasks = new ArrayList();
                }
            }
            if (tasks != null) {
                final ArrayList<Runnable> readyTasks = tasks;
                JsViewCore.runOnMainThreadWhenReady(new Runnable() {
                    public void run() {
                        for (Runnable runnable : readyTasks) {
                            runnable.run();
                        }
                    }
                });
            }
        }

        /**
         * Setting the name may release waiting tasks; the log line pairs it with the devtools name
         * and the engine id shown as port.
         */
        void setAppName(String paramString) {
            synchronized (this.lock) {
                this.appName = paramString;
            }
            flushPendingRunnables();
            Log.d("JsViewCore", "**DEVTOOLS-INFO** [AppName:" + this.appName + " DevToolsName:" + JsViewCore.this.devToolsName + " Port:" + JsViewCore.this.contextIdValue + "]");
        }

        /**
         * Called for each new context: all fields are cleared and the waiting tasks are dropped.
         */
        void reset() {
            synchronized (this.lock) {
                this.appName = null;
                this.signatures = null;
                this.signatureMd5s = null;
                this.appBundle = null;
                this.version += 1;
                this.pendingTasks.clear();
            }
        }

        void fillAppConfig(Bundle paramBundle) {
            synchronized (this.lock) {
                ArrayList localObject1 = this.signatures != null ? new ArrayList(this.signatures) : new ArrayList();
                // MD5s are computed lazily and kept until reset, one per signature in the same
                // order.
                if (this.signatureMd5s == null) {
                    this.signatureMd5s = new ArrayList();
                    if (this.signatures != null) {
                        for (int i = 0; i < this.signatures.size(); i++) {
                            this.signatureMd5s.add(Md5Util.md5((String) this.signatures.get(i)));
                        }
                    }
                }
                // Copies are handed out, so later changes to the bundle's lists do not reach the
                // held lists.
                ArrayList localObject2 = new ArrayList(this.signatureMd5s);
                JsViewCore.putAppConfigBundle(paramBundle, this.appName, (ArrayList) localObject1, (ArrayList) localObject2, this.appBundle);
            }
        }

        /**
         * The list and bundle are stored as given, not copied.
         */
        void setSignatures(ArrayList<String> paramArrayList, Bundle paramBundle) {
            synchronized (this.lock) {
                this.signatures = paramArrayList;
                this.appBundle = paramBundle;
            }
            flushPendingRunnables();
        }

        String getFirstSignature() {
            synchronized (this.lock) {
                if ((this.signatures != null) && (this.signatures.size() > 0)) {
                    return (String) this.signatures.get(0);
                }
                return null;
            }
        }

        /**
         * A null runnable is not queued, but a flush is still attempted when signatures exist.
         */
        void addPendingRunnable(Runnable runnable) {
            boolean bool;
            synchronized (this.lock) {
                if (runnable != null) {
                    this.pendingTasks.add(runnable);
                }
                // Only signatures are checked here; flushPendingRunnables also requires the app
                // name.
                bool = this.signatures != null;
            }
            if (bool) {
                flushPendingRunnables();
            }
        }
    }

    /**
     * IDLE before any load, PREPARING while a reset rebuilds, JSLOOP_EXITED once the old loop is
     * gone, RUNNING after the continuation starts the loop, and CLOSED from closeAndRecycle
     * onward.
     */
    private enum CoreStatus {
        STATUS_IDLE,
        STATUS_PREPARING,
        STATUS_JSLOOP_EXITED,
        STATUS_RUNNING,
        STATUS_CLOSED;

        private CoreStatus() {
        }
    }

    /**
     * Keeps the page's timer and a flag that says timers are held; the flag outlives the timer, so
     * a timer set later follows it.
     */
    private class JsTimerHolder {
        boolean timerActive = false;
        JsTimers timer = null;
        Object lock = new Object();

        public JsTimerHolder() {
        }

        /**
         * A null timer is ignored and keeps the current one.
         */
        public void setTimer(JsTimers timer) {
            if (timer == null) {
                return;
            }
            synchronized (this.lock) {
                this.timer = timer;
                if (this.timerActive) {
                    timer.pause();
                }
            }
        }

        /**
         * Called for each new context. The old timer is dropped; its paused state stays for the
         * next timer, so a page loaded while paused or warming up starts paused.
         */
        public void clearTimer() {
            synchronized (this.lock) {
                this.timer = null;
            }
        }

        /**
         * Resumes the held timer and clears the flag; it is called on activity resume and by
         * warmLoad.
         */
        public void pauseTimer() {
            synchronized (this.lock) {
                if (this.timer != null) {
                    this.timer.resume();
                }
                this.timerActive = false;
            }
        }

        /**
         * Pauses the held timer and sets the flag, so a timer set later starts paused; it is
         * called on activity pause and by warmUp.
         */
        public void resumeTimer() {
            synchronized (this.lock) {
                if (this.timer != null) {
                    this.timer.pause();
                }
                this.timerActive = true;
            }
        }
    }
}
