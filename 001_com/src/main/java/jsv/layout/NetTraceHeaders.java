/*
 * Keeps one header Bundle guarded by the object's lock. load replaces the headers, and append
 * merges in new entries, with later keys winning. getBundle hands out a copy, so later changes
 * never show in a bundle already returned.
 */
package jsv.layout;

import android.os.Bundle;

/**
 * The trace headers a view adds to its network requests.
 */
public class NetTraceHeaders implements BundleProvider {
    private final Bundle headers = new Bundle();

    /**
     * Replaces the headers with the entries of bundle.
     */
    public synchronized void load(Bundle bundle) {
        headers.clear();
        headers.putAll(bundle);
    }

    public synchronized void append(Bundle bundle) {
        headers.putAll(bundle);
    }

    @Override
    public synchronized Bundle getBundle() {
        return new Bundle(headers);
    }
}
