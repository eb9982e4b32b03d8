/*
 * Hosts a mini-app view inside an Activity by passing the Activity's lifecycle, intents and key
 * events to a JSViewParent found in an inflated layout. Bridges, the exception reporter, the
 * controller, the observer and the runtime bridge set before onCreate are kept in fields, and
 * onCreate applies them once the JSViewParent exists. After that, most of these setters go
 * straight to the JSViewParent. onCreate must run first: it starts network monitoring, binds
 * DataService, builds the layout and posts the first load. onDestroy undoes the monitoring, the
 * binding and the core-progress listener. Later loads come from onNewIntent, loadIntent, loadUrl
 * and loadParams, which share mIntent, mDebugPort and the startup renderer built on first use.
 */
package com.pelravo.js_view_app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import app.dispatch.PluginManager;

import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.bridge.JSViewBridgeCreator;
import com.pelravo.js_view_app.services.DataService;
import com.pelravo.js_view_app.util.DebugDevOption;
import com.pelravo.js_view_app.util.NetworkHelper;
import com.pelravo.js_view_app.view.DefaultCoreLoadProgress;
import com.pelravo.js_view_app.view.DefaultStartupRenderer;
import com.pelravo.js_view_app.view.JSViewItem;
import com.pelravo.js_view_app.view.JSViewParent;
import com.pelravo.js_view_app.view.OnJSViewRuntimeException;
import com.solvetra.jsview.core.internal.CoreNetHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainPageProxy {
    private static final String  TAG = "MainPageProxy";

    /**
     * Used as given if set before onCreate; otherwise onCreate creates a DefaultJsViewController
     * bound to mJSViewParent.
     */
    JSViewController mJSViewController;

    JSViewParent mJSViewParent;
    DefaultStartupRenderer mDefaultStartupRenderer;

    /**
     * The last intent accepted by the parser's sniff; loadUrl() passes it to mJSViewParent, and
     * loadParams sets it to null.
     */
    Intent mIntent;
    MiniAppParams mLastParams;
    /**
     * Recomputed by each parseIntent call; it decides whether the test-tips view shows and whether
     * keys go to DebugDevOption.
     */
    private boolean      mDebugMode           = false;
    private JsviewStateNotify mJsviewStateNotify   = null;
    /**
     * Starting debug port; a DEVPORT int extra or setDebugPort overrides it, and every load pushes
     * it to JSViewCoreManager.
     */
    private int                   mDebugPort           = 9326;
    /**
     * Read only when a startup renderer would be created on load.
     */
    private boolean               mEnableStartUpRender = true;
    /**
     * Read only in onCreate, when the core-loading progress view would be created.
     */
    private boolean               mEnableCoreUpdateRender = true;
    /**
     * Creators queued before onCreate finds mJSViewParent; onCreate attaches every one.
     */
    private List<JSViewBridgeCreator> mJSBridgesCreators;
    /**
     * Named bridges queued before onCreate; a repeated name keeps only the last object.
     */
    private Map<String,Object> mJSBridges;
    private DefaultCoreLoadProgress mDefaultCoreLoadProgress;
    /**
     * Holds a reporter only until onCreate hands it to mJSViewParent, which then sets this field
     * to null.
     */
    private OnJSViewRuntimeException mOnJSViewRuntimeException;
    private RuntimeBridgeCustom mRuntimeBridgeCustom;
    private MiniAppObserver mMiniAppObserver;
    final Activity mActivity;

    /**
     * Main-looper handler: the first load runs through it as a later main-thread message, and it
     * times the hiding of the back button.
     */
    private final Handler              mHandler                      = new Handler(Looper.getMainLooper());
    NetworkHelper     mNetworkHelper;

    private final ServiceConnection mServiceConnection =
            new DataServiceConnection();
    /**
     * Internal listeners, built once per proxy and registered on mJSViewParent in onCreate after
     * the caller's observer.
     */
    private final MiniAppObserver mInnerMiniAppObserver = new InnerMiniAppObserver(this);
    private final MiniAppLifecycleCallback mInnerMiniAppLifecycleCallback = new InnerLifecycleCallback(this);
    private final JSViewParent.OnMiniAppBeforeFinish mOnMiniAppBeforeFinish = new BeforeFinishListener(this);

    public MainPageProxy(Activity activity) {
        mActivity = activity;
    }

    @Deprecated
    public void onCreate(Bundle savedInstanceState, ViewGroup target) {
        // Uses the Activity's own launch intent.
        onCreate(savedInstanceState, target, mActivity.getIntent());
    }

    @Deprecated
    public void onCreate(Bundle savedInstanceState, ViewGroup target, JsviewStateNotify stateNotify) {
        mJsviewStateNotify = stateNotify;
        onCreate(savedInstanceState, target);
    }

    /**
     * A null target makes onCreate replace the whole content view of the Activity with the layout.
     */
    public void onCreate(Bundle savedInstanceState) {
        onCreate(savedInstanceState, (ViewGroup) null);
    }

    @Deprecated
    public void onCreate(Bundle savedInstanceState, JsviewStateNotify stateNotify) {
        mJsviewStateNotify = stateNotify;
        onCreate(savedInstanceState);
    }

    /**
     * Order matters here: the layout must be in place before any findViewById lookup.
     * mJSViewParent must also have its bridges, plugin manager, controller and observers before
     * handleOnCreate posts the first load. A non-null target gets the layout inflated and added to
     * fill it, instead of becoming the content view.
     */
    public void onCreate(Bundle savedInstanceState, ViewGroup target, Intent intent) {
        CoreNetHelper.init(mActivity);
        mNetworkHelper = NetworkHelper.getInstance();
        mNetworkHelper.start(mActivity.getApplicationContext());
        Intent serviceIntent = new Intent(mActivity, DataService.class);
        // Sends this process id to DataService in the bind intent.
        serviceIntent.putExtra("pid", Process.myPid());
        mActivity.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        if (target == null) {
            mActivity.setContentView(R.layout.jsv_activity_main_page);
        } else {
            View childView = LayoutInflater.from(mActivity).inflate(R.layout.jsv_activity_main_page, null);
            target.addView(childView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        preventScreenBlink();
        // Any listener from an earlier onCreate is unregistered first, so repeated onCreate calls
        // leave at most one registered.
        if (mDefaultCoreLoadProgress != null) {
            JSViewCoreManager.getInstance().unregisterCoreLoadingStateListener(mDefaultCoreLoadProgress);
        }
        FrameLayout coreDownLoad = (FrameLayout) mActivity.findViewById(R.id.coreDownLoad);
        if (mEnableCoreUpdateRender) {
            mDefaultCoreLoadProgress = new DefaultCoreLoadProgress(coreDownLoad);
            JSViewCoreManager.getInstance().registerCoreLoadingStateListener(mDefaultCoreLoadProgress);
        }

        mJSViewParent = mActivity.findViewById(R.id.jsViewParent);
        mJSViewParent.setOnMiniAppBeforeFinish(mOnMiniAppBeforeFinish);
        if (mJSBridges != null) {
            for (Map.Entry<String, Object> entry : mJSBridges.entrySet()) {
                mJSViewParent.addJavascriptInterface(entry.getValue(), entry.getKey());
            }
        }
        if (mJSBridgesCreators != null) {
            for (JSViewBridgeCreator creator : mJSBridgesCreators) {
                mJSViewParent.addJavascriptInterface(creator);
            }
        }
        PluginManager pluginManager = new PluginManager(mActivity.getApplicationContext(), mActivity, coreDownLoad);
        mJSViewParent.setPluginManager(pluginManager);
        mJSViewParent.setOnJSViewRuntimeException(mOnJSViewRuntimeException);
        // Cleared after handoff; later reporters go straight to mJSViewParent through
        // setJSViewExceptionReporter.
        mOnJSViewRuntimeException = null;

        mJSViewParent.setJsviewStateNotify(mJsviewStateNotify);
        mJSViewParent.setRuntimeBridgeCustom(mRuntimeBridgeCustom);
        if (mJSViewController == null) {
            mJSViewController = new DefaultJsViewController(mJSViewParent);
        }
        mJSViewParent.setJsViewController(mJSViewController);
        mJSViewParent.registerMiniAppObserver(mMiniAppObserver);
        mJSViewParent.registerMiniAppObserver(mInnerMiniAppObserver);
        mJSViewParent.registerMiniAppLifecycleCallback(mInnerMiniAppLifecycleCallback);

        // Runs after all setup, so the posted load task sees a fully configured mJSViewParent.
        handleOnCreate(intent);

        // parseIntent inside handleOnCreate has just set mDebugMode from the incoming intent, so
        // the tips view and DebugDevOption follow that intent.
        if (mDebugMode) {
            DebugDevOption.setJSViewParent(mJSViewParent);
            mActivity.findViewById(R.id.jsvTestTips).setVisibility(View.VISIBLE);
        } else {
            mActivity.findViewById(R.id.jsvTestTips).setVisibility(View.GONE);
            DebugDevOption.setJSViewParent(null);
        }
    }

    private void handleOnCreate(Intent intent) {
        parseIntent(intent);
        if (!JSViewApp.getInstance().getMiniAppParamsParser().sniff(Uri.parse("intent://"), intent)) {
            Log.i(TAG,"do nothing onCreate");
            return;
        }
        mIntent = intent;
        mHandler.post(new OnCreateLoadTask(this));
    }

    /**
     * A null intent leaves the debug mode and port unchanged. Example: DEBUG="1" with DEVPORT=9400
     * gives debug mode on and port 9400. DEBUG="true" turns debug mode off. Without DEVPORT the
     * port keeps its last value, 9326 at first.
     */
    private void parseIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.hasExtra("DEBUG") && "1".equals(intent.getStringExtra("DEBUG"))) {
            Log.d(TAG, "DEBUG:" + intent.getStringExtra("DEBUG"));
            mDebugMode = true;
        } else {
            mDebugMode = false;
        }
        if (intent.hasExtra("DEVPORT")) {
            mDebugPort = intent.getIntExtra("DEVPORT", mDebugPort);
        }
    }

    /**
     * Adds a zero-size SurfaceView to the noblinkResId container; the view is not used again here.
     */
    private void preventScreenBlink() {
        SurfaceView sv = new SurfaceView(mActivity);
        FrameLayout layout = (FrameLayout) mActivity.findViewById(R.id.noblinkResId);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
        layout.addView(sv, lp);
    }

    /**
     * Unlike handleOnCreate, this loads at once on the calling thread. A MINIAPPURL extra is first
     * copied over URL so that the parser sees it. The debug view state is only updated when the
     * intent is accepted, though parseIntent has already changed mDebugMode.
     */
    public void onNewIntent(Intent intent) {
        parseIntent(intent);
        if (intent.hasExtra("MINIAPPURL")) {
            intent.putExtra("URL", intent.getStringExtra("MINIAPPURL"));
        }
        if (!JSViewApp.getInstance().getMiniAppParamsParser().sniff(Uri.parse("intent://"), intent)) {
            Log.w(TAG,"url is empty!");
            return;
        }
        this.mIntent = intent;

        loadUrl();
        if (mDebugMode) {
            DebugDevOption.setJSViewParent(mJSViewParent);
            mActivity.findViewById(R.id.jsvTestTips).setVisibility(View.VISIBLE);
        } else {

            mActivity.findViewById(R.id.jsvTestTips).setVisibility(View.GONE);
            DebugDevOption.setJSViewParent(null);
        }
    }

    /**
     * Before onCreate has found mJSViewParent, the bridge is queued by name and a repeated name
     * replaces the earlier object; after that it is added directly.
     */
    public synchronized void addJavascriptInterface(Object jsInterface, String name) {
        if (mJSViewParent == null) {
            if (mJSBridges == null) {
                mJSBridges = new ArrayMap<>();
            }
            mJSBridges.put(name, jsInterface);
        } else {
            mJSViewParent.addJavascriptInterface(jsInterface, name);
        }
    }

    /**
     * Before onCreate, creators queue in call order, duplicates included.
     */
    public synchronized void addJavascriptInterface(JSViewBridgeCreator creator) {
        if (mJSViewParent == null) {
            if (mJSBridgesCreators == null) {
                mJSBridgesCreators = new ArrayList<>();
            }
            mJSBridgesCreators.add(creator);
        } else {
            mJSViewParent.addJavascriptInterface(creator);
        }
    }

    /**
     * Wraps the url in the URL extra of a fresh intent and sends it through loadIntent, so the
     * parser still decides whether it loads; an empty url is only logged here.
     */
    public void loadUrl(String url) {
        if (TextUtils.isEmpty(url)){
            Log.w(TAG,"url is empty!");
        }
        Intent intent = new Intent();
        intent.putExtra("URL", url);
        loadIntent(intent);
    }

    /**
     * Needs mJSViewParent from onCreate and an accepted intent in mIntent. While enabled, the
     * startup renderer is created on the first load and registered as both observer and lifecycle
     * callback; later loads reuse it. Existing JS views are not cleared first.
     */
    public final void loadUrl() {
        JSViewCoreManager.getInstance().setDebugPort(mDebugPort);
        if (mDefaultStartupRenderer == null && mEnableStartUpRender) {
            mDefaultStartupRenderer = new DefaultStartupRenderer((ViewGroup) mActivity.findViewById(R.id.startupContain),
                    mJSViewParent);
            mJSViewParent.registerMiniAppObserver(mDefaultStartupRenderer);
            mJSViewParent.registerMiniAppLifecycleCallback(mDefaultStartupRenderer);
        }

        mJSViewParent.loadUrl("intent://", mIntent);
    }

    /**
     * Debug mode and port are updated even when the parser rejects the intent; only an accepted
     * intent replaces mIntent and loads.
     */
    public void loadIntent(Intent intent) {
        parseIntent(intent);
        if (!JSViewApp.getInstance().getMiniAppParamsParser().sniff(Uri.parse("intent://"), intent)) {
            Log.w(TAG,"url is empty!");
            return;
        }
        this.mIntent = intent;
        mLastParams = null;
        loadUrl();
    }

    /**
     * mIntent is cleared, so the intent path no longer holds the last request.
     */
    public void loadParams(MiniAppParams params) {
        mIntent = null;
        loadUrl(params);
    }

    /**
     * Clears the JS views in mJSViewParent before loading, then sets up the startup renderer the
     * same way as loadUrl().
     */
    private void loadUrl(MiniAppParams params) {
        mJSViewParent.clearJSView();
        JSViewCoreManager.getInstance().setDebugPort(mDebugPort);
        if (mDefaultStartupRenderer == null && mEnableStartUpRender) {
            mDefaultStartupRenderer = new DefaultStartupRenderer((ViewGroup) mActivity.findViewById(R.id.startupContain),
                    mJSViewParent);
            mJSViewParent.registerMiniAppObserver(mDefaultStartupRenderer);
            mJSViewParent.registerMiniAppLifecycleCallback(mDefaultStartupRenderer);
        }

        mJSViewParent.loadParams(params);
    }

    public void clearJSView() {
        if (mJSViewParent == null) {
            return;
        }
        mJSViewParent.clearJSView();
    }

    public void onStart() {

    }

    public void onPause() {
        if (mDefaultStartupRenderer != null) {
            mDefaultStartupRenderer.pause();
        }
    }

    public void onResume() {
        if (mDefaultStartupRenderer != null) {
            mDefaultStartupRenderer.resume();
        }
        // Network monitoring is re-enabled on every resume, even with no startup renderer.
        CoreNetHelper.enableNetworkMonitoring();
    }

    public void onStop() {

    }

    /**
     * Stops the NetworkHelper started in onCreate, then unbinds DataService. The progress listener
     * is unregistered only if unbindService did not throw, because both steps share one try block.
     */
    public void onDestroy() {
        mNetworkHelper.stop(mActivity.getApplicationContext());
        try {
            mActivity.unbindService(mServiceConnection);
            if (mDefaultCoreLoadProgress != null) {
                JSViewCoreManager.getInstance().unregisterCoreLoadingStateListener(mDefaultCoreLoadProgress);
                mDefaultCoreLoadProgress = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the key is consumed. While the startup screen shows, BACK or ESC is
     * consumed except when goBack returns false. The first release shows the back button for 3000
     * ms. A release while it shows calls goBack, hides the startup screen and returns goBack's
     * result.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d(TAG, "dispatchKeyEvent:" + event);
        if (mDefaultStartupRenderer != null && mDefaultStartupRenderer.isShowing() == true) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    RelativeLayout backBtn = (RelativeLayout) mActivity.findViewById(R.id.back);
                    if (backBtn != null) {
                        if (backBtn.getVisibility() == View.VISIBLE) {
                            boolean res = mJSViewParent.goBack();
                            if (mDefaultStartupRenderer != null) {
                                mDefaultStartupRenderer.hideStartup();
                            }
                            return res;
                        } else {
                            backBtn.setVisibility(View.VISIBLE);
                            // A second release within these 3000 ms finds the button visible and
                            // goes back.
                            mHandler.postDelayed(() -> backBtn.setVisibility(View.GONE), 3000);
                        }
                    }
                }
                return true;
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mJSViewParent.getTopJSView() != null){
            JSViewItem jsViewItem = mJSViewParent.getTopJSView();
            Log.d(TAG, "miniapp state:" + (jsViewItem.getMiniApp() != null ? jsViewItem.getMiniApp().getState() : "none"));
            // Example: STATE_IDLE (0) or STATE_LOADING (1) swallows BACK. STATE_LOADED (2) falls
            // through to return false, so the Activity handles it. STATE_FAIL (3) calls
            // onBackPressed on ACTION_UP.
            if (jsViewItem.getMiniApp() != null &&
                    jsViewItem.getMiniApp().getState() != MiniApp.STATE_LOADED &&
                    jsViewItem.getMiniApp().getState() != MiniApp.STATE_FAIL) {
                return true;
            } else if (jsViewItem.getMiniApp() != null && jsViewItem.getMiniApp().getState() == MiniApp.STATE_FAIL) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    mActivity.onBackPressed();
                }
                return true;
            }
        }
        // Debug key handling only sees keys not consumed above.
        if (mDebugMode) {
            DebugDevOption.onKeyEvent(event, mActivity);
        }
        return false;
    }

    public ViewGroup getRootView() {
        return (ViewGroup) mActivity.findViewById(R.id.rootView);
    }

    /**
     * Stored for a later onCreate and applied now if the parent exists.
     */
    public void setJSViewController(JSViewController jsViewController) {
        mJSViewController = jsViewController;
        if (mJSViewParent != null) {
            mJSViewParent.setJsViewController(jsViewController);
        }
    }

    public @Nullable JSViewParent getJSViewParent() {
        return mJSViewParent;
    }

    public void setDebugPort(int port) {
        mDebugPort = port;
    }

    /**
     * Drops any existing startup renderer whichever way the flag changes; if still enabled, the
     * next load creates a fresh one.
     */
    public void setEnableStartUpRender(boolean enableStartUprender) {
        mEnableStartUpRender = enableStartUprender;
        if (mDefaultStartupRenderer != null) {
            mJSViewParent.unregisterMiniAppObserver(mDefaultStartupRenderer);
            mJSViewParent.unregisterMiniAppLifecycleCallback(mDefaultStartupRenderer);
            mDefaultStartupRenderer = null;
        }
    }

    /**
     * The flag takes effect at the next onCreate, but an existing progress listener is
     * unregistered at once.
     */
    public void setEnableCoreUpdateRender(boolean enableCoreUpdaterender) {
        mEnableCoreUpdateRender = enableCoreUpdaterender;
        if (mDefaultCoreLoadProgress != null) {
            JSViewCoreManager.getInstance().unregisterCoreLoadingStateListener(mDefaultCoreLoadProgress);
            mDefaultCoreLoadProgress = null;
        }
    }

    public void setJSViewExceptionReporter(OnJSViewRuntimeException reporter) {
        if (mJSViewParent != null) {
            mJSViewParent.setOnJSViewRuntimeException(reporter);
        } else {
            mOnJSViewRuntimeException = reporter;
        }
    }

    /**
     * Only stored; it reaches mJSViewParent in the next onCreate.
     */
    @Deprecated
    public void setRuntimeBridgeCustom(RuntimeBridgeCustom runtimeBridgeCustom) {
        mRuntimeBridgeCustom = runtimeBridgeCustom;
    }

    /**
     * With mJSViewParent present, the old observer (if any) is unregistered and the new one
     * registered; before onCreate it is only stored.
     */
    public void setMiniAppObserver(MiniAppObserver observer) {
        if (mMiniAppObserver != null && mJSViewParent != null) {
            mJSViewParent.unregisterMiniAppObserver(mMiniAppObserver);
            mJSViewParent.registerMiniAppObserver(observer);
        } else if (mJSViewParent != null) {
            mJSViewParent.registerMiniAppObserver(observer);
        }
        mMiniAppObserver = observer;
    }

    /**
     * Reloads the topmost mini-app from its own params through loadUrl(MiniAppParams), which
     * clears the JS views first; mIntent is left unchanged.
     */
    public void reload() {
        JSViewItem topJSViewItem = mJSViewParent.getTopJSView();
        if (topJSViewItem != null) {
            MiniAppParams miniAppParams = topJSViewItem.getMiniApp().getParams();
            loadUrl(miniAppParams);
        }
    }
}
