/*
 * Maps a URL to its disk-cache key; DownloadEntry writes under this key and DownloadManagerProxy
 * removes tasks by it.
 */
package jsv.layout;

import com.solvetra.jsview.core.internal.Md5Util;

/**
 * Cache keys for URLs: the MD5 of the URL in lower-case hex, which the disk caches accept.
 */
public final class CacheKeys {
    public static String keyFor(String url) {
        return Md5Util.md5(url);
    }

    private CacheKeys() {
    }
}
