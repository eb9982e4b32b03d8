/*
 * Carries out NativeBridge's Platform* calls. Each method casts its Object provider to ResProvider
 * or ViewOpProvider, calls one method on it and returns that result unchanged. No method checks
 * its provider, so a wrong type throws ClassCastException and a null throws NullPointerException.
 * Only requestSwap resolves a handle itself, through HandleBridge. sample and sendRenderEvent use
 * no provider.
 */
package com.seldanix.forge.NativeBridge;

import android.graphics.Bitmap;
import android.util.Log;

import com.seldanix.forge.Compontents.ForgeCanvas;
import com.seldanix.forge.Compontents.ViewOpProvider;
import com.seldanix.forge.Resource.ResProvider;

/** @hide */
public class NativeBridgeImpl { // {{{ ===============================================================
    /**
     * The tag comes from NativeBridge, so log lines read NativeBridge and not NativeBridgeImpl.
     */
    private static final String TAG = NativeBridge.class.getSimpleName();

    /**
     * Int overflow wraps, so Integer.MAX_VALUE returns Integer.MIN_VALUE.
     */
    public static int sample(int x) {
        Log.d(TAG, "NativeBridgeImpl.PlatformSample() " +  x);
        return x + 1;
    }

    /**
     * Uses getObject, which calls HandleRegistry.get, rather than getObjectByHandle, which calls
     * remove.
     */
    public static void requestSwap(long handle) {
        ForgeCanvas canvas = HandleBridge.getObject(handle, ForgeCanvas.class);
        // When the lookup yields null, the method logs an error and returns without requesting a
        // render and without throwing.
        if (canvas== null) {
            Log.e(TAG, "Error: PlatformRequestSwap() canvas lost: canvasHandle=" + handle);
        } else {
            canvas.requestRender();
        }

    }

    public static void releaseTextInfo(Object resProvider, int textTexture) {
        ((ResProvider) resProvider).releaseTextInfo(textTexture);
    }

    /**
     * Method names here often differ from the ResProvider methods they call, such as
     * requestAsyncRender here; trace by the callee.
     */
    public static int requestAsyncCanvasTexture(Object resProvider, String json) {
        return ((ResProvider) resProvider).requestAsyncRender(json);
    }

    public static void removeAsyncTextInfo(Object resProvider, int textTexture) {
        ((ResProvider) resProvider).removeAsyncTextInfo(textTexture);
    }

    public static int[] uploadTextInfo(Object resProvider, int textTexture) {
        return ((ResProvider) resProvider).getAsyncTextLayout(textTexture);
    }

    public static Bitmap requestSyncCanvasTexture(Object resProvider, String json) {
        return ((ResProvider) resProvider).renderBitmap(json);
    }

    public static Object createResProvider(long canvasHandle, int resPoolSize) {
        return ResProvider.create(canvasHandle, resPoolSize);
    }


    public static boolean isDownloaded(Object resProvider, String path) {
        return ((ResProvider) resProvider).isDownloaded(path);
    }

    public static void removeAsyncResTexture(Object resProvider, int texture) {
        ((ResProvider) resProvider).releaseAsyncTexture(texture);
    }

    public static int requestAsyncQRCodeTexture(Object resProvider, String json) {
        return ((ResProvider) resProvider).requestAsyncDraw(json);
    }

    public static Bitmap requestSyncQRCodeTexture(Object resProvider, String json) {
        return ((ResProvider) resProvider).renderTexture(json);
    }

    public static Bitmap uploadToResTexture(Object resProvider, int texture) {
        return ((ResProvider) resProvider).getAsyncTexture(texture);

    }

    public static Object createViewOpProvider(long canvasHandle) {
        return ViewOpProvider.create(canvasHandle);
    }

    public static Bitmap getColorTexture(Object resProvider, int resTextureHandle, int pixelByteCount, String rgba) {
        return ((ResProvider) resProvider).createSolidBitmap(resTextureHandle, pixelByteCount, rgba);

    }

    public static Bitmap getBorderTexture(Object resProvider, String json) {
        return ((ResProvider) resProvider).drawBorderBitmap(json);
    }

    public static Bitmap getLinearGradientTexture(Object resProvider, String startColorBigEndian, String endColorBigEndian) {
        return ((ResProvider) resProvider).drawLinearGradient(startColorBigEndian, endColorBigEndian);
    }

    public static Bitmap getOneCornerMaskTexture(Object resProvider, int radius, int indexCornerClockwise) {
        return ((ResProvider) resProvider).createMarkerBitmap(radius, indexCornerClockwise);
    }

    /**
     * fontSize is already a float here, because NativeBridge did the double-to-float narrowing.
     */
    public static int asyncRequestMultiLineTextTexture(Object resProvider, int textTextureHandle, int color, int alignment, int width, int maxLine, float fontSize) {
        return ((ResProvider) resProvider).requestAsyncTextTexture(textTextureHandle, color, alignment, width, maxLine, fontSize);
    }

