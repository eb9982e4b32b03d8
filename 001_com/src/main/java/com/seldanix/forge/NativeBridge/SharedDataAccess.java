/*
 * Sets and reads integer values by key through NativeBridge's NativeSetCoreSharedData and
 * NativeGetCoreSharedData, with no caching or checks on the Java side.
 */
package com.seldanix.forge.NativeBridge;

/** @hide */
public class SharedDataAccess { // {{{ ===============================================================
    public static void setCoreSharedData(int key, int value) {
        NativeBridge.NativeSetCoreSharedData(key, value);

    }

    public static int getCoreSharedData(int key) {
        return NativeBridge.NativeGetCoreSharedData(key);

    }
};
// end class }}} ==========================================================================
