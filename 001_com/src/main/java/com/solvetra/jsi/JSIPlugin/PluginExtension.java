package com.solvetra.jsi.JSIPlugin;

/**
 * An extension the core library can supply in place of the default behaviour.
 */
public interface PluginExtension {
}
