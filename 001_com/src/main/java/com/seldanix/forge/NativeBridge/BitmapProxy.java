/*
 * Copies a BitmapResource's bitmap, native store id, byte count, storage flag, size and store
 * manager id into public fields, giving NativeCompressBitmap the single object it takes as a
 * parameter.
 */
package com.seldanix.forge.NativeBridge;

import android.graphics.Bitmap;

import com.seldanix.forge.Resource.BitmapResource;

/**
 * @hide
 */
public class BitmapProxy {
    public Bitmap javaBitmap = null;
    public int storeBitmapId = 0;
    public int bytesTotal = 0;
    public boolean useBitmapStore = false;
    public int width = 0;
    public int height = 0;
    public int bitmapStoreManagerId;

    /**
     * The int and boolean fields are snapshots taken once here, while javaBitmap holds the same
     * Bitmap reference as the resource.
     */
    public BitmapProxy(BitmapResource resource) {
        javaBitmap = resource.bitmap;
        storeBitmapId = resource.nativeHandle;
        bytesTotal = resource.byteCount;
        useBitmapStore = resource.storedNatively;
        width = resource.width;
        height = resource.height;

        bitmapStoreManagerId = resource.storeId;
    }
}
