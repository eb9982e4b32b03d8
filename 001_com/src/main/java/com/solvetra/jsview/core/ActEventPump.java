/*
 * Broadcasts activity acts on the wildcard topic "*" as a Bundle with "act" and "contextId".
 * Nothing is built or posted when no "*" listener exists.
 */
package com.solvetra.jsview.core;

import android.os.Bundle;

import jsv.layout.WildcardTopicRegistry;

public class ActEventPump extends WildcardTopicRegistry {

    /**
     * Same as sendAct(frame_id, "reset").
     */
    public void sendReset(int frame_id) {
        if (hasListener("*")) {
            Bundle arg = new Bundle();
            arg.putString("act", "reset");
            arg.putInt("contextId", frame_id);
            post("*", arg);
        }
    }

    public void sendAct(int frame_id, String act) {
        if (hasListener("*")) {
            Bundle arg = new Bundle();
            arg.putString("act", act);
            arg.putInt("contextId", frame_id);
            post("*", arg);
        }
    }
}
