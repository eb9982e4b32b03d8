/*
 * Coded exception with code 1002 whose constructor requires a message.
 */
package jsv.layout;

public class MeasureException extends CodedCheckedException {
    public MeasureException(String message) {
        super(1002, message);
    }
}
