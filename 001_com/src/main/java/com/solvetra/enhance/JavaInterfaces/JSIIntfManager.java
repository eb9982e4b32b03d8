/*
 * Gives JavaScript synchronous calls into Java APIs. The two call methods pass the API name and
 * arguments to whichever manager was set through the setters. Each returns a two-element array:
 * the status JSON string, then the result. A JsInvoker wraps this object so converted callback
 * arguments can call back into JavaScript. onPlatformCreate replaces the invoker, and
 * onPlatformDestroy releases it. nativeTakeConfirmedApis hands the generated API binding code to a
 * JavaScript callback once the method list is confirmed.
 */
package com.solvetra.enhance.JavaInterfaces;

import android.os.SystemClock;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.enhance.JSIEnhanceContext;
import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsview.core.CalledByReflect;
import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;

import org.json.JSONObject;

public class JSIIntfManager extends JSIExtraAdvance {
    @CalledByReflect
    public static boolean DeclareInMain() {
        return true;
    }

    private JavaApiManager apiManager;
    private DynamicApiManager dynamicApiManager;
    private JSIEnhanceContext enhanceContext;
    /**
     * Null until onPlatformCreate runs. It is passed into every invocation so that function
     * arguments wrapped during conversion keep a route back to JavaScript.
     */
    JsInvoker invoker;

    /**
     * Callbacks hold the invoker rather than the manager, so release cuts every holder off at once
     * without finding them.
     */
    public static class JsInvoker {
        JSIIntfManager owner = null;

        public JsInvoker(JSIIntfManager owner) {
            this.owner = owner;
        }

        public void release() {
            owner = null;
        }

        /**
         * Once released, a call is dropped after logging an error, and no JavaScript runs.
         */
        public void callJsFunction(AbstractLayer.Extra.Function fn, Object[] args) {
            if (owner != null) {
                owner.callJsFunctionChecked(fn, args);
            } else {
                Log.e("JsInvoker", "Error: callJsFunction failed for owner released");
            }
        }
    }

    @JavascriptInterface
    public Object[] nativeCallSyncApi(String apiName, Object ...vparams) {
        long startTime = SystemClock.elapsedRealtime();
        JSONObject statusInfo = new JSONObject();
        Object[] retValues = new Object[2];
        retValues[0] = null; retValues[1] = null;

        // apiManager must be set first. invokeApi fills statusInfo, for example with status OK on
        // success or an error message that ends with a null result.
        Object retValue = apiManager.invokeApi(statusInfo, apiName, vparams, invoker);

        long endTime = SystemClock.elapsedRealtime();
        Log.d("JSIIntfManager", "nativeCallSyncApi:func_name=" + apiName + " cost=" + (endTime - startTime) + " ms");
        // The status is serialized only after the call, so it holds whatever invokeApi wrote.
        retValues[0] = statusInfo.toString();
        retValues[1] = retValue;
        return retValues;
    }

    @JavascriptInterface
    public Object[] nativeCallSyncDynamicApi(String apiName, Object ...vparams) {
        long startTime = SystemClock.elapsedRealtime();
        JSONObject statusInfo = new JSONObject();
        Object[] retValues = new Object[2];
        retValues[0] = null; retValues[1] = null;

        // Same flow as nativeCallSyncApi, using the dynamic manager's registry.
        Object retValue = dynamicApiManager.invoke(statusInfo, apiName, vparams, invoker);

        long endTime = SystemClock.elapsedRealtime();
        Log.d("JSIIntfManager", "nativeCallSyncDynamicApi:func_name=" + apiName + " cost=" + (endTime - startTime) + " ms");
        retValues[0] = statusInfo.toString();
        retValues[1] = retValue;
        return retValues;
    }

    @JavascriptInterface
    public void nativeTakeConfirmedApis(final AbstractLayer.Extra.Function callback) {
        apiManager.takeConfirmedApis(new JavaApiManager.ApiCallback() {
            @Override
            public void onApisTaken(String code) {
                // The generated binding code is passed to the JavaScript callback as its only
                // argument.
                callNative(callback, new String[]{code}, 1);
            }
        });
    }
    @Override
    @JavascriptInterface
    public void onPlatformCreate(Object ...vparams) {
        super.onPlatformCreate(vparams);
        // vparams[0] must be a JSIEnhanceContext, or the cast throws. The context is then told to
        // use this manager.
        enhanceContext = (JSIEnhanceContext)vparams[0];
        enhanceContext.setInterfaceManager(this);

        // The previous invoker is released so callbacks created before a re-create stop reaching
        // this manager.
        if (invoker != null) {
            invoker.release();
        }
        invoker = new JsInvoker(this);
    }

    @Override
    @JavascriptInterface
    public void onPlatformDestroy() {
        // Released before the superclass teardown. The field keeps the released invoker until the
        // next onPlatformCreate.
        if (invoker != null) {
            invoker.release();
        }
        super.onPlatformDestroy();
    }

    public void setApiManager(JavaApiManager apiManager) {
        this.apiManager = apiManager;
    }
    public void setDynamicApiManager(DynamicApiManager dynamicApiManager) {
        this.dynamicApiManager = dynamicApiManager;
    }

    public void callJsFunctionChecked(AbstractLayer.Extra.Function fn, Object[] args) {
        // Every argument is checked before anything is sent. Only null, String, Integer, Double,
        // Boolean and byte[] pass. For example, a Long at index 2 throws "No support type
        // java.lang.Long in arg[2]" and nothing is called.
        for(int i = 0; i < args.length; ++i) {
            Object a = args[i];
            if (a == null || a instanceof String || a instanceof Integer || a instanceof Double || a instanceof Boolean || a instanceof byte[]) {
                /* Accepted */
            } else {
                String info = "No support type " + a.getClass().getName() + " in arg[" + i + "]";
                throw new RuntimeException(info);
            }
        }
        callNative(fn, args, 1);
    }
}
