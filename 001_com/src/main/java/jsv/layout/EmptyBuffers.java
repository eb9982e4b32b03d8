/*
 * Returns a new zero-capacity heap ByteBuffer on each call rather than a shared instance.
 */
package jsv.layout;

import java.nio.ByteBuffer;

public class EmptyBuffers {
  public static ByteBuffer allocate() {
    return ByteBuffer.allocate(0);
  }
}
