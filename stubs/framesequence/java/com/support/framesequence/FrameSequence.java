package com.support.framesequence;

import java.io.InputStream;

/**
 * Stand-in for the native animated-image decoder (GIF/WebP frame sequences), which no served
 * package provides for the JVM: it decodes nothing, so decodeStream gives null and the animated
 * picture holder reports a failed decode.
 */
public final class FrameSequence {
    private FrameSequence() {
    }

    public static FrameSequence decodeStream(InputStream stream) {
        // The stream is ignored and null always comes back, where a real decoder gives a sequence
        // for data it can decode.
        return null;
    }

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public int getFrameCount() {
        return 0;
    }

    public int getDefaultLoopCount() {
        return 0;
    }

    public a createState() {
        return new a();
    }

    /** The decoding state of one sequence. */
    public static final class a {
        /** Frees the state. */
        public void a() {
        }

        /** Draws frame into the bitmap store; the frame's delay in ms. */
        public long a(int frame, int storeId, int bitmapId, int previousFrame) {
            return 0;
        }
    }
}
