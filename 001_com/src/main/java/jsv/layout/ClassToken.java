/*
 * Contract for tokens that match attribute values and copy themselves.
 */
package jsv.layout;

public interface ClassToken {

    boolean matches(String attributeToken);

    String getToken();

    String toString();

    ClassToken copy();

}
