/*
 * Turns a colour string into an ARGB int, and every parse failure, null included, ends as
 * transparent.
 */
package com.seldanix.forge.Base;

import android.graphics.Color;

/**
 * Colours as JS writes them: "#RGB", "#RRGGBB", "#RRGGBBAA" (alpha last, as in CSS),
 * "rgb(r,g,b)", "rgba(r,g,b,a)" with a from 0 to 1, or a colour name such as "red". Anything
 * else is transparent.
 */
public final class ColorUtils {
    public static int parseColor(String value) {
        if (value == null) {
            return Color.TRANSPARENT;
        }
        String s = value.trim();
        try {
            if (s.startsWith("#")) {
                String hex = s.substring(1);
                if (hex.length() == 3) {
                    // Expands the short form by doubling each digit, so "#abc" becomes "aabbcc".
                    hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
                }
                long v = Long.parseLong(hex, 16);
                if (hex.length() == 6) {
                    // Six digits get full opacity.
                    return (int) (0xFF000000L | v);
                }
                if (hex.length() == 8) {
                    // Moves the trailing alpha byte to the top, so "#11223344" gives 0x44112233.
                    return (int) (((v & 0xFF) << 24) | (v >>> 8));
                }
                // Digit counts other than 3, 6 or 8, such as 4, give transparent.
                return Color.TRANSPARENT;
            }
            if (s.startsWith("rgb")) {
                String[] parts = s.substring(s.indexOf('(') + 1, s.indexOf(')')).split(",");
                // Alpha scales 0..1 to 0..255 with rounding, so 0.5 gives 128; without a fourth
                // part the colour is opaque.
                int alpha = parts.length > 3 ? Math.round(Float.parseFloat(parts[3].trim()) * 255) : 255;
                return Color.argb(alpha, Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                        Integer.parseInt(parts[2].trim()));
            }
            return Color.parseColor(s);
        } catch (RuntimeException e) {
            // Bad hex digits, bad numbers and unknown names all throw above and end here.
            return Color.TRANSPARENT;
        }
    }

    private ColorUtils() {
    }
}
