/*
 * Wraps one mini-app: its info, launch params, load state, show time, finish and reload callbacks,
 * and a JsView that may arrive after the wrapper exists. Until setJsView supplies the view, named
 * bridges, bridge creators and two pending view callbacks wait in fields, and setJsView drains
 * them. The methods that queue or drain are synchronized on the instance. Events and JS calls sent
 * through the PluginBaseInterface methods go to the app's own JsView, so that view must be set
 * first.
 */
package com.pelravo.js_view_app;

import android.util.ArrayMap;
import android.util.Log;

import com.solvetra.jsview.EventPack;
import com.solvetra.jsview.JsView;
import com.solvetra.pluginbase.PluginBaseInterface;
import com.pelravo.js_view_app.bean.MiniAppInfo;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.bridge.JSViewBridgeCreator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小程序包装类. As a PluginBaseInterface it sends to its own JS.
 */
public class MiniApp implements PluginBaseInterface {
    private static final String TAG = "MiniApp";

    /**
     * 初始态
     */
    public static final int STATE_IDLE = 0;

    /**
     * 加载中
     */
    public static final int STATE_LOADING = 1;

    /**
     * 小程序加载成功
     */
    public static final int STATE_LOADED = 2;

    /**
     * 小程序业务发起非正常退出
     */
    public static final int STATE_FAIL = 3;

    private MiniAppInfo  mAppInfo;
    private MiniAppParams mParams;
    private JsView       mJsView;
    /**
     * Holds one callback; a second call before setJsView replaces the first.
     */
    private GetJsViewCallback mGetJsViewAsync;
    /**
     * Named bridges waiting for the JsView; a repeated name keeps only the last object.
     */
    private Map<String,Object>     mJSBridgeCache;
    private List<JSViewBridgeCreator> mJSBridgesCreators;
    /**
     * Changed only through setState; starts at STATE_IDLE (0), and MainPageProxy.dispatchKeyEvent
     * reads it to decide on BACK.
     */
    private int                       mState      = STATE_IDLE;
    /**
     * Holds one pending load callback; a second aheadLoadUrl call before setJsView replaces the
     * first.
     */
    private GetJsViewCallback mAheadLoadUrl;
    private long mShowTime;

    private FinishAble mFinishAble;
    private ReloadAble mReloadAble;

    public void setParams(MiniAppParams params) {
        this.mParams = params;
    }
    /**
     * Once non-null info is set, later calls are ignored.
     */
    public void setAppInfo(MiniAppInfo appInfo) {
        if (mAppInfo != null) {
            return;
        }
        mAppInfo = appInfo;
    }

    /**
     * 设置结束回调
     */
    public void setFinishAble(FinishAble finishAble) {
        mFinishAble = finishAble;
    }
    /**
     * 设置重启动回调
     */
    public void setReloadAble(ReloadAble reloadAble) {
        mReloadAble = reloadAble;
    }


    /**
     * 接口：结束回调
     */
    public  interface FinishAble {
        /**
         * 做用户希望的一切：退出、移除收藏、删除后台、、、、
         */
        void finish(MiniApp app, boolean isApply);
    }
    /**
     * 接口：重启动回调
     */
    public  interface ReloadAble {
        /**
         * 做用户希望的一切：重启、重新下载应用、重新更新数据、、、、
         */
        void reload(MiniApp app);
    }

    public MiniAppInfo getAppInfo() {
        return mAppInfo;
    }

    public MiniAppParams getParams() {
        return mParams;
    }
    public FinishAble getFinishAble() {return mFinishAble;}
    /**
     * Does nothing when no FinishAble is set; isApply is passed through unchanged.
     */
    public void finish(boolean isApply) {
        if(mFinishAble != null) {
            mFinishAble.finish(this, isApply);
        }
    }
    public ReloadAble getReloadAble() {return mReloadAble;}
    public void reload() {
        if(mReloadAble != null) {
            mReloadAble.reload(this);
        }
    }


