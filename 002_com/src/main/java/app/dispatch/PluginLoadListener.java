/*
 * An abstract pair of load callbacks; the public host field is set by whoever creates the
 * listener, after construction, as PluginHost does.
 */
package app.dispatch;

/**
 * Told when a plugin asked for by its host has loaded or failed.
 */
public abstract class PluginLoadListener {
    public PluginHost host;

    public abstract void onLoaded(String packageName, boolean preLoad, ClassLoader classLoader);

    public abstract void onLoadFailed(String packageName, boolean preLoad, int code);
}
