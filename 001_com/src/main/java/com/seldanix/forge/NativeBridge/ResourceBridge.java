/*
 * Forwards NativeBridge's text-measurement calls to an ObsBridge that createFrontProvider builds
 * from a canvas handle. The other methods cast their Object argument back to ObsBridge and return
 * the result unchanged, so any other type throws ClassCastException.
 */
package com.seldanix.forge.NativeBridge;

import com.seldanix.forge.Resource.ObsBridge;

/** @hide */
public class ResourceBridge { // {{{ ===============================================================
    public static Object createFrontProvider(int canvasHandle) {
        return ObsBridge.create(canvasHandle);
    }

    public static int[] getOneLineTextDrawWidth(Object obsBridge, byte[] txt, Object[] fontText, int[] sizes) {
        return ((ObsBridge) obsBridge).measure(txt, fontText, sizes);
    }

    /**
     * Returns ObsBridge.countLines. The other methods here also call differently named ObsBridge
     * methods.
     */
    public static int getTextWidth(Object obsBridge, byte[] txt, Object[] fontText, int[] sizes) {
        return ((ObsBridge) obsBridge).countLines(txt, fontText, sizes);
    }

    public static int[] getCursorPosition(Object obsBridge, byte[] txt, Object[] fontText, int[] sizes) {
        return ((ObsBridge) obsBridge).layoutText(txt, fontText, sizes);
    }

    public static String[] breakLines(Object obsBridge, byte[] txt, byte[] breakLinesInAndroid) {
        return ((ObsBridge) obsBridge).splitText(txt, breakLinesInAndroid);
    }

};
// end class }}} ==========================================================================
