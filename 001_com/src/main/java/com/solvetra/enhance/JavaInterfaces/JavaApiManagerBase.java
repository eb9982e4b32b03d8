/*
 * Converts JavaScript call arguments to Java values and invokes the chosen Java method by
 * reflection. The signature string of the selected overload drives the conversion, and the outcome
 * goes into a JSON status object. invokeMethod finds the name, picks an overload by argument
 * count, converts each argument, and calls the method on the wrapper's target. A failure writes an
 * error message under status and returns null; success writes OK. buildEvalCode produces
 * JavaScript that declares one class per API name, each with static methods that forward to a
 * native caller.
 */
package com.solvetra.enhance.JavaInterfaces;

import android.util.Log;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class JavaApiManagerBase {
    JsPromiseManager promiseManager;
    JavaApiManagerBase(JsPromiseManager promiseManager) {
        this.promiseManager = promiseManager;
    }

    /**
     * target receives the reflective call. promiseConstructor is used for 'P' parameters and
     * wrapperConstructor for 'X' parameters; both stay null unless set after construction.
     */
    public static class ApiMethodInfo {
        public Object target;
        public Constructor promiseConstructor;
        public Constructor wrapperConstructor;

        public ApiMethodInfo(Object target) {
            this.target = target;
            this.promiseConstructor = null;
            this.wrapperConstructor = null;
        }
    }

    /**
     * An out-parameter for the parse helpers, which return a primitive and so report success
     * separately.
     */
    class ConvertStatus {
        boolean ok = false;
    }
    private void putError(JSONObject info, String errMsg) {
        try {
            info.put("status", errMsg);
            // With org.json, putting a null value removes the key, so an error result has only
            // status.
            info.put("ret", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * For example, a Boolean given where an int is expected at index 1 gives "No support type
     * java.lang.Boolean(should int) of params 1".
     */
    private void putParamError(JSONObject info, String type, Object val, int index) {
        StringBuilder b = new StringBuilder();
        b.append("No support type ");
        if (val != null) {
            b.append(val.getClass().getName());
        } else {
            b.append("null");
        }
        b.append("(should ");
        b.append(type);
        b.append(") of params ");
        b.append(index);
        String message = b.toString();
        putError(info, message);
    }
    /**
     * Strings are parsed and may throw NumberFormatException after ok is already true.
     * invokeMethod catches that as a conversion failure. Integers widen. Any other type gives 0
     * with ok false.
     */
    private double parseDouble(Object val, ConvertStatus status) {
        status.ok = true;
        if (val instanceof String) {
            return Double.parseDouble((String) val);
        } else if (val instanceof Double) {
            return (Double) val;
        } else if (val instanceof Integer) {
            return (Integer) val;
        }
        status.ok = false;
        return 0;
    }
    /**
     * A Double is truncated, so 3.9 becomes 3. The string "12" gives 12, while "1.5" throws
     * NumberFormatException.
     */
    private int parseInt(Object val, ConvertStatus status) {
        status.ok = true;

        if (val instanceof String) {
            return Integer.parseInt((String)val);
        } else if (val instanceof Double) {
            return ((Double)val).intValue();
        } else if (val instanceof Integer) {
            return (Integer)val;
        }
        status.ok = false;
        return 0;
    }

    public Object invokeMethod(JSONObject info, String funcName, Object[] params, Map<String, ApiMethod> api_map, JSIIntfManager.JsInvoker resultCallable) {
        ApiMethod apiMethod = api_map.get(funcName);
        if(apiMethod == null) {
            putError(info, "Can't find method" + funcName +": Function name doesn't exit.");
            return null;
        }

        // Find overload method
        int params_count = 0;
        if (null != params) {
            params_count = params.length;
        }
        // Overloads are chosen only by argument count. For example, a call with two arguments
        // picks the overload registered for two parameters, whatever their types.
        apiMethod = apiMethod.findOverload(params_count);
        if (apiMethod == null) {
            String message = "Can't find method" + funcName + " with " + params_count + " params";
            putError(info, message);
            return null;
        }

        ApiMethodInfo wrapper = apiMethod.wrapper;
        Method java_func = apiMethod.method;
        Object clazzObj = wrapper.target;

        // Convert params
        String[] strSigInfos = apiMethod.signature.split("_");
        Object[] jParams = null;
        String decl = strSigInfos[0];
        if (strSigInfos.length > 1) {
            String signature = strSigInfos[1].trim();
            // The array is sized from the signature, not from params. A signature longer than
            // params, or null params, throws inside the loop and is reported as a conversion
            // failure at that index.
            jParams = new Object[signature.length()];
            int i = 0;
            ConvertStatus status = new ConvertStatus();
            status.ok = false;
            try {
                for (i = 0; i < signature.length(); i++) {
                    char ch = signature.charAt(i);
                    Object val = params[i];
                    // A letter with no case leaves that slot null.
                    switch (ch) {
                        // '?' passes null whatever value arrived.
                        case '?':
                            jParams[i] = null;
                            break;
                        case 'i':
                        // Both 'i' and 'l' produce an Integer.
                        case 'l':
                            jParams[i] = parseInt(val, status);
                            if (!status.ok) {
                                putParamError(info, "int", val, i);
                                return null;
                            }
                            break;
                        case 'd':
                        case 'f':
                            jParams[i] = parseDouble(val, status);
                            if (!status.ok) {
                                putParamError(info, "double", val, i);
                                return null;
                            }
                            // 'f' narrows the parsed double to a Float, so 0.5 arrives as 0.5f.
                            if (ch == 'f') {
                                Double dval = (Double) jParams[i];
                                jParams[i] = dval.floatValue();
                            }
                            break;
                        // 'X' builds the parameter through the method's wrapperConstructor. 'x'
                        // below passes a plain FuncInvoker. Both carry the invoker so the function
                        // can later be called back.
                        case 'X':
                            if (val instanceof AbstractLayer.Extra.Function) {
                                jParams[i] = FuncInvoker.createWrapper(wrapper.wrapperConstructor, resultCallable, (AbstractLayer.Extra.Function)val);
                            } else {
                                putParamError(info, "function", val, i);
                                return null;
                            }
                            break;
                        case 'x':
                            if (val instanceof AbstractLayer.Extra.Function) {
                                jParams[i] = new FuncInvoker(resultCallable, (AbstractLayer.Extra.Function) val);
                            } else {
                                putParamError(info, "function", val, i);
                                return null;
                            }
                            break;
                        case 'P':
                            // The value must be an Integer id. A Double or String fails the cast
                            // and is reported as a conversion failure. If the wrapper constructor
                            // fails, the method receives null.
                            jParams[i] = promiseManager.createWrapPromise((int)val, wrapper.promiseConstructor);
                            break;
                        case 'p':
                            jParams[i] = new JsPromise((int)val, promiseManager);
                            break;
                        // Non-string values are turned into strings, so the Integer 5 becomes "5".
                        // null stays null.
                        case 'S':
                            if (val == null || val instanceof String) {
                                jParams[i] = val;
                            } else {
                                jParams[i] = val.toString();
                            }
                            break;
                        case 'z':
                            // Only the exact string "true" becomes true; "TRUE" or "1" become
                            // false.
                            if (val instanceof String) {
                                jParams[i] = ((String) val).equals("true") ? true : false;
                            } else if (val instanceof Boolean) {
                                jParams[i] = (Boolean) val;
                            } else {
                                putParamError(info, "boolean", val, i);
                                return null;
                            }
                            break;
                        case 'a':
                            if (val instanceof byte[]) {
                                jParams[i] = val;
                            } else {
                                putParamError(info, "Uint8Array.buffer", val, i);
                                return null;
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                // The message carries the index of the argument being converted when the exception
                // was thrown.
                Log.e("JavaApiManagerBase", "convert exception ", e);
                String message = "Convert failed of params " + i + " message=" + e.getMessage();
                putError(info, message);
                return null;
            }
        }

        try {
            // The returned value goes back to JavaScript unchanged. Any exception from the method,
            // or from writing status, is reported as an invoke failure.
            Object nativeRetValue = java_func.invoke(clazzObj, jParams);

            info.put("status", "OK");
            return nativeRetValue;
        } catch (Exception e) {
            Log.e("JavaApiManagerBase", "Invoke failed e=", e);
            putError(info, "Invoke function failed. " + e.getMessage());
        }
        return null;
    }

    /**
     * Example: key "A.f", with apiName A and Java method name f, yields m.A=class{static
     * f(){return n("A.f", then needsWrap's value, then ,...arguments)}. The group is closed with
     * }; and all groups are wrapped in ((m,n)=>{...})(w,f);, so w and f must exist where the code
     * is evaluated. Only the map's own entry per key is emitted. Group order follows HashMap
     * iteration.
     */
    String buildEvalCode(Map<String, ApiMethod> map) {
        Set<String> fnames = map.keySet();
        StringBuilder sbCode = new StringBuilder();

        Map<String, StringBuilder> groups = new HashMap<>();
        for (String fname : fnames) {
            ApiMethod apiMethod = map.get(fname);
            StringBuilder group;
            if (!groups.containsKey(apiMethod.apiName)) {
                group = new StringBuilder();
                groups.put(apiMethod.apiName, group);
                group.append("m.");
                group.append(apiMethod.apiName);
                group.append("=class{");
            } else {
                group = groups.get(apiMethod.apiName);
            }
            group.append("static ");
            group.append(apiMethod.method.getName());
            group.append("(){return n(\"");
            group.append(fname);
            group.append("\",");
            group.append(apiMethod.needsWrap);
            group.append(",...arguments)}");
        }

        sbCode.append("((m,n)=>{");
        for (StringBuilder sb: groups.values()) {
            sbCode.append(sb.toString());
            sbCode.append("};");
        }
        sbCode.append("})(w,f);");

        final String evalCode = sbCode.toString();
        Log.v("JavaApiManagerBase", "length=" + sbCode.toString().length() + " evalCode=\n" + evalCode);
        return evalCode;
    }
}
