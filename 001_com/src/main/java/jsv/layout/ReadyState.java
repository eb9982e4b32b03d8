/*
 * Connection lifecycle states: not yet connected, open, closing, closed.
 */
package jsv.layout;

public enum ReadyState {
   NOT_YET_CONNECTED,
   OPEN,
   CLOSING,
   CLOSED;
}
