/*
 * Wraps one decoded image that lives either as a Java Bitmap or as a handle in the native bitmap
 * store numbered storeId, keeping width, height and byteCount for both forms; storedNatively
 * decides which form release() frees.
 */
package com.seldanix.forge.Resource;

import android.graphics.Bitmap;

import com.seldanix.forge.NativeBridge.NativeBridge;

public class BitmapResource {
    public Bitmap bitmap = null;
    public int nativeHandle = 0;
    public int byteCount = 0;
    public boolean storedNatively = false;  // pixels are held in the native bitmap store
    public int width = 0;
    public int height = 0;
    public int storeId = 0;

    public BitmapResource(int engineId) {
        storeId = engineId;
    }

    /**
     * Any native pixels still held are removed from the store first, so switching to a Java bitmap
     * frees the old handle.
     */
    public void setBitmap(Bitmap bitmap) {
        if (storedNatively && nativeHandle != 0) {
            NativeBridge.NativeBmpStoreRemoveBitmap(storeId, nativeHandle);
            nativeHandle = 0;
        }
        storedNatively = false;
        this.bitmap = bitmap;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        byteCount = bitmap.getByteCount();
    }

    public void setNativeHandle(int nativeHandle, int width, int height, int byteCount) {
        bitmap = null;
        storedNatively = true;
        this.nativeHandle = nativeHandle;
        this.width = width;
        this.height = height;
        this.byteCount = byteCount;
    }

    /**
     * Frees whichever form is current; a second call does nothing because the handle or bitmap
     * reference is cleared the first time.
     */
    public void release() {
        if (storedNatively) {
            if (nativeHandle != 0) {
                NativeBridge.NativeBmpStoreRemoveBitmap(storeId, nativeHandle);
                nativeHandle = 0;
            }
        } else if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
