/*
 * Checked exception that carries an integer code, read back through getCode.
 */
package jsv.layout;

public class CodedException extends Exception {
  private final int code;

  public CodedException(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
