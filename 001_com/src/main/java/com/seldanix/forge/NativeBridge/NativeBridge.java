/*
 * Loads the forge and ant native libraries, declares the JNI entry points, and provides static
 * Platform* methods that forward unchanged to NativeBridgeImpl or ResourceBridge. Loading goes
 * through findLibrary, which tries a caller path, the app's native library directory, /system/lib
 * and /data/local/tmp in that order, and then through System.load. A native method can only be
 * resolved once the library that defines it is loaded, so the load calls must run before any
 * Native* method is used. Provider objects are passed here as plain Object, and the forwarding
 * classes cast them back to their real types.
 */
package com.seldanix.forge.NativeBridge;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import jsv.layout.FileUtils;

/**
 * @hide
 */
public class NativeBridge { // {{{ ===============================================================

    public static final String JsvCacheFileUtilSplitWord = ";;;;";

    public static void JSCoreInject(long glSurfaceViewHandle, int platform, int fd) {
        NativeJSCoreInject(glSurfaceViewHandle, platform, fd);
    }

    public static void JSCoreUnInject(int fd) {
        NativeJSCoreUnInject(fd);
    }

    /**
     * The file name is built from the version, so forgeVersionName 3.1 gives libforge.3.1.so, and
     * the first directory holding that file wins.
     */
    public static void loadForgeLibrary(Context context, String path, String forgeVersionName, long uptimeJava) {
        String forgeName = "libforge." + forgeVersionName + ".so";
        String forgeLibFilepath = findLibrary(context, path, forgeName);
        System.load(forgeLibFilepath);
        Log.d("NBridge", "load forge lib done path=" + forgeLibFilepath);

        // This runs only after System.load, so the library that was just loaded is already in the
        // process when this native method is first resolved.
        NativeSetUptimeFromJava(uptimeJava);
    }

    /**
     * When v8InteralPath itself lies under /system/lib/, /system/lib/libant.<antVersionName>.so is
     * preferred and findLibrary is the fallback if that file is missing. Every other v8 path goes
     * straight to findLibrary. v8InteralPath must not be null, because startsWith is called on it.
     */
    public static void loadAntLibrary(Context context, String path, String antVersionName, String v8InteralPath) {
        String antName = "libant." + antVersionName + ".so";

        final String antLibFilepath;
        // Because of the trailing slash, a path such as /system/lib64/x.so does not match and
        // takes the findLibrary route.
        if (v8InteralPath.startsWith("/system/lib/")) {
            Log.d("NBridge", "try ant in /system/lib due to v8Path=" + v8InteralPath);
            File systemLibFile = new File("/system/lib", antName);
            if (systemLibFile.exists()) {
                antLibFilepath = systemLibFile.getAbsolutePath();
            } else {
                Log.d("NBridge", "failed to found ant in /system/lib use fallback path");
                antLibFilepath = findLibrary(context, path, antName);
            }
        } else {
            antLibFilepath = findLibrary(context, path, antName);
        }

        System.load(antLibFilepath);
        Log.d("NBridge", "load ant lib done path=" + antLibFilepath);
    }