    /**
     * Each pending callback fires once and is then cleared. Queued named bridges are attached and
     * dropped. Creators are kept, so onAppRelease can destroy the bridges each one built for this
     * app. The bridges are attached before a pending load starts the page.
     */
    public synchronized void setJsView(JsView view) {
        mJsView = view;
        if (mGetJsViewAsync != null) {
            mGetJsViewAsync.onJsViewGot(mJsView);
            mGetJsViewAsync = null;
        }
        if (mJSBridgeCache != null) {
            for (Map.Entry<String, Object> entry : mJSBridgeCache.entrySet()) {
                mJsView.addJavascriptInterface(entry.getValue(), entry.getKey());
            }
            mJSBridgeCache = null;
        }
        if (mJSBridgesCreators != null) {
            for (JSViewBridgeCreator creator : mJSBridgesCreators) {
                // Every setJsView call asks each creator for a new bridge for this app.
                mJsView.addJavascriptInterface(creator.createBridge(this), creator.bridgeName());
            }
        }
        if (this.mAheadLoadUrl != null) {
            this.mAheadLoadUrl.onJsViewGot(mJsView);
            mAheadLoadUrl = null;
        }
    }

    public synchronized JsView getJsView() {
        return mJsView;
    }

    /**
     * With no view yet, the bridge waits in mJSBridgeCache for setJsView.
     */
    public synchronized void addJavascriptInterface(Object jsInterface, String name) {
        if (getJsView() == null) {
            if (mJSBridgeCache == null) {
                mJSBridgeCache = new ArrayMap<>();
            }
            mJSBridgeCache.put(name, jsInterface);
        } else {
            getJsView().addJavascriptInterface(jsInterface, name);
        }
    }


    public synchronized void addJavascriptInterface(JSViewBridgeCreator creator) {
        if (getJsView() == null) {
            if (mJSBridgesCreators == null) {
                mJSBridgesCreators = new ArrayList<>();
            }
            mJSBridgesCreators.add(creator);
        }
    }

    /**
     * Destroys creator bridges only when a view exists, since setJsView is where they were built.
     */
    public void onAppRelease() {
        if (getJsView() != null  && mJSBridgesCreators != null) {
            for (JSViewBridgeCreator creator : mJSBridgesCreators) {
                creator.destroyBridge(this);
            }
        }
    }

    public void setShowTime(long time) {
        mShowTime = time;
    }

    public long getShowTime() {
        return mShowTime;
    }

    public void setState(int state) {
        mState = state;
    }

    public int getState() {
        return mState;
    }


    public synchronized void aheadLoadUrl(GetJsViewCallback callback) {
        if (getJsView() == null) {
            mAheadLoadUrl = callback;
        } else {
            // Once a view exists, the callback is dropped and only a warning is logged.
            Log.w(TAG, "JsView.loadUrl is called.");
        }
    }

    public synchronized void getJsViewAsync(GetJsViewCallback callback) {
        if (getJsView() == null) {
            mGetJsViewAsync = callback;
        } else {
            // Runs at once on the calling thread, while holding this instance's lock.
            callback.onJsViewGot(getJsView());
        }
    }

    /** An event to the app's JS, as JsView emits events; data is a JSON object. */
    @Override
    public void emitEvent(String eventName, String data) {
        try {
            // Invalid JSON is logged and the event is not sent.
            getJsView().getProxy().emitEvent(eventName, new EventPack(new JSONObject(data)));
        } catch (JSONException e) {
            Log.e(TAG, "emitEvent " + eventName, e);
        }
    }

    /** Calls the app's JS function with data (JSON) as its argument. */
    @Override
    public void evaluateJsFunction(String function, String data) {
        // Example: function "onData" with data {"a":1} becomes onData({"a":1}); data goes in
        // unchanged.
        getJsView().getProxy().evaluateJavascript(function + "(" + data + ")");
    }

    public interface GetJsViewCallback {
        void onJsViewGot(JsView jsView);
    }
}
