/*
 * Ids of the extension kinds. getAllIds gathers every constant's id into a fresh mutable set, now
 * just {1}, and repeated ids collapse into one.
 */
package com.solvetra.jsi.JSIPlugin;

import java.util.HashSet;
import java.util.Set;

/**
 * The kinds of extension the core library may supply, by id.
 */
public enum ExtensionType {
    URLResolve(1);

    public final int id;

    ExtensionType(int id) {
        this.id = id;
    }

    public static Set<Integer> getAllIds() {
        Set<Integer> ids = new HashSet<>();
        for (ExtensionType type : values()) {
            ids.add(type.id);
        }
        return ids;
    }
}
