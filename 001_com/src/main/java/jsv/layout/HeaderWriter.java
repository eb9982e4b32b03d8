/*
 * Adds a setter for one named header to the HeaderSource view.
 */
package jsv.layout;

public interface HeaderWriter extends HeaderSource {
    void setHeader(String name, String value);
}
