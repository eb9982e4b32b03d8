/*
 * Maps long ids to objects in one process-wide concurrent table, so an object can be named by a
 * number and looked up or taken back later. register hands out the id. Only remove drops the
 * table's reference, so registered objects stay reachable until then.
 */
package jsv.layout;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class HandleRegistry {
    private static ConcurrentHashMap objectsById = new ConcurrentHashMap<Long, Object>();
    private static AtomicLong nextId = new AtomicLong(0);

    public static <T> long register(T obj) {
        // Ids start at 1 and are never reused, so 0 never names an object.
        long id = nextId.incrementAndGet();
        objectsById.put(id, (Object)obj);
        return id;
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(long id, Class<T> type) {
        // Returns null for an unknown id. The cast is unchecked, so type only guides inference.
        return (T)(objectsById.get(id));
    }

    @SuppressWarnings("unchecked")
    public static <T> T remove(long id) {
        return (T)(objectsById.remove(id));
    }
}
