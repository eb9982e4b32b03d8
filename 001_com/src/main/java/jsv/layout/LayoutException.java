/*
 * An unchecked exception that adds nothing beyond RuntimeException's default constructor.
 */
package jsv.layout;

public class LayoutException extends RuntimeException {
}
