/*
 * Wraps one SQLite database file for the script-facing module. It opens lazily, caps the file
 * size, runs single statements in transactions and turns query results into JSON text. Every
 * public method is synchronized on the helper, and execute and query both go through getDatabase,
 * which opens or reopens the connection when needed. onCreate defines no schema, so tables exist
 * only as the SQL sent in creates them, and a version change drops all user tables.
 */
package jsv.layout;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebSqlHelper extends SQLiteOpenHelper {
    private String name;
    private Context context;
    private SQLiteDatabase database;
    /**
     * Byte cap passed to setMaximumSize. 2147483648 is 2 GiB, used by default and whenever the
     * constructor receives -1.
     */
    private long maxSize = 2147483648L;

    public WebSqlHelper(Context context, String name, int version, long maxSize) {
        super(context, name, null, version);
        this.name = name;
        this.maxSize = maxSize == -1 ? 2147483648L : maxSize;
        this.context = context;
    }

    /**
     * endTransaction in finally rolls back if execSQL throws, and the exception still reaches the
     * caller.
     */
    public synchronized void execute(String sql) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            db.execSQL(sql);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Closes first so the file is not deleted under an open connection, then returns the result of
     * Context.deleteDatabase.
     */
    public synchronized boolean delete() {
        closeDatabase();
        return this.context.deleteDatabase(this.name);
    }

    // Opens the database; if the first attempt fails, the database file is deleted and opened once more.
    public synchronized boolean open() {
        boolean opened;
        SQLiteException lastError = null;
        // Nothing to do when a connection is already open.
        if (this.database == null || !this.database.isOpen()) {
            int rc = 0;
            while (true) {
                // At most two attempts, 30 ms apart, and the second one deletes the file first.
                if (rc >= 2) {
                    break;
                }
                try {
                    if (rc > 0) {
                        delete();
                    }
                    this.database = getWritableDatabase();
                    lastError = null;
                    break;
                } catch (SQLiteException e) {
                    lastError = e;
                    try {
                        Thread.sleep(30L);
                    } catch (InterruptedException e2) {
                        // Restores the interrupt flag that sleep cleared.
                        Thread.currentThread().interrupt();
                    }
                    rc++;
                }
            }
            if (this.database != null) {
                // The cap is applied on every fresh open.
                this.database.setMaximumSize(this.maxSize);
                opened = true;
            } else {
                // Both attempts failed, so the last SQLiteException is rethrown.
                throw lastError;
            }
        } else {
            opened = true;
        }
        return opened;
    }

    /**
     * Returns the open connection or throws the failure from open.
     */
    public synchronized SQLiteDatabase getDatabase() {
        open();
        return this.database;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion != newVersion) {
            // The old tables are dropped in the open file; deleting the file here would leave
            // this connection writing to an unlinked file.
            Cursor c = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null);
            while (c.moveToNext()) {
                // Names are double-quoted with inner quotes doubled, so tables whose names contain
                // spaces or quotes still drop.
                database.execSQL("DROP TABLE IF EXISTS \"" + c.getString(0).replace("\"", "\"\"") + "\"");
            }
            c.close();
            onCreate(database);
        }
    }

    public synchronized String query(String sql, String[] params) {
        SQLiteDatabase db = getDatabase();
        // The transaction opens before the query. If rawQuery throws, it is ended here and the
        // exception rethrown, because the finally below is not reached.
        db.beginTransaction();
        Cursor c;
        try {
            c = db.rawQuery(sql, params);
        } catch (RuntimeException e) {
            db.endTransaction();
            throw e;
        }
        // Output shape: {"rows":{"length":n,"item":[row,...]}}. Two rows with columns id and name
        // give
        // {"rows":{"length":2,"item":[{"id":1,"name":"a","ctn":0},{"id":2,"name":"b","ctn":1}]}}.
        JSONObject result = new JSONObject();
        JSONObject ret = new JSONObject();
        JSONArray items = new JSONArray();
        try {
            if (c.getCount() != 0) {
                if (c.moveToFirst()) {
                    int ctn = 0;
                    do {
                        String[] names = c.getColumnNames();
                        JSONObject row = new JSONObject();
                        for (int i = 0; i < names.length; i++) {
                            // Type codes 1, 2 and 3 are Cursor.FIELD_TYPE_INTEGER,
                            // FIELD_TYPE_FLOAT and FIELD_TYPE_STRING. NULL and BLOB columns are
                            // left out of the row and only logged.
                            int colType = c.getType(i);
                            switch (colType) {
                                case 1:
                                    row.put(names[i], c.getLong(i));
                                    break;
                                case 2:
                                    row.put(names[i], c.getDouble(i));
                                    break;
                                case 3:
                                    row.put(names[i], c.getString(i));
                                    break;
                                default:
                                    Log.d("SqlDatabaseSupplier", "cursor.getType is not support:" + colType);
                                    break;
                            }
                        }
                        // Zero-based row index; it overwrites any column that is itself named ctn.
                        row.put("ctn", ctn);
                        items.put(row);
                        ctn++;
                    } while (c.moveToNext());
                }
            }
            ret.put("length", items.length());
            ret.put("item", items);
            result.put("rows", ret);
            // Marked successful only after every row has been read.
            db.setTransactionSuccessful();
            return result.toString();
        } catch (Exception e) {
            // On failure the result built so far is returned
            return result.toString();
        } finally {
            // The cursor and the transaction always end here, and without setTransactionSuccessful
            // the transaction rolls back. Because rows is attached last, a failure before that
            // point yields {}.
            c.close();
            db.endTransaction();
        }
    }

    /**
     * Nulls the field so that the next getDatabase reconnects.
     */
    public synchronized void closeDatabase() {
        if (this.database != null && this.database.isOpen()) {
            this.database.close();
            this.database = null;
        }
    }
}
