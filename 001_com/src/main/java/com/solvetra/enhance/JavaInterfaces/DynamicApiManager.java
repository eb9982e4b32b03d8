/*
 * Registers every @JavascriptInterface method of an object under a key of the form
 * apiName_methodName and keeps them all in one map. invoke, clear and registration all lock on
 * that map, so it never changes during a call. New names are first gathered in a local map,
 * announced to the message subject when one is set, and then merged in.
 */
package com.solvetra.enhance.JavaInterfaces;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.enhance.JSIMessageSubject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DynamicApiManager extends JavaApiManagerBase{
    JSIMessageSubject messageSubject = null;
    public Map<String, ApiMethod> apis = new HashMap<>();

    public DynamicApiManager(JsPromiseManager promiseManager) {
        super(promiseManager);
    }

    public void addDynamicInterface(Object obj, String apiName) {
        Map<String, ApiMethod> newApis = new HashMap<>();
        try {
            ApiMethodInfo manager = new ApiMethodInfo(obj);
            // getMethods returns public methods, inherited ones included; if an ApiMethod
            // constructor throws, the names gathered so far are still published below.
            for (Method method : obj.getClass().getMethods()) {
                boolean found = method.isAnnotationPresent(JavascriptInterface.class);
                if (found) {
                    putApi(apiName + "_" + method.getName(), new ApiMethod(apiName, manager, method), newApis);
                }
            }
        } catch (Exception ex) {
            Log.e("JavaDynamicApiManager", "addDynamicJavascriptInterface ERROR:", ex);
        }

        // 通知新的接口已经注入. Without a message subject yet the APIs are still kept.
        if (newApis.isEmpty()) return;
        synchronized (apis) {
            if (messageSubject != null) {
                // The notification is built from the new entries only and is sent before they join
                // apis, while the lock is still held.
                String args = buildEvalCode(newApis);
                messageSubject.jsNotify("onDynaApiDone", args);
            }
            apis.putAll(newApis);
        }
    }

    public void setMessageSubject(JSIMessageSubject subject) {
        this.messageSubject = subject;
    }

    public Object invoke(JSONObject info, String signature, Object[] args, JSIIntfManager.JsInvoker jsInvoker) {
        synchronized (apis) {
            // 加锁防止在方法调用过程中，方法被修改。
            return invokeMethod(info, signature, args, apis, jsInvoker);
        }
    }

    public void clear() {
        synchronized (apis) {
            apis.clear();
        }
    }

    private void putApi(String signature, ApiMethod apiMethod, Map<String, ApiMethod> map) {
        // A key that is already registered gets the method as an overload and stays out of the new
        // map, so no notification covers it; a repeated key within one batch replaces the earlier
        // entry.
        synchronized (apis) {
            if (apis.containsKey(signature)) {
                ApiMethod target = apis.get(signature);
                target.addOverload(apiMethod);
            } else {
                map.put(signature, apiMethod);
            }
        }
    }
}
