/*
 * Two calls into JS: one fires a named event with data, the other calls a JS function with data.
 */
package com.solvetra.pluginbase;

/**
 * The JS side a plugin reports to.
 */
public interface PluginBaseInterface {
    void emitEvent(String eventName, String data);

    void evaluateJsFunction(String function, String data);
}
