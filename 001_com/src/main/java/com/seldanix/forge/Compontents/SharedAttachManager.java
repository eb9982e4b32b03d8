/*
 * Maps attach ids to CanvasAttach instances in one static HashMap, so any code in the process can
 * look up an attachment by its id.
 */
package com.seldanix.forge.Compontents;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SharedAttachManager {
    static Map<Integer, CanvasAttach> attachMap = new HashMap<Integer, CanvasAttach>();

    public static void putAttach(int attachId, CanvasAttach attach) {
        Log.d("SharedAttachManager", "putAttach id=" + attachId + " attach is null=" + (attach == null));
        // A repeated id replaces the earlier entry, and a null attach is stored as is.
        attachMap.put(attachId, attach);
    }

    public static void removeAttach(int attachId) {
        Log.d("SharedAttachManager", "removeAttach id=" + attachId);
        attachMap.remove(attachId);
    }

    public static CanvasAttach getAttach(int attachId) {
        // Returns null both for an unknown id and for an id stored with null.
        return attachMap.get(attachId);
    }
}
