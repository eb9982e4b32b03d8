/*
 * Registers a typeface under a name in the process-wide TextResource table; a null or empty name
 * or a null typeface is ignored.
 */
package com.solvetra.jsview.core;

import android.graphics.Typeface;

import jsv.layout.TextResource;

public class JsViewStaticSetting {

    public static void addFont(String name, Typeface typeface) {
        if (name == null || name.isEmpty() || typeface == null) {
            return;
        }
        TextResource.registerGlobalTypeface(name, typeface);
    }
}
