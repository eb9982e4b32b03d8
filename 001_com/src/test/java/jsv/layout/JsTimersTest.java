/*
 * Drives JsTimers through Robolectric's shadow clock: each test moves SystemClock on and then
 * drains the timer thread's own Looper, so callbacks run only when the test lets them. It covers
 * one-shot delays, repeating periods, cancelling from outside and from inside a callback, and
 * pause and resume with their handlers.
 */
package jsv.layout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class JsTimersTest {
  private JsTimers timers;
  private Looper looper;
  private final List<Integer> ticks = Collections.synchronizedList(new ArrayList<>());

  @Before
  public void setUp() throws Exception {
    timers = new JsTimers();
    // A zero-delay timer reports the Looper of the thread that runs callbacks, and setUp waits up
    // to 5 s for it so that advance can idle that Looper.
    Looper[] found = new Looper[1];
    CountDownLatch ran = new CountDownLatch(1);
    timers.schedule(0, false, (id, repeat) -> {
      found[0] = Looper.myLooper();
      ran.countDown();
    });
    ran.await(5, TimeUnit.SECONDS);
    looper = found[0];
  }

  @After
  public void tearDown() {
    timers.stop();
  }

  /** Moves the clock on and lets the timer thread run what came due. */
  private void advance(long ms) {
    ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    shadowOf(looper).idle();
  }

  @Test
  public void oneShotFiresOnceAfterItsDelay() {
    int id = timers.schedule(100, false, (i, r) -> ticks.add(i));
    // 99 ms is one short of the 100 ms delay; the next 1 ms makes it due, and the extra 1000 ms
    // shows it fires only once.
    advance(99);
    assertEquals(0, ticks.size());
    advance(1);
    advance(1000);
    assertEquals(Collections.singletonList(id), ticks);
  }

  @Test
  public void repeatingTimerFiresEachPeriodUntilCancelled() {
    int id = timers.schedule(50, true, (i, r) -> ticks.add(i));
    advance(50);
    advance(50);
    advance(50);
    assertEquals(Arrays.asList(id, id, id), ticks);
    timers.cancel(id);
    advance(500);
    assertEquals(3, ticks.size());
  }

  @Test
  public void repeatingTimerCancelledInItsOwnCallbackStops() {
    timers.schedule(50, true, (i, r) -> {
      ticks.add(i);
      timers.cancel(i);
    });
    advance(50);
    advance(500);
    assertEquals(1, ticks.size());
  }

  @Test
  public void pausedTimersWaitForResumeAndRunTheHandlers() throws Exception {
    List<String> actions = Collections.synchronizedList(new ArrayList<>());
    timers.addPauseHandlers(() -> actions.add("pause"), () -> actions.add("resume"));
    timers.schedule(10, false, (i, r) -> ticks.add(i));
    timers.pause();
    // The clock passes the 10 ms delay and the real sleep gives the timer thread time to act, yet
    // no tick may appear while paused.
    ShadowSystemClock.advanceBy(Duration.ofMillis(100));
    Thread.sleep(200);
    assertEquals(0, ticks.size());
    timers.resume();
    shadowOf(looper).idle();
    assertEquals(1, ticks.size());
    assertEquals(Arrays.asList("pause", "resume"), actions);
  }
}
