/*
 * Gives a demo tester page a bridge that turns native ack events of kind KIND_B/KIND_F into page
 * events. enableNativeViewListener builds a listener object, stores it under an id chosen by the
 * page, and registers its method "a" with the core by reflection. disableNativeViewListener
 * unregisters that same object and forgets the id. Both methods reach the core through a weak
 * reference.
 */
package com.solvetra.jsview.core.internal;

import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;
import com.solvetra.jsview.core.JsViewCore;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;

import jsv.layout.AckEventKind;

import org.json.JSONException;
import org.json.JSONObject;

public class DemoTesterUtils extends JSIExtraAdvance {
    WeakReference<JsViewCore> coreRef = null;
    private static String logTag = "DemoTesterUtils";

    /**
     * Holds a strong core reference, taken from coreRef when the listener is enabled.
     */
    class NativeViewListener {
        public String target;
        public String eventName;

        JsViewCore core;
        public NativeViewListener(String target, int viewId, String eventName, JsViewCore core) {
            this.target = target;
            this.eventName = eventName;
            this.core = core;
        }
        // Looked up by name via reflection
        public void a(Bundle msg) {
            try {
                JSONObject payload = new JSONObject();
                payload.put("info", msg.toString());
                core.emitEvent(eventName, payload, null);

            } catch (JSONException e) {
                Log.e(logTag, "onViewChanged json error ", e);
            }
        }
    }

    /**
     * Keyed by page id; enabling an id again replaces the entry, so a later disable removes only
     * the newest listener.
     */
    private HashMap<Integer, NativeViewListener> listeners = new HashMap<Integer, NativeViewListener>();

    DemoTesterUtils(WeakReference<JsViewCore> core) {
        this.coreRef = core;
    }

    @JavascriptInterface
    public void disableNativeViewListener(int id) {
        if (listeners.containsKey(id)) {
            NativeViewListener listener = listeners.get(id);
            coreRef.get().removeAckEventListener(AckEventKind.KIND_B, AckEventKind.KIND_F, listener.target, listener);
            listeners.remove(id);
        }
    }

    @JavascriptInterface
    public void enableNativeViewListener(String target, int id, String eventName) {
        try {
            NativeViewListener listener = new NativeViewListener(target, id, eventName, coreRef.get());
            listeners.put(id, listener);
            // The method is found by name, so renaming "a" makes registration fail with a
            // NoSuchMethodException that is only logged.
            Method handler = NativeViewListener.class.getMethod("a", Bundle.class);
            coreRef.get().addAckEventListener(AckEventKind.KIND_B, AckEventKind.KIND_F, target, listener, handler);
        } catch (NoSuchMethodException e) {
            Log.e(logTag, "enableNativeViewListener exception=", e);
        }
    }

}
