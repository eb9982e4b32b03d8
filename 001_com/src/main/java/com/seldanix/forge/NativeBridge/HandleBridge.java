package com.seldanix.forge.NativeBridge;

import jsv.layout.HandleRegistry;

/** @hide */
public class HandleBridge { // {{{ ===============================================================
    public static <T> T getObjectByHandle(long handle) {
        return HandleRegistry.fromHandle(handle);
    }

    public static <T> long getHandle(T obj) {
        return HandleRegistry.toHandle(obj);
    }

    public static <T> T getObject(long handle, Class<T> clazz) {
        return HandleRegistry.fromHandleAs(handle, clazz);
    }

};
// end class }}} ==========================================================================
