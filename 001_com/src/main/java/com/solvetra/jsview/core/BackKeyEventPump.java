/*
 * Reports an unhandled back key to "*" listeners with the reason "backKey" and a comment that
 * tells key down from key up.
 */
package com.solvetra.jsview.core;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import jsv.layout.WildcardTopicRegistry;

public class BackKeyEventPump extends WildcardTopicRegistry {
    public void onBackKeyEvent(int action) {
        Log.d("UnhandledExit", "onUnhandledBackKeyEvent happen...");
        if (hasListener("*")) {
            Bundle arg = new Bundle();
            arg.putString("reason", "backKey");
            // Any action other than ACTION_DOWN, ACTION_MULTIPLE included, is reported as "keyUp".
            arg.putString("comment", (action == KeyEvent.ACTION_DOWN) ? "keyDown" : "keyUp");
            post("*", arg);
        }
    }
}
