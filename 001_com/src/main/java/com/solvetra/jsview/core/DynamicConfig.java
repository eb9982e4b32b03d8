/*
 * Gives page script a bridge to edit the engine's key maps and set the session's data domain.
 */
package com.solvetra.jsview.core;

import android.webkit.JavascriptInterface;

import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;
import com.solvetra.jsview.core.internal.JsViewSession;

public class DynamicConfig extends JSIExtraAdvance {
    @CalledByReflect
    public static boolean DeclareInMain() {
        return true;
    }

    private JsViewSession session;

    /**
     * Must be called before any bridge method, since each one dereferences session.
     */
    public void setSession(JsViewSession session) {
        this.session = session;
    }

    @JavascriptInterface
    public void addKeysMap(String json) {
        session.getCore().getJsEngine().addKeyMap(json);
    }

    @JavascriptInterface
    public void removeKeyMap(int keyVal, int nativeKeyCode) {
        session.getCore().getJsEngine().removeKeyMap(keyVal, nativeKeyCode);
    }

    @JavascriptInterface
    public void setDataDomain(String domains_raw) {
        // JsViewSession ignores a null value and keeps the previous domain.
        session.setDataDomain(domains_raw);
    }

}
