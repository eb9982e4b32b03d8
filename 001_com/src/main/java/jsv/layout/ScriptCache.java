/*
 * Holds two maps. One maps a simple class name to its class and is filled by register. The other
 * maps each global context to its live extension objects by handle. initGlobal opens a context's
 * map and declares each class's annotated method names to the engine. dispatch then serves every
 * JS call: it creates an object on onPlatformCreate and removes it on onPlatformDestroy. Any other
 * call finds a method by name and argument count, converts the arguments, and invokes the method
 * on the handle's object or statically. deinitGlobal drops a context's map and destroys what is
 * left. Failures are reported as ErrCode values.
 */
package jsv.layout;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of JS extension classes that the engine's Platform* callbacks reach. JS creates an
 * extension by class name ("onPlatformCreate"), calls its @JavascriptInterface methods by name
 * on the handle it was created under, and destroys it ("onPlatformDestroy").
 */
public final class ScriptCache {
    private static final String TAG = "ScriptCache";
    /**
     * One shared instance, created eagerly; the private constructor prevents any other.
     */
    private static final ScriptCache instance = new ScriptCache();

    /**
     * Keyed by getSimpleName, so two classes with the same simple name share one slot, and the
     * first one registered wins.
     */
    private final Map<String, Class<?>> classes = new ConcurrentHashMap<>();
    /**
     * The outer key is the global context; the inner key is the JS handle an extension was created
     * under.
     */
    private final Map<Long, Map<Long, Object>> extras = new ConcurrentHashMap<>();

    public static ScriptCache getInstance() {
        return instance;
    }

    /**
     * Makes a class creatable from JS under its simple name; registering it again changes nothing.
     */
    public void register(Class<?> clazz) {
        classes.putIfAbsent(clazz.getSimpleName(), clazz);
    }

    /**
     * Turns the engine's code cache on, kept under cacheDir.
     */
    public void load(Context context, String cacheDir, String version) {
        // Creates the directory if it is missing. cacheDir itself is not passed to the engine, and
        // version only appears in the log.
        new File(cacheDir).mkdirs();
        AbstractLayer.Initiator.NativeSetV8Cache(true);
        Log.d(TAG, "code cache at " + cacheDir + " for " + version);
    }

    /**
     * Declares every registered class, with its JS-callable methods, in a new global context.
     */
    public int initGlobal(long globalContext, boolean byAutoCreated) {
        // putIfAbsent keeps any extensions already created if a context is set up twice.
        extras.putIfAbsent(globalContext, new ConcurrentHashMap<>());
        for (Map.Entry<String, Class<?>> entry : classes.entrySet()) {
            List<String> names = new ArrayList<>();
            for (Method m : entry.getValue().getMethods()) {
                // Overloads share a name, so each name is declared only once.
                if (m.isAnnotationPresent(JavascriptInterface.class) && !names.contains(m.getName())) {
                    names.add(m.getName());
                }
            }
            // Declared to JS under the simple name, with the full class name passed alongside.
            AbstractLayer.Extra.NativeDeclareGlobalClass(globalContext, entry.getKey(), entry.getValue().getName(),
                    names.toArray(new String[0]));
        }
        return 0;
    }

    /**
     * Destroys the extensions a global context still holds.
     */
    public int deinitGlobal(long globalContext) {
        // The map is removed before the destroy calls, so a dispatch arriving meanwhile gets a
        // fresh empty map rather than these objects.
        Map<Long, Object> live = extras.remove(globalContext);
        if (live != null) {
            for (Object extra : live.values()) {
                try {
                    // Needs a public no-argument onPlatformDestroy. A class without one lands in
                    // the catch, is logged, and the remaining objects are still destroyed.
                    extra.getClass().getMethod("onPlatformDestroy").invoke(extra);
                } catch (Exception e) {
                    Log.e(TAG, "destroy failed for " + extra, e);
                }
            }
        }
        return 0;
    }

    public Object getExtraByHandle(long globalContext, long handle) {
        Map<Long, Object> live = extras.get(globalContext);
        return live == null ? null : live.get(handle);
    }

