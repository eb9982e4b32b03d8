package com.seldanix.forge.Base;

import android.content.Context;

/**
 * Process-wide setup of the renderer's Java side: it keeps the application context.
 */
public final class ForgeInit {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private ForgeInit() {
    }
}
