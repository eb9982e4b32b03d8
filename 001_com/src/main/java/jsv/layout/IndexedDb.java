/*
 * Holds one SQLiteDatabase handle per object, and every public method is synchronized on that
 * object. A __stores table records each store's name, key path and auto-increment flag; each
 * store's rows live in a table of their own. Results go out through listener callbacks called
 * before the method returns. Reads are loaded in full: select pulls every matching row into a
 * list. A cursor is just a position in such a list, kept in a SparseArray under an id, so it does
 * not see writes made after it was opened.
 */
package jsv.layout;

import android.app.ActivityThread;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One IndexedDB database on SQLite, in the app's database folder. Each object store is a table of
 * (key, value): keys are JSON numbers or strings (numbers sort first), values JSON text. A range is
 * a JSON key, or {"lower":k,"upper":k,"lowerOpen":b,"upperOpen":b} with either bound left out, or
 * null for all keys.
 */
public class IndexedDb {
    public enum ErrorType { NotFoundError, ConstraintError, VersionError, DataError, UnknownError }

    public interface ResultListener {
        void onSuccess(ArrayList<Object> result);

        void onError(ErrorType type, String message);
    }

    public interface OpenListener extends ResultListener {
        /** versions: the old and the new version; the stores are changed before this returns. */
        void onUpgradeNeeded(String[] versions);
    }

    private final String name;
    /**
     * Null until open succeeds and again after close. The store methods check it; beginTransaction
     * and endTransaction use it as it is.
     */
    private SQLiteDatabase db;
    /**
     * Cursor ids start at 1 and only grow, so one IndexedDb object never reuses an id after
     * closeCursor.
     */
    private final SparseArray<CursorState> cursors = new SparseArray<>();
    private int nextCursor = 1;

    private static class CursorState {
        final List<Object[]> rows;
        /**
         * Index of the current row, changed by moveCursor's step; at or past rows.size() the walk
         * has ended.
         */
        int position;

        CursorState(List<Object[]> rows) {
            this.rows = rows;
        }
    }

    public IndexedDb(String name) {
        this.name = name;
    }

    /**
     * The name is URI-encoded after the idb_ prefix, so a name with slashes or spaces still maps
     * to a single file in the database folder.
     */
    private static File fileOf(String name) {
        return ActivityThread.currentApplication().getDatabasePath("idb_" + android.net.Uri.encode(name));
    }

    /**
     * Opens the database at version (-1: as it is); a higher version first asks for the upgrade.
     * Succeeds with [name, version].
     */
    public synchronized void open(String dbName, int version, OpenListener listener) {
        try {
            File file = fileOf(dbName);
            // The database folder is created first in case it does not exist yet.
            file.getParentFile().mkdirs();
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS __stores (name TEXT PRIMARY KEY, key_path TEXT, auto_increment INTEGER)");
            int old = db.getVersion();
            // Asking for a lower version fails and leaves the database open at the old version.
            if (version >= 0 && version < old) {
                listener.onError(ErrorType.VersionError, "version " + version + " is below " + old);
                return;
            }
            // A new file has version 0, so even version -1 upgrades it, to 1. Opening a version 2
            // file with 3 calls onUpgradeNeeded with ["2","3"] and then stores 3.
            if (version > old || old == 0) {
                int target = Math.max(version, 1);
                listener.onUpgradeNeeded(new String[]{String.valueOf(old), String.valueOf(target)});
                // Written only after onUpgradeNeeded returns, so stores created in the callback go
                // in before the version is raised.
                db.setVersion(target);
            }
            listener.onSuccess(new ArrayList<>(Arrays.asList(dbName, db.getVersion())));
        } catch (SQLiteException e) {
            listener.onError(ErrorType.UnknownError, e.getMessage());
        }
    }

    public synchronized void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    public synchronized int deleteDatabase(String dbName) {
        // Deleting this object's own database closes the handle first; deleting another name
        // leaves this one open. Returns 0 if the file was deleted, otherwise -1.
        if (dbName.equals(name)) {
            close();
        }
        return SQLiteDatabase.deleteDatabase(fileOf(dbName)) ? 0 : -1;
    }