    public int dispatch(long globalContext, long handle, String className, String methodName, Object[] params,
                        AbstractLayer.Extra.Argument result) {
        Class<?> clazz = findClass(className);
        if (clazz == null) {
            Log.w(TAG, "no class " + className);
            return AbstractLayer.ErrCode.NotFound;
        }
        // null params are treated as no arguments.
        Object[] args = params == null ? new Object[0] : params;
        // A context never passed to initGlobal still gets its map here.
        Map<Long, Object> live = extras.computeIfAbsent(globalContext, k -> new ConcurrentHashMap<>());
        try {
            if ("onPlatformCreate".equals(methodName)) {
                // A handle already in use is refused, not replaced.
                if (live.containsKey(handle)) {
                    return AbstractLayer.ErrCode.InstantiationRepeat;
                }
                Object extra;
                try {
                    // Requires a no-argument constructor; setAccessible lets a non-public one be
                    // used.
                    Constructor<?> constructor = clazz.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    extra = constructor.newInstance();
                } catch (ReflectiveOperationException e) {
                    Log.e(TAG, "can't create " + className, e);
                    return AbstractLayer.ErrCode.InstantiationFailed;
                }
                // Extensions of this type learn their context and handle before onPlatformCreate
                // runs.
                if (extra instanceof JSIExtraAdvance) {
                    ((JSIExtraAdvance) extra).setIdentity(globalContext, handle);
                }
                // Stored before onPlatformCreate, so the object is reachable by its handle while
                // it initialises. If onPlatformCreate throws, the object stays registered.
                live.put(handle, extra);
                // The arguments go as one Object[] parameter; the cast stops invoke from spreading
                // them over several parameters.
                clazz.getMethod("onPlatformCreate", Object[].class).invoke(extra, (Object) args);
                return 0;
            }
            if ("onPlatformDestroy".equals(methodName)) {
                // Removed before onPlatformDestroy runs, so the handle is free again even if that
                // call throws.
                Object extra = live.remove(handle);
                if (extra == null) {
                    return AbstractLayer.ErrCode.ObjectNotFound;
                }
                clazz.getMethod("onPlatformDestroy").invoke(extra);
                return 0;
            }
            // Matched only by name and argument count. The first fit among getMethods wins, and
            // getMethods has no fixed order.
            Method method = findMethod(clazz, methodName, args.length);
            if (method == null) {
                Log.w(TAG, "no method " + className + "." + methodName + " for " + args.length + " args");
                return AbstractLayer.ErrCode.NotFound;
            }
            Object target = null;
            // A static method runs without an object, so it works even on a handle that was never
            // created.
            if (!Modifier.isStatic(method.getModifiers())) {
                target = live.get(handle);
                if (target == null) {
                    return AbstractLayer.ErrCode.ObjectNotFound;
                }
            }
            Object[] converted = convert(method, args);
            if (converted == null) {
                return AbstractLayer.ErrCode.BadArguments;
            }
            Object value = method.invoke(target, converted);
            // A void method leaves null in result.data.
            if (result != null) {
                result.data = value;
            }
            return 0;
        } catch (InvocationTargetException e) {
            Log.e(TAG, className + "." + methodName + " threw", e.getCause());
            return AbstractLayer.ErrCode.ExceptionThrew;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.e(TAG, className + "." + methodName + " failed", e);
            return AbstractLayer.ErrCode.FunctionInvokeFailed;
        }
    }

