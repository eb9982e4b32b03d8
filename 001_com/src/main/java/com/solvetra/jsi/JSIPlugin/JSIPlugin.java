/*
 * Connects optional extension plugins to URL opening through static state shared by every caller.
 * syncSupportedExtensions, called by reflection, stores a factory Method and the extension ids
 * that both sides know. createExtensionProxy later uses that state to build a dynamic proxy that
 * forwards interface calls, by name and parameter types, to the object the factory returns.
 * openConnection asks a URLResolve extension to open the URL, falls back to URL.openConnection,
 * and wraps the result in a JSIURLConnection, which calls back into openConnection when it
 * reconnects.
 */
package com.solvetra.jsi.JSIPlugin;

import android.util.Log;

import com.solvetra.jsview.core.CalledByReflect;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jsv.layout.HttpsConfigurator;

public class JSIPlugin {
    private static final String TAG = "JSIPlugin";
    private JSIPlugin() {}

    private static Set<Integer> supportedTypes = new HashSet<Integer>();
    private static Set<Integer> sharedEnabledTypes = new HashSet<Integer>();
    /**
     * Null until syncSupportedExtensions runs, and while it is null every proxy request returns
     * null.
     */
    private static Method methodNewExtension = null;
    private static Map<String, String> debugUrlAlterMap = null;

    /**
     *  Sync the supported CreatorType in the core library.
     */
    @CalledByReflect
    static Set<Integer> syncSupportedExtensions(Method constructor,
                                                Set<Integer> coreTypes,
                                                Set<Integer> enabledTypes) {
        constructor.setAccessible(true);
        methodNewExtension = constructor;

        // Keeps only ids present both locally and in coreTypes. For example, local {1,2,3} and
        // core {2,3,4} add {2,3}. The set is never cleared, so a second sync only adds ids.
        Set<Integer> selfTypes = ExtensionType.getAllIds();
        for (int selfType : selfTypes) {
            for (int coreType : coreTypes) {
                if (selfType == coreType) {
                    supportedTypes.add(selfType);
                }
            }
        }
        // Enabled ids outside the supported set are only logged. They stay in sharedEnabledTypes,
        // but createExtensionProxy still rejects them through its supported check.
        for (int j : enabledTypes) {
            boolean found = false;
            for (int i : supportedTypes) {
                if (j == i) {
                    found = true;
                    break;
                }
            }
            if (found == false) {
                Log.e(TAG, "Core not supported enabled type id=" + j);
            }
        }
        // Keeps the caller's set by reference, so later changes the caller makes to that set
        // change which types count as enabled.
        sharedEnabledTypes = enabledTypes;
        
        Log.d(TAG, "JsView supported types: " + coreTypes);
        Log.d(TAG, "Core supported types: " + selfTypes);
        Log.d(TAG, "Sync supported types: " + supportedTypes);
        
        return supportedTypes;
    }

    /**
     * Returns null when no factory is stored, when the core lacks the id (this case is logged), or
     * when the id is not enabled (this case is silent). Any exception from the factory is also
     * logged and turned into null.
     */
    private static <T extends PluginExtension>  T createExtensionProxy(
            Class<T> proxyStub,
            ExtensionType type) {
        if (methodNewExtension == null) {
            return null;
        }
        if (supportedTypes.contains(type.id) == false) {
            Log.e(TAG, "Extension type " + type + " is NOT supported.");
            return null;
        }
        if (sharedEnabledTypes.contains(type.id) == false) {
            return null;
        }

        try {
            // Called with a null receiver, so the factory must be a static method that takes the
            // id.
            Object delegate = methodNewExtension.invoke(null, type.id);
            if (delegate == null) {
                Log.e(TAG, "JsView newExtension return null.");
                return null;
            }
            ExtensionInvocationHandler handler = new ExtensionInvocationHandler(delegate);
            Object proxy = Proxy.newProxyInstance(proxyStub.getClassLoader(),
                    new Class[] { proxyStub }, handler);
            return (T)proxy;
        } catch (Exception e) {
            Log.e(TAG, "Failed to create ExtensionProxy.", e);
            return null;
        }
    }

