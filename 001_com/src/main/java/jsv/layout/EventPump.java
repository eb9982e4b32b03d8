/*
 * Delivers named events, as Bundles, to reflected methods registered per event id, and keeps the
 * latest Bundle for each id so that a listener added later still receives it. postFiltered stamps
 * the event, copies the listener list under the lock and invokes listeners outside it, while
 * addListener replays a stashed event to the new listener alone. Events posted with no listener
 * are queued with their time, and a task on the main looper may drop their stash once they pass
 * the expiry age. All maps, the queue and the expiry task are guarded by one lock object, which
 * adoptListeners can swap for another pump's.
 */
package jsv.layout;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * The event distributor that posts events to registered listeners.
 */

public class EventPump {

    private static final String TAG = "EventPump";

    private HashMap<String, ArrayList<Listener>> listeners
            = new HashMap<String, ArrayList<Listener>>();

    /**
     * Latest Bundle posted per id, kept after delivery too; it goes when the id loses its last
     * listener, on clear, or through expiry.
     */
    private HashMap<String, Bundle> stashedEvents
            = new HashMap<String, Bundle>();

    /**
     * Not final because adoptListeners replaces it with the other pump's lock.
     */
    private Object lock = new Object();

    private Runnable expiryTask = null;

    /**
     * Three minutes: both the age at which an unheard event's stash may go and the delay of each
     * expiry run.
     */
    private static final long EventExpiryMillis = 180000;

    /**
     * Posts that found no listener, in posting order, so expireEvents can stop at the first entry
     * that is not yet old enough.
     */
    private LinkedList<PendingEvent> pendingEvents =
            new LinkedList<PendingEvent>();

    private class PendingEvent {
        String id;
        long timeStamp;

        PendingEvent(String id, long timeStamp) {
            this.id = id;
            this.timeStamp = timeStamp;
        }
    }

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Pops old entries from the head of the queue. A stash goes only if its id still has no
     * listener and its timeStamp equals the entry's, so a newer post outlives its older entry:
     * posting a at 0 and again at 100000 leaves a stash stamped 100000; at 180001 the entry (a, 0)
     * is dropped but the stash stays, and (a, 100000) ends the loop.
     */
    private void expireEvents() {
        synchronized(lock) {
            expiryTask = null;

            long now = System.currentTimeMillis();

            while (!pendingEvents.isEmpty()) {
                PendingEvent e = pendingEvents.peek();

                if (now - e.timeStamp > EventPump.EventExpiryMillis) {
                    Log.d(TAG, "Deal expired no listener event for id=" + e.id);
                    if (!listeners.containsKey(e.id)
                            && stashedEvents.containsKey(e.id)) {

                        Bundle stashedBundle = stashedEvents.get(e.id);
                        long savedStamp = stashedBundle.getLong("timeStamp");

                        if (savedStamp == e.timeStamp) {
                            stashedEvents.remove(e.id);
                            Log.d(TAG, "Do remove event for id=" + e.id);
                        } else {
                            Log.d(TAG, "Ignore remove event for id=" + e.id);
                        }
                    }
                    pendingEvents.poll();
                } else {
                    break;
                }
            }

            // The next run comes a full expiry period later, not at the head entry's own deadline.
            if (!pendingEvents.isEmpty()) {
                scheduleExpiry();
            }
        }
    }

    /**
     * Takes the other pump's map object itself, so listener changes through either pump show up in
     * both. Its lock comes along, so both pumps guard the shared map with one lock.
     */
    public void adoptListeners(EventPump from) {
        synchronized(lock) {
            listeners = from.listeners;
            lock = from.lock;
        }
    }

     private void scheduleExpiry() {
        if (expiryTask == null) {
            expiryTask = new Runnable() {
                    public void run() {
                        expireEvents();
                    }
                };

            handler.postDelayed(expiryTask, EventExpiryMillis);
        }
    }

    /**
     * invoke passes the Bundle as the only argument and logs any failure instead of throwing, so
     * one failing listener does not stop delivery to the rest.
     */
    public class Listener {
        Method method;
        Object target;

