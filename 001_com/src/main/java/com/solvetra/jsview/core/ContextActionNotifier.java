package com.solvetra.jsview.core;

import android.os.Bundle;

import richtext.layout.EventNotifier;

public class ContextActionNotifier extends EventNotifier
{
    public void sendReset(int session)
    {
        if(!hasListener("*"))
            return;
        Bundle data=new Bundle();
        data.putString("act","reset");
        data.putInt("contextId",session);
        dispatch("*",data);
    }

    public void sendAction(int session,String act)
    {
        if(!hasListener("*"))
            return;
        Bundle data=new Bundle();
        data.putString("act",act);
        data.putInt("contextId",session);
        dispatch("*",data);
    }
}
