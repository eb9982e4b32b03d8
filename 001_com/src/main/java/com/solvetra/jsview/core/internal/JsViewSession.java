/*
 * Holds per-view state shared by the core and its script bridges. Sessions are found through a
 * static token-to-session map that create fills and remove empties. The page counts as shown only
 * while it is both visible and connected, and "__JsvVisibility" is emitted only when that combined
 * value flips. Network status waits until the connection is up, then goes out as "__JsvNet".
 * waitForHomepage blocks one thread until another calls setHomepage or resetHomepage. Events are
 * dropped until setMessageSubject has been called.
 */
package com.solvetra.jsview.core.internal;

import android.os.Bundle;
import android.util.Log;

import com.solvetra.enhance.JSIMessageSubject;
import com.solvetra.jsview.core.JsViewCore;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JsViewSession {

    private boolean homepageReady = false;
    private Object readyLock = new Object();
    private String homepage;
    private JSIMessageSubject messageSubject = null;
    private Object subjectLock = new Object();
    private String baseUrl;

    // default is not visible
    private boolean visible = false;
    private boolean netConnected = true;

    private Bundle netStatus = null;
    private boolean netStatusPending = false;

    private String hash = null;

    private DemoTesterUtils demoTester = null;
    private boolean suspended = false;
    public boolean pending = false;

    /**
     * Copies every bundle entry into a JSON object; when no status is set or a value cannot be
     * put, it returns a fixed "none", not-connected object.
     */
    private String buildNetStatusJson() {
        if (netStatus != null) {
            try {
                JSONObject root = new JSONObject();
                Set<String> keys = netStatus.keySet();
                for (String key : keys) {
                    root.put(key, netStatus.get(key));
                }
                return root.toString();
            } catch (JSONException e) {
                Log.e("CommonUtils", "JSON error", e);
            }
        } else {
            Log.e("CommonUtils", "Error: Net status unset!");
        }
        return "{\"NetType\":\"none\",\"Connected\":false}";
    }

    private String dataDomain = "";
    private int token;
    /**
     * Weak, so a session never keeps its core alive; getCore may return null once the core is
     * collected.
     */
    WeakReference<JsViewCore> core;

    private JsViewSession(int token, JsViewCore core) {
        this.token = token;
        this.core = new WeakReference<JsViewCore>(core);
    }

    private static int tokenCounter = 1;
    private static Map<Integer, JsViewSession> sessions = new ConcurrentHashMap<Integer, JsViewSession>();

    public static int create(JsViewCore core) {
        // The counter starts at 1 and is pre-incremented, so the first token handed out is 2.
        JsViewSession session = new JsViewSession(++tokenCounter, core);
        sessions.put(tokenCounter, session);
        Log.d("CommonUtils", "create token=" + tokenCounter);
        return tokenCounter;
    }

    public static JsViewSession find(int token) {
        return sessions.get(token);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setHomepage(String url) {
        synchronized (readyLock) {
            homepage = url;
            homepageReady = true;
            // Wakes every waiter, so waitForHomepage returns this url.
            readyLock.notifyAll();
        }
    }

    public String getHash() {
        return this.hash;
    }

    public JsViewCore getCore() {
        return core.get();
    }

    public String getNetStatusJson() {
        return buildNetStatusJson();
    }

    public boolean isShown() {
        return visible && netConnected;
    }

    public boolean isSuspended() {
        return this.suspended;
    }

    public void clearDemoTester() {
        demoTester = null;
    }

    public int getToken() { return this.token; }

    // Blocks until the homepage is set or reset
    public String waitForHomepage() {
        synchronized (readyLock) {
            // Waits once, with no loop: waking from resetHomepage, an interrupt or a spurious
            // wakeup returns null instead of waiting again.
            if (!homepageReady) {
                try {
                    readyLock.wait();
                } catch (InterruptedException e) {
                    Log.e("CommonUtils", "HomepageReady wait error.", e);
                }
                if (!homepageReady) {
                    return null;
                }
            }
            return homepage;
        }
    }

    public void setBaseUrl(String url) {
        this.baseUrl = url;
    }

    public void setDataDomain(String raw) {
        if (raw != null) {
            this.dataDomain = raw;
        }
    }

    // event handling...
    public void emitEvent(String eventName, String payload) {
        // The lock keeps setMessageSubject from swapping the subject in the middle of a dispatch.
        synchronized (subjectLock) {
            if (messageSubject != null) {
                messageSubject.dispatchNotify(false, eventName, payload);
            }
        }
    }

    public void setVisible(boolean visible) {
        // Example: visible false and connected true give false; setVisible(true) makes it true and
        // emits "show", and a second setVisible(true) emits nothing.
        boolean roughlyPrevious = this.visible && netConnected;
        this.visible = visible;
        boolean roughlyNow = this.visible && netConnected;
        if (roughlyPrevious != roughlyNow) {
            emitVisibility(roughlyNow);
        }
    }

    public static void remove(int token) {
        Log.d("CommonUtils", "remove token=" + token);
        sessions.remove(token);
    }

    public String getDataDomain() {
        return this.dataDomain;
    }

    private void emitVisibility(boolean shows) {
        emitEvent("__JsvVisibility", shows ? "{\"status\":\"show\"}" : "{\"status\":\"hide\"}");
    }

    public void resetHomepage() {
        synchronized (readyLock) {
            homepage = null;
            homepageReady = false;
            readyLock.notifyAll();
        }
    }

    // network observation
    public void setNetConnected(boolean connected) {
        boolean roughlyPrevious = this.visible && netConnected;
        this.netConnected = connected;
        boolean roughlyNow = this.visible && this.netConnected;
        if (roughlyPrevious != roughlyNow) {
            emitVisibility(roughlyNow);
        }
        // Sends the status that arrived while disconnected, once, after any visibility event.
        if (this.netConnected && netStatusPending) {
            netStatusPending = false;
            emitEvent("__JsvNet", buildNetStatusJson());
        }
    }

    public void setMessageSubject(JSIMessageSubject subject) {
        synchronized (subjectLock) {
            this.messageSubject = subject;
        }
    }

    public void initDemoTester() {
        if (demoTester == null) {
            demoTester = new DemoTesterUtils(core);
            // Exposes the tester to page script as "jJsvDemoTester", then tells the page it is
            // ready; a second call does nothing.
            core.get().addDynamicJavascriptInterface(demoTester, "jJsvDemoTester");
            messageSubject.jsNotify("__DemoTesterReady", "{}");
        }
    }

    /**
     * Same as emitEvent, except it passes true to dispatchNotify.
     */
    public void emitEventForced(String eventName, String payload) {
        synchronized (subjectLock) {
            if (messageSubject != null) {
                messageSubject.dispatchNotify(true, eventName, payload);
            }
        }
    }

    public void setNetStatus(Bundle netStatus) {
        this.netStatus = netStatus;
        // While disconnected the status is only stored; setNetConnected(true) later sends the
        // latest one.
        if (netConnected) {
            netStatusPending = false;
            emitEvent("__JsvNet", buildNetStatusJson());
        } else {
            netStatusPending = true;
        }
    }

    public void setHash(String hash) {
        // Example: "abc" becomes "#abc", "#abc" stays as it is, and null is stored and emitted as
        // null.
        if (hash != null && !hash.startsWith("#")) {
            hash = "#" + hash;
        }
        this.hash = hash;
        emitEvent("__JsvHHC", hash);
    }

    public void setSuspended(boolean b) {
        this.suspended = b;
    }
}
