/*
 * Decodes full-width horizontal bands of an image file into reusable bitmaps through one shared
 * BitmapRegionDecoder. A reader count guarded by lock lets release defer closing the decoder and
 * its stream until the last in-flight decodeRegion returns. The decode itself is serialized on the
 * instance because the region rectangle and the decode options are shared between calls.
 */
package com.seldanix.forge.Resource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TileRegionDecoder {
    private BitmapRegionDecoder regionDecoder;
    private BitmapFactory.Options decodeOptions;

    private int imageWidth;
    private int imageHeight;
    private FileInputStream inputStream;
    private Rect regionRect = new Rect();

    private int activeReaders = 0;
    private boolean closePending = false;
    private Object lock = new Object();

    /**
     * If the file cannot be opened or the decoder cannot be built, the error is only logged and
     * regionDecoder stays null, so every decodeRegion returns null.
     */
    TileRegionDecoder(File cacheDir, int width, int height) {
        //create decoder
        try {
            inputStream = new FileInputStream(cacheDir);
        } catch (FileNotFoundException e) {
            Log.e("TileRegionDecoder", "Error: file not found:", e);
        }
        if (null != inputStream) {
            try {
                regionDecoder = BitmapRegionDecoder.newInstance(inputStream.getFD(), false);
            } catch (Exception e) {
                Log.e("TileRegionDecoder", "Error: build decoder failed:", e);
            }
        }
        imageWidth = width;
        imageHeight = height;
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = false;
        decodeOptions.inMutable = true;
    }

    /**
     * Called only while holding lock, either by release or by the last reader leaving
     * decodeRegion.
     */
    private void closeDecoder() {
        if (null != regionDecoder) {
            regionDecoder = null;
        }
        if (null != inputStream) {
            try {
                inputStream.close();
            } catch (IOException e) {
                Log.e("TileRegionDecoder", "Error:", e);
            }
        }
    }

    /**
     * top and bottom are fractions of the image height; the count is raised before the null check
     * so a concurrent release waits for this call.
     */
    public Bitmap decodeRegion(double top, double bottom, int width, int height
        , int scaleBy, ImageAsyncHolder.BitmapBox targetBitmap, Bitmap.Config config) {
        synchronized (lock) {
            activeReaders ++;
        }
        try {
            if (null == regionDecoder) {
                return null;
            }
            return decodeRegionLocked(top, bottom, width, height, scaleBy, targetBitmap, config);
        } finally {
            synchronized (lock) {
                activeReaders--;
                if (activeReaders <= 0) {
                    if (closePending) {
                        closeDecoder();
                    }
                }
            }
        }
    }

    private Bitmap decodeRegionLocked(double top, double bottom, int width, int height
            , int scaleBy, ImageAsyncHolder.BitmapBox targetBitmap, Bitmap.Config config) {
        synchronized (this) {
            // Rounded up: with an image 1000 high, top 0.25 and bottom 0.5 give rows 250 to 500
            // across the full width.
            regionRect.top = (int)Math.ceil(imageHeight * top);
            regionRect.bottom = (int)Math.ceil(imageHeight * bottom);
            regionRect.left = 0;
            regionRect.right = imageWidth;
            // From API 19 the caller's bitmap is reconfigured to width by height and reused;
            // earlier versions allocate a new bitmap of the given config.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                targetBitmap.bitmap.reconfigure(width, height, targetBitmap.bitmap.getConfig());
                decodeOptions.inBitmap = targetBitmap.bitmap;
            } else {
                decodeOptions.inBitmap = Bitmap.createBitmap(width, height, config);
            }
            // A scaleBy of 2 halves each dimension, so a 1000 by 250 band decodes to 500 by 125.
            decodeOptions.inSampleSize = scaleBy;
            Bitmap resultBitmap = regionDecoder.decodeRegion(regionRect, decodeOptions);
            if(null == resultBitmap) {
                Log.e("TileRegionDecoder", "FATAL: decode failed");
            }
            return resultBitmap;
        }
    }

    public void release() {
        synchronized (lock) {
            if (activeReaders <= 0) {
                closeDecoder();
            } else {
                closePending = true;
            }
        }
    }
}
