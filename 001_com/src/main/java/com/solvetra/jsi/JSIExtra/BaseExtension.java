/*
 * Base class for extension objects that scripts call. Each instance can remember the Looper of the
 * thread that built it, and the two platform lifecycle callbacks pass that Looper to
 * StorageVolumes.checkLooper. The protected converters turn the boxed numbers and booleans that
 * arrive as Object arguments into primitives or a String. When the runtime type does not match,
 * they log an error with a stack trace and return false, 0 or null.
 */
package com.solvetra.jsi.JSIExtra;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.jsview.core.CalledByReflect;

import jsv.layout.StorageVolumes;

/**
 * Base class of JavaScriptInterfaceExtension.
 */
public abstract class BaseExtension {
    /**
     * Null when built with bindToCurrentThread false, or when the building thread has no Looper,
     * because Looper.myLooper() returns null there.
     */
    private Looper looper = null;

    protected BaseExtension() {
        this(true);
    }

    protected BaseExtension(boolean bindToCurrentThread) {
        if (bindToCurrentThread) {
            looper = Looper.myLooper();
        }
    }

    /**
     * @return true to declare that the Extension's callbacks
     * will be invoked in the main thread.
     */
    @CalledByReflect
    public static boolean DeclareInMain() {
        return true;
    }

    public static void init(Context context, String name, String value) {
        // Nothing to do by default.
    }

    /**
     * Any nonzero number counts as true, so 0.5 gives true and 0 gives false. Any other type, a
     * String included, is logged and read as false.
     */
    protected boolean toBoolean(Object env) {
        if (env instanceof Double) {
            return ((Double) env != 0.0);
        } else if (env instanceof Integer) {
            return (((Integer) env).longValue() != 0);
        } else if (env instanceof Long) {
            return (((Long) env).longValue() != 0);
        } else if (env instanceof Boolean) {
            return (Boolean) env;
        }

        Log.e("JSI", "",
                new RuntimeException("Can't convert " + env.getClass() + " to boolean."));
        return false;
    }

    protected double toDouble(Object env) {
        if (env instanceof Double) {
            return (Double) env;
        } else if (env instanceof Integer) {
            return  (double)(Integer) env;
        } else if (env instanceof Long) {
            return (double)(Long) env;
        }

        Log.e("JSI", "",
                new RuntimeException("Can't convert " + env.getClass() + " to double."));
        return 0.0;
    }

    protected long toLong(Object env) {
        if (env instanceof Double) {
            // The cast truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
            return  (long) ((Double) env).doubleValue();
        } else if (env instanceof Integer) {
            return  (long) ((Integer) env).intValue();
        } else if (env instanceof Long) {
            return  ((Long) env).longValue();
        }

        Log.e("JSI", "",
                new RuntimeException("Can't convert " + env.getClass() + " to long."));
        return 0;
    }

    protected String toStringValue(Object env) {
        if (env instanceof String) {
            return (String)env;
        }

        Log.e("JSI", "",
                new RuntimeException("Can't convert " + env.getClass() + " to String."));
        return null;
    }

    @JavascriptInterface
    public void onPlatformCreate(Object... args) {
        // Checks against the Looper captured in the constructor. An override that does not call
        // super skips this check.
        StorageVolumes.checkLooper(looper);
    }

    @JavascriptInterface
    public void onPlatformDestroy() {
        StorageVolumes.checkLooper(looper);
        /* Do in JavaScriptInterface or Overwrite this method in inherited classes. */
    }
}
