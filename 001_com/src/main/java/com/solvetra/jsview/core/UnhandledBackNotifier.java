/*
 * Logs every unhandled back key and, when a "*" listener exists, posts a Bundle with reason
 * "backKey".
 */
package com.solvetra.jsview.core;

import android.os.Bundle;
import android.util.Log;

import jsv.layout.WildcardTopicRegistry;

/** Notifies listeners that a back key event was not handled.
 */
public class UnhandledBackNotifier extends WildcardTopicRegistry
{
    public void onUnhandledBackKey(int action)
    {
        Log.d("UnhandledExit","onUnhandledBackKeyEvent happen...");
        if(!hasListener("*"))
            return;
        Bundle data=new Bundle();
        data.putString("reason","backKey");
        // Only action 0 counts as keyDown, and any other value is reported as keyUp.
        data.putString("comment",action==0?"keyDown":"keyUp");
        post("*",data);
    }
}
