/*
 * Read access to named headers and a raw byte body.
 */
package jsv.layout;

import java.util.Iterator;

public interface HeaderSource {
    public String getHeader(String name);
    public Iterator<String> headerNames();
    public byte[] getBody();
    public boolean hasHeader(String key);
}
