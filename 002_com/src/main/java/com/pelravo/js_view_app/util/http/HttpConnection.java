package com.pelravo.js_view_app.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * An open HTTP GET, as JSViewHttpRequester.getHttpConnection hands it out.
 */
public final class HttpConnection {
    private final HttpURLConnection mConnection;

    HttpConnection(HttpURLConnection connection) {
        mConnection = connection;
    }

    public void setReadTimeout(int millis) {
        mConnection.setReadTimeout(millis);
    }

    public int getResponseCode() throws IOException {
        return mConnection.getResponseCode();
    }

    public InputStream getInputStream() throws IOException {
        return mConnection.getInputStream();
    }
}
