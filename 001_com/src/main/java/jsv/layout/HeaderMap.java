/*
 * Stores header names and values in a map that ignores case, so lookups, presence checks and the
 * sorted name order treat "Host" and "host" as one key.
 */
package jsv.layout;

import java.util.Collections;
import java.util.Iterator;
import java.util.TreeMap;

public class HeaderMap implements HeaderWriter {
    @Override
    public void setHeader(String key, String value) {
        headers.put(key, value);
    }

    /**
     * Returns an empty string, not null, for a missing header; hasHeader tells the two apart.
     */
    @Override
    public String getHeader(String name) {
        String v = headers.get(name);
        if (v == null) {
            v = "";
        }
        return v;
    }

    @Override
    public Iterator<String> headerNames() {
        return Collections.unmodifiableSet(headers.keySet()).iterator();
    }

    @Override
    public byte[] getBody() {
        return body;
    }

    @Override
    public boolean hasHeader(String key) {
        return headers.containsKey(key);
    }

    private TreeMap<String, String> headers =
        new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private byte[] body;
}
