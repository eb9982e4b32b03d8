/*
 * Keeps named text styles in four maps, one per kind: paragraph, font, color and shadow. The
 * constructor seeds the first three with a NativeDefault built by reset(), plus preset colors.
 * addStyles parses a JSON array of style objects, each routed by its T field and stored under its
 * ID. The getters look styles up by ID and return null for an unknown one, and a later style with
 * an existing ID replaces the earlier one.
 */
package com.seldanix.forge.Resource;

import android.graphics.Color;
import android.util.Log;

import com.seldanix.forge.Base.ColorUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextStyleMap
{
	public static class ParagraphStyle
	{
		//paragraph style
		public String align;
		public String verticalAlign;
		public String verticalAlignAlt;
		public String textOverflow;
		public String whiteSpace;
		public String direction;
		public String textId;

		/**
		 * These defaults match parseStyle's fallbacks for absent paragraph fields.
		 */
		public void reset()
		{
			align = "left";
			verticalAlign = "top";
			verticalAlignAlt = "top";
			textOverflow = "clip";
			whiteSpace = "normal";
			direction = "ltr";
			textId = "unset";
		}
	}

	public static class FontStyle
	{
		//font style
		public String fontFamily;
		public boolean italic;
		public boolean bold;

		public void reset()
		{
			fontFamily = "黑体";
			italic = false;
			bold = false;
		}
	}

	public static class ColorStyle
	{
		//color style
		public int textColor;
		public int backgroundColor;

		/**
		 * Opaque white text on a fully transparent background, as ARGB.
		 */
		public void reset()
		{
			textColor = 0xFFFFFFFF;
			backgroundColor = 0x00000000;
		}
	}

	/**
	 * No reset; fields stay zero unless parseStyle sets them.
	 */
	public static class StrokeStyle
	{
		public float width;
		public int color;
	}

	/**
	 * Offsets and color are read only for a positive blurRadius; outline stays null without a
	 * positive outline width.
	 */
	public static class ShadowStyle
	{
		public int offsetX;
		public int offsetY;
		public float blurRadius;
		public int color;
		public StrokeStyle outline;
	}

	private HashMap<String, ParagraphStyle> paragraphStyles = new HashMap<>();
	private HashMap<String, FontStyle> fontStyles = new HashMap<>();
	private HashMap<String, ColorStyle> colorStyles = new HashMap<>();
	private HashMap<String, ShadowStyle> shadowStyles = new HashMap<>();

	public TextStyleMap()
	{
		final String NATIVE_DEFAULT = "NativeDefault";
		ParagraphStyle nativeParagraphStyle = new ParagraphStyle();
		nativeParagraphStyle.reset();
		paragraphStyles.put(NATIVE_DEFAULT, nativeParagraphStyle);

		FontStyle nativeFontStyle = new FontStyle();
		nativeFontStyle.reset();
		fontStyles.put(NATIVE_DEFAULT, nativeFontStyle);

		ColorStyle nativeColorStyle = new ColorStyle();
		nativeColorStyle.reset();
		colorStyles.put(NATIVE_DEFAULT, nativeColorStyle);

		// Presets change only textColor, keeping the transparent background; NativeWatermark's
		// alpha 0x77 makes its red partly transparent.
		ColorStyle red = new ColorStyle();
		red.reset();
		red.textColor = 0xFFFF0000;
		colorStyles.put("NativeRed", red);

		ColorStyle green = new ColorStyle();
		green.reset();
		green.textColor = 0xFF00FF00;
		colorStyles.put("NativeGreen", green);

		ColorStyle blue = new ColorStyle();
		blue.reset();
		blue.textColor = 0xFF0000FF;
		colorStyles.put("NativeBlue", blue);

		ColorStyle yellow = new ColorStyle();
		yellow.reset();
		yellow.textColor = 0xFFFFFF00;
		colorStyles.put("NativeYellow", yellow);

		ColorStyle nativeWatermark = new ColorStyle();
		nativeWatermark.reset();
		nativeWatermark.textColor = 0x77FF0000;
		colorStyles.put("NativeWatermark", nativeWatermark);
	}

	public void addStyles(String json)
	{
		try {
			// A malformed array or non-object element stops parsing there, keeping styles already
			// added; errors inside one object skip only that object.
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				parseStyle(array.getJSONObject(i));
			}
		} catch (JSONException ex) {
			Log.e("TextStyleMap", "addNewStyle failed,", ex);
		}
	}

	public ColorStyle getColorStyle(String styleId)
	{
		return colorStyles.get(styleId);
	}

	public ParagraphStyle getParagraphStyle(String styleId)
	{
		return paragraphStyles.get(styleId);
	}

	public FontStyle getFontStyle(String styleId)
	{
		return fontStyles.get(styleId);
	}

	public ShadowStyle getShadowStyle(String styleId)
	{
		return shadowStyles.get(styleId);
	}

	private void parseStyle(JSONObject json)
	{
		try {
			// T and ID are required: a missing one throws and the object is skipped. An unknown T
			// is ignored.
			int type = json.getInt("T");
			String styleId = json.getString("ID");
			switch (type) {
			case 0: {
				ParagraphStyle paragraphStyle = new ParagraphStyle();
				paragraphStyle.align = json.optString("A", "left");
				paragraphStyle.verticalAlign = json.optString("VA", "top");
				paragraphStyle.verticalAlignAlt = json.optString("VAA", "top");
				paragraphStyle.textOverflow = json.optString("TO", "clip");
				paragraphStyle.whiteSpace = json.optString("WW", "normal");
				paragraphStyle.whiteSpace = json.optString("WS", "normal");
				paragraphStyle.direction = json.optString("DIR", "ltr");
				paragraphStyle.textId = json.optString("TID", "unset");
				paragraphStyles.put(styleId, paragraphStyle);
				break;
			}
			case 1: {
				FontStyle fontStyle = new FontStyle();
				fontStyle.fontFamily = json.optString("F", "黑体");
				fontStyle.bold = json.optBoolean("B", false);
				fontStyle.italic = json.optBoolean("I", false);
				fontStyles.put(styleId, fontStyle);
				break;
			}
			case 2: {
				ColorStyle textColorStyle = new ColorStyle();
				// An absent TC falls back to opaque black, not reset()'s white; an absent BC falls
				// back to fully transparent.
				if (json.has("TC")) {
					textColorStyle.textColor = ColorUtils.parseColor(json.getString("TC"));
				} else {
					textColorStyle.textColor = Color.parseColor("#FF000000");
				}
				if (json.has("BC")) {
					textColorStyle.backgroundColor = ColorUtils.parseColor(json.getString("BC"));
				} else {
					textColorStyle.backgroundColor = Color.parseColor("#00FFFFFF");
				}
				colorStyles.put(styleId, textColorStyle);
				break;
			}
			case 3: {
				ShadowStyle shadowStyle = new ShadowStyle();
				shadowStyle.blurRadius = (float) json.optDouble("B", 0);
				// Without a positive B, offsets and color stay 0. isNull is true for both an
				// absent and a JSON-null C, and either leaves color 0.
				if (shadowStyle.blurRadius > 0) {
					shadowStyle.offsetX = json.optInt("OX", 0);
					shadowStyle.offsetY = json.optInt("OY", 0);
					if (!json.isNull("C")) {
						shadowStyle.color = ColorUtils.parseColor(json.optString("C", null));
					}
				}

				// Only a positive SW creates an outline, so readers must check outline for null.
				float outlineWidth = (float) json.optDouble("SW", 0);
				if (outlineWidth > 0) {
					shadowStyle.outline = new StrokeStyle();
					shadowStyle.outline.width = outlineWidth;
					if (!json.isNull("SC")) {
						shadowStyle.outline.color = ColorUtils.parseColor(json.optString("SC", null));
					}
				}
				shadowStyles.put(styleId, shadowStyle);
				break;
			}
			default:
				break;
			}
		} catch (JSONException ex) {
			Log.e("TextStyleMap", "parseStyle failed of [" + json + "],", ex);
		}
	}
}
