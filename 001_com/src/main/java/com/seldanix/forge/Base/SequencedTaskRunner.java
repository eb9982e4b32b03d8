/*
 * Runs native tasks in order on one chosen thread: a new HandlerThread, the main looper, the
 * looper of the thread calling Create, or a canvas render thread. Factory.Create builds the runner
 * and returns its HandleBridge handle to native code, which then calls postTask. Each task calls
 * NativeRun with that runner handle, the thread handle and the given int. A caller may block in
 * postTask until its task has run, using the TaskGate lock and condition. Factory.Release calls
 * shutdown, which posts a last task that frees the native handle, drops pending work and quits any
 * owned thread.
 */
package com.seldanix.forge.Base;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.seldanix.forge.Compontents.ForgeCanvas;
import com.seldanix.forge.NativeBridge.HandleBridge;
import com.seldanix.forge.NativeBridge.NativeBridge_TaskRunner;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class SequencedTaskRunner {
    private String threadName;
    final private int threadMode; // 0=own thread, 1=main looper, 2=GL render thread, 3=current looper
    /**
     * Native thread handle passed to NativeRun and NativeCleanup; zero means cleanup has run, and
     * any task still queued then logs and returns.
     */
    private long nativeHandle;
    /**
     * Set by Factory.Create to this runner's own HandleBridge handle and passed first to
     * NativeRun.
     */
    private long nativeRunner;
    private HandlerThread thread;
    private Handler handler;
    private ForgeCanvas canvas;
    private TaskGate gate;

    /**
     * Used only when shutdown waits on a named own thread: the cleanup task sets ready and calls
     * notifyAll.
     */
    private Object lock = new Object();
    private boolean ready = false;

    /**
     * Only mode 0 stores threadName, so only a named mode 0 runner makes shutdown wait; an unnamed
     * one names its thread with toString(). Mode 2 has no handler and posts through the canvas
     * instead.
     */
    private SequencedTaskRunner(long threadHandle, int mode, long canvasHandle, String threadName) {
        this.nativeHandle = threadHandle;
        switch (mode) {
            case 1:
                this.threadMode = 1;
                this.canvas = null;
                this.thread = null;
                this.handler = new Handler(Looper.getMainLooper());
                break;
            case 2:
                this.threadMode = 2;
                this.canvas = HandleBridge.getObject(canvasHandle, ForgeCanvas.class);
                this.thread = null;
                this.handler = null;
                break;
            case 3:
                this.threadMode = 3;
                this.canvas = null;
                this.thread = null;
                this.handler = new Handler(Looper.myLooper());
                break;
            default:
                this.threadMode = 0;
                this.canvas = null;
                this.threadName = threadName;
                Log.d("SequencedTaskRunner", "new thread name=" + threadName);
                this.thread = new HandlerThread((threadName == null) ? toString() : threadName);
                this.thread.start();
                this.handler = new Handler(thread.getLooper());
                break;
        }
        this.gate = new TaskGate();
    }

    private void setNativeRunner(long nativeRunner) {
        this.nativeRunner = nativeRunner;
    }

    /**
     * Cleanup is posted as a task, so it runs after work already queued on the runner's thread.
     * For a named own thread the caller then waits up to 5 seconds for ready; an interrupt ends
     * the wait with an error log.
     */
    private void shutdown() {
        boolean dangerous = (this.threadName != null);
        if (dangerous) {
            this.ready = false;
        }

        postRunnable(new Runnable() {
            @Override
            public void run() {
                long handle = nativeHandle;
                nativeHandle = 0;
                nativeRunner = 0;
                NativeBridge_TaskRunner.NativeCleanup(handle);
                canvas = null;

                // Removing callbacks drops tasks still queued on the handler, and a null handler
                // makes later posts return false.
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                    handler = null;
                }
                // A poster still blocked on a task dropped here is let go.
                gate.lockAndReset();
                gate.signalAndUnlock();

                if (dangerous) {
                    synchronized (lock) {
                        ready = true;
                        lock.notifyAll();
                    }
                }

                // quitSafely lets messages already due finish before the looper stops; quit is the
                // only choice below API 18.
                if (thread != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        thread.quitSafely();
                    } else {
                        thread.quit();
                    }
                    thread = null;
                }
            }
        }, 0);

        if (dangerous) {
            synchronized (lock) {
                if (!ready) {
                    try {
                        lock.wait(5000);
                    } catch (InterruptedException ex) {
                        Log.e("SequencedTaskRunner", "Error: Thread quit timeout name=" + this.threadName);
                    }
                }
            }
        }
    }

    /**
     * With pauseForResult the caller blocks until the task has run NativeRun. Otherwise a nonzero
     * longTermed delays the task by that many milliseconds; a negative value reaches postRunnable
     * as a delay of zero or less and posts at once.
     */
    public void postTask(final int fragmentResult, int longTermed, final boolean pauseForResult) {
        final Runnable task = createTask(fragmentResult, pauseForResult);
        if (pauseForResult) {
            // The caller holds the gate lock until await releases it, so the task cannot signal
            // before the caller is waiting; the signaled flag also guards against early wake-ups.
            gate.lockAndReset();
            // A task that is dropped never signals, so the caller only waits for one that is
            // posted.
            if (postRunnable(task, 0)) {
                gate.awaitSignal();
            } else {
                gate.signalAndUnlock();
            }
        } else {
            if (longTermed != 0) {
                postRunnable(task, longTermed);
            } else {
                postRunnable(task, 0);
            }
        }
    }

    private Runnable createTask(final int fragmentResult, final boolean pauseForResult) {
        return new Runnable() {
            @Override
            public void run() {
                if (nativeHandle == 0) {
                    Log.e("SequencedTaskRunner", "SequencedTaskRunner.RunTask() thread=" + Thread.currentThread().toString() + " has been released.");
                    // The blocked poster is still let go.
                    if (pauseForResult) {
                        gate.lockAndReset();
                        gate.signalAndUnlock();
                    }
                    return;
                }

                // Taking the gate lock here blocks until the poster has released it inside await.
                if (pauseForResult) {
                    gate.lockAndReset();
                }
                NativeBridge_TaskRunner.NativeRun(nativeRunner, nativeHandle, fragmentResult);

                if (pauseForResult) {
                    gate.signalAndUnlock();
                }
            }
        };
    }

    private boolean postRunnable(Runnable runnable, int delayMillis) {
        // On the GL thread a delayed task is logged and dropped, never run. After shutdown, the
        // null canvas or handler drops every task silently. Returns whether the task was posted.
        if (this.threadMode == 2) {
            ForgeCanvas canvas = this.canvas;
            if (canvas == null)
                return false;
            if (delayMillis > 0) {
                Log.e("SequencedTaskRunner", "", new RuntimeException("SequencedTaskRunner can't be post delay on GLThread"));
                return false;
            } else {
                canvas.postToRender(runnable);
            }
        } else {
            Handler handler = this.handler;
            if (handler == null)
                return false;
            if (delayMillis > 0) {
                handler.postDelayed(runnable, delayMillis);
            } else {
                handler.post(runnable);
            }
        }
        return true;
    }

    /**
     * A one-shot latch on a ReentrantLock. Each lockAndReset must be followed by exactly one
     * unlock from signalAndUnlock or awaitSignal on the same thread, because a ReentrantLock can
     * only be released by the thread that holds it.
     */
    private class TaskGate {
        private ReentrantLock lock = new ReentrantLock();
        private Condition condition = lock.newCondition();
        private boolean signaled = false;

        public void lockAndReset() {
            lock.lock();
            signaled = false;
        }

        public void signalAndUnlock() {
            signaled = true;
            condition.signal();
            lock.unlock();
        }

        /**
         * An interrupt or other exception ends the wait early; await has already taken the lock
         * back, so the unlock still matches.
         */
        public void awaitSignal() {
            try {
                while (!signaled)
                    condition.await();
            } catch (Exception e) {
                e.printStackTrace();
            }
            lock.unlock();
        }
    }

    public static class Factory {
        /**
         * The same handle is returned to native code and stored as nativeRunner.
         */
        public static long Create(long threadHandle, int mode, long notificationPlatformHandle, String name) {
            SequencedTaskRunner runner = new SequencedTaskRunner(threadHandle, mode, notificationPlatformHandle, name);
            long runnerPlatformHandle = HandleBridge.getHandle(runner);
            runner.setNativeRunner(runnerPlatformHandle);
            Log.i("SequencedTaskRunner", "SequencedTaskRunner.Factory.Create() runnerPlatformHandle=" + runnerPlatformHandle + " runner=" + runner);
            return runnerPlatformHandle;
        }

        public static void Release(long runnerPlatformHandle) {
            SequencedTaskRunner runner = (SequencedTaskRunner) HandleBridge.getObjectByHandle(runnerPlatformHandle);
            Log.i("SequencedTaskRunner", "SequencedTaskRunner.Factory.Release() runnerPlatformHandle=" + runnerPlatformHandle + " runner=" + runner);
            runner.shutdown();
        }
    }
}
