/*
 * Stores string items for one storage domain in a SharedPreferences file named after the domain.
 * Every call fetches the preferences again, which in multi-process mode lets changes made by other
 * processes show up. Writes are committed synchronously before the call returns.
 */
package jsv.layout;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The string store of one storage domain (null: the default one), on SharedPreferences. Unless
 * single-process, each access re-reads what other processes wrote.
 */
public class DomainPreferences {
    private final Context context;
    private final String name;
    private boolean singleProcess;

    public DomainPreferences(Context context, String domain) {
        this.context = context;
        // Uri.encode makes any domain usable in a file name, so "a/b" becomes "jsv_storage_a%2Fb";
        // a null domain uses the base name.
        this.name = domain == null ? "jsv_storage" : "jsv_storage_" + Uri.encode(domain);
    }

    public void setSingleProcess(boolean singleProcess) {
        this.singleProcess = singleProcess;
    }

    @SuppressWarnings("deprecation")
    private SharedPreferences prefs() {
        return context.getSharedPreferences(name, singleProcess ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
    }

    public String getString(String key) throws ItemMissingException {
        SharedPreferences prefs = prefs();
        // Throws for a missing key, so an item that is stored can be told apart from one that is
        // absent.
        if (!prefs.contains(key)) {
            throw new ItemMissingException(key);
        }
        return prefs.getString(key, null);
    }

    public Collection<PreferenceItem> getAll() {
        List<PreferenceItem> items = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            // String.valueOf turns values that are not strings into text.
            items.add(new PreferenceItem(entry.getKey(), String.valueOf(entry.getValue())));
        }
        return items;
    }

    public void put(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    public void remove(String key) {
        prefs().edit().remove(key).commit();
    }

    public void clear() {
        prefs().edit().clear().commit();
    }
}
