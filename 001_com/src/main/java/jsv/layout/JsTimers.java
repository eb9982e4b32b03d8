/*
 * Runs delayed and repeating callbacks on a HandlerThread owned by each instance. schedule records
 * a TimerTask under a fresh id in a concurrent map and posts it to the thread's Handler, and
 * cancel removes it from both. pause queues a task that blocks the timer thread on pauseLock until
 * resume sets running and notifies, so pending timers stall rather than drop. Registered pause and
 * resume actions run on the caller's thread. stop cancels every timer and quits the thread.
 */
package jsv.layout;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public class JsTimers {
  private HandlerThread thread = null;
  private String threadName = null;
  private PauseLock pauseLock = new PauseLock();
  private AtomicInteger idCounter = null;
  private Handler handler = null;
  private ConcurrentMap<Integer, TimerTask> timers = null;
  private ArrayList<Runnable> pauseActions = new ArrayList<>();
  private ArrayList<Runnable> resumeActions = new ArrayList<>();

  private  static int timerCount;

  /**
   * thread is an instance field and is null here, so every instance starts its own thread; the
   * class lock guards the static counter that names threads JSITimer-1, JSITimer-2 and so on.
   */
  public JsTimers() {
    synchronized (JsTimers.class) {
      if (thread == null) {
        ++timerCount;
        idCounter = new AtomicInteger(0);
        threadName = "JSITimer-"+timerCount;
        thread = new HandlerThread(threadName);
        thread.start();
      }
      // Every timer and the pause blocker run on this handler's looper, one at a time.
      handler = new Handler(thread.getLooper());
      timers = new ConcurrentHashMap<>();
    }
  }

  /**
   * Iterating a ConcurrentHashMap key set tolerates the removals cancelTimer makes during the
   * loop.
   */
  public void stop() {
    for (Integer id : timers.keySet()) {
      cancelTimer(id);
    }
    thread.quit();
    thread = null;
  }

  public void resume() {
    synchronized (pauseLock) {
      pauseLock.running = true;
      // Wakes the blocker task waiting on the timer thread; resume actions run only after this.
      pauseLock.notifyAll();
    }
    for (Runnable pa: resumeActions) pa.run();
  }

  public void pause() {
    for (Runnable pa: pauseActions) pa.run();
    synchronized (JsTimers.class) {
      if (thread != null) {
        // The flag is read when the blocker runs, so a resume that lands first makes the blocker
        // return without waiting.
        pauseLock.running = false;
        // The blocker sits in the queue at the current time, so timers already due run first and
        // later ones wait behind it.
        handler.post(new Runnable() {
          @Override
          public void run() {
            synchronized (pauseLock) {
              if (!pauseLock.running) {
                try {
                  Log.d("JTimer","Timer [" + threadName + "] paused");
                  pauseLock.wait();
                  Log.d("JTimer","Timer [" + threadName + "] resumed");
                } catch (InterruptedException err) {
                  Log.e("JTimer","error:", err);
                }
              }
            }
          }
        });
      }
    }
  }

  /**
   * An unknown or already finished id is ignored; removeCallbacks drops the pending post of this
   * exact task object.
   */
  private void cancelTimer(int id) {
    TimerTask task = timers.get(id);
    if (task == null) return;
    timers.remove(id);
    handler.removeCallbacks(task);
  }

  ///  ==============================================
  ///                    Public API
  ///  ==============================================

  public int schedule(int delay, boolean repeat, TimerCallback callback) {
    // Ids start at 1 and grow by one per call; the delay goes to postDelayed as milliseconds.
    int id = idCounter.addAndGet(1);
    postTimer(id,delay, repeat, callback);
    return id;
  }

  public void cancel(int id) {
    cancelTimer(id);
  }

  public void addPauseHandlers(Runnable pause, Runnable resume) {
    // Null actions are skipped, so either side can be registered alone.
    if (pause != null) pauseActions.add(pause);
    if (resume != null) resumeActions.add(resume);
  }

  ///  ==============================================
  ///     Posts timer task to the handler's looper
  ///  ==============================================

  private void postTimer(int id, int delay, boolean repeat, TimerCallback callback) {
    TimerTask task = new TimerTask(id, delay, repeat, callback);
    // The task is registered before posting so it is already in the map when it runs.
    timers.put(id, task);
    handler.postDelayed(task, delay);
  }


  ///  Callback dispatcher
  public interface TimerCallback {
    void onTick(int id, boolean repeat);
  }


  ///  ==============================================
  ///   The task which can handle delayed or repeated scheduling
  ///  ==============================================

  private class TimerTask implements Runnable {
    private int id;
    private int delay;
    private boolean repeat;
    private TimerCallback callback;

    public TimerTask(int id, int delay, boolean repeat, TimerCallback callback) {
      this.id = id;
      this.delay = delay;
      this.repeat = repeat;
      this.callback = callback;
    }

    @Override
    public void run() {
      // A repeating task reposts a fresh task under the same id only after the callback returns,
      // so the period is measured from the end of each tick; a cancel() meanwhile stops it.
      callback.onTick(this.id, this.repeat);
      if (repeat) {
        // A cancel removes the map entry, so a task no longer mapped under its id does not
        // re-post.
        if (timers.get(this.id) != this) return;
        postTimer(this.id, this.delay, this.repeat, this.callback);
      } else {
        // A one-shot task removes its own entry once it has fired.
        cancelTimer(this.id);
      }
    }
  }

  ///  ==============================================
  ///   Simple PauseLock
  ///  ==============================================

  private class PauseLock {
    /**
     * Written by pause and resume and read by the blocker task, always under this object's monitor
     * except the write in pause.
     */
    protected boolean running = false;
  }

}
