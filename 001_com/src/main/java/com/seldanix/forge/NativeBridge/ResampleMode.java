/*
 * Names the two resampling modes whose ints, AREA 0 and SIMPLE_LANCZOS 1, NativeImageResample
 * takes.
 */
package com.seldanix.forge.NativeBridge;

/** @hide */
public enum ResampleMode {
    AREA(0),
    SIMPLE_LANCZOS(1);

    private int value;

    private ResampleMode(int v) {
        this.value = v;
    }

    public int getValue() {
        return value;
    }
}