    /**
     * Returns the absolute path of name in the first directory that holds it, after the cache-copy
     * step and canonicalization, or null when none of the four directories holds it.
     */
    private static String findLibrary(Context context, String extraLibSearchPath, String name) {
        // A null extra path becomes an empty string so that the first search entry is never null.
        if (extraLibSearchPath == null) {
            extraLibSearchPath = "";
        }
        ApplicationInfo ai = context.getApplicationInfo();
        String[] paths = new String[]{
                extraLibSearchPath, ai.nativeLibraryDir, "/system/lib", "/data/local/tmp"
        };
        String libFullPath = null;
        // The order sets precedence: a file in the caller's path shadows the packaged one, which
        // in turn shadows /system/lib and then /data/local/tmp.
        for (String path : paths) {
            File f = new File(path, name);
            if (f.exists()) {
                libFullPath = f.getAbsolutePath();
                break;
            }
        }

        if (libFullPath == null) {
            Log.e("NBridge", "findLibrary() Failed to found library " + name);
            return null;
        } else {
            // Below API 24, a library found under /data/local/tmp is loaded in place without
            // copying.
            if (libFullPath.startsWith("/data/local/tmp")
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // on API 24+ a library under /data/local/tmp is loaded from a copy in the cache dir
                String cacheLibPath = context.getCacheDir().getAbsolutePath() + "/" + name;
                // An existing cache file counts as done and is reused as it is, so a newer file
                // placed in /data/local/tmp is never copied over it.
                boolean need_copy = !FileUtils.exists(cacheLibPath);
                if (need_copy) {
                    Log.i("NBridge", "findLibrary() Copy library " + name + " from " + libFullPath);
                    FileUtils.copy(libFullPath, cacheLibPath);
                }
                // The result switches to the cache path whether or not the copy ran on this call.
                libFullPath = cacheLibPath;
            }
        }
        Log.i("NBridge", "findLibrary() Found library " + name + " from " + libFullPath);

        try {
            // getCanonicalPath resolves symlinks and relative parts; when its result differs from
            // the found path, the resolved form is the one returned.
            String canonicalPath = new File(libFullPath).getCanonicalPath();
            if (!canonicalPath.equals(libFullPath)) {
                Log.i("NBridge", "findLibrary() CanonicalPath to " + canonicalPath);
                return canonicalPath;
            }
        } catch (IOException e) {
            // If canonicalization fails, the path as found is still returned.
            Log.d("NBridge", "take canonical failed of path=" + libFullPath);
        }
        return libFullPath;
    }

    /**
     * JSCoreInject and JSCoreUnInject above forward to these two unchanged, and both take the int
     * fd as given.
     */
    public static native void NativeJSCoreInject(long glSurfaceViewHandle, int platform, int fd);

    public static native void NativeJSCoreUnInject(int fd);

    public static native String NativeReadMainJsInfo(int bytecode, String virtualPath);

    public static native String NativeReadMainJsInfoFromFile(int bytecode, String jsinfoFilePath);

/**
 * @hide
 */
    public static native String NativeReadFileJsvSign(String filePath, boolean requestFileSign);

    /**
     * These take the canvas as a long handle, the same type PlatformRequestSwap resolves to a
     * ForgeCanvas through HandleBridge.
     */
    public static native void NativeUpdateGLContextToken(long nativeCanvasHandle, int token);

    public static native void NativeTerminateSyncThread(long nativeCanvasHandle);

    public static native void NativeOnTouchEvent(long nativeCanvasHandle, int state, float x, float y, float pressure, float size);

    public static native void NativeOnHoverEvent(long nativeCanvasHandle, float x, float y);

    public static native void NativeSetUptimeFromJava(long uptime_java);

    /**
     * The arrays are forwarded as the same array objects. provider must be a ViewOpProvider, or
     * the cast inside NativeBridgeImpl throws ClassCastException.
     */
    public static void PlatformOnSharedViewLayout(Object provider, String nativePath,
                                                       int[] x_i32_scaleW_scaleH, double[]radians_viewScaleX_viewScaleY, long selfHandle) {
        NativeBridgeImpl.onSharedViewLayout(provider, nativePath, x_i32_scaleW_scaleH, radians_viewScaleX_viewScaleY, selfHandle);
    }

    /**
     * The target method has an empty body, so this call has no effect.
     */
    public static void PlatformSendRenderEvent(long canvas, int frameTag, String text) {
        NativeBridgeImpl.sendRenderEvent(canvas, frameTag, text);
    }

    /**
     * obsBridge must be an ObsBridge, such as the one PlatformCreateFrontResProvider returns,
     * because ResourceBridge casts it.
     */
    public static int[] PlatformGetCursorPosition(Object obsBridge, byte[] txt, Object[] fontText, int[] sizes) {
        return ResourceBridge.getCursorPosition(obsBridge, txt, fontText, sizes);
    }

