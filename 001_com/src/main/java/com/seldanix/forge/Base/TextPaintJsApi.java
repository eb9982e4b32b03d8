/*
 * Exposes text measuring to JavaScript. registerApis uses reflection to walk the public methods of
 * TextMeasureApi and registers each one marked @JavascriptInterface with the JavaApiManager, under
 * the jPNative_ prefix. Each API method looks up a CanvasAttach by its attach id and measures with
 * that attach's IME bridge, through TextMeasureUtils or TextPaintUtils. Results go back to
 * JavaScript as JSON text or as an int.
 */
package com.seldanix.forge.Base;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.seldanix.forge.Compontents.CanvasAttach;
import com.seldanix.forge.Compontents.SharedAttachManager;
import com.solvetra.enhance.JavaInterfaces.JavaApiManagerBase.ApiMethodInfo;
import com.solvetra.enhance.JavaInterfaces.ApiMethod;
import com.solvetra.enhance.JavaInterfaces.JavaApiManager;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;

import jsv.layout.TextMeasureUtils;
import jsv.layout.TextMeasureUtils.MeasureOptions;

import org.json.JSONArray;

public class TextPaintJsApi {
    private static String logTag = "TextPaintUtilsJsApi";

    public static void registerApis(JavaApiManager javaApiManager) {
        // Registration is skipped whenever the manager already has an API named
        // jPNative_getTextWidth.
        if (!javaApiManager.hasApi("jPNative_getTextWidth")) {
            // 尝试采用反射的方式来注册 Api
            try {
                TextMeasureApi apiBinderObject = new TextMeasureApi();
                ApiMethodInfo apiMethodInfo = new ApiMethodInfo(apiBinderObject);
                for (Method method : apiBinderObject.getClass().getMethods()) {
                    if (method.isAnnotationPresent(JavascriptInterface.class)) {
                        // For example, breakLines is registered as jPNative_breakLines. An
                        // exception at any step is logged and stops the remaining registrations.
                        ApiMethod apiMethod = new ApiMethod("jPNative", apiMethodInfo, method);
                        javaApiManager.addApi("jPNative_" + method.getName(), apiMethod);
                    }
                }
            } catch (Exception exception) {
                Log.e(logTag, "registerApis ERROR:", exception);
            }
        }
    }

    static class TextMeasureApi {
        /**
         * An id of zero or below gives null without a lookup.
         */
        private static CanvasAttach resolveContext(int attachId) {
            return attachId > 0 ? SharedAttachManager.getAttach(attachId) : null;
        }

        /**
         * Decodes the URL-encoded text and returns the offsets from measureBreakOffsets as a JSON
         * array, such as [3,7]. If UTF-8 decoding fails, the result is the empty array [].
         */
        @JavascriptInterface
        public String getOneLineTextDrawWidth(String text, String font, float fontSize, boolean bold, boolean italic, int attachId) {
            CanvasAttach context = resolveContext(attachId);
            JSONArray result = new JSONArray();
            try {
                text = URLDecoder.decode(text, "UTF-8");
                MeasureOptions options = new MeasureOptions(font, fontSize, bold, italic, false, false);
                int[] ws = TextMeasureUtils.measureBreakOffsets(text, options, context.getImeBridge());
                for (int w :
                        ws) {
                    result.put(w);
                }
            } catch (UnsupportedEncodingException e) {
                Log.e(logTag, "getOneLineTextDrawWidth decode string failed", e);
            }
            return result.toString();
        }

        // 根据USP获取断行信息
        @JavascriptInterface
        public String breakLines(String text, String uspJson, int attachId) {
            // Unlike getOneLineTextDrawWidth, the text is passed on without URL decoding; each
            // break string becomes one element of the returned JSON array.
            CanvasAttach context = resolveContext(attachId);
            String[] breaks = TextMeasureUtils.breakLines(context.getImeBridge(), text, uspJson);

            JSONArray result = new JSONArray();
            for (String breakInfo :
                    breaks) {
                result.put(breakInfo);
            }
            return result.toString();
        }

        /**
         * This method and the two below pass their JSON parameter string straight to
         * TextPaintUtils, which sets the keys and the error results.
         */
        @JavascriptInterface
        public String getCursorPosition(String params, int attachId) {
            CanvasAttach context = resolveContext(attachId);
            return TextPaintUtils.getCursorPosition(params, context.getImeBridge());
        }

        @JavascriptInterface
        public String getTextInfo(String params, final int attachId) {
            CanvasAttach context = resolveContext(attachId);
            return TextPaintUtils.getTextInfo(params, context.getImeBridge());
        }

        @JavascriptInterface
        public int getTextWidth2(String params, final int attachId) {
            CanvasAttach context = resolveContext(attachId);
            return TextPaintUtils.getTextWidth(params, context.getImeBridge());
        }

    }

}
