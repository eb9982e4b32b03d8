/*
 * Callback receiving the width, height and pixel buffer of a completed read.
 */
package com.seldanix.forge.Compontents;

import java.nio.IntBuffer;

public interface PixelReader {
	public void onPixelsRead(int w, int h, IntBuffer pixels);
}
