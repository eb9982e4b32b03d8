/*
 * Draws the whole source stretched over the whole destination, filtered through the Paint flag;
 * dst must be mutable for a Canvas to draw into it.
 */
package jsv.layout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.seldanix.forge.NativeBridge.ResampleMode;

/**
 * Scales a bitmap into another of the target size, with bilinear filtering.
 */
public final class BitmapResampler {
    public static void resample(ResampleMode mode, Bitmap src, Bitmap dst) {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        new Canvas(dst).drawBitmap(src, null, new Rect(0, 0, dst.getWidth(), dst.getHeight()), paint);
    }

    private BitmapResampler() {
    }
}
