/*
 * Declares an empty interface with no methods.
 */
package com.solvetra.jsview;

public interface Listener {
}
