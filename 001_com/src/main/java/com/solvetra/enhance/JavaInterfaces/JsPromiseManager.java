/*
 * Creates promise objects for Java API calls and delivers promise acknowledgements to JavaScript.
 * createWrapPromise wraps a new JsPromise in an object built by the given constructor.
 * sendPromiseAck posts a PromiseAck notification to the main thread through the message subject
 * set by setJSIMessageSubject.
 */
package com.solvetra.enhance.JavaInterfaces;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solvetra.enhance.JSIMessageSubject;
import com.solvetra.jsview.core.CalledByReflect;

import java.lang.reflect.Constructor;

public class JsPromiseManager {
    static final String TAG = "JsPromiseManager";
    /**
     * Set by reflection. It keeps only the class name.
     */
    public static String sPromiseClazzName;
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    JSIMessageSubject mJSIMessageSubject = null;

    @CalledByReflect
    public static void setPromiseClass(Class<?> clazz) {
        sPromiseClazzName = clazz.getName();
    }

    public Object createWrapPromise(int id, Constructor constructor) {
        Object promise = new JsPromise(id, this);
        try {
            // The constructor must accept the JsPromise as its single argument. On failure it logs
            // and returns null, and that null becomes the API method's parameter.
            Object jsPromise = constructor.newInstance(promise);
            return jsPromise;
        } catch (Exception e) {
            Log.e(TAG, "createWrapPromise:", e);
        }
        return null;
    }

    public void sendPromiseAck(final String ack) {
        // jsNotify always runs on the main thread. The subject is read when the task runs; if it
        // is still null, the ack is dropped without a log.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Send promise ack="+ack);
                    if (mJSIMessageSubject != null) {
                        mJSIMessageSubject.jsNotify("PromiseAck", ack );
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Send promise ack failed:", e);
                }
            }
        });
    }

    public void setJSIMessageSubject(JSIMessageSubject subject) {
        mJSIMessageSubject = subject;
    }
}