    public static Bitmap getMultiLineTextTexture(Object resProvider, int textTextureHandle, int color, int alignment, int width, int maxLine, float fontSize) {
        return ((ResProvider) resProvider).renderTextSync(textTextureHandle, color, alignment, width, maxLine, fontSize);
    }

    public static int asyncGetResourceFromProvider(Object resProvider, int textTextureHandle, int[] w_h_decodeOpt, double[] scale_saturation_quality, String[] url, byte[] scaledJavaBitmap_outSize_displayAttr) {
        return ((ResProvider) resProvider).requestAsyncPluginTexture(textTextureHandle, w_h_decodeOpt, scale_saturation_quality, url, scaledJavaBitmap_outSize_displayAttr);
    }

    public static Bitmap getResourceFromProvider(Object resProvider, int textTextureHandle, int[] w_h_decodeOpt, double[] scale_saturation_quality, String[] url, byte[] scaledJavaBitmap_outSize_displayAttr) {
        return ((ResProvider) resProvider).getResource(textTextureHandle, w_h_decodeOpt, scale_saturation_quality, url, scaledJavaBitmap_outSize_displayAttr );
    }

    /**
     * The cast to String[] succeeds only when the array object was created as a String[];
     * getTextInfo2 and measureTextWidth carry the same rule.
     */
    public static int asyncGetTextInfo2(Object resProvider, byte[] txt, Object[] fontText, int[] sizes, double[] async_o_textureHandle_quality_u_lineWidthHeightOfflen2) {
        return ((ResProvider) resProvider).requestAsyncTextInfo(txt, (String[])fontText, sizes, async_o_textureHandle_quality_u_lineWidthHeightOfflen2);
    }

    public static int[] getTextInfo2(Object resProvider, byte[] txt, Object[] fontText, int[] sizes, double[] async_o_textureHandle_quality_u_lineWidthHeightOfflen2) {
        return ((ResProvider) resProvider).loadAttachedTextInfo(txt, (String[])fontText, sizes, async_o_textureHandle_quality_u_lineWidthHeightOfflen2);
    }


    /**
     * Returns whatever startNativeTextLoad returns; fontName is passed separately from the
     * fontText array.
     */
    public static int measureTextWidth(Object resProvider, String fontName, Object[] fontText, int[] sizes) {
        return ((ResProvider) resProvider).startNativeTextLoad(fontName, (String[])fontText, sizes);

    }

    public static int getResTextureInfo(Object resProvider, int textTexture) {
        return ((ResProvider) resProvider).isTextureReady(textTexture);
    }

    public static int getAsyncTextLoadInfo(Object resProvider, int textTexture) {
        return ((ResProvider) resProvider).isAsyncTextLoaded(textTexture);
    }

    /**
     * Returns ResProvider.hasCachedResource for the tag. In the same way, createBitmap maps to
     * resizePool, and the two surface methods map to scheduleCacheLoad and evictCache.
     */
    public static boolean updateVideoPlayerTexture(Object resProvider, long textureTag) {
        return ((ResProvider) resProvider).hasCachedResource(textureTag);
    }

    public static void createBitmap(Object resProvider, int ID, int size) {
        ((ResProvider) resProvider).resizePool(ID, size);
    }

    public static void buildVideoPlayerSurface(Object resProvider, long textureTag, long player) {
        ((ResProvider) resProvider).scheduleCacheLoad(textureTag, player);
    }

    public static void releaseVideoPlayerSurface(Object resProvider, long textureTag) {
        ((ResProvider) resProvider).evictCache(textureTag);
    }

    /**
     * viewOpsProvider must be a ViewOpProvider, as built by createViewOpProvider.
     */
    public static void updateVideoPlayerLayoutParams(Object viewOpsProvider, long player, int x, int y, int w ,int h) {
        ((ViewOpProvider) viewOpsProvider).updateVideoPlayerLayout(player, x, y, w, h);

    }

    /**
     * anchor receives the selfHandle of NativeBridge.PlatformOnSharedViewLayout, and x_y_w_h
     * receives its x_i32_scaleW_scaleH array.
     */
    public static void onSharedViewLayout(Object provider, String nativePath,
                                                        int[] x_y_w_h, double[] radians_viewScaleX_viewScaleY, long anchor) {
        ((ViewOpProvider) provider).dispatchSharedViewLayout(nativePath, x_y_w_h, radians_viewScaleX_viewScaleY, anchor);
    }

    public static void addNewTextStyle(Object resProvider, String json) {
        ((ResProvider) resProvider).preloadFont(json);
    }

    public static Object decodeImage(Object resProvider, String path, int width, int height) {
        return ((ResProvider) resProvider).decodeImage(path, width, height);
    }



    /**
     * The body is empty, so every event sent here is dropped.
     */
    @Deprecated
    public static void sendRenderEvent(long canvasHandle, int framesDest, String eventJson) {
    }


}; // end class }}} ==========================================================================
