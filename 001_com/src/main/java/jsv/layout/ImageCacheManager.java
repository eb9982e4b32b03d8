/*
 * Keeps a single process-wide file LRU cache for downloaded images, together with a map of
 * DownloadEntry tasks keyed by CacheKeys.keyFor(url). The constructor builds the cache directory
 * from a base directory, a name taken from the process suffix and an "_" plus ipcChannelId tag. It
 * reads the byte limit from the "GlobalConfig" preferences and opens the cache. obtainTask shares
 * one entry per key until removeTask drops it, and getCachedFile looks up cached files.
 */
package jsv.layout;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.solvetra.enhance.SynchronizedInt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ImageCacheManager
{
	/**
	 * Created on the first getInstance call; later calls ignore their arguments.
	 */
	private static ImageCacheManager instance;

    /**
     * A value of 1 selects the first external files directory; any other value uses the internal
     * cache directory.
     */
    public static int useExternalStorage = 0;
    /**
     * 1024 * 1024 * 30 = 31,457,280 bytes, used when lruCacheByteSize is not stored.
     */
    public static long defaultCacheSize = 1024 * 1024 * 30;
	FileLruCache lruCache;
	private Map<String,DownloadEntry> tasks = new HashMap<>();
    String cacheDir = null;
    long lruCacheSize = 0;


	public static class CacheHolder {
        SynchronizedInt lru;

		public CacheHolder() {
			new ArrayList<>();
            this.lru = new SynchronizedInt(0);
        }
	}

	public static class CacheWrapper {
		public SynchronizedInt lru;

		public CacheWrapper(int cacheVersion, SynchronizedInt lru) {
			this.lru = lru;
		}
	}

    public static File getCacheBaseDir(Context context)
    {
        if(useExternalStorage == 1)
        {
            File[] externalFilesDirs = context.getExternalFilesDirs(null);
            if (externalFilesDirs != null && externalFilesDirs.length > 0 && externalFilesDirs[0] != null)
            {
                Log.d("DownloadManager", "getCacheBaseDir: use externalFilesDirs[0]=" + externalFilesDirs[0].getAbsolutePath());
                return externalFilesDirs[0];
            }
        }

        Log.d("DownloadManager", "getCacheBaseDir: use cacheDir=" + context.getCacheDir().getAbsolutePath());
        return context.getCacheDir();
    }


    public static String getProcessName() {
        try (BufferedReader cmdlineReader = new BufferedReader(new FileReader("/proc/self/cmdline"))) {
            // Only an IOException yields null here.
            String processName = cmdlineReader.readLine().trim();
            return processName;
        }
        catch (IOException e) {
            Log.e("DownloadManager", "Error:getProcessName failed", e);
            return null;
        }
    }

    private String getCacheDirName(String processName){
        Log.d("DownloadManager", "getCacheDirName processName=" + processName);
        if(processName == null) {
            return "jsview_image_cache";
        }
        // 进程名形如 包名:后缀
        if (processName.contains(":")) {
            // "com.app:image" gives "jsview_image_cache-image"; a name without a colon gives the
            // base name.
            return "jsview_image_cache-" + processName.split(":")[1];
        }
        return "jsview_image_cache";
    }

	public synchronized void removeTask(String taskId)
	{
		tasks.remove(taskId);
	}

    public static synchronized ImageCacheManager getInstance(final Context context, LogSink logSink, int ipcChannelId)
    {
        if (instance == null) {
            instance = new ImageCacheManager(context, logSink, ipcChannelId);
        }
        return instance;
    }

    /**
     * Retries opening the cache if the constructor's attempt failed, now without a log sink, and
     * returns null if it fails again.
     */
    public FileLruCache getLruCache() {
        if (createLruCache(null))
            return lruCache;
        return null;
    }

    private boolean createLruCache(LogSink logSink)
    {
        try
        {
            if (lruCache == null)
            {
                File cacheDirFile = new File(cacheDir);
                if (!cacheDirFile.exists())
                    cacheDirFile.mkdirs();
                // Opened only once; the directory is created first when it does not exist.
                lruCache = FileLruCache.open(cacheDirFile, lruCacheSize);
            }
            return true;
        } catch (Exception e)
        {
            Log.e("DownloadManager", "create lru cache error", e);
            if (logSink != null)
                logSink.logError("DownloadManager", "LruCreateFailed", e);
            return false;
        }
    }

	/**
	 * An existing entry for the same key is returned as is, even if type, version or fullCache
	 * differ.
	 */
	public synchronized DownloadEntry obtainTask(DownloadManagerProxy request, String url, String type, String requireVersion, boolean fullCache)
	{
		String taskId = CacheKeys.keyFor(url);

		DownloadEntry task;

		if(tasks.containsKey(taskId))
		{
			task = tasks.get(taskId);
		}
		else
		{
			task = new DownloadEntry(request,url, type,requireVersion,fullCache);

			tasks.put(taskId, task);
		}
		return task;
	}

    private ImageCacheManager(final Context context, LogSink logSink, int ipcChannelId)
    {
        // 获取缓存的文件目录
        String processName = getProcessName();

        // 缓存目录带 _{ipcChannelId} 后缀
        String ipcTag = "_" + ipcChannelId;
        String cacheDirName = getCacheDirName(processName) + ipcTag;

        // For process "com.app:image" and channel 3, the directory ends in
        // "/jsview_image_cache-image_3".
        cacheDir = getCacheBaseDir(context).getAbsolutePath() + "/" + cacheDirName;
        try
        {
            SharedPreferences pp = context.getSharedPreferences("GlobalConfig", Context.MODE_PRIVATE);
            lruCacheSize = pp.getLong("lruCacheByteSize", ImageCacheManager.defaultCacheSize);
            createLruCache(logSink);
        } catch (Exception e)
        {
            Log.e("DownloadManager", "build lru cache error", e);
            if (logSink != null)
                logSink.logError("DownloadManager", "LruFailed", e);
        }
    }

	public synchronized File getCachedFile(String url)
	{
		String taskId = CacheKeys.keyFor(url);
        // Returns null when the cache never opened or holds no entry for the key.
        FileLruCache.Snapshot snapshot = lruCache != null ? lruCache.get(taskId) : null;
		return snapshot != null ? snapshot.file : null;
	}
}
