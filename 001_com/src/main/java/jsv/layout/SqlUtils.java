/*
 * Static helpers for building SQLite queries: joining two WHERE clauses, concatenating
 * selection-argument arrays, and an insert-or-update chosen by a row count.
 */
package jsv.layout;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlUtils {
    /**
     * For "a=1" and "b=2" this gives "(a=1) AND (b=2)"; the parentheses stop an OR in either
     * clause binding across the AND. An empty where1 returns where2 unchanged, null included.
     */
    public static String combineWhere(String where1, String where2) {
        String where;
        if (!TextUtils.isEmpty(where1)) {
            if (!TextUtils.isEmpty(where2)) {
                where = "(" + where1 + ")" + " AND " + "(" + where2 + ")";
            } else {
                where = where1;
            }
        } else {
            where = where2;
        }
        return where;
    }

    public static String[] mergeSelectionArgs(String[] selectionArgs1, String[] selectionArgs2) {
        // A null second array returns the first array itself, not a copy.
        if (selectionArgs2 == null) {
            return selectionArgs1;
        }
        return SqlUtils.appendSelectionArgs(selectionArgs1, Arrays.asList(selectionArgs2));
    }

    public static String[] appendSelectionArgs(String[] selectionArgs, List<String> appendArgs) {
        if (appendArgs == null) {
            return selectionArgs;
        }
        String[] newSelectionArgs = null;
        // Existing args come first and appended ones after, in a new array; a null selectionArgs
        // yields just the appended values.
        if (selectionArgs != null) {
            List<String> dataList = new ArrayList<>(Arrays.asList(selectionArgs));
            dataList.addAll(appendArgs);
            newSelectionArgs = dataList.toArray(new String[dataList.size()]);
        } else {
            newSelectionArgs = appendArgs.toArray(new String[appendArgs.size()]);
        }
        return newSelectionArgs;
    }

    public static int insertOrUpdate(
            SQLiteDatabase db, String table,
            String where, String[] selectionArgs,
            ContentValues values,
            String[] ignoreUpdateKeys) {
        if (db == null) {
            return -1;
        }
        // Result: 1 after insert, 0 after update, -1 for a null db or a failed insert. Updating
        // removes ignoreUpdateKeys from the caller's values, leaving those columns unchanged.
        int res = 1;
        long count = DatabaseUtils.queryNumEntries(db, table, where, selectionArgs);
        if (count == 0L) {
            if (db.insert(table, null, values) == -1L) {
                return -1;
            }
        } else {
            if (ignoreUpdateKeys != null) {
                for (String key : ignoreUpdateKeys) {
                    values.remove(key);
                }
            }
            db.update(table, values, where, selectionArgs);
            res = 0;
        }
        return res;
    }
}
