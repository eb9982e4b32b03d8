/*
 * Three static entry points each parse a JSON request with short keys (ST text, LH line-height
 * multiplier, RT width and height, FT font, TA password and wrap flags). Each builds a
 * TextLayout.TextStyle and passes the work to TextLayout. getCursorPosition lays the text out and
 * returns the cursor point as {"x","y"}, getTextInfo returns the laid-out size as
 * {"width","height"}, and getLineCount returns a plain line count. No state is kept between calls.
 * On bad input the JSON methods return zeros and getLineCount returns -1.
 */
package com.seldanix.forge.Base;

import org.json.JSONException;
import org.json.JSONObject;

import richtext.layout.TypefaceProvider;
import richtext.layout.TextLayout;

/**
 * 用来转换layoutString所需要的json参数
 */
public class TextPaintJsonApi {

    /**
     * 转换文本输入控件的光标显示位置
     */
    public static String getCursorPosition(
            String json,
            TypefaceProvider typeface)
    {
        String tag = "TextPaintUtilsJsonApi";
        String retString = "";
        JSONObject jsonRet = new JSONObject();

        try {
            JSONObject monitor = new JSONObject(json);

            // Each getXxx throws JSONException when its key is missing or of the wrong type, which
            // sends control to the zero-result fallback below.
            String layoutString = monitor.getString("ST");
            int lineHeightMultiply = monitor.getInt("LH");

            JSONObject root = monitor.getJSONObject("RT");
            int width = root.getInt("W");
            int height = root.getInt("H");

            JSONObject font = monitor.getJSONObject("FT");
            String typefacename = font.getString("F");
            int fontSize = font.getInt("S");
            String style0 = font.getString("B");
            String style1 = font.getString("I");
            String style2 = "";
            // The optional alignment "A" defaults to "left" and is used only by locateCursor to
            // place the cursor within a line.
            if(font.has("A")) {
                style2 = font.getString("A");
            }
            else{
                style2 = "left";
            }

            JSONObject state = monitor.getJSONObject("TA");
            String isPassword = state.getString("T");
            String wrap = state.getString("W");

            int cursorPosi = monitor.getInt("CUR");

            TextLayout.TextStyle textStyle = new TextLayout.TextStyle(
                    typefacename,
                    fontSize,
                    style0.length() > 0, style1.length() > 0,
                    false);

            TextLayout.LayoutRecord protein = new TextLayout.LayoutRecord();
            // The same width is passed for both width arguments. layout fills protein, which
            // locateCursor then reads, so layout must run first.
            TextLayout.layout(layoutString, textStyle, height, lineHeightMultiply,
                    width, width, isPassword, wrap, typeface, protein);

            TextLayout.Point rect = TextLayout.locateCursor(protein,
                    cursorPosi, style2);

            retString = "";
            jsonRet.put("x", rect.x);
            jsonRet.put("y", rect.y);
            retString = jsonRet.toString();
        } catch (Exception e) {
            // Any exception is caught, so callers always get a parseable JSON string.
            android.util.Log.e(tag, "getCursorPosition:error", e);

            // A fresh object drops any "x" that was put before the failure, so the result is
            // always exactly {"x":0,"y":0}.
            jsonRet = new JSONObject();
            try {
                jsonRet.put("x", 0);
                jsonRet.put("y", 0);
            }catch (JSONException e2){
                android.util.Log.e(tag, "getCursorPosition:ret error", e2);
            }
            retString = jsonRet.toString();
        }
        return retString;
    }

    /**
     * 返回text的宽高
     */
    public static String getTextInfo(String json, TypefaceProvider typeface) {
        String tag = "TextPaintUtilsJsonApi";

        JSONObject jsonRet = new JSONObject();
        try {
            JSONObject monitor = new JSONObject(json);

            String layoutString = monitor.getString("ST");
            int lineHeightMultiply = monitor.getInt("LH");

            JSONObject root = monitor.getJSONObject("RT");
            int width = root.getInt("W");
            int height = root.getInt("H");

            JSONObject font = monitor.getJSONObject("FT");
            String typefacename = font.getString("F");
            int fontSize = font.getInt("S");
            String style0 = font.getString("B");
            String style1 = font.getString("I");
            if(font.has("A")) { font.getString("A"); }

            JSONObject state = monitor.getJSONObject("TA");
            String isPassword = state.getString("T");
            String wrap = state.getString("W");

            TextLayout.TextStyle textStyle =
                    new TextLayout.TextStyle(
                            typefacename,
                            fontSize,
                            style0.length() > 0,
                            style1.length() > 0,
                            false);

            // No record is passed here because only the overall width and height of the returned
            // result are needed.
            TextLayout.LayoutResult rect =
                    TextLayout.layout(
                            layoutString,
                            textStyle,
                            height, lineHeightMultiply,
                            width,
                            width,
                            isPassword,
                            wrap,
                            typeface,
                            null);

            jsonRet.put("width", rect.width);
            jsonRet.put("height", rect.height);

            return jsonRet.toString();
        } catch (Exception e) {
            android.util.Log.e(tag, "getTextInfo:error" + e.getMessage());
            // Reusing jsonRet is enough because put overwrites any "width" stored before the
            // failure.
            try {
                jsonRet.put("width", 0);
                jsonRet.put("height", 0);
            } catch (JSONException e1) {
                android.util.Log.e(tag, "getTextInfo error!", e);
            }
            return jsonRet.toString();
        }
    }

    /**
     * Returns the line count that TextLayout computes for ST with the FT font, or -1 when JSON
     * parsing fails. It reads no RT width or TA flags. Only JSONException is caught, so other
     * exceptions reach the caller.
     */
    public static int getLineCount(String json, TypefaceProvider typeface) {
        int ret = -1;
        try {
            JSONObject font;
            String layoutString;
            JSONObject root = new JSONObject(json);
            layoutString = root.getString("ST");
            font = root.getJSONObject("FT");
            int fontSize = font.getInt("S");
            // If "F" is absent or JSON null, fontName stays null, bold and italic stay false, and
            // "B" and "I" are never read.
            boolean hasFont = !font.isNull("F");
            String fontName = null;
            boolean isBold = false, isItalic = false;
            if(hasFont) {
                fontName = font.getString("F");
                String style0 = font.getString("B");
                String style1 = font.getString("I");
                isBold = style0.length() > 0;
                isItalic = style1.length() > 0;
            }
            TextLayout.TextStyle textStyle = new TextLayout.TextStyle(fontName, fontSize,
                    isBold,
                    isItalic,
                    false);
           ret = TextLayout.lineCount( layoutString,textStyle,typeface);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
