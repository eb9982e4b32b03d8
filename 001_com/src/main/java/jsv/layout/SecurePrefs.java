/*
 * Stores strings unchanged in a private SharedPreferences file of the given name. putString uses
 * apply, so a read right after sees the new value while the disk write may still be pending.
 */
package jsv.layout;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A preferences file for values its caller has already encrypted.
 */
public class SecurePrefs {
    private final SharedPreferences prefs;

    public SecurePrefs(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }
}
