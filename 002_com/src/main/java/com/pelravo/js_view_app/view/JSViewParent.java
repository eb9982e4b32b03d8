package com.pelravo.js_view_app.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.dispatch.PluginHost;
import app.dispatch.PluginManager;

import com.pelravo.js_view_app.JSViewApp;
import com.pelravo.js_view_app.JSViewController;
import com.pelravo.js_view_app.JsviewStateNotify;
import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.MiniAppLifecycleCallback;
import com.pelravo.js_view_app.MiniAppObserver;
import com.pelravo.js_view_app.RuntimeBridgeCustom;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.bridge.JSViewBridgeCreator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the stack of mini apps (JSViewItems), the bridges every app gets, and the observers told
 * how each load goes.
 */
public class JSViewParent extends FrameLayout {
    private final List<JSViewItem> mItems = new ArrayList<>();
    private final List<MiniAppObserver> mObservers = new CopyOnWriteArrayList<>();
    private final List<MiniAppLifecycleCallback> mLifecycleCallbacks = new CopyOnWriteArrayList<>();
    private final Map<String, Object> mBridges = new ArrayMap<>();
    private final List<JSViewBridgeCreator> mBridgeCreators = new ArrayList<>();
    private OnMiniAppBeforeFinish mOnMiniAppBeforeFinish;
    private PluginManager mPluginManager;
    private OnJSViewRuntimeException mOnJSViewRuntimeException;
    private JsviewStateNotify mJsviewStateNotify;
    private RuntimeBridgeCustom mRuntimeBridgeCustom;
    private JSViewController mJsViewController;

    public JSViewParent(Context context) {
        super(context);
    }

    public JSViewParent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Told before the last mini app goes away on Back.
     */
    public interface OnMiniAppBeforeFinish {
        void onMiniAppBeforeFinish(MiniApp app);
    }

    public void addJavascriptInterface(Object jsInterface, String name) {
        mBridges.put(name, jsInterface);
        for (JSViewItem item : mItems) {
            item.getMiniApp().addJavascriptInterface(jsInterface, name);
        }
    }

    public void addJavascriptInterface(JSViewBridgeCreator creator) {
        mBridgeCreators.add(creator);
    }

    public void setOnMiniAppBeforeFinish(OnMiniAppBeforeFinish listener) {
        mOnMiniAppBeforeFinish = listener;
    }

    public void setPluginManager(PluginManager pluginManager) {
        mPluginManager = pluginManager;
    }

    public void setOnJSViewRuntimeException(OnJSViewRuntimeException reporter) {
        mOnJSViewRuntimeException = reporter;
    }

    public void setJsviewStateNotify(JsviewStateNotify notify) {
        mJsviewStateNotify = notify;
    }

    public void setRuntimeBridgeCustom(RuntimeBridgeCustom custom) {
        mRuntimeBridgeCustom = custom;
    }

    public void setJsViewController(JSViewController controller) {
        mJsViewController = controller;
    }

    public void registerMiniAppObserver(MiniAppObserver observer) {
        if (observer != null && !mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void unregisterMiniAppObserver(MiniAppObserver observer) {
        mObservers.remove(observer);
    }

    public void registerMiniAppLifecycleCallback(MiniAppLifecycleCallback callback) {
        if (callback != null && !mLifecycleCallbacks.contains(callback)) {
            mLifecycleCallbacks.add(callback);
        }
    }

    public void unregisterMiniAppLifecycleCallback(MiniAppLifecycleCallback callback) {
        mLifecycleCallbacks.remove(callback);
    }

    public void loadUrl(String url, Intent intent) {
        loadParams(JSViewApp.getInstance().getMiniAppParamsParser().parse(Uri.parse(url), intent));
    }

    public void loadParams(MiniAppParams params) {
        MiniApp app = new MiniApp();
        app.setParams(params);
        attachMiniApp(this, params, app);
    }

    /**
     * Puts the app on top with the parent's bridges and starts its load.
     */
    public static void attachMiniApp(JSViewParent parent, MiniAppParams params, MiniApp app) {
        for (Map.Entry<String, Object> entry : parent.mBridges.entrySet()) {
            app.addJavascriptInterface(entry.getValue(), entry.getKey());
        }
        for (JSViewBridgeCreator creator : parent.mBridgeCreators) {
            app.addJavascriptInterface(creator);
        }
        if (parent.mPluginManager != null) {
            app.addJavascriptInterface(new PluginHost(parent.mPluginManager, app), PluginHost.BRIDGE_NAME);
        }
        JSViewItem item = new JSViewItem(parent, app);
        parent.mItems.add(item);
        app.setState(MiniApp.STATE_LOADING);
        for (MiniAppObserver observer : parent.mObservers) {
            observer.onMiniAppStartLoad(app);
        }
        item.load();
    }

    void onLoadProgress(MiniApp app, int progress) {
        for (MiniAppObserver observer : mObservers) {
            observer.onMiniAppLoadProgress(app, progress);
        }
    }

    void onLoadSuccess(MiniApp app) {
        app.setState(MiniApp.STATE_LOADED);
        app.setShowTime(System.currentTimeMillis());
        for (MiniAppObserver observer : mObservers) {
            observer.onMiniAppLoadSuccess(app);
        }
    }

    void onLoadFail(MiniApp app, int code) {
        app.setState(MiniApp.STATE_FAIL);
        for (MiniAppObserver observer : mObservers) {
            observer.onMiniAppLoadFail(app, code);
        }
    }

    void onRuntimeException(MiniApp app, Bundle exception) {
        if (mOnJSViewRuntimeException != null) {
            mOnJSViewRuntimeException.onJSViewRuntimeException(app, exception);
        }
    }

    public void clearJSView() {
        for (JSViewItem item : mItems) {
            item.release();
        }
        mItems.clear();
    }

    /**
     * Closes the top mini app when another lies below it. The last one stays; the before-finish
     * listener is told instead and false is returned.
     */
    public boolean goBack() {
        JSViewItem top = getTopJSView();
        if (top == null) {
            return false;
        }
        if (mItems.size() > 1) {
            mItems.remove(top);
            top.release();
            return true;
        }
        if (mOnMiniAppBeforeFinish != null) {
            mOnMiniAppBeforeFinish.onMiniAppBeforeFinish(top.getMiniApp());
        }
        return false;
    }

    public JSViewItem getTopJSView() {
        return mItems.isEmpty() ? null : mItems.get(mItems.size() - 1);
    }
}
