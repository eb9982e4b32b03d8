/*
 * An exception that always passes the fixed code 1009 to its parent and keeps the caller's own
 * code separately in code2, read back through getCode2.
 */
package jsv.layout;

public class CodedException2 extends CodedCheckedException {
    private final int code2;

    public CodedException2(int code) {
        super(1009);
        code2 = code;
    }

    public int getCode2() {
        return code2;
    }

    public CodedException2(String message, int code) {
        super(1009, message);
        code2 = code;
    }

    /**
     * Without an explicit code, code2 defaults to Integer.MAX_VALUE.
     */
    public CodedException2(String message) {
        this(message, Integer.MAX_VALUE);
    }
}
