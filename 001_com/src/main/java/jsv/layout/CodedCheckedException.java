/*
 * Checked exception that carries an integer code together with an optional message or cause. The
 * code is fixed at construction and read back through getCode.
 */
package jsv.layout;

/**
 * 错误码检查型异常
 * Coded Checked Exception
 */

public class CodedCheckedException extends Exception {

    private final int code;

    public CodedCheckedException(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public CodedCheckedException(int code, String message) {
        super(message);
        this.code = code;
    }

    public CodedCheckedException(int code, Throwable cause) {
        super(cause);
        this.code = code;
    }
}
