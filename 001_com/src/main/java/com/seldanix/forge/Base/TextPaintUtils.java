package com.seldanix.forge.Base;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import jsv.layout.TextMeasureUtils;
import jsv.layout.TextResource;

import org.json.JSONException;
import org.json.JSONObject;

public class TextPaintUtils {
    /**
     * Lays the decoded text out into a LayoutState, then asks for the cursor position at CUR with
     * the anchor and returns {"x":cp.x,"y":cp.lineStart}. Any exception, such as a missing key,
     * gives {"x":0,"y":0}.
     */
    public static String getCursorPosition(String params, TextResource imeBridge) {
        try {
            JSONObject json = new JSONObject(params);
            // URLDecoder also turns + into a space, so "a+b%21" becomes "a b!".
            String text = URLDecoder.decode(json.getString("ST"), "UTF-8");
            int lineHeight = json.getInt("LH");
            JSONObject size = json.getJSONObject("RT");
            int width = size.getInt("W");
            int height = size.getInt("H");

            JSONObject font = json.getJSONObject("FT");
            String family = font.getString("F");
            int fontSize = font.getInt("S");
            String bold = font.getString("B");
            String italic = font.getString("I");
            // The anchor is left when FT has no A key.
            String anchor = "left";
            if (font.has("A")) {
                anchor = font.getString("A");
            }

            JSONObject valueJson = json.getJSONObject("TA");
            String value = valueJson.getString("T");
            String wordBreak = valueJson.getString("W");

            int cursorLocation = json.getInt("CUR");

            TextMeasureUtils.LayoutState layoutState = new TextMeasureUtils.LayoutState();
            // For example, B "bold" and I "" give bold true and italic false.
            TextMeasureUtils.MeasureOptions opts = new TextMeasureUtils.MeasureOptions(family, fontSize, bold.length() > 0,
                    italic.length() > 0, false, false);
            // The RT width fills both width arguments, and the direction is fixed to ltr.
            TextMeasureUtils.layout(text, opts, height, lineHeight, width, width, value, wordBreak, "ltr",
                    imeBridge, layoutState);

            TextMeasureUtils.CursorPosition cp = TextMeasureUtils.getCursorPosition(layoutState, cursorLocation, anchor);

            JSONObject jsonRet = new JSONObject();
            jsonRet.put("x", cp.x);
            jsonRet.put("y", cp.lineStart);
            return jsonRet.toString();
        } catch (Exception e) {
            Log.e("TextPaintUtilsJsonApi", "getCursorPosition:error", e);
            JSONObject jsonRet = new JSONObject();
            try {
                jsonRet.put("x", 0);
                jsonRet.put("y", 0);
            } catch (JSONException e1) {
                Log.e("TextPaintUtilsJsonApi", "getCursorPosition:ret error", e1);
            }
            return jsonRet.toString();
        }
    }

    /**
     * Reads the same keys as getCursorPosition except CUR, and uses ST as given without URL
     * decoding. Layout runs with no LayoutState, and only the result's width and height are
     * returned; on any exception both are 0.
     */
    public static String getTextInfo(String params, TextResource imeBridge) {
        JSONObject jsonRet = new JSONObject();
        try {
            JSONObject json = new JSONObject(params);
            String text = json.getString("ST");
            int lineHeight = json.getInt("LH");
            JSONObject size = json.getJSONObject("RT");
            int width = size.getInt("W");
            int height = size.getInt("H");

            JSONObject font = json.getJSONObject("FT");
            String family = font.getString("F");
            int fontSize = font.getInt("S");
            String bold = font.getString("B");
            String italic = font.getString("I");
            String anchor = "left";
            if (font.has("A")) {
                anchor = font.getString("A");
            }

            JSONObject valueJson = json.getJSONObject("TA");
            String value = valueJson.getString("T");
            String wordBreak = valueJson.getString("W");

            TextMeasureUtils.MeasureOptions opts = new TextMeasureUtils.MeasureOptions(family, fontSize, bold.length() > 0,
                    italic.length() > 0, false, false);
            TextMeasureUtils.MeasureResult ret = TextMeasureUtils.layout(text, opts, height, lineHeight, width, width, value, wordBreak, "ltr",
                    imeBridge, null);

            jsonRet.put("width", ret.width);
            jsonRet.put("height", ret.height);
            return jsonRet.toString();
        } catch (Exception e) {
            Log.e("TextPaintUtilsJsonApi", "getTextInfo:error" + e.getMessage());
            try {
                jsonRet.put("width", 0);
                jsonRet.put("height", 0);
            } catch (JSONException e1) {
                Log.e("TextPaintUtilsJsonApi", "getTextInfo error!", e);
            }
            return jsonRet.toString();
        }
    }

    public static int getTextWidth(String params, TextResource imeBridge) {
        try {
            JSONObject jsonObject = new JSONObject(params);
            String text = jsonObject.getString("ST");

            text = URLDecoder.decode(text, "UTF-8");

            JSONObject font = jsonObject.getJSONObject("FT");
            int fontSize = font.getInt("S");
            String family = null;
            boolean bold = false;
            boolean italic = false;
            if (!font.isNull("F")) {
                family = font.getString("F");
                String boldObj = font.getString("B");
                String italicObj = font.getString("I");
                bold = boldObj.length() > 0;
                italic = italicObj.length() > 0;
            }

            TextMeasureUtils.MeasureOptions options = new TextMeasureUtils.MeasureOptions(family, fontSize, bold, italic, false, false);
            return TextMeasureUtils.getTextWidth(text, options, imeBridge);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            Log.e("TextPaintUtilsJsonApi", "decode string failed, ", e);
        }

        return -1;
    }

}
