/*
 * Carries any throwable as its cause in an unchecked exception, so it can be thrown without a
 * throws clause.
 */
package jsv.layout;

public class WrappedLayoutException extends RuntimeException {
    public WrappedLayoutException(Throwable cause) {
        super(cause);
    }
}
