/*
 * Posts context events to "*" listeners as a Bundle holding the action name under "act" and the
 * session id under "contextId". Each method returns early, building nothing, when no "*" listener
 * exists.
 */
package com.solvetra.jsview.core;

import android.os.Bundle;

import jsv.layout.WildcardTopicRegistry;

public class ContextActionNotifier extends WildcardTopicRegistry
{
    public void sendReset(int session)
    {
        if(!hasListener("*"))
            return;
        Bundle data=new Bundle();
        data.putString("act","reset");
        data.putInt("contextId",session);
        post("*",data);
    }

    public void sendAction(int session,String act)
    {
        if(!hasListener("*"))
            return;
        Bundle data=new Bundle();
        data.putString("act",act);
        data.putInt("contextId",session);
        post("*",data);
    }
}
