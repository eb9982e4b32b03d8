/*
 * Keeps registered plugin objects in a concurrent map keyed by name; registering a name again
 * replaces the earlier object. loadBitmap reads from that map, returning a Bitmap as it is and
 * rasterising a Drawable. checkResource looks only at files and never consults the map.
 */
package jsv.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.solvetra.jsview.core.internal.Md5Util;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A view's render plugins: instances the host registers by name (a Bitmap or Drawable serves as
 * the attached icon of that name), and plugin files JS loads after checking their MD5.
 */
public class ResourceLoader {
    private final Map<String, Object> instances = new ConcurrentHashMap<>();

    public void handleEvent(String name, Object plugin, Object proxy) {
        // proxy is only logged; it is not kept.
        instances.put(name, plugin);
        Log.d("ResourceLoader", "plugin " + name + " registered through " + proxy);
    }

    /**
     * True when the plugin file at path exists and, if a hash is given, has that MD5.
     */
    public boolean checkResource(String path, String name, String hash) {
        File file = new File(path);
        if (!file.isFile()) {
            return false;
        }
        // The hash comparison ignores case. A null or empty hash skips the check, so only the
        // file's existence counts.
        if (hash != null && !hash.isEmpty() && !hash.equalsIgnoreCase(Md5Util.md5FileRange(path, 0, 0))) {
            return false;
        }
        return true;
    }

    /**
     * The icon registered as iconId, drawn into a bitmap; null when there is none.
     */
    public Bitmap loadBitmap(Context context, String iconId, String debugInfo) {
        Object plugin = instances.get(iconId);
        if (plugin instanceof Bitmap) {
            // Returned as registered, not copied, so every caller shares the one Bitmap.
            return (Bitmap) plugin;
        }
        if (plugin instanceof Drawable) {
            Drawable drawable = (Drawable) plugin;
            // A drawable with no intrinsic size (reported as -1) gets a 1 by 1 bitmap. A new
            // bitmap is drawn on each call.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
                    Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }
        Log.d("ResourceLoader", "no icon " + iconId + " (" + debugInfo + ")");
        return null;
    }
}
