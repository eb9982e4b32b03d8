/*
 * Unchecked exception holding an integer code that is fixed at construction. The no-argument
 * constructor sets the code to 0.
 */
package jsv.layout;

/**
 * 错误码非检查型异常
 * Coded Runtime Exception
 */

public class CodedRuntimeException extends RuntimeException {

    private final int code;

    public CodedRuntimeException(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public CodedRuntimeException() {
        super();
        this.code = 0;
    }
}
