package com.pelravo.js_view_app.util;

import android.app.Activity;
import android.view.KeyEvent;

import com.pelravo.js_view_app.view.JSViewItem;
import com.pelravo.js_view_app.view.JSViewParent;

/**
 * Debug-mode key options: MENU reloads the top mini app.
 */
public final class DebugDevOption {
    private static JSViewParent sJSViewParent;

    public static void setJSViewParent(JSViewParent parent) {
        sJSViewParent = parent;
    }

    public static void onKeyEvent(KeyEvent event, Activity activity) {
        JSViewParent parent = sJSViewParent;
        if (parent == null || event.getKeyCode() != KeyEvent.KEYCODE_MENU
                || event.getAction() != KeyEvent.ACTION_UP) {
            return;
        }
        JSViewItem top = parent.getTopJSView();
        if (top != null) {
            parent.clearJSView();
            parent.loadParams(top.getMiniApp().getParams());
        }
    }
}