        Listener(Method m, Object target) {
            this.method = m;
            this.target = target;
        }

        void invoke(Bundle data) {
            try {
                method.invoke(target, data);
            } catch (Exception e) {
                Log.e(TAG, "Invoke failed:", e);
            }
        }

        boolean matches(Object t) {
            return t == target;
        }
    }

    public void addListener(String eventId, Method m, Object t) {
        Listener l = new Listener(m, t);
        Bundle pendingEvent = null;

        synchronized(lock) {
            ArrayList<Listener> lst = null;

            if (listeners.containsKey(eventId)) {
                lst = listeners.get(eventId);
            } else {
                lst = new ArrayList<Listener>();
                listeners.put(eventId, lst);
            }
            lst.add(l);

            // The stash is read inside the lock but replayed outside it, so the listener runs
            // without the pump's lock held.
            if (stashedEvents.containsKey(eventId)) {
                pendingEvent = stashedEvents.get(eventId);
            }
        }

        if (pendingEvent != null) {
            Log.d(TAG, "fire stashed event=" + pendingEvent);
            // The flag is written into the stored Bundle itself, so later deliveries of that same
            // Bundle carry it too.
            pendingEvent.putBoolean("stashedEvent", true);
            l.invoke(pendingEvent);
        }
    }

    /**
     * Removes only the first registration whose target is the same object; the loop breaks right
     * after the removal, before the iterator moves on.
     */
    public void removeListener(String eventId, Object target) {
    synchronized(lock) {
        if (listeners.containsKey(eventId)) {
            ArrayList<Listener> lst = listeners.get(eventId);
            for (Listener l : lst) {
                if (l.matches(target)) {
                    lst.remove(l);
                    Log.d(TAG, "success removed for id=" + eventId + " Object=" + target);
                    break;
                }
            }
            // When an id's last listener goes, its stash goes too, so a later listener gets no
            // replay of older events.
            if (lst.size() == 0) {
                listeners.remove(eventId);
                stashedEvents.remove(eventId);
            }
        } else {
            Log.e(TAG, "Error: no found for id=" + eventId);
        }

    }
    }

    public boolean hasListener(String eventId) {
        synchronized(lock) {
            return listeners.containsKey(eventId);
        }
    }

    public void post(String eventId, Bundle event) {
        postFiltered(eventId, event, null);
    }

    public interface EventFilter {
        public Bundle transform(Bundle event);
    }

    /**
     * Writes timeStamp into the caller's Bundle; expireEvents compares that value with the queue
     * entry.
     */
    public void postFiltered(String eventId, Bundle event,
            EventFilter filter) {
        ArrayList<Listener> lst = null;
        synchronized(lock) {
            long now = System.currentTimeMillis();
            event.putLong("timeStamp", now);

            if (listeners.containsKey(eventId)) {
                lst = listeners.get(eventId);
                // A copy is iterated so listeners may add or remove registrations while being
                // invoked.
                lst = new ArrayList<Listener>(lst);
            } else {
                pendingEvents.addLast(new PendingEvent(eventId, now));
                scheduleExpiry();
                Log.d(TAG, "Stash event=" + event);
            }
            // Stored whether or not anyone listened, replacing any earlier event for the id.
            stashedEvents.put(eventId, event);
        }

        if (lst != null) {
            for (Listener l : lst) {
                Log.d(TAG, "fire event=" + event);

                if (filter != null) {
                    l.invoke(filter.transform(event));
                } else {
                    l.invoke(event);
                }
            }
        }
    }

    /**
     * After adoptListeners this also empties the listener map shared with the other pump; any
     * pending expiry run is cancelled.
     */
    public void clear() {
        synchronized(lock) {
            listeners.clear();
            stashedEvents.clear();
            pendingEvents.clear();

            if (expiryTask != null) {
                handler.removeCallbacks(expiryTask);
                expiryTask = null;
            }
        }
    }
}
