/*
 * Checked exception with a plain message, a String.format pattern with arguments, or a message
 * plus cause.
 */
package jsv.layout;

public class BridgeException extends Exception {
   public BridgeException(String msg) {
      super(msg);
   }

   public BridgeException(String format, Object... args) {
      super(String.format(format, args));
   }

   public BridgeException(String detailMessage, Throwable throwable) {
      super(detailMessage, throwable);
   }
}
