/*
 * Declares native task-runner entry points and three Platform* methods that create, post to and
 * release SequencedTaskRunner instances through the nested TaskRunnerBridge. A runner is
 * identified by the long handle that SequencedTaskRunner.Factory.Create returns, and PlatformPost
 * turns that handle back into the object with HandleBridge.getObject before it posts.
 */
package com.seldanix.forge.NativeBridge;

import android.util.Log;

import com.seldanix.forge.Base.SequencedTaskRunner;

/** @hide */
public class NativeBridge_TaskRunner { // {{{ ===============================================================
    public static native void NativeCleanup(long runnerPlatformHandle);
/*
    *  delayMs: 延迟多少毫秒后执行任务
    *
    * */
    public static native void NativeRun(long runnerPlatformHandle, long taskPlatformHandle, int delayMs);

    public static native void NativeBenchmark(long runnerPlatformHandle);
    public static native void NativeBenchmark2(long handleTargetKernelThreadMessageLoop);

    /**
     * label and debugThreadName go to the factory unchanged; the returned long is the kind of
     * handle PlatformPost looks up.
     */
    public static long PlatformCreate(long contextNativeHandle, int label, long handleTargetKernelThreadMessageLoop, String debugThreadName) {
        return TaskRunnerBridge.create(contextNativeHandle, label, handleTargetKernelThreadMessageLoop, debugThreadName);
    }

    /**
     * taskHandle is an int here, while NativeRun takes a long taskPlatformHandle.
     */
    public static void PlatformPost(long runnerPlatformHandle, int delayMs, int taskHandle, boolean always_run_true) {
        TaskRunnerBridge.post(runnerPlatformHandle, delayMs, taskHandle, always_run_true);
    }

    public static void PlatformRelease(long handle) {
        TaskRunnerBridge.release(handle);
    }

    private static class TaskRunnerBridge {
        public static long create(long contextNativeHandle, int label, long handleTargetKernelThreadMessageLoop, String debugThreadName) {
            return SequencedTaskRunner.Factory.Create(contextNativeHandle, label, handleTargetKernelThreadMessageLoop, debugThreadName);
        }

        public static void release(long handle) {
            SequencedTaskRunner.Factory.Release(handle);
        }

        public static void post(long runnerPlatformHandle, int delayMs, int taskHandle, boolean always_run_true) {
            SequencedTaskRunner runner = HandleBridge.getObject(runnerPlatformHandle, SequencedTaskRunner.class);
            // If the handle resolves to null, a warning is logged and the task is dropped without
            // running and without an error reaching the caller.
            if (runner == null) {
                Log.w("NativeBridge_TaskRunner", "TaskRunner is released. runnerPlatformHandle=" + runnerPlatformHandle);
            } else {
                runner.postTask(delayMs, taskHandle, always_run_true);
            }

        }
    }


};
// end class }}} ==========================================================================
