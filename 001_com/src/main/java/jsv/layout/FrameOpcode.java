/*
 * Enumerates the six opcodes a frame can carry, ending with closing.
 */
package jsv.layout;

public enum FrameOpcode {
    CONTINUOUS,
    TEXT,
    BINARY,
    PING,
    PONG,
    CLOSING;
}
