/*
 * Sets the default SSLSocketFactory and the default HttpsURLConnection host name verifier on a
 * JSIURLConnection; the private constructor keeps the class from being instantiated.
 */
package jsv.layout;

import com.solvetra.jsi.JSIPlugin.JSIURLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Gives an https connection the platform's TLS: its default socket factory and host name check.
 */
public final class HttpsConfigurator {
    public static void configure(JSIURLConnection connection) {
        connection.setSSLSocketFactory2((SSLSocketFactory) SSLSocketFactory.getDefault());
        connection.setDefaultHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
    }

    private HttpsConfigurator() {
    }
}