    public static int[] PlatformGetOneLineTextDrawWidth(Object obsBridge, byte[] txt, Object[] fontText, int[] sizes){
        return ResourceBridge.getOneLineTextDrawWidth(obsBridge, txt, fontText, sizes);
    }

    public static String[] PlatformBreakLines(Object obsBridge, byte[] txt, byte[] breakLinesInAndroid) {
        return ResourceBridge.breakLines(obsBridge, txt, breakLinesInAndroid);
    }

    public static int PlatformGetTextWidth(Object obsBridge, byte[] txt, Object[] fontText, int[] sizes) {
        return ResourceBridge.getTextWidth(obsBridge, txt, fontText, sizes);

    }

    /**
     * Unlike the other two provider factories, this one takes the canvas handle as an int rather
     * than a long.
     */
    public static Object PlatformCreateFrontResProvider(int canvasHandle) {
        return ResourceBridge.createFrontProvider(canvasHandle);
    }


    /**
     * NativeBridgeImpl.sample logs x and returns x + 1, so 5 gives 6.
     */
    public static int PlatformSample(int x) {
        return NativeBridgeImpl.sample(x);
    }

    public static void PlatformRequestSwap(long canvasHandle) {
        NativeBridgeImpl.requestSwap(canvasHandle);
    }

    public static void PlatformReleaseTextInfo(Object resProvider, int textTexture) {
        NativeBridgeImpl.releaseTextInfo(resProvider, textTexture);
    }

    public static int PlatformRequestAsyncCanvasTexture(Object resProvider, String json) {
        return NativeBridgeImpl.requestAsyncCanvasTexture(resProvider, json);
    }

    public static void PlatformRemoveAsyncTextInfo(Object resProvider, int textTexture) {
        NativeBridgeImpl.removeAsyncTextInfo(resProvider, textTexture);
    }

    public static int[] PlatformUploadTextInfo(Object resProvider, int textTexture) {
        return NativeBridgeImpl.uploadTextInfo(resProvider, textTexture);
    }

    public static Bitmap PlatformRequestSyncCanvasTexture(Object resProvider, String json) {
        return NativeBridgeImpl.requestSyncCanvasTexture(resProvider, json);
    }

    /**
     * Every resProvider parameter below is cast to ResProvider, so it must be an object like the
     * one ResProvider.create builds here; any other type throws ClassCastException.
     */
    public static Object PlatformCreateResProvider(long canvasHandle, int resPoolSize) {
        return NativeBridgeImpl.createResProvider(canvasHandle, resPoolSize);
    }

    public static boolean PlatformIsDownloaded(Object resProvider, String path) {
        return NativeBridgeImpl.isDownloaded(resProvider, path);
    }

    public static void PlatformRemoveAsyncResTexture(Object resProvider, int texture) {
        NativeBridgeImpl.removeAsyncResTexture(resProvider, texture);
    }

    public static int PlatformRequestAsyncQRCodeTexture(Object resProvider, String json) {
        return NativeBridgeImpl.requestAsyncQRCodeTexture(resProvider, json);
    }

    public static Bitmap PlatformRequestSyncQRCodeTexture(Object resProvider, String json) {
        return NativeBridgeImpl.requestSyncQRCodeTexture(resProvider, json);
    }

    public static Bitmap PlatformUploadToResTexture(Object resProvider, int texture) {
        return NativeBridgeImpl.uploadToResTexture(resProvider, texture);
    }

    /**
     * PlatformOnSharedViewLayout and PlatformUpdateVideoPlayerLayoutParams cast their provider to
     * ViewOpProvider, the type built here.
     */
    public static Object PlatformCreateViewOpProvider(long canvasHandle) {
        return NativeBridgeImpl.createViewOpProvider(canvasHandle);
    }

    public static Bitmap PlatformGetColorTexture(Object resProvider, int resTextureHandle, int pixelByteCount, String rgba) {
        return NativeBridgeImpl.getColorTexture(resProvider, resTextureHandle, pixelByteCount, rgba);
    }