    private static String table(String store) {
        // The name is prefixed with s_, its double quotes are doubled, and the result is wrapped
        // in quotes, so any store name becomes one quoted identifier. For example, my"db becomes
        // "s_my""db".
        return "\"s_" + store.replace("\"", "\"\"") + "\"";
    }

    private boolean hasStore(String store) {
        try (Cursor c = db.rawQuery("SELECT 1 FROM __stores WHERE name = ?", new String[]{store})) {
            return c.moveToFirst();
        }
    }

    public synchronized int createObjectStore(String store, String keyPath, boolean autoIncrement) {
        if (db == null || hasStore(store)) {
            return -1;
        }
        // key has no declared type, so SQLite keeps integers, reals and text as given, and ORDER
        // BY puts numbers before text.
        db.execSQL("CREATE TABLE " + table(store) + " (key PRIMARY KEY, value TEXT)");
        ContentValues row = new ContentValues();
        row.put("name", store);
        row.put("key_path", keyPath);
        row.put("auto_increment", autoIncrement ? 1 : 0);
        db.insert("__stores", null, row);
        return 0;
    }

    public synchronized int deleteObjectStore(String store) {
        if (db == null || !hasStore(store)) {
            return -1;
        }
        db.execSQL("DROP TABLE " + table(store));
        db.delete("__stores", "name = ?", new String[]{store});
        return 0;
    }

    public synchronized void beginTransaction() {
        db.beginTransaction();
    }

