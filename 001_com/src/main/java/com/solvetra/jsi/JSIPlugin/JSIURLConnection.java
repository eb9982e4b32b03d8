/*
 * Wraps a URLConnection so that reading the response code, the message, the input stream or the
 * output stream retries after UnknownHostException. Each such call first takes a snapshot of the
 * request headers. On a failed host lookup it asks JSIPlugin.openConnection for a fresh
 * connection, passing the retry number and the exception, copies the old settings and headers onto
 * it and swaps it in. Methods ending in 2 forward to HttpURLConnection or HttpsURLConnection only
 * when the delegate is one; otherwise they log a warning and do nothing, or return null or -1.
 */
package com.solvetra.jsi.JSIPlugin;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wrapper of a URLConnection that reopens the connection on UnknownHostException.
 * */
public class JSIURLConnection {
    private URL url;
    private URLConnection connection;
    /**
     * With 2, a call makes at most three attempts: the first one and two more after reconnecting.
     */
    private int maxRetries = 2;
    /**
     * Null until the first response call. Once taken it is never refreshed, so headers set after
     * that call are not carried over to a reconnected delegate.
     */
    private Map<String, List<String>> requestPropertyCache;

    JSIURLConnection(URL url, URLConnection connection) {
        this.url = url;
        this.connection = connection;
        connection.getRequestProperties();
    }

    private void loadRequestProperties()
    {
        // Read before the connecting call in getResponseWithRetry, because URLConnection throws
        // IllegalStateException for getRequestProperties once it is connected.
        if (requestPropertyCache == null)
        {
                requestPropertyCache = connection.getRequestProperties();
        }
    }
    public void disconnect2() {
        if (!(connection instanceof HttpURLConnection)) {
            Log.w("JSIURLConnection", "Failed to call JSIURLConnection.disconnect()," +
                    " delegate is not HttpURLConnection.");
        } else {
            ((HttpURLConnection)connection).disconnect();
        }
    }

    public void setInstanceFollowRedirects2(boolean followRedirects) {
        if (!(connection instanceof HttpURLConnection)) {
            Log.w("JSIURLConnection", "Failed to call " +
                    "JSIURLConnection.setInstanceFollowRedirects()," +
                    " delegate is not HttpURLConnection.");
        } else {
            ((HttpURLConnection)connection).setInstanceFollowRedirects(followRedirects);
        }
    }

    public void setConnectTimeout(int timeoutMillis) {
        connection.setConnectTimeout(timeoutMillis);
    }

    public String getHeaderField(String key) {
        return connection.getHeaderField(key);
    }

    public void setRequestMethod2(String method) throws ProtocolException {
        if (!(connection instanceof HttpURLConnection)) {
            Log.w("JSIURLConnection", "Failed to call " +
                    "JSIURLConnection.setRequestMethod()," +
                    " delegate is not HttpURLConnection.");
        } else {
            ((HttpURLConnection)connection).setRequestMethod(method);
        }
    }

    public OutputStream getOutputStream() throws IOException {
        // Goes through the retry path, so a failed host lookup while opening the request body can
        // replace the delegate.
        return (OutputStream) getResponseWithRetry(3);
    }

    public void setSSLSocketFactory2(SSLSocketFactory factory) {
        if (!(connection instanceof HttpsURLConnection)) {
            Log.w("JSIURLConnection", "Failed to call " +
                    "JSIURLConnection.setSSLSocketFactory()," +
                    " delegate is not HttpsURLConnection.");
        } else {
            ((HttpsURLConnection)connection).setSSLSocketFactory(factory);
        }
    }

    public String getRequestProperty(String key) {
        return connection.getRequestProperty(key);
    }

    public String getRequestMethod2() {
        if (!(connection instanceof HttpURLConnection)) {
            Log.w("JSIURLConnection", "Failed to call " +
                    "JSIURLConnection.getRequestMethod(), " +
                    "delegate is not HttpURLConnection.");
            return null;
        } else {
            return ((HttpURLConnection)connection).getRequestMethod();
        }
    }

    public Map<String, List<String>> getRequestProperties() {
        return connection.getRequestProperties();
    }

    public int getResponseCode2() throws IOException {
        if (!(connection instanceof HttpURLConnection)) {
            Log.w("JSIURLConnection", "Failed to call " +
                    "JSIURLConnection.getResponseCode(), " +
                    "delegate is not HttpURLConnection.");
            return -1;
        }

        // The cast to HttpURLConnection inside the retry code relies on the check above, which
        // returns -1 for any other delegate.
        return (int) getResponseWithRetry(0);
    }

    public String getResponseMessage2() throws IOException {
        if (!(connection instanceof HttpURLConnection)) {
            Log.w("JSIURLConnection", "Failed to call " +
                    "JSIURLConnection.getResponseMessage(), " +
                    "delegate is not HttpURLConnection.");
            return null;
        }
        return (String) getResponseWithRetry(1);
    }

    public void setDoOutput(boolean doOutput) {
        connection.setDoOutput(doOutput);
    }

