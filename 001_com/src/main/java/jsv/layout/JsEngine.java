/*
 * Wraps one native global-context handle and forwards script runs, the message loop and teardown
 * to the JSCore natives under that handle. init must come first. Until then, and after reset, the
 * handle is 0, and every native call receives 0. destroyGlobalContext frees the native context but
 * keeps the handle, so reset must follow it to stop later calls from reusing a freed handle.
 */
package jsv.layout;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;

import java.io.File;

/**
 * One JS global context on the engine's JSCore natives. Every call but runScript runs on the
 * engine's own thread (JSIHelper's).
 */
public class JsEngine {
    /**
     * volatile, so a handle that init sets on the engine thread is seen by runScript called from
     * other threads.
     */
    private volatile long globalContext = 0;

    /**
     * Creates the global context: loadMode goes as its group, ctxId as its id, name as its
     * inspector name. The heap sizes are the engine's process-wide settings.
     */
    public void init(int initHeap, int maxHeap, int ctxId, int loadMode, String name) {
        // The last two native arguments are always 0 and null here.
        globalContext = AbstractLayer.JSCore.NativeCreateGlobalContext(loadMode, ctxId, name, 0, null);
    }

    public long getGlobalContext() {
        return globalContext;
    }

    public int runJavaScriptFromFile(File file) {
        // Passes the file's bare name as well as its absolute path.
        return AbstractLayer.JSCore.NativeRunJavaScriptFromFile(globalContext, file.getName(), file.getAbsolutePath());
    }

    public int eval(String code, String path) {
        return AbstractLayer.JSCore.NativeRunJavaScript(globalContext, code, path);
    }

    /**
     * Runs a script from any thread, interrupting what the engine evaluates.
     */
    public int runScript(String script) {
        return AbstractLayer.Extra.NativeInterruptEvaluate(globalContext, script, null);
    }

    /**
     * Blocks in the engine's message loop until exitLoop.
     */
    public int loop() {
        return AbstractLayer.JSCore.NativeEnterLoop(globalContext);
    }

    public void exitLoop() {
        AbstractLayer.JSCore.NativeExitLoop(globalContext);
    }

    /**
     * The debug port the context ended with, or 0.
     */
    public int getExitCode() {
        return AbstractLayer.JSCore.NativeGetCurrDebugPort(globalContext);
    }

    public void destroyGlobalContext() {
        // A handle of 0 means no context was created, so nothing is destroyed.
        if (globalContext != 0) {
            AbstractLayer.JSCore.NativeDestroyGlobalContext(globalContext);
        }
    }

    public void reset() {
        globalContext = 0;
    }

    public long getContextMemory() {
        return AbstractLayer.JSCore.NativeGetV8ContextHandle(globalContext);
    }
}