    private static class ExtensionInvocationHandler implements InvocationHandler {
        private Object delegate;

        private HashMap<String, Set<Method>> methodCache = new HashMap<String, Set<Method>>();
        /**
         * Finds the delegate method with the same name and exact parameter types as the interface
         * method, so the delegate need not implement the interface. The search walks declared
         * methods from the delegate's class up through its superclasses, which lets it find
         * non-public methods and make them accessible. The first hit, nearest subclass first, is
         * cached under its name.
         */
        private Method findMethod(Method method) throws NoSuchMethodException {
            String name = method.getName();
            Class[] paramTypes = method.getParameterTypes();
            Set<Method> cache = methodCache.get(name);
            if (cache == null) {
                cache = new HashSet<Method>();
                methodCache.put(name, cache);
            }
            for (Method m : cache) {
                if (Arrays.equals(paramTypes, m.getParameterTypes())) {
                    return m;
                }
            }

            Class delegateClass = delegate.getClass();
            while (delegateClass != null) {
                Method[] methods = delegateClass.getDeclaredMethods();
                for (Method m : methods) {
                    Class[] classes = m.getParameterTypes();
                    if (m.getName().equals(name) &&
                            Arrays.equals(paramTypes, classes)) {
                        m.setAccessible(true);
                        cache.add(m);
                        return m;
                    }
                }
                delegateClass = delegateClass.getSuperclass();
            }
            throw new NoSuchMethodException(("Failed to find method: " +
                    name + " from " + delegate.getClass()));
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
                throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            // An exception thrown by the delegate leaves this handler wrapped in
            // InvocationTargetException.
            return findMethod(method).invoke(delegate, args);
        }

        private ExtensionInvocationHandler(Object delegate) {
            this.delegate = delegate;
        }
    }

    public static void debugSetUrlAlter(Map<String, String> altList) {
        debugUrlAlterMap = altList;
    }

    public static JSIURLConnection openConnection(URL url) throws IOException {
        if (debugUrlAlterMap != null) {
            String urlStr = url.toString();
            // Only the first key found in the URL, in map iteration order, is applied. replaceAll
            // reads that key as a regular expression and replaces every match, so key "old" with
            // value "new" turns each "old" in the URL into "new".
            for (String key : debugUrlAlterMap.keySet()) {
                if (urlStr.indexOf(key) >= 0) {
                    url = new URL(urlStr.replaceAll(key,
                            debugUrlAlterMap.get(key)));
                    Log.d(TAG, "Debug alt url [" + urlStr + "] -> [" + url + "]");
                    break;
                }
            }
        }
        return openConnection(url, 0, null);
    }

    public static JSIURLConnection openConnection(URL url, int reconnectCount, Exception preException)
            throws IOException {
        boolean createDefault = false;
        ConnectionOpener opener = null;
        // A URLResolve extension, if one is available, opens the URL and receives the reconnect
        // count and the previous exception. The default opener ignores both.
        opener = createExtensionProxy(ConnectionOpener.class, ExtensionType.URLResolve);
        if (opener == null) {
            createDefault = true;
            opener = (URL url1, int count, Exception e) -> url1.openConnection();
        }

        URLConnection connection = opener.openConnection(url, reconnectCount, preException);
        if (connection == null) {
            Log.i(TAG, "Using default openConnection.");
            connection = url.openConnection();
        }
        JSIURLConnection jsiConnection = new JSIURLConnection(url, connection);
        // Only the default opener path is passed to HttpsConfigurator. A connection from an
        // extension, including one replaced by the null fallback above, is left as it was
        // returned.
        if (createDefault && url.getProtocol().equals("https")) {
            HttpsConfigurator.configure(jsiConnection);
        }
        return jsiConnection;
    }
}
