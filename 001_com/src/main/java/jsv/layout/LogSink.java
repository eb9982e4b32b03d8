/*
 * Callback pair for forwarding tagged log messages and errors.
 */
package jsv.layout;

public interface LogSink {

    void logMessage(String tag, String message, String detail);

    void logError(String tag, String message, Exception error);
}
