/*
 * Routes reflective event callbacks to one EventPump per (module, subscene) pair, keyed by the
 * string "module_subscene". A listener can be added before any pump is installed for its key;
 * addListener then creates a placeholder pump. A later replaceListener moves those registrations
 * into the new pump through adoptListeners. clear empties every pump before dropping them all.
 */
package com.solvetra.jsview.core;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;

import jsv.layout.EventPump;

public class AckEventManager {
    private HashMap<String, EventPump> listeners = new HashMap<String, EventPump>();

    public void replaceListener(int module, int subscene, EventPump ep) {
        // Example: module 3 and subscene 7 give the key "3_7".
        String key = module + "_" + subscene;
        EventPump old = listeners.get(key);
        if (old != null) {
            // Carries over the registrations held by the pump being replaced, so listeners added
            // earlier are kept.
            ep.adoptListeners(old);
        }
        listeners.put(key, ep);
    }

    public void removeListenerKey(int module, int subscene) {
        String key = module + "_" + subscene;
        listeners.remove(key);
    }

    public void addListener(int module, int subscene, String target, Object object, Method onEvent) {
        String key = module + "_" + subscene;
        EventPump ep = listeners.get(key);
        if (ep == null) {
            // The registration is kept in a fresh pump, so a later replaceListener for this key
            // can adopt it.
            Log.w("AckEventManager", "Warn: (add)No found of name:" + key + " creating dummy one");
            ep = new EventPump();
            listeners.put(key, ep);
        }
        ep.addListener(target, onEvent, object);
    }

    public void removeListener(int module, int subscene, String target, Object object) {
        String key = module + "_" + subscene;
        EventPump ep = listeners.get(key);
        if (ep != null) {
            ep.removeListener(target, object);
        } else {
            Log.e("AckEventManager", "Error: (remove)No found of name:" + key);
        }
    }

    public void clear() {
        for (EventPump ep : listeners.values()) {
            ep.clear();
        }
        listeners.clear();
    }
}