    public synchronized void endTransaction() {
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Only a JSON number or string counts as a key. Objects, arrays, booleans and null throw,
     * which callers report as DataError. For example, 5 gives a number, a quoted string gives that
     * string, and [1] throws.
     */
    private static Object parseKey(String key) throws JSONException {
        Object value = new JSONTokener(key).nextValue();
        if (value instanceof Number || value instanceof String) {
            return value;
        }
        throw new JSONException("not a key: " + key);
    }

    private static void bind(ContentValues row, Object key) {
        // Whole numbers are bound as INTEGER and others as REAL, so 3.0 becomes the same key as 3
        // while 2.5 stays 2.5.
        if (key instanceof Number && ((Number) key).doubleValue() == ((Number) key).longValue()) {
            row.put("key", ((Number) key).longValue());
        } else if (key instanceof Number) {
            row.put("key", ((Number) key).doubleValue());
        } else {
            row.put("key", (String) key);
        }
    }

    private boolean checkStore(String store, ResultListener listener) {
        if (db == null || !hasStore(store)) {
            listener.onError(ErrorType.NotFoundError, "no object store " + store);
            return false;
        }
        return true;
    }

    /**
     * Stores objectset[0] (JSON) under key, the keyPath's value, or the next number when
     * autoIncrement (written into the object at the keyPath, if the store has one). continueMode "add" refuses an existing key; anything else replaces it.
     * Succeeds with [key].
     */
    public synchronized void setObject(ResultListener listener, boolean autoIncrement, String store, String key,
                                       String continueMode, Object... objectset) {
        if (!checkStore(store, listener)) {
            return;
        }
        try {
            String value = String.valueOf(objectset[0]);
            // Keys are chosen in this order: an explicit key, then the value's property at
            // keyPath, then a generated number when autoIncrement is set.
            Object k = key != null && !key.isEmpty() ? parseKey(key) : null;
            String keyPath;
            try (Cursor c = db.rawQuery("SELECT key_path FROM __stores WHERE name = ?", new String[]{store})) {
                // checkStore has already found the row, so the result of moveToFirst is not
                // checked.
                c.moveToFirst();
                keyPath = c.getString(0);
            }
            if (k == null && keyPath != null && !keyPath.isEmpty()) {
                k = new JSONObject(value).opt(keyPath);
            }
            if (k == null && autoIncrement) {
                // Text keys are skipped and a fractional maximum is floored. With keys 2, 7.5 and
                // "x", the next key is 8; an empty store starts at 1.
                try (Cursor c = db.rawQuery("SELECT MAX(key) FROM " + table(store) + " WHERE typeof(key) != 'text'", null)) {
                    k = c.moveToFirst() && !c.isNull(0) ? (long) Math.floor(c.getDouble(0)) + 1 : 1L;
                }
                if (keyPath != null && !keyPath.isEmpty()) {
                    value = new JSONObject(value).put(keyPath, k).toString();
                }
            }
            // Catches a keyPath property that is missing or is neither a number nor a string, such
            // as a nested object.
            if (!(k instanceof Number || k instanceof String)) {
                listener.onError(ErrorType.DataError, "no key for " + value);
                return;
            }
            ContentValues row = new ContentValues();
            bind(row, k);
            row.put("value", value);
            if ("add".equals(continueMode)) {
                // A duplicate primary key raises SQLiteConstraintException, which is reported as
                // ConstraintError; the other path overwrites the row.
                db.insertOrThrow(table(store), null, row);
            } else {
                db.insertWithOnConflict(table(store), null, row, SQLiteDatabase.CONFLICT_REPLACE);
            }
            listener.onSuccess(new ArrayList<>(Arrays.asList(k)));
        } catch (SQLiteConstraintException e) {
            listener.onError(ErrorType.ConstraintError, "key exists in " + store);
        } catch (JSONException e) {
            listener.onError(ErrorType.DataError, e.getMessage());
        }
    }

    /**
     * Deletes the keys in the range. Succeeds with [count deleted].
     */
    public synchronized void deleteObject(ResultListener listener, String store, String range, String continueMode) {
        if (!checkStore(store, listener)) {
            return;
        }
        try {
            List<Object> args = new ArrayList<>();
            String where = whereOf(range, args);
            // SQLiteDatabase.delete takes the clause without the WHERE keyword, so the prefix
            // added by whereOf is cut off.
            int count = db.delete(table(store), where.isEmpty() ? null : where.substring(" WHERE ".length()),
                    args.isEmpty() ? null : toStrings(args));
            listener.onSuccess(new ArrayList<>(Arrays.asList(count)));
        } catch (JSONException e) {
            listener.onError(ErrorType.DataError, e.getMessage());
        }
    }

    public synchronized void clearObject(ResultListener listener, String store) {
        if (!checkStore(store, listener)) {
            return;
        }
        db.delete(table(store), null, null);
        listener.onSuccess(new ArrayList<>());
    }

    /**
     * automode "getAll" succeeds with [JSON array of values], "count" with [count], anything else
     * with [value] of the first key in the range, or [] when there is none.
     */
    public synchronized void getObject(ResultListener listener, String store, String range, String automode) {
        if (!checkStore(store, listener)) {
            return;
        }
        try {
            // Every mode loads the matching rows in ascending key order; count and getAll are then
            // worked out from that list in memory.
            List<Object[]> rows = select(store, range, "next");
            ArrayList<Object> result = new ArrayList<>();
            if ("count".equals(automode)) {
                result.add(rows.size());
            } else if ("getAll".equals(automode)) {
                JSONArray values = new JSONArray();
                for (Object[] row : rows) {
                    // Each stored text is parsed back, so the array holds JSON values rather than
                    // quoted strings.
                    values.put(new JSONTokener((String) row[1]).nextValue());
                }
                result.add(values.toString());
            } else if (!rows.isEmpty()) {
                // Returns the first row's raw JSON text; an empty range gives an empty list, not
                // an error.
                result.add(rows.get(0)[1]);
            }
            listener.onSuccess(result);
        } catch (JSONException e) {
            listener.onError(ErrorType.DataError, e.getMessage());
        }
    }

    /**
     * Walks the range in continueMode's direction ("prev" backwards). Succeeds with [cursor, key,
     * value] of the first row, or [cursor] when the range is empty; returns the cursor (-1 on error).
     */
    public synchronized int openCursor(ResultListener listener, String store, String range, String continueMode) {
        if (!checkStore(store, listener)) {
            return -1;
        }
        try {
            // The id is taken before select, so a range that fails to parse still uses up one id.
            int id = nextCursor++;
            cursors.put(id, new CursorState(select(store, range, continueMode)));
            // A step of 0 reports the first row through the listener before the id is returned.
            moveCursor(id, listener, 0);
            return id;
        } catch (JSONException e) {
            listener.onError(ErrorType.DataError, e.getMessage());
            return -1;
        }
    }

    public synchronized void closeCursor(int cursor) {
        // Removing an unknown id does nothing.
        cursors.remove(cursor);
    }

    /**
     * Moves step rows on. Succeeds with [cursor, key, value], or [cursor] past the end.
     */
    public synchronized void moveCursor(int cursor, ResultListener listener, int step) {
        CursorState state = cursors.get(cursor);
        if (state == null) {
            listener.onError(ErrorType.NotFoundError, "no cursor " + cursor);
            return;
        }
        // step is added as given. Any position at or past the end yields only [cursor].
        state.position += step;
        ArrayList<Object> result = new ArrayList<>();
        result.add(cursor);
        if (state.position < state.rows.size()) {
            result.add(state.rows.get(state.position)[0]);
            result.add(state.rows.get(state.position)[1]);
        }
        listener.onSuccess(result);
    }

    private List<Object[]> select(String store, String range, String direction) throws JSONException {
        List<Object> args = new ArrayList<>();
        String sql = "SELECT key, value FROM " + table(store) + whereOf(range, args)
                + " ORDER BY key" + ("prev".equals(direction) ? " DESC" : "");
        List<Object[]> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, toStrings(args))) {
            while (c.moveToNext()) {
                // Keys come back typed as stored: text as String, whole numbers as Long, and
                // others as Double.
                Object key = c.getType(0) == Cursor.FIELD_TYPE_STRING ? c.getString(0)
                        : c.getType(0) == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(0) : c.getDouble(0);
                rows.add(new Object[]{key, c.getString(1)});
            }
        }
        return rows;
    }

    /**
     * " WHERE ..." for the range (or ""), its values appended to args.
     */
    private static String whereOf(String range, List<Object> args) throws JSONException {
        // An empty range, the text null, or a null reference gives no WHERE clause at all, so
        // every key matches.
        if (range == null || range.isEmpty() || range.equals("null")) {
            return "";
        }
        Object spec = new JSONTokener(range).nextValue();
        if (!(spec instanceof JSONObject)) {
            // A single key matches exactly. For example, 5 gives " WHERE key = CAST(? AS REAL)"
            // with the argument 5.
            args.add(parseKey(range));
            return " WHERE key = " + placeholder(args.get(0));
        }
        JSONObject bounds = (JSONObject) spec;
        List<String> parts = new ArrayList<>();
        if (bounds.has("lower")) {
            // bounds.get keeps the JSON type, so placeholder can tell number bounds from text
            // bounds. For example, {"lower":1,"upper":10,"upperOpen":true} gives " WHERE key >=
            // CAST(? AS REAL) AND key < CAST(? AS REAL)".
            args.add(bounds.get("lower"));
            parts.add("key " + (bounds.optBoolean("lowerOpen") ? ">" : ">=") + " " + placeholder(bounds.get("lower")));
        }
        if (bounds.has("upper")) {
            args.add(bounds.get("upper"));
            parts.add("key " + (bounds.optBoolean("upperOpen") ? "<" : "<=") + " " + placeholder(bounds.get("upper")));
        }
        return parts.isEmpty() ? "" : " WHERE " + String.join(" AND ", parts);
    }

    /**
     * Bound values arrive as text; a number key is compared as a number.
     */
    private static String placeholder(Object key) {
        // Arguments are bound as text and the key column has no type affinity. Without the cast, a
        // numeric key would be compared with text and always rank below it.
        return key instanceof Number ? "CAST(? AS REAL)" : "?";
    }

    private static String[] toStrings(List<Object> args) {
        String[] out = new String[args.size()];
        for (int i = 0; i < out.length; i++) {
            // Each argument becomes text through String.valueOf, so the Long 5 becomes "5" and the
            // Double 2.5 becomes "2.5".
            out[i] = String.valueOf(args.get(i));
        }
        return out;
    }
}
