/*
 * Holds a script function together with the invoker that can call it, and builds the app's own
 * wrapper object around that pair through a one-argument constructor.
 */
package com.solvetra.enhance.JavaInterfaces;

import android.util.Log;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;

import java.lang.reflect.Constructor;

public class FuncInvoker {
    private JSIIntfManager.JsInvoker invoker = null;
    private AbstractLayer.Extra.Function function = null;
    public FuncInvoker(JSIIntfManager.JsInvoker invoker, AbstractLayer.Extra.Function function) {
        this.invoker = invoker;
        this.function = function;
    }
    public static Object createWrapper(Constructor constructor, JSIIntfManager.JsInvoker invoker, AbstractLayer.Extra.Function function) {
        FuncInvoker wrapper = new FuncInvoker(invoker, function);
        try {
            // Any reflection failure is logged and yields null instead of a wrapper.
            return constructor.newInstance(wrapper);
        } catch (Exception ex) {
            Log.e("JsvFuncInvoker", "createWrap:", ex);
        }
        return null;
    }
    public void invokeFunc(Object[] args) {
        // Without an invoker the call is only logged and then dropped.
        if (invoker != null) {
            invoker.callJsFunction(function, args);
        } else {
            Log.e("JsvFuncInvoker", "Error: invoker wrapper lost");
        }
    }
}
