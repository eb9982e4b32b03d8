/*
 * Tests the bridge between JS and Java as a page sees it. Extras are made by class name after
 * ScriptCache registration, and Java APIs are exposed through JSIIntfManager and called
 * synchronously. Promises are answered through JSIMessageSubject, with long strings kept in
 * JsDataTempStorage. The timer extra, cookies, dispatch errors and the engine's script loop are
 * also covered. Results are read from JsWorld, which records calls into JS functions by number and
 * the scripts the engine ran.
 */
package jsv.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.JavascriptInterface;

import com.solvetra.enhance.JSIEnhanceContext;
import com.solvetra.enhance.JSIHelper;
import com.solvetra.enhance.JSIMessageSubject;
import com.solvetra.enhance.JsDataTempStorage;
import com.solvetra.enhance.JavaInterfaces.DynamicApiManager;
import com.solvetra.enhance.JavaInterfaces.JSIIntfManager;
import com.solvetra.enhance.JavaInterfaces.JavaApiManager;
import com.solvetra.enhance.JavaInterfaces.JsPromise;
import com.solvetra.enhance.JavaInterfaces.JsPromiseManager;
import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsi.AbstractLayer.AbstractLayer.Extra;
import com.solvetra.jsi.JSIExtra.JSICookies;
import com.solvetra.jsi.JSIExtra.JSIEngineContext;

