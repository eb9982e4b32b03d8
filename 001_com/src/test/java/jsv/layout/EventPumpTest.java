/*
 * Checks EventPump's delivery rules using a Receiver whose public onEvent is found by reflection
 * and passed to addListener along with the instance it runs on. A posted Bundle reaches every
 * current listener. The last one is kept and replayed, marked stashedEvent, to a listener that
 * joins later. Removing every listener drops that kept event, and postFiltered passes each
 * delivery through a function first.
 */
package jsv.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventPumpTest {
  public static class Receiver {
    final List<Bundle> got = new ArrayList<>();

    public void onEvent(Bundle b) {
      got.add(b);
    }
  }

  /**
   * getMethod finds only public members, which is why both Receiver and onEvent are public.
   */
  private static Method onEvent() throws Exception {
    return Receiver.class.getMethod("onEvent", Bundle.class);
  }

  private static Bundle event(String v) {
    Bundle b = new Bundle();
    b.putString("v", v);
    return b;
  }

  @Test
  public void listenersGetEventsAndALateListenerGetsTheStashedOne() throws Exception {
    EventPump pump = new EventPump();
    Receiver early = new Receiver();
    pump.addListener("load", onEvent(), early);
    pump.post("load", event("a"));
    assertEquals("a", early.got.get(0).getString("v"));
    assertFalse(early.got.get(0).getBoolean("stashedEvent"));

    Receiver late = new Receiver();
    pump.addListener("load", onEvent(), late);
    assertEquals(1, late.got.size());
    assertTrue(late.got.get(0).getBoolean("stashedEvent"));
    assertEquals(1, early.got.size());

    // Once no listener is left the kept event is gone too, so the listener added afterwards
    // receives nothing.
    pump.removeListener("load", early);
    pump.removeListener("load", late);
    assertFalse(pump.hasListener("load"));
    Receiver after = new Receiver();
    pump.addListener("load", onEvent(), after);
    assertEquals(0, after.got.size());
  }

  @Test
  public void filterTransformsEachDelivery() throws Exception {
    EventPump pump = new EventPump();
    Receiver r = new Receiver();
    pump.addListener("key", onEvent(), r);
    pump.postFiltered("key", event("raw"), e -> event(e.getString("v") + "!"));
    assertEquals("raw!", r.got.get(0).getString("v"));
  }
}
