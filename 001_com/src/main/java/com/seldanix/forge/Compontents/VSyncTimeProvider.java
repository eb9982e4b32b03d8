/*
 * Estimates display vsync timing using a dedicated HandlerThread. The constructor starts that
 * thread, gets the Choreographer on it and starts a measurement; the poll runnable then
 * reschedules itself on the main looper every 60 seconds. Each measurement records two successive
 * frame times. onSync then stores their difference as the period and the second time as the last
 * frame time, under a lock. predictVsync reads those values under the same lock to extrapolate the
 * next vsync.
 */
package com.seldanix.forge.Compontents;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Choreographer;

public class VSyncTimeProvider {
    private Choreographer choreographer = null;
    private Handler syncHandler = null;
    private long lastFrameTime = 0;
    private long vsyncPeriod = 0;
    private long lastPredictedTime = 0;
    private final Object lock = new Object();

    private FrameSync frameSync = new FrameSync();
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The first run happens on the sync thread. Later runs are posted to the main thread, and each
     * one restarts the frame measurement.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            frameSync.start();
            mainHandler.postDelayed(this, 60000);
        }
    };

    interface SyncListener {
        void onVsync(long period, long time);
    }

    private SyncListener syncListener = new SyncListener() {
        @Override
        public void onVsync(long period, long time) {
            onSync(period, time);
        }
    };

    // Measures the vsync period from two consecutive frame callbacks.
    class FrameSync {
        private long firstFrameNanos = 0;
        private long secondFrameNanos = 0;
        private long frameCount = 0;
        Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                // frameCount cycles 0, 1, 0, so each start yields one measurement from exactly two
                // callbacks.
                if (frameCount == 0) {
                    firstFrameNanos = frameTimeNanos;
                    ++frameCount;
                    requestFrame();
                }
                else if (frameCount == 1) {
                    secondFrameNanos = frameTimeNanos;
                    if (listener != null) {
                        listener.onVsync(secondFrameNanos - firstFrameNanos, secondFrameNanos);
                    }
                    frameCount = 0;
                }
            }
        };
        private SyncListener listener = null;

        private void requestFrame() {
            choreographer.postFrameCallback(frameCallback);
        }

        void setListener(SyncListener listener) {
            this.listener = listener;
        }

        void start() {
            requestFrame();
        }
    }

    // Returns the first vsync time after the given time, or the time itself if no period is known yet.
    public long predictVsync(long time) {
        synchronized(lock) {
            if (vsyncPeriod == 0)
                return time;

            // A time at or before the last prediction returns that prediction unchanged, so
            // results never go backward. Example: lastFrameTime 1000, period 16 and time 1040 give
            // 40 / 16 + 1 = 3 and a prediction of 1048. A later call with time 1045 still returns
            // 1048.
            if (time > lastPredictedTime) {
                long deltaTime = time - lastFrameTime;
                // Because of the +1, a time falling exactly on a vsync, such as 1032, is moved to
                // the next one: 32 / 16 + 1 = 3 gives 1048.
                long num = deltaTime / vsyncPeriod + 1;
                long predictedTime = lastFrameTime + num * vsyncPeriod;
                lastPredictedTime = predictedTime;
            }

            return lastPredictedTime;
        }
    }

    private void initChoreographer() {
        choreographer = Choreographer.getInstance();
    }

    private void onSync(long period, long time) {
        String s = "on sync " + period + " " + time;
        Log.d("VSyncTimeProvider", s);
        synchronized(lock) {
            lastFrameTime = time;
            vsyncPeriod = period;
        }
    }


    public VSyncTimeProvider() {
        // Choreographer.getInstance() is per thread, so initChoreographer runs on this thread,
        // which must have a looper.
        HandlerThread syncThread = new HandlerThread("vsyncTime");
        syncThread.start();
        frameSync.setListener(syncListener);
        syncHandler = new Handler(syncThread.getLooper());
        syncHandler.post(new Runnable() {
            @Override
            public void run() {
                initChoreographer();
                pollRunnable.run();
            }
        });
    }
}
