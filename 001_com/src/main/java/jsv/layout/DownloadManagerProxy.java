/*
 * Bridges one core view to the shared ImageCacheManager. getEntry asks the manager for the shared
 * DownloadEntry of a URL and also keeps it in this proxy's own list. That list lets reset release
 * everything the current JS context asked for and lets releaseExpired drop finished entries.
 * DownloadEntry calls back into this class for the cache manager, the size-check exemption, entry
 * removal and request headers.
 */
package jsv.layout;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;

import com.solvetra.jsi.JSIPlugin.JSIURLConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A core view's door to the process-wide download cache (ImageCacheManager): cached files by URL,
 * shared download entries, and the headers (trace headers, cookies) its requests carry.
 */
public class DownloadManagerProxy {
    private final ImageCacheManager cacheManager;
    private final LogSink logSink;
    private final boolean allowCookies;
    /**
     * Entries held for the current JS context; guarded by this object's lock.
     */
    private final List<DownloadEntry> entries = new ArrayList<>();
    private NetTraceHeaders netTraceHeaders;
    /**
     * Compared exactly with a URL's host; it may be null, which exempts nothing.
     */
    private List<String> ignoreSizeCheckWebSites = new ArrayList<>();
    /**
     * Used only to tag request logs.
     */
    private long ownerId;

    public DownloadManagerProxy(Context context, LogSink logSink, int processIndex, boolean allowCookies) {
        this.cacheManager = ImageCacheManager.getInstance(context, logSink, processIndex);
        this.logSink = logSink;
        this.allowCookies = allowCookies;
    }

    public void setNetTraceHeaders(NetTraceHeaders headers) {
        this.netTraceHeaders = headers;
    }

    /**
     * Hosts whose responses may be shorter than their Content-Length.
     */
    public void setIgnoreSizeCheckWebSites(ArrayList<String> sites) {
        this.ignoreSizeCheckWebSites = sites;
    }

    /**
     * The JS context that now uses this manager.
     */
    public void attach(long ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * A new JS context starts: the entries the old one asked for are let go.
     */
    public synchronized void reset() {
        for (DownloadEntry entry : entries) {
            // Each release takes the entry out of the shared manager as well as out of this list.
            entry.release();
        }
        entries.clear();
    }

    /**
     * Called as frames swap: entries that have finished are no longer held.
     */
    public synchronized void releaseExpired(int swapCount) {
        // Only forgets finished entries here, because getFile has already released them from the
        // manager.
        entries.removeIf(DownloadEntry::isDone);
    }

    public File getCachedFile(String url) {
        return cacheManager.getCachedFile(url);
    }

    public File lookup(String url) {
        return getCachedFile(url);
    }

    public synchronized DownloadEntry getEntry(String url, String type, String requireVersion, boolean fullCache) {
        // contains keeps a single copy of an entry this proxy already holds.
        DownloadEntry entry = cacheManager.obtainTask(this, url, type, requireVersion, fullCache);
        if (!entries.contains(entry)) {
            entries.add(entry);
        }
        return entry;
    }

    /**
     * The entry for url with its file downloaded (blocks).
     */
    public DownloadEntry fetch(String url, String type, String requireVersion, boolean fullCache) {
        DownloadEntry entry = getEntry(url, type, requireVersion, fullCache);
        // The entry's file may still be null, so callers check getErrorCode.
        entry.getFile();
        return entry;
    }

    ImageCacheManager getCacheManager() {
        return cacheManager;
    }

    void removeEntry(String url) {
        // Removes the task stored under the URL's cache key.
        cacheManager.removeTask(CacheKeys.keyFor(url));
    }

    boolean ignoresSizeCheck(String url) {
        String host = Uri.parse(url).getHost();
        // Matches the host exactly, so a subdomain is not covered by its parent's entry, and a URL
        // without a host never matches.
        return host != null && ignoreSizeCheckWebSites != null && ignoreSizeCheckWebSites.contains(host);
    }

    /**
     * Trace headers, cookies when allowed, then the caller's own headers.
     */
    void addHeaders(JSIURLConnection connection, String url, Map<String, String> headers) {
        if (netTraceHeaders != null) {
            Bundle trace = netTraceHeaders.getBundle();
            for (String key : trace.keySet()) {
                // Every key in the trace Bundle becomes a header, and the Bundle is read fresh for
                // each request.
                connection.setRequestProperty(key, trace.getString(key));
            }
        }
        if (allowCookies) {
            try {
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null && !cookie.isEmpty()) {
                    // An empty cookie string adds no header.
                    connection.setRequestProperty("Cookie", cookie);
                }
            } catch (RuntimeException e) {
                // A failure reading cookies is logged, and the request goes ahead without them.
                if (logSink != null) {
                    logSink.logError("DownloadManager", "CookieFailed", e);
                }
            }
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        Log.v("DownloadManager", "request by " + ownerId + ": " + url);
    }
}
