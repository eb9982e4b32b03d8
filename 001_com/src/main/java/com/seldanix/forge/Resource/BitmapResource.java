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
     * Frees any native store entry first, so switching to a Java bitmap does not leave it behind.
     */
    public void setBitmap(Bitmap bitmap2) {
        if (storedNatively && nativeHandle != 0) {
            NativeBridge.NativeBmpStoreRemoveBitmap(storeId, nativeHandle);
            nativeHandle = 0;
        }
        storedNatively = false;
        bitmap = bitmap2;
        width = bitmap2.getWidth();
        height = bitmap2.getHeight();
        byteCount = bitmap2.getByteCount();
    }

    public void setNativeHandle(int nativeHandle2, int width2, int height2, int byteCount2) {
        bitmap = null;
        storedNatively = true;
        nativeHandle = nativeHandle2;
        width = width2;
        height = height2;
        byteCount = byteCount2;
    }

    /**
     * Safe to call twice: the handle is zeroed or the bitmap cleared after the first release.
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
