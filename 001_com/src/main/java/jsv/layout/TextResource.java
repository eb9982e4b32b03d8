/*
 * Resolves typefaces by family name and style: first a per-instance map filled by loadFont, then a
 * process-wide map filled by registerGlobalTypeface, then the platform's named family. Both maps
 * are touched only under one static lock shared by every instance. Styled results for one fixed
 * family are memoised per instance outside the lock.
 */
package jsv.layout;

import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class TextResource {

    private final Map<String, Typeface> typefaces = new HashMap<>();

    /**
     * Static, so loadFont on any instance and global registration serialise on the same monitor.
     */
    private static final Object lock = new Object();
    private final static Map<String,Typeface> globalTypefaces = new HashMap();

    public static void registerGlobalTypeface(String name, Typeface typeface) {
        synchronized (lock) {
            globalTypefaces.put(name, typeface);
        }
    }

    public void loadFont(String name, String path) {
        synchronized (lock) {
            boolean success = false;
            // A null name, a createFromFile exception or a null result all end at the failure log,
            // and nothing is stored.
            if (name != null) {
                try {
                    Typeface tf = Typeface.createFromFile(path);
                    if (tf != null) {
                        this.typefaces.put(name, tf);
                        success = true;
                        Log.d("TextResource", "Apply font success name=" + name);
                    }
                }catch (Exception e) {
                    Log.e("TextResource", "Error: load font file failed path=" + path, e);
                }
            }
            if (!success)
                Log.e("TextResource", "Apply font failed name=" + name);
        }
    }

    private static class FontVariants {
        String family;
        Typeface italic = null;
        Typeface bold = null;
        Typeface boldItalic = null;
    }

    private FontVariants defaultTypefaces = null;

    /**
     * For the one family cached below, a bold, italic or bold-italic request returns the stored
     * Typeface without locking; NORMAL is never cached and always goes through the lookup.
     */
    public Typeface getTypeface(String name, int style) {
        Typeface typefaceStyle;
        if (defaultTypefaces != null) {
            if (name.equals(defaultTypefaces.family)) {
                typefaceStyle = getCachedStyle(style);
                if (typefaceStyle != null)
                    return typefaceStyle ;
            }
        }
        synchronized (lock) {
            Typeface tf = typefaces.get(name);
            if (tf == null)
                tf = globalTypefaces.get(name);
            if (tf != null)
                typefaceStyle = Typeface.create(tf, style);
            else
                typefaceStyle = Typeface.create(name, style);
        }
        // Only this literal family is memoised, so defaultTypefaces.family, set on the first
        // cacheStyle call, is always that name.
        if (name.equals("黑体")) {
            cacheStyle(name, style, typefaceStyle);
        }
        return typefaceStyle;
    }

    public Typeface getTypeface(String face_name, boolean bold, boolean italic) {
        // Style bits combine: bold and italic give BOLD | ITALIC = 1 | 2 = 3, which is
        // BOLD_ITALIC.
        int style = bold ? Typeface.BOLD : Typeface.NORMAL;
        style |= italic ? Typeface.ITALIC : 0x00;
        return getTypeface(face_name, style);
    }

    public Typeface getTypefaceFor(TextMeasureUtils.MeasureOptions options) {
        return getTypeface(options.fontFamily, options.bold, options.italic);
    }

    private Typeface getCachedStyle(int style) {
        switch (style) {
            case Typeface.BOLD:
                return defaultTypefaces.bold;
            case Typeface.ITALIC:
                return defaultTypefaces.italic;
            case Typeface.BOLD_ITALIC:
                return defaultTypefaces.boldItalic;
        }
        return null;
    }

    /**
     * Any style other than the three bold or italic values is ignored, matching getCachedStyle.
     */
    private void cacheStyle(String family, int style, Typeface typeface) {
        if (defaultTypefaces == null) {
            defaultTypefaces = new FontVariants();
            defaultTypefaces.family = family;
        }
        switch (style) {
            case Typeface.BOLD:
                defaultTypefaces.bold = typeface;
                break;
            case Typeface.ITALIC:
                defaultTypefaces.italic = typeface;
                break;
            case Typeface.BOLD_ITALIC:
                defaultTypefaces.boldItalic = typeface;
                break;
        }
    }
}
