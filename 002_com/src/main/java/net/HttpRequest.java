/*
 * Describes a request as a method, a URL and headers, and turns it into an HttpURLConnection on
 * demand.
 */
package net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP request of the plugin loader.
 */
public class HttpRequest {
    public String method = "GET";
    public String url;
    public final Map<String, String> headers = new HashMap<>();

    public HttpURLConnection open() throws IOException {
        // openConnection does not connect yet, so the method and headers set here go out when the
        // caller first sends or reads.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        return connection;
    }
}
