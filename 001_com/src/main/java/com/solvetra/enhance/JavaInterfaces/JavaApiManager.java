/*
 * Keeps the registry of Java methods that JavaScript may call, and delivers the JavaScript binding
 * code generated for them. addApi records methods by name. confirmAllMethods builds the code and
 * marks the list confirmed. takeConfirmedApis installs a taker that receives the code right away
 * if the list is already confirmed, or later when confirmAllMethods runs. invokeApi hands calls to
 * the base class's reflective dispatcher using this registry.
 */
package com.solvetra.enhance.JavaInterfaces;

import android.util.Log;

import com.solvetra.enhance.JSIMessageSubject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JavaApiManager extends JavaApiManagerBase {
    public Map<String, ApiMethod> apiMap = new HashMap<>();
    private boolean confirmed = false;
    private String pendingApis = null;
    private Object confirmLock = new Object();
    private Runnable takeCallback = null;

    public JavaApiManager(JsPromiseManager promiseManager) {
        super(promiseManager);
    }

    public void setMessageSubject(JSIMessageSubject subject) {
        promiseManager.setJSIMessageSubject(subject);
    }

    public void addApi(String funcName, ApiMethod method) {
        // After confirmation the method is still added. It reaches JavaScript only in binding code
        // built later.
        if (confirmed) {
            Log.w("JavaApiManager", "ERROR: Method list has been confirmed, will be valid when reload");
        }
        synchronized (apiMap) {
            // A repeated name attaches the method as an overload, so the first ApiMethod
            // registered stays the map value.
            if (apiMap.containsKey(funcName)) {
                apiMap.get(funcName).addOverload(method);
            } else {
                apiMap.put(funcName, method);
            }
        }
    }

    public boolean hasApi(String funcName) {
        boolean ret;
        synchronized (apiMap) {
            ret = apiMap.containsKey(funcName);
        }
        return ret;
    }

    public void confirmAllMethods() {
        Log.d("JavaApiManager", "confirmAllMethod");
        // The code is cached in pendingApis for the next taker.
        pendingApis = buildEvalCode(apiMap);

        synchronized (confirmLock) {
            confirmed = true;
            // A taker that registered before confirmation receives the code here, on the
            // confirming thread, while confirmLock is held.
            if (null != takeCallback) {
                takeCallback.run();
            }
        }
    }

    /**
     * The cached code is handed out once and the cache cleared. A second take rebuilds from the
     * map as it stands then, including any methods added since.
     */
    private String buildPendingApis() {
        if (null == pendingApis) {
            synchronized (apiMap) {
                pendingApis = buildEvalCode(apiMap);
            }
        }
        String evalCode = pendingApis;
        pendingApis = null;
        return evalCode;
    }

    public void takeConfirmedApis(final ApiCallback callback) {
        if (null != takeCallback) {
            Log.e("JavaApiManager", "Warning: taker is called twice");
        }
        Log.d("JavaApiManager", "takeConfirmedApis starting:[confirm=" + confirmed);

        // Set under the lock, so confirmAllMethods can't run and clear it before the check below.
        synchronized (confirmLock) {
            takeCallback = new Runnable() {
                @Override
                public void run() {
                    Log.d("JavaApiManager", "takeConfirmedApis callbacking...");
                    String evalCode = buildPendingApis();
                    if (null != callback) {
                        callback.onApisTaken(evalCode);
                    }
                    // The taker removes itself after delivering, so a later confirmAllMethods
                    // sends nothing unless takeConfirmedApis is called again.
                    takeCallback = null;
                }
            };
            // If confirmation already happened, the code is delivered at once on the caller's
            // thread.
            if (confirmed) {
                takeCallback.run();
            }
        }
        Log.d("JavaApiManager", "takeConfirmedApis done");
    }

    public Object invokeApi(JSONObject statusInfo, String apiName, Object[] vparams, JSIIntfManager.JsInvoker callback) {
        return invokeMethod(statusInfo, apiName, vparams, apiMap, callback);
    }

    public interface ApiCallback {
        void onApisTaken(String evalCode);
    }
}
