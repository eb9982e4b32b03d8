/*
 * Constructing an instance creates three empty concurrent maps; nothing else is declared.
 */
package jsv.layout;

import java.util.concurrent.ConcurrentHashMap;

public class CacheRegistry {
    public CacheRegistry() {
        new ConcurrentHashMap<>();
        new ConcurrentHashMap<>();
        new ConcurrentHashMap<>();
    }
}
