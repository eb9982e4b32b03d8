/*
 * Base class for objects exposed to JavaScript through Android's JavascriptInterface. It converts
 * loosely typed argument values to booleans, doubles, longs and Strings, logging an error and
 * returning a default when a type is unsupported. It also logs the platform create and destroy
 * callbacks and passes the Looper recorded at construction to StorageVolumes.checkLooper.
 */
package com.solvetra.jsi.JSIExtra;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.jsview.core.CalledByReflect;

import java.util.Arrays;

import jsv.layout.StorageVolumes;

public abstract class JSIExtraBase {
    /**
     * Stays null unless the constructor is called with true.
     */
    private Looper looper=null;

    protected JSIExtraBase(){
        this(true);
    }

    /**
     * When the flag is true, records the Looper of the thread running the constructor; when false,
     * none is recorded.
     */
    protected JSIExtraBase(boolean ignoreLooper){
        if(ignoreLooper){
            this.looper=Looper.myLooper();
        }
    }

    /**
     * Numeric values map to true when nonzero, so 0.0 gives false and 3L gives true; any other
     * type is logged and gives false.
     */
    protected boolean toBoolean(Object value) {
        if (value instanceof Double) {
            return ((Double) value)!=0;
        }

        if (value instanceof Integer) {
            return ((Integer) value)!=0;
        }

        if (value instanceof Long) {
            return ((Long) value)!=0;
        }

        if (value instanceof Boolean) {
            return (Boolean) value;
        }

        Log.e("JSI", "", new RuntimeException("Can't convert " + value.getClass() + " to boolean."));
        return false;
    }


    protected double toDouble(Object value) {
        if (value instanceof Double) {
            return (Double) value;
        }

        if (value instanceof Integer) {
            return (Integer) value;
        }

        if (value instanceof Long) {
            return (Long) value;
        }

        Log.e("JSI", "", new RuntimeException("Can't convert " + value.getClass() + " to double."));
        return 0;
    }

    /**
     * Double is truncated toward zero by longValue, so 2.9 becomes 2 and -2.9 becomes -2.
     */
    protected long toLong(Object value) {
        if (value instanceof Double) {
            return ((Double) value).longValue();
        }

        if (value instanceof Integer) {
            return (Integer) value;
        }

        if (value instanceof Long) {
            return (Long) value;
        }

        Log.e("JSI", "", new RuntimeException("Can't convert " + value.getClass() + " to long."));
        return 0;
    }

    /**
     * Only String passes through; anything else is logged and yields null, so callers must handle
     * a null result.
     */
    protected String toStringValue(Object value) {
        if (value instanceof String) {
            return (String)value;
        }

        Log.e("JSI", "", new RuntimeException("Can't convert " + value.getClass() + " to String."));
        return null;
    }

    @JavascriptInterface
    public void onPlatformCreate(Object... arguments) {
        Log.v("JSI",StorageVolumes.callerTag()+" this="+this+" args="+ Arrays.toString(arguments));
        // Hands the recorded looper, or null if none was recorded, to StorageVolumes.checkLooper.
        StorageVolumes.checkLooper(looper);
    }

    @JavascriptInterface
    public void onPlatformDestroy() {
        Log.v("JSI",StorageVolumes.callerTag()+" this="+this);
        StorageVolumes.checkLooper(looper);
    }

    @CalledByReflect
    public static boolean DeclareInMain(){
        return true;
    }

    public static void attachContext(Context c,String i,String j){

    }
}
