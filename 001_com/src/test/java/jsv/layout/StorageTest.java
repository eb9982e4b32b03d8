/*
 * Drives three storage bridges through a script harness under Robolectric and checks what page
 * scripts would see. Local storage is checked per domain, with reads polled because writes
 * complete later. WebSQL goes through JSIIntfManager's sync API call: the immediate reply only
 * confirms the request, and the real answer arrives later as a call to function 2 carrying the
 * promise id. IndexedDB is driven through its extra object, whose events come back as calls to the
 * function handles passed in and are collected with JsWorld.await. setUp builds a new harness and
 * context for every test, so no storage object carries over between tests.
 */
package jsv.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvetra.enhance.JSIEnhanceContext;
import com.solvetra.enhance.JSILocalStorage;
import com.solvetra.enhance.JSIMessageSubject;
import com.solvetra.enhance.JsDataTempStorage;
import com.solvetra.enhance.JavaInterfaces.JSIIntfManager;
import com.solvetra.enhance.JavaInterfaces.JavaApiManager;
import com.solvetra.enhance.JavaInterfaces.JsPromiseManager;
import com.solvetra.jsi.AbstractLayer.AbstractLayer.Extra;

import host.JsWorld;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * nativeGetItem returns this string, not null, for a key that is absent, so every "missing"
     * check compares against it.
     */
    private static final String NOT_FOUND = "---NO-FOUND---";
    private JsHarness js;
    private JSIEnhanceContext enhance;

    @Before
    public void setUp() {
        js = new JsHarness();
        // The three script classes are registered before enhanceContext is requested; the tests
        // then create them by their simple names.
        ScriptCache.getInstance().register(JSILocalStorage.class);
        ScriptCache.getInstance().register(JSIMessageSubject.class);
        ScriptCache.getInstance().register(JSIIntfManager.class);
        enhance = js.enhanceContext();
    }

    /** Writes are queued on the storage thread; a read sees them once done. */
    private Object readWhenWritten(Object storage, String key, String expected) throws InterruptedException {
        Object value = null;
        // Polls at most 200 times, 10 ms apart, so it waits about two seconds at most. The
        // assignment inside the condition keeps the last read, and that value is returned even
        // when it never matched, so the caller's assertEquals reports what was actually stored.
        for (int i = 0; i < 200 && !expected.equals(value = js.call(storage, "nativeGetItem", key)); i++) {
            Thread.sleep(10);
        }
        return value;
    }

    @Test
    public void localStorageKeepsItemsPerDomain() throws Exception {
        Object storage = js.create("JSILocalStorage", enhance);
        // A fresh storage object has nothing under k before anything is written.
        assertEquals(NOT_FOUND, js.call(storage, "nativeGetItem", "k"));
        js.call(storage, "nativeSetItem", "k", "default");
        assertEquals("default", readWhenWritten(storage, "k", "default"));

        // After the switch, k reads as missing, because each domain keeps its own keys.
        js.call(storage, "nativeSetDomain", "http://127.0.0.1/app");
        assertEquals(NOT_FOUND, js.call(storage, "nativeGetItem", "k"));
        js.call(storage, "nativeSetItem", "k", "app");
        js.call(storage, "nativeSetItem", "gone", "x");
        assertEquals("app", readWhenWritten(storage, "k", "app"));
        // Removal is applied later like a write, so it is polled for too; waiting on NOT_FOUND
        // works because readWhenWritten compares with equals.
        js.call(storage, "nativeRemoveItem", "gone");
        assertEquals(NOT_FOUND, readWhenWritten(storage, "gone", NOT_FOUND));

        // A second storage object reads the app domain's item by naming the domain, without
        // switching to it, so stored items outlive the object that wrote them.
        Object other = js.create("JSILocalStorage", enhance);
        assertEquals("app", js.call(other, "nativeReadOtherDomainItem", "http://127.0.0.1/app", "k"));

        // Clearing empties only the current domain: after switching back to _Default_, the first
        // value is still there.
        js.call(storage, "nativeClear");
        assertEquals(NOT_FOUND, readWhenWritten(storage, "k", NOT_FOUND));
        js.call(storage, "nativeSetDomain", "_Default_");
        // No polling is needed here because this value was written and confirmed at the start of
        // the test.
        assertEquals("default", js.call(storage, "nativeGetItem", "k"));
    }

    @Test
    public void webSqlTableIsFilledWithParametersAndQueried() throws Exception {
        JsPromiseManager promises = new JsPromiseManager();
        // Only these two APIs are served, and their names become the prefixes of the sync call
        // names, such as jSqlDB_openDatabase and jStringStorage_getString.
        JavaApiManager apis = JsHarness.apis(promises, "jSqlDB", SqlDatabaseModule.getInstance(js.app),
                "jStringStorage", JsDataTempStorage.getInstance());
        // The message subject receives function handles 1 and 2; asynchronous results come back as
        // calls to function 2, which the sql helper waits for.
        apis.setMessageSubject((JSIMessageSubject) js.create("JSIMessageSubject", enhance,
                new Extra.Function(1), new Extra.Function(2)));
        JSIIntfManager intf = (JSIIntfManager) js.create("JSIIntfManager", enhance);
        intf.setApiManager(apis);
        // Held in a one-element array so the lambda can increment it; promise ids start at 1 and
        // grow by one per call.
        int[] nextPromise = {0};
        // Appends the promise id as the last argument, puts the full API name in front, and checks
        // that the immediate reply's status is OK. It then waits for the single call to function 2
        // whose JSON carries that id and returns that JSON.
        java.util.function.BiFunction<String, Object[], JSONObject> sql = (api, args) -> {
            int id = ++nextPromise[0];
            Object[] all = java.util.Arrays.copyOf(args, args.length + 1);
            all[args.length] = id;
            Object[] reply = (Object[]) js.call(intf, "nativeCallSyncApi", prepend("jSqlDB_" + api, all));
            try {
                assertEquals("OK", new JSONObject((String) reply[0]).getString("status"));
                // The match includes the trailing comma, so id 1 does not also match a later reply
                // for id 10 or 12.
                List<JsWorld.Call> acks = JsWorld.await(c -> c.function == 2 && ((String) c.params[1]).contains("\"id\":" + id + ","), 1);
                return new JSONObject((String) acks.get(0).params[1]);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };

        // Every call passes 7 and the name shop first. A value of 0 means success and -1 failure,
        // as the later checks show.
        assertEquals(0, sql.apply("openDatabase", new Object[]{7, "shop", 1, 1 << 20}).getInt("value"));
        assertEquals(0, sql.apply("executeSql", new Object[]{7, "shop", "CREATE TABLE fruit (name TEXT, price REAL)"}).getInt("value"));
        // Parameters travel as a JSON array string and are bound to the ? placeholders in order,
        // so apple goes to name and 1.5 to price.
        sql.apply("rawQuery", new Object[]{7, "shop", "INSERT INTO fruit VALUES (?, ?)", "[\"apple\", 1.5]"});
        sql.apply("rawQuery", new Object[]{7, "shop", "INSERT INTO fruit VALUES (?, ?)", "[\"pear\", 2]"});
        // Runs a query with [1] bound, reads the pick_token from the reply, and fetches the rows
        // from jStringStorage with it; the rows are under rows.item in the second element of that
        // reply.
        java.util.function.Function<String, JSONArray> select = query -> {
            try {
                JSONObject picked = new JSONObject(sql.apply("rawQuery", new Object[]{7, "shop", query, "[1]"}).getString("value"));
                assertEquals(0, picked.getInt("status"));
                Object[] rows = (Object[]) js.call(intf, "nativeCallSyncApi", "jStringStorage_getString", picked.getInt("pick_token"));
                return new JSONObject((String) rows[1]).getJSONObject("rows").getJSONArray("item");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
        // With price > 1, both rows match: apple at 1.5 and pear at 2. ORDER BY name puts apple at
        // index 0.
        JSONArray items = select.apply("SELECT name FROM fruit WHERE price > ? ORDER BY name");
        assertEquals("apple", items.getJSONObject(0).getString("name"));
        assertEquals("pear", items.getJSONObject(1).getString("name"));
        // Checks number precision: 1700000000000 times the bound 1 must come back as an exact
        // long, and 0.1 must equal the double 0.1 with a delta of 0.
        JSONObject exact = select.apply("SELECT 1700000000000 * ? AS big, 0.1 AS tenth").getJSONObject(0);
        assertEquals(1700000000000L, exact.getLong("big"));
        assertEquals(0.1, exact.getDouble("tenth"), 0);

        // A query on a missing table still produces a reply through function 2, but the status
        // inside its value is -1.
        JSONObject broken = new JSONObject(sql.apply("rawQuery", new Object[]{7, "shop", "SELECT nothing FROM nowhere", "[]"}).getString("value"));
        assertEquals(-1, broken.getInt("status"));

        // A new version starts empty, and what is written then is still there on the next open.
        assertEquals(0, sql.apply("closeDatabase", new Object[]{7, "shop"}).getInt("value"));
        // Reopening at version 2 after closing; the following query then fails with -1 because
        // fruit existed only under version 1.
        assertEquals(0, sql.apply("openDatabase", new Object[]{7, "shop", 2, 1 << 20}).getInt("value"));
        assertEquals(-1, new JSONObject(sql.apply("rawQuery", new Object[]{7, "shop", "SELECT name FROM fruit", "[]"}).getString("value")).getInt("status"));
        assertEquals(0, sql.apply("executeSql", new Object[]{7, "shop", "CREATE TABLE kept (v INTEGER)"}).getInt("value"));
        sql.apply("rawQuery", new Object[]{7, "shop", "INSERT INTO kept VALUES (?)", "[5]"});
        assertEquals(0, sql.apply("closeDatabase", new Object[]{7, "shop"}).getInt("value"));
        assertEquals(0, sql.apply("openDatabase", new Object[]{7, "shop", 2, 1 << 20}).getInt("value"));
        // After a close and a reopen at the same version, the 5 inserted earlier is found by v >=
        // 1.
        assertEquals(5, select.apply("SELECT v FROM kept WHERE v >= ?").getJSONObject(0).getInt("v"));
        // After deleteDatabase, the first close still answers 0, and a repeated close answers -1.
        assertEquals(0, sql.apply("deleteDatabase", new Object[]{7, "shop"}).getInt("value"));
        assertEquals(0, sql.apply("closeDatabase", new Object[]{7, "shop"}).getInt("value"));
        assertEquals(-1, sql.apply("closeDatabase", new Object[]{7, "shop"}).getInt("value"));
    }

    /**
     * Builds a new array one element longer with first in slot 0, so the sync API name comes
     * before the arguments; the input array is not modified.
     */
    private static Object[] prepend(Object first, Object[] rest) {
        Object[] all = new Object[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }

    /**
     * Fully qualified class name of the IndexedDB extra, which the test creates by name.
     */
    private static final String IDB = "com.solvetra.jsi.JSIExtra.JSIExtraIDBDatabase";

    @Test
    public void indexedDbUpgradesFillsReadsByKeyAndRangeAndWalksACursor() throws Exception {
        // The responder runs during the create call below, before db is assigned, so it looks the
        // object up by handle. It creates the books store with id as the key path.
        JsWorld.responder = call -> {
            if (call.function == 10 && "upgradeneeded".equals(call.params[0])) {
                Object db = Extra.PlatformGetJSIExtraByHandle(js.context, js.creating);
                assertEquals(0, js.call(db, "createObjectStore", "books", "id", true));
            }
            return null;
        };
        // Opening a new database at version 2 fires upgradeneeded and then success, both to
        // function 10; the third param of upgradeneeded carries the new version as the string "2".
        Object db = js.create(IDB, "library", 2, new Extra.Function(10));
        List<JsWorld.Call> opened = JsWorld.await(10, 2);
        assertEquals("upgradeneeded", opened.get(0).params[0]);
        assertEquals("2", opened.get(0).params[2]);
        assertEquals("success", opened.get(1).params[0]);

        // The first add takes its key 3 from the object's id. The second add has no id and is
        // given 4, one past the highest key. The put stores its object under the explicit key 1.
        js.call(db, "setObject", new Extra.Function(11), true, "books", null, "add", "{\"id\":3,\"t\":\"c\"}");
        js.call(db, "setObject", new Extra.Function(11), true, "books", null, "add", "{\"t\":\"d\"}");
        js.call(db, "setObject", new Extra.Function(11), false, "books", "1", "put", "{\"t\":\"a\"}");
        // Adding again under the existing key 1 fails, and ConstraintError goes to function 12
        // instead of 11.
        js.call(db, "setObject", new Extra.Function(12), false, "books", "1", "add", "{\"t\":\"again\"}");
        // get(1) is the second of the three answers to function 11, the generated key 4.
        assertEquals(4L, JsWorld.await(11, 3).get(1).params[1]);
        assertEquals("ConstraintError", JsWorld.await(12, 1).get(0).params[1]);

        js.call(db, "getObject", new Extra.Function(13), "books", "3", "get");
        assertEquals("{\"id\":3,\"t\":\"c\"}", JsWorld.await(13, 1).get(0).params[1]);
        // The object stored under the generated key 4 comes back with id 4 written into it.
        js.call(db, "getObject", new Extra.Function(17), "books", "4", "get");
        assertEquals(4, new JSONObject((String) JsWorld.await(17, 1).get(0).params[1]).getInt("id"));
        // The range [1, 4) holds keys 1 and 3, so the count is 2; key 4 is excluded because
        // upperOpen is true.
        js.call(db, "getObject", new Extra.Function(14), "books", "{\"lower\":1,\"upper\":4,\"upperOpen\":true}", "count");
        assertEquals(2, JsWorld.await(14, 1).get(0).params[1]);

        // A prev cursor starts at the highest key, 4.
        int cursor = (Integer) js.call(db, "openCursor", new Extra.Function(15), "books", null, "prev");
        assertEquals(4L, JsWorld.await(15, 1).get(0).params[2]);
        // Moving 2 steps from 4 passes 3 and lands on 1.
        js.call(db, "moveCursor", cursor, new Extra.Function(15), 2);
        assertEquals(1L, JsWorld.await(15, 2).get(1).params[2]);
        // One more step goes past the last key, and that event has only two params, with no key.
        js.call(db, "moveCursor", cursor, new Extra.Function(15), 1);
        assertEquals(2, JsWorld.await(15, 3).get(2).params.length);
        js.call(db, "closeCursor", cursor);

        // An unknown store is reported through the callback as error and NotFoundError, not
        // thrown.
        js.call(db, "getObject", new Extra.Function(16), "magazines", null, "get");
        Object[] missing = JsWorld.await(16, 1).get(0).params;
        assertEquals("error", missing[0]);
        assertEquals("NotFoundError", missing[1]);
        // Data is kept in a database file named idb_ plus the database name; deleting it by name
        // returns 0.
        assertTrue(js.app.getDatabasePath("idb_library").exists());
        assertEquals(0, js.call(db, "onPlatformDeleteDatabase", "library"));
    }
}
