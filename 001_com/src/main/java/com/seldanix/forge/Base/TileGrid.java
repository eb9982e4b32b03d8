/*
 * Encodes a text as a QR code with ZXing and exposes its square module grid. Call setSource, then
 * load, then read getSize and isFilled.
 */
package com.seldanix.forge.Base;

import android.util.Log;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.EnumMap;
import java.util.Map;

/**
 * The module grid of a QR code for a text: version (1..40, else the smallest that fits) and error
 * correction level (0..3: M, L, H, Q) as given.
 */
public class TileGrid {
    private final int version;
    private final int level;
    private String source;
    private ByteMatrix matrix;

    public TileGrid(int version, int level) {
        this.version = version;
        this.level = level;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void load() {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // Out-of-range versions, 0 included, leave the choice of version to the encoder.
        if (version >= 1 && version <= 40) {
            hints.put(EncodeHintType.QR_VERSION, version);
        }
        try {
            // Only the low two bits of level count, so 5 acts as 1.
            matrix = Encoder.encode(source, ErrorCorrectionLevel.forBits(level & 3), hints).getMatrix();
        } catch (WriterException e) {
            // Encoding fails when, for example, the text does not fit the given version; the grid
            // then has size 0.
            Log.e("TileGrid", "can't encode " + source, e);
            matrix = null;
        }
    }

    /** Modules per side, 0 when nothing was encoded. */
    public int getSize() {
        return matrix == null ? 0 : matrix.getWidth();
    }

    public boolean isFilled(int row, int col) {
        // ByteMatrix takes x before y, hence col before row. Call this only after a load that
        // produced a grid.
        return matrix.get(col, row) == 1;
    }
}
