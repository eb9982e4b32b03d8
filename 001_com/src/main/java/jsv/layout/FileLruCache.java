/*
 * Keeps files on disk under string keys, bounded by maxSize bytes with least-recently-used
 * eviction left to DiskLruCache. Reads go through get, which returns the stored file. Writes go
 * through edit, then the editor's getFile, then commit or abort. getLock hands out one shared
 * monitor per key, so callers can serialize their own work on the same key.
 */
package jsv.layout;

import android.util.Log;

import com.bumptech.glide.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An on-disk LRU cache of files, one file per key, on Glide's DiskLruCache.
 */
public final class FileLruCache {
    private final DiskLruCache cache;
    /**
     * Grows by one object for each distinct key ever asked for; entries are never removed.
     */
    private final Map<String, Object> locks = new ConcurrentHashMap<>();

    private FileLruCache(DiskLruCache cache) {
        this.cache = cache;
    }

    public static FileLruCache open(File dir, long maxSize) throws IOException {
        // App version 1 and one value per entry, so index 0 is the only file that Snapshot and
        // Editor ever use.
        return new FileLruCache(DiskLruCache.open(dir, 1, 1, maxSize));
    }

    /**
     * The entry for key, or null when there is none.
     */
    public Snapshot get(String key) {
        try {
            DiskLruCache.Value value = cache.get(key);
            return value == null ? null : new Snapshot(value.getFile(0));
        } catch (IOException e) {
            Log.e("FileLruCache", "read failed key=" + key, e);
            return null;
        }
    }

    /**
     * An editor for key, or null while another edit of it is open.
     */
    public Editor edit(String key) throws IOException {
        DiskLruCache.Editor editor = cache.edit(key);
        return editor == null ? null : new Editor(editor);
    }

    /**
     * Drops the entry for key, if there is one.
     */
    public void remove(String key) throws IOException {
        cache.remove(key);
    }

    public Object getLock(String key) {
        return locks.computeIfAbsent(key, k -> new Object());
    }

    public static final class Snapshot {
        public final File file;

        Snapshot(File file) {
            this.file = file;
        }
    }

    public static final class Editor {
        private final DiskLruCache.Editor editor;

        Editor(DiskLruCache.Editor editor) {
            this.editor = editor;
        }

        /**
         * The file to write; it becomes the entry on commit.
         */
        public File getFile() throws IOException {
            return editor.getFile(0);
        }

        public void commit() throws IOException {
            editor.commit();
        }

        public void abort() throws IOException {
            editor.abort();
        }
    }
}
