/*
 * Maps objects to long handles through HandleRegistry: getHandle registers an object, getObject
 * looks one up by handle and class, and the other two call remove.
 */
package com.seldanix.forge.NativeBridge;

import jsv.layout.HandleRegistry;

/** @hide */
public class HandleBridge { // {{{ ===============================================================
    /**
     * Calls HandleRegistry.remove, the same call releaseHandle makes, rather than get.
     */
    public static <T> T getObjectByHandle(long handle) {
        return HandleRegistry.remove(handle);
    }

    public static <T> long getHandle(T obj) {
        return HandleRegistry.register(obj);
    }

    public static <T> T getObject(long handle, Class<T> clazz) {
        return HandleRegistry.get(handle, clazz);
    }

    public static void releaseHandle(long handle) {
        HandleRegistry.remove(handle);
    }

};
// end class }}} ==========================================================================