import host.JsWorld;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScriptCacheTest {
    private JsHarness js;
    private JSIEnhanceContext enhanceContext;

    /** A Java API as a host app adds it. */
    public static class Demo {
        @JavascriptInterface
        public int add(int a, int b) {
            return a + b;
        }

        @JavascriptInterface
        public void fetch(JsPromise promise) {
            promise.resolve("x".repeat(300));
        }

        @JavascriptInterface
        public void refuse(JsPromise promise) {
            promise.reject(null);
        }
    }

    @Before
    public void setUp() {
        js = new JsHarness();
        ScriptCache.getInstance().register(JSIMessageSubject.class);
        ScriptCache.getInstance().register(JSIIntfManager.class);
        ScriptCache.getInstance().register(JSICookies.class);
        enhanceContext = js.enhanceContext();
    }

    private Object create(String className, Object... args) {
        return js.create(className, args);
    }

    private Object call(Object extra, String method, Object... args) {
        return js.call(extra, method, args);
    }

    private JavaApiManager apis(JsPromiseManager promises) throws Exception {
        // Exposes Demo under the name Demo and the shared JsDataTempStorage as jStringStorage, so
        // calls are named like Demo_add and jStringStorage_getString.
        return JsHarness.apis(promises, "Demo", new Demo(), "jStringStorage", JsDataTempStorage.getInstance());
    }

    @Test
    public void javaApiIsListedForJsAndCalledSync() throws Exception {
        JSIIntfManager intf = (JSIIntfManager) create("JSIIntfManager", enhanceContext);
        intf.setApiManager(apis(new JsPromiseManager()));
        // The generated JS class text for the listed APIs comes back as the first argument of
        // function 7.
        call(intf, "nativeTakeConfirmedApis", new Extra.Function(7));
        String code = (String) JsWorld.await(7, 1).get(0).params[0];
        assertTrue(code, code.contains("m.Demo=class{") && code.contains("static add(){return n(\"Demo_add\""));

        // A reply is a JSON status followed by the result; 2.0 from JS is accepted as the int a,
        // giving 2 + 3 = 5.
        Object[] reply = (Object[]) call(intf, "nativeCallSyncApi", "Demo_add", 2.0, 3);
        assertEquals("OK", new JSONObject((String) reply[0]).getString("status"));
        assertEquals(5, reply[1]);

        // A string where an int is wanted fails conversion, and this is reported in the status
        // text rather than thrown.
        Object[] bad = (Object[]) call(intf, "nativeCallSyncApi", "Demo_add", "two", 3);
        assertTrue((String) bad[0], new JSONObject((String) bad[0]).getString("status").startsWith("Convert failed"));

        // A dynamic API added before the page has a message subject is still callable.
        DynamicApiManager dynamic = new DynamicApiManager(new JsPromiseManager());
        dynamic.addDynamicInterface(new Demo(), "Later");
        intf.setDynamicApiManager(dynamic);
        Object[] later = (Object[]) call(intf, "nativeCallSyncDynamicApi", "Later_add", 4, 5);
        assertEquals("OK", new JSONObject((String) later[0]).getString("status"));
        assertEquals(9, later[1]);
    }

    @Test
    public void promiseResolvesWithALongStringThroughStringStorage() throws Exception {
        JsPromiseManager promises = new JsPromiseManager();
        JavaApiManager manager = apis(promises);
        JSIMessageSubject subject = (JSIMessageSubject) create("JSIMessageSubject", enhanceContext,
                new Extra.Function(21), new Extra.Function(22));
        manager.setMessageSubject(subject);
        JSIIntfManager intf = (JSIIntfManager) create("JSIIntfManager", enhanceContext);
        intf.setApiManager(manager);

        // The trailing 9 becomes the promise id; resolving sends a PromiseAck message to function
        // 22 with status 1 and a value_id.
        call(intf, "nativeCallSyncApi", "Demo_fetch", 9);
        JsWorld.Call ack = JsWorld.await(22, 1).get(0);
        assertEquals("PromiseAck", ack.params[0]);
        JSONObject message = new JSONObject((String) ack.params[1]);
        assertEquals(9, message.getInt("id"));
        assertEquals(1, message.getInt("status"));
        // The resolved string is read back from string storage using the value_id from the
        // message.
        Object[] stored = (Object[]) call(intf, "nativeCallSyncApi", "jStringStorage_getString", message.getInt("value_id"));
        assertEquals("x".repeat(300), stored[1]);

        // A rejection arrives as the second PromiseAck, with id 10 and status 0.
        call(intf, "nativeCallSyncApi", "Demo_refuse", 10);
        JSONObject refused = new JSONObject((String) JsWorld.await(22, 2).get(1).params[1]);
        assertEquals(10, refused.getInt("id"));
        assertEquals(0, refused.getInt("status"));
    }

    @Test
    public void timerFiresRepeatsAndIsCleared() throws Exception {
        Object timer = create("com.solvetra.jsi.JSIExtra.JSIExtraTimer", new Extra.Function(31));
        // Schedules a 50 ms repeating timer; each tick calls function 31 with the timer id and the
        // repeat flag.
        int id = (Integer) call(timer, "onPlatformSetTimer", 50, true);
        for (int i = 0; i < 3; i++) {
            // A tick reposts itself only after its callback returns, so the clock moves on until
            // the next one has come.
            for (int n = 0; n < 100 && JsWorld.await(31, 0).size() <= i; n++) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(50));
                Thread.sleep(10);
            }
        }
        List<JsWorld.Call> ticks = JsWorld.await(31, 3);
        assertEquals(3, ticks.size());
        assertEquals(id, ticks.get(0).params[0]);
        assertEquals(true, ticks.get(0).params[1]);

        call(timer, "onPlatformClearTimer", id);
        // After clearing, 500 ms of clock time and 200 ms of real time pass with no further tick.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        Thread.sleep(200);
        assertEquals(3, JsWorld.await(31, 3).size());
        call(timer, "onPlatformDestroy");
    }

    @Test
    public void cookiesNeedADomain() {
        JSIEngineContext engineContext = (JSIEngineContext) create("JSIEngineContext");
        engineContext.setReady(true);
        Object cookies = create("JSICookies", engineContext);
        // Before a domain is set, a cookie is dropped and the cookie string stays empty.
        call(cookies, "nativeSetCookie", "lost=1");
        assertEquals("", call(cookies, "nativeGetCookies"));

        call(cookies, "nativeSetDomain", "http://127.0.0.1/");
        call(cookies, "nativeSetCookie", "a=1");
        call(cookies, "nativeInitCookies", "b=2;c=3");
        // The cookie that was set and the two passed in one string to nativeInitCookies all come
        // back, joined by semicolon and space, while lost=1 does not.
        assertEquals("a=1; b=2; c=3", call(cookies, "nativeGetCookies"));
    }

    @Test
    public void unknownClassOrMethodIsNotFound() {
        Object cookies = create("JSICookies", create("JSIEngineContext"));
        // An unknown class or method name yields NotFound, and a double where nativeSetDomain is
        // given a URL string yields BadArguments.
        assertEquals(AbstractLayer.ErrCode.NotFound,
                Extra.PlatformDispatch(js.context, 99, "NoSuchExtension", "onPlatformCreate", new Object[0], null));
        assertEquals(AbstractLayer.ErrCode.NotFound, js.dispatch(cookies, "noSuchMethod", new Object[0], null));
        assertEquals(AbstractLayer.ErrCode.BadArguments, js.dispatch(cookies, "nativeSetDomain", new Object[]{1.5}, null));
    }

    @Test
    public void engineRunsTheBundleAndBlocksInItsLoopUntilExit() throws Exception {
        JSIHelper helper = new JSIHelper();
        helper.initEngine(0, 0, 9226, 100, "Jsv-test");
        helper.evalScript("global.__JsViewIdToken=1");
        helper.runJavaScriptFromFile(new java.io.File("/bundle/jsview.index.bundle.js"));
        helper.injectNativeMethod(null, null, 0, 0);
        helper.loop(null, 0);
        // The sleep gives the engine time to run what was queued before the script list is
        // checked.
        Thread.sleep(200);
        // The evaluated text and the bundle path are recorded in JsWorld.scripts in the order they
        // ran.
        assertEquals(List.of("global.__JsViewIdToken=1", "/bundle/jsview.index.bundle.js"), JsWorld.scripts);
        // Shutdown goes in this order: ask the loop to exit, wait until it has, then stop the JS
        // thread.
        helper.awaitLoopExit();
        helper.waitLoopExited();
        helper.stopJsThread();
    }
}
