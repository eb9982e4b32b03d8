/*
 * Compares loadTime with b before a, giving descending order; Long.compare avoids the overflow
 * that subtracting two longs could cause.
 */
package app.dispatch;

import java.util.Comparator;

import entity.PluginEntity;

/**
 * Newest load first.
 */
public class EntityComparator implements Comparator<PluginEntity> {
    @Override
    public int compare(PluginEntity a, PluginEntity b) {
        return Long.compare(b.loadTime, a.loadTime);
    }
}
