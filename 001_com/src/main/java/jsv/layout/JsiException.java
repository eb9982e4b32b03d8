/*
 * Unchecked exception that carries only a message and no code.
 */
package jsv.layout;

public class JsiException extends RuntimeException {

    public JsiException(String message) {
        super(message);
    }
}
