package jsv.layout;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.webkit.JavascriptInterface;

import com.solvetra.enhance.JSIEnhanceContext;
import com.solvetra.enhance.JSIHelper;
import com.solvetra.enhance.JSIMessageSubject;
import com.solvetra.enhance.JavaInterfaces.ApiMethod;
import com.solvetra.enhance.JavaInterfaces.JavaApiManager;
import com.solvetra.enhance.JavaInterfaces.JavaApiManagerBase;
import com.solvetra.enhance.JavaInterfaces.JsPromiseManager;
import com.solvetra.jsi.AbstractLayer.AbstractLayer.Extra;
import com.solvetra.jsi.JSIExtra.JSIEngineContext;
import com.solvetra.jsview.core.JsViewCore;
import com.solvetra.jsview.core.internal.RuntimeUtils;

import host.HostInstaller;
import host.JsWorld;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Plays the JS engine for the tests: one global context per harness, extensions created and called
 * through AbstractLayer.Extra's Platform* entry points, as native code does.
 */
public class JsHarness {
    /** Apart from the engine stand-in's contexts (1, 2, ...), whose end destroys their extensions. */
    private static long lastContext = 1L << 40;
    public final long context = ++lastContext;
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<Object, Long> handles = new IdentityHashMap<>();
    /** The handle of the extension being created, while its onPlatformCreate runs. */
    public long creating;

    public JsHarness() {
        HostInstaller.install(app);
        JSIHelper.configureNative(JSIHelper.getLibraryInfo(app, null));
        JsWorld.reset();
    }

    /** `new className(args)` in JS; the extension made. */
    public Object create(String className, Object... args) {
        long handle = creating = handles.size() + 1;
        assertEquals(0, Extra.PlatformDispatch(context, handle, className, "onPlatformCreate", args, null));
        Object extra = Extra.PlatformGetJSIExtraByHandle(context, handle);
        handles.put(extra, handle);
        return extra;
    }

    /** `extra.method(args)` in JS: the error code. */
    public int dispatch(Object extra, String method, Object[] args, Extra.Argument result) {
        return Extra.PlatformDispatch(context, handles.getOrDefault(extra, creating), extra.getClass().getName(), method, args, result);
    }

    /** `extra.method(args)` in JS, which must succeed: its value. */
    public Object call(Object extra, String method, Object... args) {
        Extra.Argument result = new Extra.Argument();
        assertEquals(0, dispatch(extra, method, args, result));
        return result.data;
    }

    /** The engine and enhance contexts every engine creates first. */
    public JSIEnhanceContext enhanceContext() {
        ScriptCache.getInstance().register(JSIEngineContext.class);
        ScriptCache.getInstance().register(JSIEnhanceContext.class);
        JSIEngineContext engine = (JSIEngineContext) create("JSIEngineContext");
        engine.setContext(app);
        return (JSIEnhanceContext) create("JSIEnhanceContext", engine);
    }

    /** What a core's bundle JS does first: its extensions, linked to the core that runs it. */
    public RuntimeUtils linkAsTheBundleDoes(JsViewCore core, JSIEnhanceContext enhance) {
        ScriptCache.getInstance().register(JSIMessageSubject.class);
        create("JSIMessageSubject", enhance, new Extra.Function(1), new Extra.Function(2));
        create("com.solvetra.enhance.JavaInterfaces.JSIIntfManager", enhance);
        RuntimeUtils runtime = (RuntimeUtils) create("RuntimeUtils");
        call(runtime, "performLinkingJsiEnhance", core.getJsViewId(), enhance, create("DynamicConfig"),
                create("com.solvetra.jsi.JSIExtra.JSIExtraTimer", new Extra.Function(3)));
        return runtime;
    }

    /** Java APIs added as JsViewCore.addJavascriptInterface adds them: name, object, name, object... */
    public static JavaApiManager apis(JsPromiseManager promises, Object... namesAndObjects) throws Exception {
        JavaApiManager manager = new JavaApiManager(promises);
        for (int i = 0; i < namesAndObjects.length; i += 2) {
            String name = (String) namesAndObjects[i];
            Object api = namesAndObjects[i + 1];
            JavaApiManagerBase.ApiMethodInfo info = new JavaApiManagerBase.ApiMethodInfo(api);
            for (Method m : api.getClass().getMethods()) {
                if (m.isAnnotationPresent(JavascriptInterface.class)) {
                    manager.addApi(name + "_" + m.getName(), new ApiMethod(name, info, m));
                }
            }
        }
        manager.confirmAllMethods();
        return manager;
    }
}
