/*
 * Java face of a native script engine layer. Static native methods create, run and tear down
 * global contexts, call script functions, drive the inspector and set global options. A few static
 * Platform methods are called back from native code and forward straight to the ScriptCache
 * singleton. Small holder classes carry function handles, raw bytes and call results across the
 * boundary.
 */
package com.solvetra.jsi.AbstractLayer;

import com.seldanix.forge.Base.CalledByNative;

import jsv.layout.ScriptCache;

public abstract class AbstractLayer {

    /**
     * Every entry point here names a context by a long handle rather than by an object.
     */
    public static abstract class JSCore {
        public static native int NativeRunJavaScript(long globalContextHandle, String code, String filePath);
        public static native int NativeRunJavaScriptFromFile(long globalContextHandle, String fileDesc, String filePath);

        public static native int NativeGetCurrDebugPort(long currGlobalContextHandle);

        public static native int NativeEnterLoop(long globalContextHandle);
        public static native void NativeExitLoop(long globalContextHandle);

        public static native long NativeCreateGlobalContext(int groupId, int contextId, String name, int flags, String path);
        public static native void NativeDestroyGlobalContext(long handle);

        public static native long NativeGetV8ContextHandle(long globalContextHandle);
    }

    /**
     * The Platform methods are entry points for native code and hold no state of their own; each
     * returns whatever ScriptCache reports.
     */
    public static abstract class Extra {
        @CalledByNative
        public static int PlatformInitGlobal(long environment_id, boolean by_auto_created) {
            return ScriptCache.getInstance().initGlobal(environment_id, by_auto_created);
        }

        @CalledByNative
        public static int PlatformDeinitGlobal(long currGlobalContextHandle) {
            return ScriptCache.getInstance().deinitGlobal(currGlobalContextHandle);
        }

        @CalledByNative
        public static Object PlatformGetJSIExtraByHandle(long handle, long dataId) {
            return ScriptCache.getInstance().getExtraByHandle(handle, dataId);
        }

        @CalledByNative
        public static int PlatformDispatch(long globalContextHandle, long callbackHandle, String className, String methodName, Object[] params, Argument result) {
            // The params array and the result holder are handed to ScriptCache unchanged.
            return ScriptCache.getInstance().dispatch(globalContextHandle, callbackHandle, className, methodName, params, result);
        }

        public static native int NativeCallFunction(long currGlobalContextHandle, long extraOrContextRelativeHandle, Function function, Object[] params, Argument result, int options);

        public static native int NativeEvaluate(long currGlobalContextHandle, String code, String filePath, int options);

        public static native int NativeInterruptEvaluate(long currGlobalContextHandle, String propertyName, String value);
        public static native int NativeDeclareGlobalProperty(long currGlobalContextHandle, String propertyName, String value);
        public static native int NativeDisclaimGlobalProperty(long currGlobalContextHandle, long currExtraHandle);
        public static native int NativeDeclareGlobalClass(long currGlobalContextHandle, String propertyName, String classPath, String[] methodList);

        /**
         * Bit flags: Call 1, Retain 2, Sync 4, Wait 8, Cancel 16. The named modes OR them
         * together; for example, SyncCallAndRetain is 4|2|1 = 7 and AsyncWaitCallAndRetain is
         * 8|1|2 = 11. The Async modes are those without the Sync bit, and AsyncNotcallAndRelease
         * sets no bit at all.
         */
        public static class Action {
            public static final int Call = 1;
            public static final int Retain = 1 << 1;
            public static final int Sync = 1 << 2;
            public static final int SyncCallAndRelease = Sync | Call;
            public static final int Wait = 1 << 3;

            /**
             * Same value as Call alone, which is 1.
             */
            public static final int AsyncNowaitCallAndRelease = Call;
            public static final int AsyncNowaitCallAndRetain = Call | Retain;
            public static final int AsyncWaitCallAndRelease = Wait | Call;
            public static final int AsyncWaitCallAndRetain = Wait | Call | Retain;

            public static final int AsyncNotcallAndRelease = 0;

            public static final int Cancel = 1 << 4;
            public static final int SyncCancleAndRelease = Cancel | Sync;
            public static final int SyncCallAndRetain = Sync | Retain | Call;
            public static final int SyncCancleAndRetain = Cancel | Sync | Retain;
        }

        /**
         * Mutable holder whose data field can be replaced by the callee, which gives a return slot
         * passed in as a parameter.
         */
        public static class Argument {
            public Object data = null;
        }

        /**
         * Immutable wrapper that lets a native function handle travel as an object, for example
         * inside FuncInvoker.
         */
        public static class Function {
            public final long handle;

            public Function(long handle) {
                this.handle = handle;
            }
        }

        /**
         * Carries the bytes as given without decoding them; the array reference is kept, not
         * copied.
         */
        public static class U8String {
            public final byte[] data;

            public U8String(byte[] data) {
                this.data = data;
            }
        }
    }

    public static abstract class Log {
        public static native void NativeEnableTag(String s);
    }

    public static abstract class Initiator {
        public static native void NativeSetInspectorInfo(String libPath, String dataCacheDir);
        public static native void NativePreset(String jsvBasePath, String defaultCaPath, String enableLogTags);
        public static native void NativeSetV8Cache(boolean enabled);
    }

    public static abstract class DevTools {
        public static native int NativeInitial(String version);
        public static native int NativeStartInspector(long globalContextHandle, String[] availableDomainNames);
        public static native int NativeStopInspector(long globalContextHandle);
        public static native int NativeDispatchProtocolEvent(long globalContextHandle, String jsonEvent, String requestId);
    }

    /**
     * Codes count down from Unknown = -1: NotFound is -2, BadArguments is -3, and so on down to
     * NetFailed at -17. Each value is derived from the one before it, so inserting a code shifts
     * every code below it, while IndexEnd stays fixed at -999.
     */
    public static abstract class ErrCode {
        public static final int IndexEnd = -999;
        public static final int Unknown = -1;
        public static final int NotFound = Unknown - 1;
        public static final int BadArguments = NotFound - 1;
        public static final int ExceptionThrew = BadArguments - 1;
        public static final int InstantiationFailed = ExceptionThrew - 1;
        public static final int InstantiationRepeat = InstantiationFailed - 1;
        public static final int FunctionNotFound = InstantiationRepeat - 1;
        public static final int FunctionInvokeFailed = FunctionNotFound - 1;
        public static final int ClassNotFound = FunctionInvokeFailed - 1;
        public static final int EvaluateFailed = ClassNotFound - 1;

        public static final int ContextNotFound = EvaluateFailed - 1;
        public static final int ObjectNotFound = ContextNotFound - 1;
        public static final int RepetitionError = ObjectNotFound - 1;

        public static final int UserCanceled = RepetitionError - 1;
        public static final int IOFailed = UserCanceled - 1;
        public static final int BadStatus = IOFailed - 1;
        public static final int NetFailed = BadStatus - 1;

        /**
         * Package-private, so only code in this package can ask native code for a code's text.
         */
        static native String NativeToString(int code);
    }
}
