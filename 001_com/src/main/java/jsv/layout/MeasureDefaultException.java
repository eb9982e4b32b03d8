/*
 * Coded exception that always uses code 1002, with an optional message.
 */
package jsv.layout;

public class MeasureDefaultException extends CodedCheckedException {
    public MeasureDefaultException() {
        super(1002);
    }

    public MeasureDefaultException(String message) {
        super(1002, message);
    }
}
