/*
 * Generic store contract: values addressed by string key, plus index lookup, size and clearing.
 */
package jsv.layout;

import java.util.Collection;

public interface KeyedStore<T> {
   boolean put(String key, Object obj);

   boolean containsIndex(int index);

   int size();

   T get(String key);

   Collection<T> values();

   boolean containsKey(String key);

   boolean clear();
}
