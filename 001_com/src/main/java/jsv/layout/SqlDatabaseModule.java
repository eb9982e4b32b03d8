/*
 * Gives page script SQLite databases through @JavascriptInterface methods and returns results
 * through a JsPromise. One process-wide instance owns a single HandlerThread. Every call posts its
 * work there, so the dbs map and the helpers are only touched on that thread and calls run in
 * posting order. Databases are keyed by origin plus a per-sender prefix and shared by reference
 * counting: each holder tracks the sender ids that opened it. closeDatabase and closeForOwner
 * release a sender, and the database closes once no sender is left. Status 0 means success, and -1
 * means a missing database or an error.
 */
package jsv.layout;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.enhance.JavaInterfaces.JsPromise;
import com.solvetra.enhance.JsDataTempStorage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public final class SqlDatabaseModule {
    private static SqlDatabaseModule instance = null;
    private Context context;
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * Keyed by the string from buildDbKey. It is a plain HashMap, touched only from runnables on
     * the handler thread.
     */
    private Map<String, DatabaseHolder> dbs = new HashMap();
    /**
     * Null means an empty prefix, so all senders with the same origin share one database.
     */
    private KeyPrefixProvider prefixProvider = null;

    static {
        new HashSet<String>() {
            {
                add("QLocalStorage");
            }
        };
    }

    /**
     * Maps a sender id to the suffix appended to the database key.
     */
    public interface KeyPrefixProvider {
        String getPrefix(int i);
    }

    /**
     * The worker thread starts at once and no shown code quits it.
     */
    private SqlDatabaseModule(Context context) {
        this.context = context;
        this.handlerThread = new HandlerThread("SqlDBThread");
        this.handlerThread.start();
        Looper currentLooper = this.handlerThread.getLooper();
        this.handler = new Handler(currentLooper);
    }

    /**
     * Pairs one helper with the set of sender ids holding it. The helper's database is opened
     * lazily on first use.
     */
    private class DatabaseHolder {
        WebSqlHelper helper;
        /**
         * A Set, so repeated opens from one sender count once and a single release frees it.
         */
        Set<Integer> owners;

        public DatabaseHolder(Context context, String name, int version, long maxSize) {
            this.helper = null;
            this.owners = new HashSet();
            this.helper = new WebSqlHelper(context, name, version, maxSize);
        }
    }

    /**
     * The key is origin, an underscore, then the provider's prefix. Origin "a.test" with prefix
     * "7" gives "a.test_7"; with no provider it gives "a.test_". It runs on the calling thread,
     * before the work is posted.
     */
    private String buildDbKey(int senderId, String origin) {
        StringBuilder sb = new StringBuilder();
        sb.append(origin).append("_");
        return sb.append(this.prefixProvider != null ? this.prefixProvider.getPrefix(senderId) : "").toString();
    }

    /**
     * Only the first caller's context is kept; contexts passed later are ignored.
     */
    public static SqlDatabaseModule getInstance(Context context) {
        SqlDatabaseModule sqlDatabaseModule;
        synchronized (SqlDatabaseModule.class) {
            if (instance == null) {
                instance = new SqlDatabaseModule(context);
            }
            sqlDatabaseModule = instance;
        }
        return sqlDatabaseModule;
    }

    /**
     * Affects only keys built after the change; holders already in dbs keep their old keys.
     */
    public void setPrefixProvider(KeyPrefixProvider provider) {
        this.prefixProvider = provider;
    }

    public void closeForOwner(final int senderId) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // Keys are copied first because releaseDatabase may remove entries from dbs during
                // the loop, which would otherwise break the iteration.
                Set<String> keySet = new HashSet<>(SqlDatabaseModule.this.dbs.keySet());
                for (String name : keySet) {
                    if (SqlDatabaseModule.this.dbs.get(name).owners.contains(Integer.valueOf(senderId))) {
                        SqlDatabaseModule.this.releaseDatabase(senderId, name);
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void openDatabase(final int senderId, final String origin, final int version, final int size, final JsPromise promise) {
        final String key = buildDbKey(senderId, origin);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                DatabaseHolder holder;
                if (SqlDatabaseModule.this.dbs.containsKey(key)) {
                    holder = SqlDatabaseModule.this.dbs.get(key);
                } else {
                    holder = new DatabaseHolder(SqlDatabaseModule.this.context, key, version, size);
                    SqlDatabaseModule.this.dbs.put(key, holder);
                }
                holder.owners.add(Integer.valueOf(senderId));
                promise.resolve(0);
            }
        });
    }

    @JavascriptInterface
    public void closeDatabase(final int senderId, final String origin, final JsPromise promise) {
        // Resolves -1 when no holder exists for the key. Otherwise it releases this sender, even
        // one that never opened the database, and resolves 0.
        final String key = buildDbKey(senderId, origin);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (SqlDatabaseModule.this.dbs.containsKey(key)) {
                    SqlDatabaseModule.this.releaseDatabase(senderId, key);
                    promise.resolve(0);
                } else {
                    promise.resolve(-1);
                }
            }
        });
    }

    @JavascriptInterface
    public void deleteDatabase(final int senderId, final String origin, final JsPromise promise) {
        final String key = buildDbKey(senderId, origin);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (SqlDatabaseModule.this.dbs.containsKey(key)) {
                    SqlDatabaseModule.this.dbs.get(key).helper.delete();
                    promise.resolve(0);
                } else {
                    promise.resolve(-1);
                }
            }
        });
    }

    /**
     * Removing the last owner closes the helper and forgets the holder, so a later open starts
     * with a new helper.
     */
    private void releaseDatabase(int senderId, String key) {
        DatabaseHolder holder = this.dbs.get(key);
        if (holder != null) {
            holder.owners.remove(Integer.valueOf(senderId));
            if (holder.owners.isEmpty()) {
                holder.helper.closeDatabase();
                this.dbs.remove(key);
                Log.d("QSqlDBModule", "Close db for name=" + key);
            }
        }
    }

    @JavascriptInterface
    public void executeSql(final int senderId, final String origin, final String sql, final JsPromise promise) {
        final String key = buildDbKey(senderId, origin);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (SqlDatabaseModule.this.dbs.containsKey(key)) {
                        SqlDatabaseModule.this.dbs.get(key).helper.execute(sql);
                        promise.resolve(0);
                    } else {
                        Log.e("QSqlDBModule", "executeSql error: db is not existed.");
                        promise.resolve(-1);
                    }
                } catch (Exception e) {
                    Log.e("QSqlDBModule", "executeSql error:", e);
                    promise.resolve(-1);
                }
            }
        });
    }

    @JavascriptInterface
    public void rawQuery(final int senderId, final String origin, final String sql, final String argsJson, final JsPromise promise) {
        final String key = buildDbKey(senderId, origin);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray args = new JSONArray(argsJson);
                    int argsLength = args.length();
                    String[] strArgs = null;
                    if (argsLength > 0) {
                        strArgs = new String[argsLength];
                        for (int i = 0; i < argsLength; i++) {
                            strArgs[i] = args.getString(i);
                        }
                    }
                    int tokenId = -1;
                    if (SqlDatabaseModule.this.dbs.containsKey(key)) {
                        String ret = SqlDatabaseModule.this.dbs.get(key).helper.query(sql, strArgs);
                        tokenId = JsDataTempStorage.storeString(ret);
                        promise.resolve("{\"status\":0,\"pick_token\":" + tokenId + "}");
                        return;
                    }
                    // No database: tokenId is still -1, so both fields read -1.
                    promise.resolve("{\"status\":" + tokenId + ",\"pick_token\":" + tokenId + "}");
                } catch (JSONException | RuntimeException e) {
                    Log.e("QSqlDBModule", "rawQuery error:", e);
                    promise.resolve("{\"status\":-1,\"pick_token\":-1}");
                }
            }
        });
    }
}
