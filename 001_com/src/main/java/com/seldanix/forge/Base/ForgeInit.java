/*
 * Has no setup to do: init ignores its Context, so any number of calls, in any order, change
 * nothing.
 */
package com.seldanix.forge.Base;

import android.content.Context;

/**
 * Process-wide setup of the renderer's Java side, which keeps nothing of its own.
 */
public final class ForgeInit {
    public static void init(Context context) {
    }

    private ForgeInit() {
    }
}
