/*
 * Runs a task on the calling thread; only RuntimeExceptions are caught and logged, so Errors still
 * propagate.
 */
package com.solvetra.jsview.core.internal;

import android.util.Log;

/**
 * Runs a task and logs what it throws instead of letting it end the thread.
 */
public final class SafeExecutor {
    public static void execute(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            Log.e("SafeExecutor", "task failed", e);
        }
    }

    private SafeExecutor() {
    }
}
