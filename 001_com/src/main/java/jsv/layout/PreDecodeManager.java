/*
 * Keeps pre-decoded bitmaps as files in a file LRU cache, bounded by the size given to the
 * constructor, so they can be read back later. The constructor builds a per-process folder under a
 * jsvPreDecode folder, deletes the folders of processes that are no longer running, and opens the
 * cache there. If any of that throws, initialized stays false and every public method does nothing
 * or returns null. storeBitmap compresses a bitmap through NativeBridge into a cache editor file,
 * and loadPredecoded decompresses it back. Every method first maps the caller's key through
 * CacheKeys.keyFor, so store, load, remove and touch must use the same raw key.
 */
package jsv.layout;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.seldanix.forge.NativeBridge.BitmapProxy;
import com.seldanix.forge.NativeBridge.NativeBridge;
import com.seldanix.forge.Resource.BitmapResource;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PreDecodeManager {
    private FileLruCache cache;
    private Context context;
    private String cacheDirPath;
    /**
     * Set only after the cache opens; it gates every public method.
     */
    private boolean initialized = false;

    /**
     * maxLruSize goes to FileLruCache.open unchanged. Failures are logged, not thrown, so
     * construction always succeeds and callers must accept that caching may be off.
     */
    public PreDecodeManager(Context context, long maxLruSize) {
        this.context = context;
        try {
            this.cache = FileLruCache.open(createProcessCacheDir(context), maxLruSize);
            this.initialized = true;
        } catch (Exception e) {
            Log.e("PreDecodeManager", "init lru cache error", e);
        }
    }

    // Creates the cache folder of this process and removes the folders of processes that no longer run.
    private File createProcessCacheDir(Context context) throws Exception {
        // Holds the outcome of each filesystem step. Once it is false, later mkdir and delete
        // steps are skipped and the exception at the end fires, though the cleanup of dead-process
        // folders still runs.
        boolean success = true;
        File jsvDir = new File(ImageCacheManager.getCacheBaseDir(context), "jsvPreDecode");
        // A plain file sitting where the base folder belongs is deleted so that the folder can be
        // made.
        if (!jsvDir.exists() || jsvDir.isDirectory() || jsvDir.delete()) {
            success = true;
        } else {
            success = false;
        }
        if (!jsvDir.exists()) {
            if (success && jsvDir.mkdir()) {
                success = true;
            } else {
                success = false;
            }
        }
        this.cacheDirPath = jsvDir.getAbsolutePath();
        // Starts as the names of all subfolders. Names of live processes are then removed, so
        // whatever is left gets deleted.
        Set<String> orphanedCacheFiles = new HashSet<>();
        File cacheDir = new File(this.cacheDirPath);
        if (cacheDir.exists() && cacheDir.isDirectory()) {
            File[] listFiles = cacheDir.listFiles();
            if (listFiles != null) {
                for (File processData : listFiles) {
                    if (processData.isDirectory()) {
                        orphanedCacheFiles.add(processData.getName());
                    }
                }
            }
        }
        if (orphanedCacheFiles.size() > 0) {
            // Only processes whose name begins with this package name count, matched by pid as a
            // string: a live process with pid 4711 keeps folder "4711".
            List<ActivityManager.RunningAppProcessInfo> appProcesses = ((ActivityManager) this.context.getSystemService("activity")).getRunningAppProcesses();
            String packageName = this.context.getPackageName();
            if (appProcesses != null) {
                for (ActivityManager.RunningAppProcessInfo process : appProcesses) {
                    if (process.processName.startsWith(packageName)) {
                        orphanedCacheFiles.remove("" + process.pid);
                    }
                }
            }
            for (String pid : orphanedCacheFiles) {
                deleteRecursively(new File(this.cacheDirPath, pid));
            }
        }
        // This process's folder is named after its pid. A plain file with that name is deleted and
        // replaced by a folder.
        int currentPid = android.os.Process.myPid();
        File dir = new File(this.cacheDirPath, "" + currentPid);
        if (dir.exists() && !dir.isDirectory()) {
            if (success && dir.delete()) {
                success = true;
            } else {
                success = false;
            }
        }
        if (!dir.exists()) {
            if (success && dir.mkdir()) {
                success = true;
            } else {
                success = false;
            }
        }
        // The constructor catches this exception, logs it and leaves the cache uninitialized.
        if (!success) {
            throw new Exception("init cache dir failed.");
        }
        return dir;
    }

    /**
     * Deletes children depth-first, then the folder itself, and stops at the first failed delete,
     * so a failure can leave it partly deleted. A missing path counts as success; a path that is a
     * plain file returns false without being deleted.
     */
    public static boolean deleteRecursively(File directoryOrFile) {
        if (!directoryOrFile.exists()) {
            return true;
        }
        if (!directoryOrFile.isDirectory()) {
            return false;
        }
        File[] listFiles = directoryOrFile.listFiles();
        if (listFiles != null) {
            for (File descendant : listFiles) {
                if (descendant.isDirectory()) {
                    if (!deleteRecursively(descendant)) {
                        return false;
                    }
                } else if (!descendant.delete()) {
                    return false;
                }
            }
        }
        return directoryOrFile.delete();
    }

    /**
     * Writes only when the cache has no non-empty file for the key, so an existing entry is never
     * overwritten.
     */
    public void storeBitmap(String key, BitmapResource bitmap) {
        if (this.initialized) {
            String encodedKey = CacheKeys.keyFor(key);
            try {
                FileLruCache.Snapshot snot = this.cache.get(encodedKey);
                if (snot == null || !snot.file.exists() || snot.file.length() <= 0) {
                    // The per-key lock serializes edits of the same entry; the check above runs
                    // before the lock is taken.
                    synchronized (this.cache.getLock(encodedKey)) {
                        FileLruCache.Editor editor = this.cache.edit(encodedKey);
                        // edit may return null, in which case nothing is written.
                        if (editor != null) {
                            File targetFie = editor.getFile();
                            // A return of 0 from the native compressor counts as success and
                            // commits. Any other value deletes the partial file and aborts the
                            // edit, so no broken entry is committed.
                            if (0 == NativeBridge.NativeCompressBitmap(new BitmapProxy(bitmap), targetFie.getAbsolutePath())) {
                                editor.commit();
                            } else {
                                targetFie.delete();
                                editor.abort();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Errors are only logged; the caller gets no signal that storing failed.
                Log.e("PreDecodeManager", "cache error", e);
            }
        }
    }

    /**
     * Returns null when uninitialized, when no non-empty file is cached, when the native result
     * has a non-positive field, or on any exception.
     */
    public BitmapResource loadPredecoded(String key, int target2DInsertPosition) {
        if (!this.initialized) {
            return null;
        }
        String encodedKey = CacheKeys.keyFor(key);
        try {
            FileLruCache.Snapshot snot = this.cache.get(encodedKey);
            if (snot != null && snot.file.exists() && snot.file.length() > 0) {
                // The native call fills four ints. All four must be positive before they go to
                // setNativeHandle in the same order; a result of {5, 7, 0, 9} is rejected.
                int[] dataInfo = new int[4];
                NativeBridge.NativeDecompressBitmap(snot.file.getAbsolutePath(), target2DInsertPosition, dataInfo);
                if (dataInfo[0] > 0 && dataInfo[1] > 0 && dataInfo[2] > 0 && dataInfo[3] > 0) {
                    // target2DInsertPosition goes both to the decoder and to the new
                    // BitmapResource.
                    BitmapResource data = new BitmapResource(target2DInsertPosition);
                    data.setNativeHandle(dataInfo[0], dataInfo[1], dataInfo[2], dataInfo[3]);
                    return data;
                }
            }
        } catch (Exception e) {
            Log.e("PreDecodeManager", "cache error", e);
        }
        // Reached on every miss, including after a caught exception.
        Log.d("PreDecodeManager", "get predecode file failed. " + key);
        return null;
    }

    /**
     * Drops the pre-decoded bitmap kept for key.
     */
    public void remove(String key) {
        if (this.initialized) {
            try {
                // Failures are logged and the call still returns normally.
                this.cache.remove(CacheKeys.keyFor(key));
            } catch (Exception e) {
                Log.e("PreDecodeManager", "remove error", e);
            }
        }
    }

    public void touchEntry(String key) {
        if (this.initialized) {
            try {
                // Looks the entry up and drops the result. Any exception is swallowed without
                // logging, unlike in the other methods.
                this.cache.get(CacheKeys.keyFor(key));
            } catch (Exception e) {
            }
        }
    }
}