    /**
     * A registered class by simple name, else any class by its full name ("a.b.C" or "a/b/C").
     */
    private Class<?> findClass(String className) {
        Class<?> clazz = classes.get(className);
        // A name with no dot or slash never falls back to loading by full name.
        if (clazz == null && (className.contains(".") || className.contains("/"))) {
            try {
                // Loads the class without initialising it, through this class's loader; slashes
                // become dots first.
                clazz = Class.forName(className.replace('/', '.'), false, ScriptCache.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
        return clazz;
    }

    /**
     * A JS-callable method: annotated, or static (such as DeclareInMain), taking the given number
     * of arguments or fewer fixed ones plus varargs.
     */
    private static Method findMethod(Class<?> clazz, String name, int count) {
        for (Method m : clazz.getMethods()) {
            if (!m.getName().equals(name)
                    || !(m.isAnnotationPresent(JavascriptInterface.class) || Modifier.isStatic(m.getModifiers()))) {
                continue;
            }
            // Example: f(String, Object...) has fixed = 1, so it matches 1, 2 or more arguments.
            // f(int, int) matches only 2.
            int fixed = m.getParameterCount() - (m.isVarArgs() ? 1 : 0);
            if (m.getParameterCount() == count || (m.isVarArgs() && count >= fixed)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Converts JS values (Double, Integer, Long, Boolean, String, U8String, byte[], Function,
     * extensions) to the method's parameter types; null if one doesn't fit.
     */
    private static Object[] convert(Method method, Object[] args) {
        Class<?>[] types = method.getParameterTypes();
        Object[] out = new Object[types.length];
        // For a varargs method, the last parameter is filled from whatever arguments remain.
        int fixed = method.isVarArgs() ? types.length - 1 : types.length;
        for (int i = 0; i < fixed; i++) {
            if (!convertOne(types[i], args[i], out, i)) {
                return null;
            }
        }
        if (method.isVarArgs()) {
            Class<?> component = types[fixed].getComponentType();
            // The array has the component type, which may be primitive; Array.set unboxes each
            // value into it. With no extra arguments the array is empty.
            Object rest = java.lang.reflect.Array.newInstance(component, args.length - fixed);
            // A one-slot buffer reused for each varargs element.
            Object[] slot = new Object[1];
            for (int i = fixed; i < args.length; i++) {
                if (!convertOne(component, args[i], slot, 0)) {
                    return null;
                }
                java.lang.reflect.Array.set(rest, i - fixed, slot[0]);
            }
            out[fixed] = rest;
        }
        return out;
    }

    private static boolean convertOne(Class<?> type, Object value, Object[] out, int index) {
        // For a String parameter, a U8String becomes its bytes decoded as UTF-8; for byte[], it
        // becomes the raw bytes. For any other type it goes through the checks below.
        if (value instanceof AbstractLayer.Extra.U8String && (type == String.class || type == byte[].class)) {
            byte[] data = ((AbstractLayer.Extra.U8String) value).data;
            out[index] = type == String.class ? new String(data, StandardCharsets.UTF_8) : data;
            return true;
        }
        if (value == null) {
            out[index] = null;
            // null fits any object parameter but no primitive.
            return !type.isPrimitive();
        }
        if (value instanceof Number || value instanceof Boolean) {
            // A Boolean counts as 1 or 0, so true can fill an int parameter as 1. Every number
            // passes through double first.
            double d = value instanceof Boolean ? (((Boolean) value) ? 1 : 0) : ((Number) value).doubleValue();
            if (type == int.class || type == Integer.class) {
                // The cast truncates toward zero: 2.9 becomes 2 and -2.9 becomes -2.
                out[index] = (int) d;
            } else if (type == long.class || type == Long.class) {
                // A Long goes through unchanged, keeping values above 2^53 that a double would
                // round.
                out[index] = value instanceof Long ? (Long) value : (long) d;
            } else if (type == float.class || type == Float.class) {
                out[index] = (float) d;
            } else if (type == double.class || type == Double.class) {
                out[index] = d;
            } else if (type == boolean.class || type == Boolean.class) {
                // Any nonzero number counts as true, so 0.5 gives true.
                out[index] = value instanceof Boolean ? value : d != 0;
            } else if (type.isInstance(value)) {
                out[index] = value;
            } else {
                return false;
            }
            return true;
        }
        // Anything else, such as a function or an extension object, passes only if it already is
        // the parameter's type.
        if (!type.isPrimitive() && type.isInstance(value)) {
            out[index] = value;
            return true;
        }
        Log.w(TAG, "can't pass " + value.getClass().getName() + " as " + type.getName());
        return false;
    }

    private ScriptCache() {
    }
}