    public static Bitmap PlatformGetBorderTexture(Object resProvider, String json) {
        return NativeBridgeImpl.getBorderTexture(resProvider, json);
    }

    public static Bitmap PlatformGetLinearGradientTexture(Object resProvider, String startColorBigEndian, String endColorBigEndian) {
        return NativeBridgeImpl.getLinearGradientTexture(resProvider, startColorBigEndian, endColorBigEndian);
    }

    public static Bitmap PlatformGetOneCornerMaskTexture(Object resProvider, int radius, int indexCornerClockwise) {
        return NativeBridgeImpl.getOneCornerMaskTexture(resProvider, radius, indexCornerClockwise);
    }

    /**
     * fontSize arrives as a double and is narrowed to float before forwarding, so 12.000000001
     * becomes 12.0f.
     */
    public static int PlatformAsyncRequestMultiLineTextTexture(Object resProvider, int textTextureHandle, int color, int alignment, int width, int maxLine, double fontSize) {
        return NativeBridgeImpl.asyncRequestMultiLineTextTexture(resProvider, textTextureHandle, color, alignment, width, maxLine, (float) fontSize);
    }

    /**
     * Applies the same double-to-float narrowing of fontSize as the async variant.
     */
    public static Bitmap PlatformGetMultiLineTextTexture(Object resProvider, int textTextureHandle, int color, int alignment, int width, int maxLine, double fontSize) {
        return NativeBridgeImpl.getMultiLineTextTexture(resProvider, textTextureHandle, color, alignment, width, maxLine, (float) fontSize);
    }

    /**
     * The async form returns an int and the sync form returns a Bitmap; both pass the same four
     * arrays through without touching them.
     */
    public static int PlatformAsyncGetResourceFromProvider(Object resProvider, int textTextureHandle, int[] w_h_decodeOpt, double[] scale_saturation_quality, String[] url, byte[] scaledJavaBitmap_outSize_displayAttr) {
        return NativeBridgeImpl.asyncGetResourceFromProvider(resProvider, textTextureHandle, w_h_decodeOpt, scale_saturation_quality, url, scaledJavaBitmap_outSize_displayAttr);
    }

    public static Bitmap PlatformGetResourceFromProvider(Object resProvider, int textTextureHandle, int[] w_h_decodeOpt, double[] scale_saturation_quality, String[] url, byte[] scaledJavaBitmap_outSize_displayAttr) {
        return NativeBridgeImpl.getResourceFromProvider(resProvider, textTextureHandle, w_h_decodeOpt, scale_saturation_quality, url, scaledJavaBitmap_outSize_displayAttr);
    }

    /**
     * fontText must be created as a String[]. NativeBridgeImpl casts the array object itself, so
     * an Object[] fails even when every element is a String; the same applies to the next two
     * methods.
     */
    public static int PlatformAsyncGetTextInfo2(Object resProvider, byte[] txt, Object[] fontText, int[] sizes, double[] textureInfo) {
        return NativeBridgeImpl.asyncGetTextInfo2(resProvider, txt, fontText, sizes, textureInfo);
    }

    public static int[] PlatformGetTextInfo2(Object resProvider, byte[] txt, Object[] fontText, int[] sizes, double[] textureInfo) {
        return NativeBridgeImpl.getTextInfo2(resProvider, txt, fontText, sizes, textureInfo);
    }

    public static int PlatformMeasureTextWidth(Object resProvider, String fontName, Object[] fontText, int[] sizes) {
        return NativeBridgeImpl.measureTextWidth(resProvider, fontName, fontText, sizes);
    }

    public static int PlatformGetResTextureInfo(Object resProvider, int textTexture) {
        return NativeBridgeImpl.getResTextureInfo(resProvider, textTexture);
    }

    public static int PlatformGetAsyncTextLoadInfo(Object resProvider, int textTexture) {
        return NativeBridgeImpl.getAsyncTextLoadInfo(resProvider, textTexture);
    }

