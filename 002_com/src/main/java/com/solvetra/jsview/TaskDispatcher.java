/*
 * A single-method hook; each implementation decides when a handed-over Runnable runs.
 */
package com.solvetra.jsview;

/**
 * Takes the calls a ViewProxy gets on the main thread before its core view is attached.
 */
public interface TaskDispatcher {
    void dispatch(Runnable task);
}
