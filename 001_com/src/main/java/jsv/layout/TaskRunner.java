/*
 * Runs a task on the main thread and blocks the calling thread until the task has finished, using
 * a latch released by the posted wrapper.
 */
package jsv.layout;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Runs a task on the main thread and returns once it has run, so that the caller can read what the
 * task wrote (for example a cookie for the request being built).
 */
public final class TaskRunner {
    public static void run(Runnable task) {
        // On the main thread the task runs inline, because posting and then waiting would block
        // the looper that has to run the post.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                task.run();
            } finally {
                // The latch is released in finally so that a throwing task still frees the waiting
                // caller.
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the caller may return before the task has run.
            Thread.currentThread().interrupt();
        }
    }

    private TaskRunner() {
    }
}