    public Map<String, List<String>> getHeaderFields() {
        return connection.getHeaderFields();
    }

    public void setDoInput(boolean doInput) {
        connection.setDoInput(doInput);
    }

    public void setReadTimeout(int timeout) {
        connection.setReadTimeout(timeout);
    }

    public void setRequestProperty(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    public InputStream getInputStream() throws IOException {
        return (InputStream) getResponseWithRetry(2);
    }

    public InputStream getErrorStream() {
        // Unlike getInputStream, this does not retry. It reads from the current delegate, which
        // may already be a reconnected one.
        return connection instanceof HttpURLConnection ? ((HttpURLConnection) connection).getErrorStream() : null;
    }

    public static String guessContentType(InputStream inputStream) throws IOException {
        return URLConnection.guessContentTypeFromStream(inputStream);
    }

    /**
     * The method code picks the call: 0 is the response code, 1 the response message, 2 the input
     * stream, 3 the output stream. Only UnknownHostException leads to a retry; any other
     * IOException leaves at once. Trace: failures on attempts one and two reconnect with retry ids
     * 1 and 2. A third failure makes reAttempt 3, which is above maxRetries, so the exception is
     * rethrown. Codes 0 and 1 need an HttpURLConnection delegate.
     */
    private Object getResponseWithRetry(int method) throws IOException {
        loadRequestProperties();
        int reAttempt = 0;
        while (true) {
            try {
                switch (method)
                {
                    //getResponseCode
                    case 0:
                        return ((HttpURLConnection)connection).getResponseCode();
                    //getResponseMessage
                    case 1:
                        return ((HttpURLConnection)connection).getResponseMessage();
                    //getInputStream
                    case 2:
                        return connection.getInputStream();
                    //getOutputStream
                    case 3:
                        return connection.getOutputStream();
                }
            } catch (UnknownHostException e) {
                ++reAttempt;
                if (reAttempt > maxRetries) {
                    Log.e("JSIURLConnection", "getResponseWithRetry failed"
                            + ". url=" + url, e);
                    e.printStackTrace();
                    throw e;
                } else {
                    Log.w("JSIURLConnection", "Failed to call JSIURLConnection." +
                            "getResponseWithRetry(), Catched UnknownHostException, retry " + reAttempt);
                    // If the reconnect itself throws IOException, the loop ends with that
                    // exception.
                    retryConnection(reAttempt, e);
                }
            }
        }
    }

    public void setDefaultHostnameVerifier(HostnameVerifier hostnameVerifier) {
        if (!(connection instanceof HttpsURLConnection)) {
            Log.w("JSIURLConnection", "Failed to call " +
                    "JSIURLConnection.setDefaultHostnameVerifier()," +
                    " delegate is not HttpsURLConnection.");
        } else {
            ((HttpsURLConnection)connection).setDefaultHostnameVerifier(hostnameVerifier);
        }
    }

    private void retryConnection(int retryId, Exception e) throws IOException {
        // Uses the three-argument overload, so the debug URL rewrite is not run again. The url
        // field already holds the rewritten address from the first open.
        JSIURLConnection newJSIConnection = JSIPlugin.openConnection(url, retryId, e);
        URLConnection newConnection = newJSIConnection.connection;
        URLConnection oldConnection = connection;

        // A timeout of zero, the URLConnection default meaning no limit, is replaced with the old
        // value. A nonzero timeout chosen by the opener is kept.
        if (newConnection.getConnectTimeout() == 0) {
            newConnection.setConnectTimeout(oldConnection.getConnectTimeout());
        }
        if (newConnection.getReadTimeout() == 0) {
            newConnection.setReadTimeout(oldConnection.getReadTimeout());
        }

        // Headers the opener already set take priority. A cached header, with all its values, is
        // added only when the new connection lacks that key.
        Set<String> existedProp = newConnection.getRequestProperties().keySet();
        for (Map.Entry<String, List<String>> entry : requestPropertyCache.entrySet()) {
            String property = entry.getKey();
            List<String> values = entry.getValue();
            if (existedProp.contains(property)) {
                continue;
            }
            for (String val : values) {
                newConnection.addRequestProperty(property, val);
            }
        }

        newConnection.setDoInput(oldConnection.getDoInput());
        newConnection.setDoOutput(oldConnection.getDoOutput());
        newConnection.setUseCaches(oldConnection.getUseCaches());

        // The method and the redirect policy are copied only when both connections are HTTP. This
        // copy runs before the swap, so if setRequestMethod throws, the old delegate stays in
        // place.
        if (oldConnection instanceof HttpURLConnection &&
                newConnection instanceof HttpURLConnection) {
            HttpURLConnection newCon = (HttpURLConnection)newConnection;
            HttpURLConnection oldCon = (HttpURLConnection)oldConnection;
            newCon.setRequestMethod(oldCon.getRequestMethod());
            newCon.setInstanceFollowRedirects(oldCon.getInstanceFollowRedirects());
        }
        connection = newConnection;
    }
}
