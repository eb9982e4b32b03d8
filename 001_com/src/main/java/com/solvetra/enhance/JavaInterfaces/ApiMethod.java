/*
 * Wraps one reflected Java method for calls from script: the constructor turns each parameter type
 * and the return type into one-letter codes, joined into a signature string, and records whether
 * any argument must be wrapped as a promise. Constructors found for promise and function-invoker
 * wrapper types are cached on the shared ApiMethodInfo, so later methods of the same exposed
 * object reuse them. Methods that share a name hang off the first one as overloads, chosen later
 * by argument count.
 */
package com.solvetra.enhance.JavaInterfaces;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ApiMethod {
    private static final String promiseClassName = JsPromise.class.getName();
    private static final String invokerClassName = FuncInvoker.class.getName();

    public JavaApiManagerBase.ApiMethodInfo wrapper = null;
    public String signature = "";
    public int paramCount = 0;
    public Method method = null;
    public String apiName = null;
    public boolean needsWrap = false;
    /**
     * Created on the first addOverload call and keyed by parameter count, so a second overload
     * with the same count replaces the earlier one.
     */
    private Map<Integer, ApiMethod> overloads = null;

    public ApiMethod(final String apiName, JavaApiManagerBase.ApiMethodInfo manager, final Method method) throws NoSuchMethodException {
        String argsSignature = "";

        this.apiName = apiName;
        this.wrapper = manager;
        this.method = method;

        Class<?>[] paramTypes = method.getParameterTypes();
        this.paramCount = paramTypes.length;

        for (Class<?> cls : paramTypes) {
            String name = cls.getName();
            String typeSignature = typeCode(name);
            if (typeSignature.equals("P")) {
                // Only a type whose name ends in .JsPromise but is not JsPromise itself lands
                // here. It must have a public constructor taking one Object, or getConstructor
                // throws NoSuchMethodException out of this constructor.
                if (manager.promiseConstructor == null) {
                    manager.promiseConstructor = cls.getConstructor(Object.class);
                }
                needsWrap = true;
            } else if (typeSignature.equals("p")) {
                needsWrap = true;
            } else if (typeSignature.equals("X")) {
                if (manager.wrapperConstructor == null) {
                    manager.wrapperConstructor = cls.getConstructor(Object.class);
                }
            }
            argsSignature += typeSignature;
        }
        String retSignature = typeCode(method.getReturnType().getName());
        // Example: void f(String, int) gives "v_Si", and an unsupported parameter type contributes
        // "?".
        this.signature = retSignature + "_" + argsSignature;
    }

    public void addOverload(ApiMethod overload) {
        if (overloads == null) {
            overloads = new HashMap<>();
        }
        overloads.put(overload.paramCount, overload);
    }

    public ApiMethod findOverload(int argCount) {
        // The method itself wins when the counts match; otherwise the overload map is asked, and
        // an unknown count yields null.
        if (argCount == paramCount) return this;
        if (overloads != null) {
            return overloads.get(argCount);
        }
        return null;
    }

    private String typeCode(String javaTypeName) {
        String r;
        switch (javaTypeName) {
            case "void":
                r = "v";
                break;
            case "int":
                r = "i";
                break;
            case "long":
                r = "l";
                // The warning is only logged; the "l" code is still returned.
                Log.e("JavaApiManager", "WARNING: Only support signed 32bit integer");
                break;
            case "float":
                r = "f";
                break;
            case "double":
                r = "d";
                break;
            case "boolean":
                r = "z";
                break;
            case "java.lang.String":
                r = "S"; // 参数是字符串
                break;
            case "[B":
                r = "a";
                break;
            default:
                r = "";
        }
        // Names not in the primitive table fall back to the wrapper types: the exact JsPromise and
        // FuncInvoker classes get lower-case codes, and other classes named like them get
        // upper-case codes.
        if (r.isEmpty()) {
            if (javaTypeName.equals(promiseClassName)) {
                r = "p"; // 需要 Promise 则返回小写 p
            } else if (javaTypeName.endsWith(".JsPromise")) {
                r = "P"; // 返回大写 P 替代引用了 JsPromise 的类
            } else if (javaTypeName.equals(invokerClassName)) {
                r = "x";
            } else if (javaTypeName.endsWith(".JsFuncInvoker")) {
                r = "X";
            } else {
                Log.e("JavaApiManager", "Error: not support type=" + javaTypeName);
                r = "?";
            }
        }
        return r;
    }
}
