/*
 * An extension that supplies the URLConnection to use for a URL in place of the default way of
 * opening it.
 */
package com.solvetra.jsi.JSIPlugin;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens the connection for a URL; reconnectCount and preException tell of earlier attempts.
 */
public interface ConnectionOpener extends PluginExtension {
    URLConnection openConnection(URL url, int reconnectCount, Exception preException) throws IOException;
}