    public static boolean PlatformUpdateVideoPlayerTexture(Object resProvider, long textureTag) {
        return NativeBridgeImpl.updateVideoPlayerTexture(resProvider, textureTag);
    }

    public static void PlatformCreateBitmap(Object resProvider, int ID, int size) {
        NativeBridgeImpl.createBitmap(resProvider, ID, size);
    }

    public static void PlatformBuildVideoPlayerSurface(Object resProvider, long textureTag, long player) {
        NativeBridgeImpl.buildVideoPlayerSurface(resProvider, textureTag, player);
    }

    public static void PlatformReleaseVideoPlayerSurface(Object resProvider, long textureTag) {
        NativeBridgeImpl.releaseVideoPlayerSurface(resProvider, textureTag);
    }

    public static void PlatformUpdateVideoPlayerLayoutParams(Object viewOpsProvider, long player, int x, int y, int w, int h) {
        NativeBridgeImpl.updateVideoPlayerLayoutParams(viewOpsProvider, player, x, y, w, h);
    }

    public static void PlatformAddNewTextStyle(Object resProvider, String json) {
        NativeBridgeImpl.addNewTextStyle(resProvider, json);
    }

    public static Object PlatformDecodeImage(Object resProvider, String path, int width, int height) {
        return NativeBridgeImpl.decodeImage(resProvider, path, width, height);
    }


    public static native int NativeSample(int x);

    public static native int NativeCompressBitmap(BitmapProxy bitmapProxy,
                                                  String targetFilePath);
    /**
     * desiredHeight[] is the C-style way of declaring an int array parameter, so the native side
     * receives an int[].
     */
    public static native int NativeDecompressBitmap(String filePath, int desiredWidth, int desiredHeight[]);

    /**
     * The mode ints match ResampleMode.getValue(): AREA is 0 and SIMPLE_LANCZOS is 1.
     */
    public static native void NativeImageResample(int mode /*0: AREA, 1: SIMPLE_LANCZOS */, Bitmap src, Bitmap dest);
    public static native int NativeTryTurboJpeg(String jpg_data_filepath, String target_filepath, int Q, int downscale, boolean bytesOutput, int TJXFORM_OP, int[] io_array);


//---------------------

    public static native void NativeSetCoreSharedData(int key, int value);
    /**
     * SharedDataAccess wraps this getter and the setter above without change; key and value are
     * plain ints.
     */
    public static native int NativeGetCoreSharedData(int key);

/** @hide */ public static native void NativeMarkGLViewStatus(long nativeCanvasHandle, boolean mLoadFinished);

// ForgeRT
    public static native long NativeCreateForgeRT(long uptimeJava, int page_w, int page_h);
    /**
     * Each ForgeRT call takes an rtHandle of type long, the type NativeCreateForgeRT returns.
     */
    public static native void NativeUpdateCompAuth(long rtHandle, Object[] auth, String uid, int[] addr);
    public static native void NativeUpdateNetStatus(long rtHandle, String news, int normal);
    public static native void NativeUpdateForgeRTDynamicSet(long rtHandle, String setName);
    public static native void NativeForgeRTOnScreenHidden(long rtHandle);
    public static native void NativeForgeRTOnScreenShow(long rtHandle);
    public static native void NativeForgeRTShowAuthCorner(long rtHandle, int type);
    public static native void NativeReleaseForgeRT(long rtHandle);

    public static native int NativeForgeRTOnDraw(long rtHandle, long SYNC_BitmapProxy_frontProviderInstance);
    /**
     * The bitmap-store calls take the store as an int handle, the same type as
     * BitmapProxy.bitmapStoreManagerId.
     */
    public static native int NativeBmpStoreNewBitmap(int store_jni_handle, int width, int height, int buffer_len);
    public static native int NativeBmpStoreClearBitmap(int store_jni_handle, int bitmap_key);
    public static native int NativeBmpStoreRemoveBitmap(int store_jni_handle, int bitmap_key);
};
// end class }}} ==========================================================================
