/*
 * Forwards log reports on the main thread to a listener object as a Bundle with "name", "message"
 * and "stack". At construction the listener is matched against the given interface, and its
 * callback methods are looked up by name. If that fails, the listener is dropped and later reports
 * are silently discarded. A JS-emitted reporter binds only onException, so logError has nothing to
 * call; a native reporter binds onJsException for messages and onCoreFatalException for errors.
 */
package com.solvetra.jsview.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;

import jsv.layout.LogSink;

public class ExceptionReporter implements LogSink {
    private Method exceptionMethod = null;
    private Method fatalMethod = null;
    private Object listener = null;
    Handler handler;

    ExceptionReporter(Object listener, Class<?> interfaceType, boolean emittedByJS) {
        handler = new Handler(Looper.getMainLooper());
        bindListener(listener, interfaceType, emittedByJS);
    }

    @Override
    public void logMessage(final String tag, final String message, final String stacktrace) {
        // Posting keeps the callback on the main looper, whatever thread logged the message.
        handler.post(() -> {
            if (listener == null || exceptionMethod == null) {
                return;
            }
            Bundle args = new Bundle();
            args.putString("name", tag);
            args.putString("message", message);
            args.putString("stack", stacktrace);
            try {
                exceptionMethod.invoke(listener, args);
            } catch (Exception e) {
                Log.e("JER", "js exception report failed,", e);
            }
        });
    }

    @Override
    public void logError(final String tag, final String message, final Exception e) {
        handler.post(() -> {
            if (listener == null || fatalMethod == null) {
                return;
            }
            Bundle args = new Bundle();
            args.putString("name", tag);
            args.putString("message", message);
            String stacktrace = null;
            // A null exception leaves "stack" null; the report is still sent.
            if (e != null) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                stacktrace = sw.toString();
            }
            args.putString("stack", stacktrace);
            try {
                fatalMethod.invoke(listener, args);
            } catch (Exception e2) {
                Log.e("JER", "native exception report failed,", e2);
            }
        });
    }

    private void bindListener(Object listener, Class<?> interfaceType, boolean emittedByJS) {
        if (listener == null) {
            Log.e("JER", "no listener target");
            this.listener = null;
            return;
        }
        try {
            // getInterfaces lists only the interfaces declared directly by the listener's class,
            // so an interface inherited from a superclass does not match.
            Class<?>[] allIfaces = listener.getClass().getInterfaces();
            Class<?> matchedIface = null;
            for (Class<?> cls : allIfaces) {
                if (cls == interfaceType) {
                    matchedIface = cls;
                    break;
                }
            }
            if (matchedIface == null) {
                Log.e("JER", "Reset listener type mismatch");
                exceptionMethod = null;
                this.listener = null;
                return;
            }
            // With emittedByJS, fatalMethod stays null and logError returns without calling
            // anything.
            if (emittedByJS) {
                exceptionMethod = matchedIface.getMethod("onException", Bundle.class);
            } else {
                exceptionMethod = matchedIface.getMethod("onJsException", Bundle.class);
                fatalMethod = matchedIface.getMethod("onCoreFatalException", Bundle.class);
                fatalMethod.setAccessible(true);
            }
            exceptionMethod.setAccessible(true);
            this.listener = listener;
            Log.d("JER", "Set exception listener success");
        } catch (NoSuchMethodException e) {
            // Thrown when the interface lacks one of the named methods taking a single Bundle; the
            // reporter then stays unbound.
            Log.e("JER", "Reset listener failed,", e);
            this.listener = null;
        }
    }
}
