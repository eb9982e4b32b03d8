/*
 * Finds, downloads and loads plugin dex files into class loaders, and tracks each request in
 * static maps keyed by package name: pluginMap for normal loads and prePluginMap for preloads.
 * loadPlugin is the entry point: it registers the entity and its listener, then reuses a cached
 * class loader, loads an unpacked version found on disk through checkLocal and loadLocal, or
 * starts a download or TaskDispatcher. loadDexClass ends every successful path: it stores the
 * loader on the entity, records the load time in SharedPreferences, tells the handler and the
 * listeners, then prunes older versions on a background thread. The static helpers read the same
 * maps to report progress, failures and idleness.
 */
package app.dispatch;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import callback.PluginStateListener;

import com.solvetra.pluginbase.PluginBaseInterface;

import dalvik.system.DexClassLoader;

import download.DownloadTask;

import entity.PluginEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

import util.FileUtils;

/**
 * All plugin state lives in the static maps and executor, so every PluginManager instance sees and
 * changes the same entries.
 */
public final class PluginManager {
    /**
     * Entries are keyed by packageName and hold PluginEntity values; loadPlugin is the only code
     * shown that adds them, and removeFailedEntries the only code that drops them.
     */
    public static final ConcurrentHashMap pluginMap = new ConcurrentHashMap();
    /**
     * Holds preload requests apart from pluginMap, so one package can have a normal entry and a
     * preload entry at the same time.
     */
    public static final ConcurrentHashMap prePluginMap = new ConcurrentHashMap();
    /**
     * Cached pool shared by all instances; downloads and local loads run here, and startDownload
     * keeps the Future so cancelDownload can interrupt it.
     */
    public static final ExecutorService executor = Executors.newCachedThreadPool();
    public final Activity activity;
    public final Context context;
    /**
     * Used by loadPlugin to emit events or run JS callbacks; if it is still null when needed, the
     * NullPointerException is caught and only logged.
     */
    public PluginBaseInterface bridge;
    /**
     * Called on the main thread by the handler for each state message; a null listener drops the
     * messages without error.
     */
    public PluginStateListener listener;
    /**
     * Holds two JSON strings: "sp_name_plugin_load" maps package to {versionCode: loadTime}, and
     * "sp_name_pre_plugin_load" maps package to a single versionCode.
     */
    public final SharedPreferences prefs;
    /**
     * Screen width divided by 1280, set in the constructor; for example a 1920-pixel-wide display
     * gives 1.5.
     */
    public float scale = 1.0f;
    public final Handler handler;
    public final View view;

    public PluginManager(Context context, Activity activity, View view) {
        // Bound to the main looper, so sendStateMessage may be called from executor or download
        // threads while onStateChanged still runs on the UI thread.
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The listener is read when each message is handled, not when it is posted, so
                // setting it late still catches messages already queued.
                if (listener != null) {
                    listener.onStateChanged(msg.what, (PluginEntity) msg.obj);
                }
            }
        };
        this.context = context;
        this.activity = activity;
        this.view = view;
        this.prefs = context.getSharedPreferences("sp_name_plugin_load", Context.MODE_PRIVATE);
        // Float division keeps fractional scales; 720 pixels gives 0.5625 rather than 0.
        this.scale = context.getResources().getDisplayMetrics().widthPixels / 1280.0f;
    }

    /**
     * Sums bytes over pluginMap only, leaving preloads out; two entries at 30/100 and 50/200 give
     * {"downloadSize":80,"totalSize":300}. The pluginManager argument is not read.
     */
    public static JSONObject calcDownloadProgress(PluginManager pluginManager) {
        long downloadSize = 0;
        long totalSize = 0;
        // ConcurrentHashMap iteration is weakly consistent, so entries added or removed during the
        // loop may or may not be counted.
        for (String packageName : (Set<String>) pluginMap.keySet()) {
            PluginEntity pluginEntity = (PluginEntity) pluginMap.get(packageName);
            downloadSize += pluginEntity.downloadSize;
            totalSize += pluginEntity.totalSize;
        }
        JSONObject progress = new JSONObject();
        try {
            progress.put("downloadSize", downloadSize);
            progress.put("totalSize", totalSize);
        } catch (Exception e) {
            Log.e("PluginManager", ":: calcDownloadProgress error. ", e);
        }
        return progress;
    }

    /**
     * Returns false as soon as any normal entry has state 1 or 2; an empty map counts as idle.
     */
    public static boolean isIdle(PluginManager pluginManager) {
        for (String packageName : (Set<String>) pluginMap.keySet()) {
            int state = ((PluginEntity) pluginMap.get(packageName)).state;
            if (state == 2 || state == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every normal entry is failed or in state 5 or 6; an empty map also returns true,
     * so callers cannot use this to tell "nothing requested" from "all finished".
     */
    public static boolean isAllDone(PluginManager pluginManager) {
        if (pluginMap.size() <= 0) {
            return true;
        }
        Iterator it = pluginMap.keySet().iterator();
        while (it.hasNext()) {
            int state = ((PluginEntity) pluginMap.get((String) it.next())).state;
            if (!isFailedState(state) && state != 5 && state != 6) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops every entry whose state is in PluginConstants.failedStates, so a later loadPlugin for
     * that package starts over instead of finding a cached entry.
     */
    public static void removeFailedEntries(PluginManager pluginManager) {
        Set<String> keySet = pluginMap.keySet();
        if (keySet == null || keySet.size() <= 0) {
            return;
        }
        for (String packageName : keySet) {
            PluginEntity pluginEntity = (PluginEntity) pluginMap.get(packageName);
            if (isFailedState(pluginEntity.state)) {
                // Removes by the entity's packageName rather than the loop key; these match
                // because loadPlugin stores entries under their packageName. Removing while
                // iterating a ConcurrentHashMap key set does not throw.
                pluginMap.remove(pluginEntity.packageName);
            }
        }
    }

    /**
     * Linear scan that returns the first entity whose URL matches, or null; if two entries share a
     * URL, which one wins depends on map iteration order.
     */
    public static PluginEntity findByDownloadUrl(String downloadUrl, boolean preLoad) {
        Set<String> keySet = (preLoad ? prePluginMap : pluginMap).keySet();
        if (keySet != null && keySet.size() > 0) {
            for (String packageName : keySet) {
                PluginEntity pluginEntity = (PluginEntity) (preLoad ? prePluginMap : pluginMap).get(packageName);
                // Assumes every stored entity has a non-null downloadUrl, since equals is called
                // on the stored value.
                if (pluginEntity.downloadUrl.equals(downloadUrl)) {
                    return pluginEntity;
                }
            }
        }
        return null;
    }

    /**
     * Direct lookup by package name in the map chosen by preLoad; no URL or version check.
     */
    public static PluginEntity getEntry(String packageName, boolean preLoad) {
        return preLoad ? (PluginEntity) prePluginMap.get(packageName) : (PluginEntity) pluginMap.get(packageName);
    }

    /**
     * Returns null, not an empty list, when pluginMap is empty, but an empty list when entries
     * exist and none failed, so callers must handle both.
     */
    public static ArrayList getFailedEntries() {
        Set<String> keySet = pluginMap.keySet();
        if (keySet == null || keySet.size() <= 0) {
            return null;
        }
        ArrayList failedEntries = new ArrayList();
        for (String packageName : keySet) {
            PluginEntity pluginEntity = (PluginEntity) pluginMap.get(packageName);
            if (isFailedState(pluginEntity.state)) {
                failedEntries.add(pluginEntity);
            }
        }
        return failedEntries;
    }

    /**
     * Linear search of PluginConstants.failedStates; any state not in that array counts as not
     * failed.
     */
    public static boolean isFailedState(int state) {
        for (int index = 0; index < PluginConstants.failedStates.length; index++) {
            if (state == PluginConstants.failedStates[index]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes the partial download at path first, then calls onLoadFailed on every listener of the
     * entity. The entity stays in its map with whatever state it already has.
     */
    public static void notifyDownloadFailed(String packageName, boolean preLoad, int code, String path) {
        // A null or empty path skips deletion, which loadPlugin relies on when it reports bad
        // version parameters before anything was written.
        if (path != null && !path.isEmpty()) {
            jsv.layout.FileUtils.deleteFileOrDir(path);
        }
        PluginEntity pluginEntity = getEntry(packageName, preLoad);
        if (pluginEntity != null) {
            ArrayList listeners = pluginEntity.listeners;
            if (listeners != null && listeners.size() > 0) {
                for (PluginLoadListener loadListener : (ArrayList<PluginLoadListener>) listeners) {
                    loadListener.onLoadFailed(packageName, preLoad, code);
                }
            }
        }
    }

    /**
     * Emits {"status":status} to each listener's host, but only for hosts holding their own entity
     * for this package with an eventName set; hosts without one are skipped silently.
     */
    public static void notifyStatusChanged(String packageName, boolean preLoad, int status) {
        PluginEntity pluginEntity = getEntry(packageName, preLoad);
        if (pluginEntity != null) {
            ArrayList listeners = pluginEntity.listeners;
            if (listeners != null && listeners.size() > 0) {
                for (PluginLoadListener loadListener : (ArrayList<PluginLoadListener>) listeners) {
                    PluginHost host = loadListener.host;
                    // Each listener's host keeps separate preload and normal entity maps, so the
                    // lookup must use the same preLoad flag as the manager map.
                    PluginEntity hostEntity = preLoad ? host.preEntities.get(packageName) : host.entities.get(packageName);
                    if (hostEntity != null && hostEntity.eventName != null) {
                        try {
                            JSONObject event = new JSONObject();
                            event.put("status", status);
                            // Status 2 also carries "progress":100; loadDexClass sends status 4,
                            // which carries no progress field.
                            if (status == 2) {
                                event.put("progress", 100);
                            }
                            host.pluginInterface.emitEvent(hostEntity.eventName, event.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels with interrupt every entry of the chosen map whose packageName matches, and clears
     * its future. The entity stays in the map, so a later loadPlugin for the package still finds
     * it cached.
     */
    public static void cancelDownload(String packageName, boolean preLoad) {
        Set<String> keySet = (preLoad ? prePluginMap : pluginMap).keySet();
        if (keySet != null) {
            for (String key : keySet) {
                PluginEntity pluginEntity = (PluginEntity) (preLoad ? prePluginMap : pluginMap).get(key);
                if (pluginEntity.packageName.equals(packageName)) {
                    Future future = pluginEntity.future;
                    if (future != null) {
                        future.cancel(true);
                    }
                    // Cleared even when already null, so a second cancel does nothing.
                    pluginEntity.future = null;
                }
            }
        }
    }

    /**
     * Picks the highest-numbered version directory accepted by VersionDirFilter for the min and
     * max codes, then checks its files with PluginFileFilter modes 0 to 3. Returns a JSON
     * description for loadLocal, or null when nothing usable is on disk, which sends loadPlugin
     * down the download path.
     */
    public final JSONObject checkLocal(PluginEntity pluginEntity) {
        String packageName = pluginEntity.packageName;
        int minVersionCode = pluginEntity.minVersionCode;
        int maxVersionCode = pluginEntity.maxVersionCode;
        // The layout is rootDir + host package + "/plugins_dir/" + plugin package + "/" +
        // versionCode, the same path startDownload writes to and removeOldVersions deletes from.
        File[] listFiles = new File(PluginConstants.rootDir + this.context.getPackageName() + File.separator + "plugins_dir" + File.separator + packageName).listFiles(new VersionDirFilter(this, minVersionCode, maxVersionCode));
        File file = null;
        if (listFiles != null && listFiles.length > 0) {
            int highestVersion = 0;
            int highestIndex = 0;
            // pick the directory with the highest version number
            for (int index = 0; index < listFiles.length; index++) {
                // Directory names are parsed as integers; for directories 3, 7 and 5 the loop ends
                // with highestVersion 7 and picks that directory. If every name parses to 0 or
                // less, index 0 is kept.
                int version = Integer.parseInt(listFiles[index].getName());
                if (version > highestVersion) {
                    highestIndex = index;
                    highestVersion = version;
                }
            }
            if (highestIndex >= 0 && highestIndex < listFiles.length) {
                file = listFiles[highestIndex];
            }
        }
        Log.d("PluginManager", "targetPluginFile = " + file);
        if (file == null) {
            return null;
        }
        // Any match for mode 0 rejects the whole version, even when the mode 1 and mode 2 files
        // are present.
        File[] emptyFiles = file.listFiles(new PluginFileFilter(0));
        if (emptyFiles != null && emptyFiles.length > 0) {
            Log.d("PluginManager", "emptyFiles exist. So return");
            return null;
        }
        // Mode 1 and mode 2 matches are both required; mode 3 matches are optional and only add
        // "key_lib".
        File[] dexFiles = file.listFiles(new PluginFileFilter(1));
        if (dexFiles == null || dexFiles.length == 0) {
            Log.d("PluginManager", "dexFiles isn't exist.So return.");
            return null;
        }
        File[] odexFiles = file.listFiles(new PluginFileFilter(2));
        if (odexFiles == null || odexFiles.length == 0) {
            Log.d("PluginManager", "odexFiles isn't exist.So return.");
            return null;
        }
        File[] libFiles = file.listFiles(new PluginFileFilter(3));
        try {
            JSONObject localInfo = new JSONObject();
            String dexPath = dexFiles[0].getAbsolutePath();
            String odexPath = odexFiles[0].getAbsolutePath();
            String name = file.getName();
            localInfo.put("key_dex", dexPath);
            localInfo.put("key_odex", odexPath);
            // Stores the directory name as the version string, so it matches the integer that was
            // parsed above.
            localInfo.put("key_versionCode", name);
            if (libFiles != null && libFiles.length > 0) {
                localInfo.put("key_lib", libFiles[0].getAbsolutePath());
            }
            Log.d("PluginManager", "::checkLocal retJson = " + localInfo.toString());
            return localInfo;
        } catch (Exception e) {
            Log.e("PluginManager", "::check error. ", e);
            return null;
        }
    }

    /**
     * Forgets the recorded preload version of a package and, when deleteFiles is true, deletes
     * that version's directory as well. Does nothing when no preload record exists.
     */
    public final void deletePreLoadPlugin(String packageName, boolean deleteFiles) {
        try {
            SharedPreferences.Editor editor = this.prefs.edit();
            String preLoaded = this.prefs.getString("sp_name_pre_plugin_load", "");
            Log.d("PluginManager", "pre_load_plugin_str: " + preLoaded);
            // An empty string means no preload has ever been recorded, so there is nothing to
            // parse or remove.
            if ("".equals(preLoaded)) {
                return;
            }
            // Any parse or type error in the stored JSON lands in the catch below, leaving the
            // preference unchanged.
            JSONObject versions = new JSONObject(preLoaded);
            if (versions.has(packageName)) {
                int versionCode = versions.getInt(packageName);
                if (deleteFiles) {
                    // Uses the recorded version rather than an argument, so only the directory
                    // that was registered as preloaded is removed.
                    File file = new File(PluginConstants.rootDir + this.context.getPackageName() + File.separator + "plugins_dir" + File.separator + packageName + File.separator + versionCode);
                    if (file.exists()) {
                        jsv.layout.FileUtils.deleteFileOrDir(file.getPath());
                    }
                }
                versions.remove(packageName);
                editor.putString("sp_name_pre_plugin_load", versions.toString());
                editor.commit();
            }
        } catch (Exception e) {
            Log.e("PluginManager", ":: delPreLoadPlugin error. ", e);
        }
    }

    /**
     * Downloads the entity's zip into its version directory as packageName + ".zip" on the shared
     * executor; DownloadListener receives the results for this manager.
     */
    public final void startDownload(PluginEntity pluginEntity) {
        // Only an exact empty URL is rejected here; loadPlugin sends empty URLs to TaskDispatcher
        // and never reaches this call with one.
        if ("".equals(pluginEntity.downloadUrl)) {
            Log.e("PluginManager", "::download entity is null or downloadUrl is illegal");
            return;
        }
        String packageName = pluginEntity.packageName;
        // versionCode must already be chosen, as loadPlugin does first, or the zip lands in the
        // wrong version directory.
        String dir = PluginConstants.rootDir + this.context.getPackageName() + File.separator + "plugins_dir" + File.separator + packageName + File.separator + pluginEntity.versionCode;
        DownloadTask downloadTask = new DownloadTask(pluginEntity.downloadUrl, pluginEntity.downloadParam, dir, packageName + ".zip", pluginEntity.preLoad, new DownloadListener(this));
        // Storing the Future is what lets cancelDownload stop this task later.
        pluginEntity.future = executor.submit(downloadTask);
    }

    /**
     * Builds one entity per recorded version with min, max and versionCode all set to that version
     * and loadTime from the record, sorted by EntityComparator. Returns null when the package has
     * no record or the preference does not parse.
     */
    public final PluginEntity[] getLoadedEntities(String packageName) {
        try {
            // With no record the string is empty, which makes the JSONObject constructor throw, so
            // the method returns null through the catch.
            JSONObject loaded = new JSONObject(this.prefs.getString("sp_name_plugin_load", ""));
            if (!loaded.has(packageName)) {
                return null;
            }
            JSONObject versions = loaded.getJSONObject(packageName);
            Iterator<String> keys = versions.keys();
            ArrayList entityList = new ArrayList();
            while (keys.hasNext()) {
                String version = keys.next();
                long loadTime = versions.optLong(version);
                PluginEntity pluginEntity = new PluginEntity();
                pluginEntity.packageName = packageName;
                int versionCode = Integer.parseInt(version);
                pluginEntity.versionCode = versionCode;
                pluginEntity.minVersionCode = versionCode;
                pluginEntity.maxVersionCode = versionCode;
                pluginEntity.loadTime = loadTime;
                entityList.add(pluginEntity);
            }
            PluginEntity[] entities = new PluginEntity[entityList.size()];
            entityList.toArray(entities);
            // removeOldVersions keeps whichever entity this ordering places first and deletes all
            // the others.
            Arrays.sort(entities, new EntityComparator());
            return entities;
        } catch (Exception e) {
            Log.e("PluginManager", " error. ", e);
            return null;
        }
    }

    /**
     * Returns the recorded preload version, or -1 when there is no record, the preference is empty
     * or the value is not an integer.
     */
    public final int getPreLoadVersion(String packageName) {
        try {
            JSONObject preLoaded = new JSONObject(this.prefs.getString("sp_name_pre_plugin_load", ""));
            if (preLoaded.has(packageName)) {
                return preLoaded.getInt(packageName);
            }
            return -1;
        } catch (Exception e) {
            Log.e("PluginManager", " error. ", e);
            return -1;
        }
    }

    /**
     * Creates a DexClassLoader for the plugin and finishes the load for the matching pluginMap
     * entry. Without such an entry the loader is built but not stored, recorded or reported;
     * preload entries are never looked up here.
     */
    public final void loadDexClass(String packageName, String dexPath, String odexDir, String libsDir) {
        DexClassLoader dexClassLoader;
        Log.d("PluginManager", "::loadDexClass dexPath = " + dexPath + ",odexDir = " + odexDir + ",libsDir = " + libsDir);
        // The system class loader is the parent, so plugin classes resolve platform classes
        // through it and not through the host app's own loader.
        ClassLoader classLoader = ClassLoader.getSystemClassLoader();
        // Android 14 and later refuse to load dynamically loaded dex files that are still
        // writable, so write permission is removed first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            new File(dexPath).setWritable(false);
        }
        if (TextUtils.isEmpty(libsDir)) {
            dexClassLoader = new DexClassLoader(dexPath, odexDir, null, classLoader);
        } else {
            dexClassLoader = new DexClassLoader(dexPath, odexDir, libsDir, classLoader);
        }
        // Only the map lookup ties the new loader to an entity; anything not registered by
        // loadPlugin under this package name gets no callbacks.
        PluginEntity pluginEntity = (PluginEntity) pluginMap.get(packageName);
        Log.d("PluginManager", "entity = " + pluginEntity);
        if (pluginEntity != null) {
            ArrayList listeners = pluginEntity.listeners;
            pluginEntity.classLoader = dexClassLoader;
            long currentTimeMillis = System.currentTimeMillis();
            pluginEntity.loadTime = currentTimeMillis;
            // State 5 is what isAllDone accepts and what loadPlugin checks for through classLoader
            // on the next request for this package.
            pluginEntity.state = 5;
            int versionCode = pluginEntity.versionCode;
            // record the load time of this version
            try {
                SharedPreferences.Editor edit = this.prefs.edit();
                String loadedJson = this.prefs.getString("sp_name_plugin_load", "");
                // Merges into the existing record: a known package gets one more version key, for
                // example {"pkg":{"3":t1}} becomes {"pkg":{"3":t1,"7":t2}}; otherwise a new
                // package object is added.
                if (!"".equals(loadedJson)) {
                    JSONObject loaded = new JSONObject(loadedJson);
                    if (loaded.has(pluginEntity.packageName)) {
                        loaded.getJSONObject(pluginEntity.packageName).put("" + versionCode, currentTimeMillis);
                    } else {
                        JSONObject versions = new JSONObject();
                        versions.put("" + versionCode, currentTimeMillis);
                        loaded.put(pluginEntity.packageName, versions);
                    }
                    edit.putString("sp_name_plugin_load", loaded.toString());
                    edit.commit();
                } else {
                    JSONObject versions = new JSONObject();
                    versions.put("" + versionCode, currentTimeMillis);
                    JSONObject loaded = new JSONObject();
                    loaded.put(pluginEntity.packageName, versions);
                    edit.putString("sp_name_plugin_load", loaded.toString());
                    edit.commit();
                }
            } catch (Exception e) {
                // If the stored JSON cannot be parsed or updated, the whole load record is wiped
                // rather than left half-written, so every package loses its version history.
                SharedPreferences.Editor reset = this.prefs.edit();
                reset.putString("sp_name_plugin_load", "");
                reset.commit();
                Log.e("PluginManager", ":: recordDexLoadInfo error. " + e);
            }
            // Notification order is main-thread state message, then host events with status 4,
            // then onLoaded on each listener, including those added to the cached entity while
            // this load was in flight.
            sendStateMessage(5, pluginEntity);
            notifyStatusChanged(packageName, pluginEntity.preLoad, 4);
            if (listeners != null) {
                Iterator it = listeners.iterator();
                while (it.hasNext()) {
                    ((PluginLoadListener) it.next()).onLoaded(packageName, pluginEntity.preLoad, dexClassLoader);
                }
            }
            // Runs after the new version was recorded above, so the pruning thread sees it in the
            // record it reads.
            new Thread(() -> removeOldVersions(packageName)).start();
        }
    }

    /**
     * Returns 0 when a load was started, joined or answered from cache; 1 when the same preload
     * version is already pending; -1 for bad input; -2 when a different preload version is
     * pending.
     */
    public final int loadPlugin(PluginEntity pluginEntity, PluginLoadListener loadListener) {
        String downloadUrl = pluginEntity.downloadUrl;
        String packageName = pluginEntity.packageName;
        String callback = pluginEntity.callback;
        String eventName = pluginEntity.eventName;
        int minVersionCode = pluginEntity.minVersionCode;
        int maxVersionCode = pluginEntity.maxVersionCode;
        boolean preLoad = pluginEntity.preLoad;
        // An empty or null package name fails at once, before anything is stored in a map.
        if (TextUtils.isEmpty(packageName)) {
            Log.d("PluginManager", "packageName is null.");
            loadListener.onLoadFailed(packageName, preLoad, -1);
            return -1;
        }
        Log.d("PluginManager", "mPluginMap = " + pluginMap);
        // This loop only logs the keys and entries of the selected map; it changes nothing.
        ConcurrentHashMap map = preLoad ? prePluginMap : pluginMap;
        for (String key : (Set<String>) map.keySet()) {
            PluginEntity entry = (PluginEntity) map.get(key);
            Log.d("PluginManager", "key = " + key);
            if (entry != null) {
                Log.d("PluginManager", "pluginEntity packageName = " + entry.packageName);
            } else {
                Log.d("PluginManager", "pluginEntity is null");
            }
        }
        // A cached entity for this package decides between starting new work and joining or
        // answering from the existing one.
        PluginEntity cachedEntity = getEntry(packageName, preLoad);
        if (cachedEntity == null) {
            Log.d("PluginManager", "cachedEntity is null.");
            if (pluginEntity.listeners == null) {
                pluginEntity.listeners = new ArrayList();
            }
            pluginEntity.listeners.add(loadListener);
            // Registers the entity only if no entry exists yet; this check and the put are two
            // separate steps.
            if (!"".equals(pluginEntity.packageName)) {
                String entityKey = pluginEntity.packageName;
                ConcurrentHashMap targetMap = pluginEntity.preLoad ? prePluginMap : pluginMap;
                if (targetMap.get(entityKey) == null) {
                    targetMap.put(entityKey, pluginEntity);
                }
            }
            // A usable directory on disk skips both downloading and version selection; loadLocal
            // then runs on the executor.
            JSONObject localInfo = checkLocal(pluginEntity);
            if (localInfo == null) {
                Log.d("PluginManager", "minVersionCode = " + minVersionCode + ",maxVersionCode = " + maxVersionCode);
                // Picks the version to fetch: min 2 and max 5 give 5; min 0 and max 5 give 5; min
                // 3 and max 0 give 3. min 5 and max 2, or both at 0 or below, fail with state -1.
                if (minVersionCode > 0 && maxVersionCode > 0 && minVersionCode <= maxVersionCode) {
                    pluginEntity.versionCode = maxVersionCode;
                } else if (minVersionCode <= 0 && maxVersionCode > 0) {
                    pluginEntity.versionCode = maxVersionCode;
                } else {
                    // Only min above 0 with max at or below 0 passes this check and reaches the
                    // branch that uses minVersionCode.
                    if (minVersionCode <= 0 || maxVersionCode > 0) {
                        Log.d("PluginManager", "STATE_PLUGIN_REQUEST_PARAMS_ERROR");
                        pluginEntity.state = -1;
                        sendStateMessage(-1, pluginEntity);
                        notifyDownloadFailed(packageName, preLoad, -1, null);
                        return -1;
                    }
                    pluginEntity.versionCode = minVersionCode;
                }
                // Always true on this path, so the event below always carries code 1 and the
                // callback first_load true.
                pluginEntity.firstLoad = true;
                try {
                    // A non-empty eventName wins; the JS callback is used only when there is no
                    // event name.
                    if (eventName != null && !eventName.isEmpty()) {
                        JSONObject event = new JSONObject();
                        event.put("status", 1);
                        if (pluginEntity.firstLoad) {
                            event.put("code", 1);
                        } else {
                            event.put("code", 2);
                        }
                        this.bridge.emitEvent(eventName, event.toString());
                    } else if (callback != null && !"".equals(callback)) {
                        JSONObject event = new JSONObject();
                        event.put("first_load", pluginEntity.firstLoad);
                        this.bridge.evaluateJsFunction(callback, event.toString());
                    }
                } catch (Exception e) {
                    Log.e("PluginManager", "callback " + callback + " error." + e);
                }
                // Without a URL, TaskDispatcher is started in mode 0 on its own thread; with one,
                // the file is downloaded directly.
                if (TextUtils.isEmpty(downloadUrl)) {
                    Log.d("PluginManager", "requestPlugin");
                    new Thread(new dispatch.TaskDispatcher(this, pluginEntity, 0), "JSViewPluginDownload").start();
                } else {
                    Log.d("PluginManager", "download");
                    String md5 = pluginEntity.md5;
                    // An md5 given by the caller is kept; only a missing one is filled from the
                    // URL, and only when the URL yields a non-empty value.
                    if (md5 == null || "".equals(md5)) {
                        String urlMd5 = FileUtils.getMd5FromUrl(downloadUrl);
                        Log.d("PluginManager", "downloadUrl contains md5 = " + urlMd5);
                        if (urlMd5 != null && !"".equals(urlMd5)) {
                            pluginEntity.md5 = urlMd5;
                        }
                    }
                    startDownload(pluginEntity);
                }
            } else {
                // localInfo is effectively final here, so the lambda carries it to loadLocal on
                // the executor.
                executor.execute(() -> loadLocal(packageName, localInfo));
            }
        } else {
            // Preload requests never join or reuse a cached entity; they report on it and return
            // without adding the listener.
            if (preLoad) {
                if (cachedEntity.versionCode == pluginEntity.versionCode) {
                    Log.d("PluginManager", "There is a same version cachedPreEntity in downloading");
                    // Copies the pending entity's state into the caller's entity so the caller can
                    // see where the existing preload stands.
                    pluginEntity.state = cachedEntity.state;
                    return 1;
                }
                Log.d("PluginManager", "There is a other version cachedPreEntity in downloading");
                // State -12 together with return -2 marks a conflict with a different version that
                // is already preloading for this package.
                pluginEntity.state = -12;
                return -2;
            }
            // Without a loader the cached request is still in progress; with one, the plugin is
            // already loaded and is reused as is.
            DexClassLoader dexClassLoader = cachedEntity.classLoader;
            Log.d("PluginManager", "dexClassLoader = " + dexClassLoader);
            if (dexClassLoader == null) {
                pluginEntity.firstLoad = true;
                try {
                    if (eventName != null && !eventName.isEmpty()) {
                        JSONObject event = new JSONObject();
                        event.put("status", 1);
                        if (pluginEntity.firstLoad) {
                            event.put("code", 1);
                        } else {
                            event.put("code", 2);
                        }
                        this.bridge.emitEvent(eventName, event.toString());
                    } else if (callback != null && !"".equals(callback)) {
                        JSONObject event = new JSONObject();
                        event.put("first_load", pluginEntity.firstLoad);
                        this.bridge.evaluateJsFunction(callback, event.toString());
                    }
                } catch (Exception e) {
                    Log.e("PluginManager", "callback " + callback + " error." + e);
                }
                // The cached entity is the one that is loading, so it tells this listener too.
                if (cachedEntity.listeners == null) {
                    cachedEntity.listeners = new ArrayList();
                }
                cachedEntity.listeners.add(loadListener);
            } else {
                Log.d("PluginManager", "listener = " + loadListener);
                // False here makes the event carry code 2 and first_load false, so the page can
                // tell a reused loader from a fresh load.
                pluginEntity.firstLoad = false;
                try {
                    if (eventName != null && !eventName.isEmpty()) {
                        JSONObject event = new JSONObject();
                        event.put("status", 1);
                        if (pluginEntity.firstLoad) {
                            event.put("code", 1);
                        } else {
                            event.put("code", 2);
                        }
                        this.bridge.emitEvent(eventName, event.toString());
                    } else if (callback != null && !"".equals(callback)) {
                        JSONObject event = new JSONObject();
                        event.put("first_load", pluginEntity.firstLoad);
                        this.bridge.evaluateJsFunction(callback, event.toString());
                    }
                } catch (Exception e) {
                    Log.e("PluginManager", "callback " + callback + " error." + e);
                }
                pluginEntity.state = 5;
                sendStateMessage(5, pluginEntity);
                // Answered synchronously on the caller's thread, after the state message is posted
                // to the main thread.
                loadListener.onLoaded(packageName, preLoad, dexClassLoader);
            }
        }
        // Also reached when the listener only joined a pending load, so 0 does not mean the plugin
        // is loaded yet.
        return 0;
    }

    /**
     * Loads an unpacked plugin as checkLocal describes it.
     */
    public final void loadLocal(String packageName, JSONObject localInfo) {
        // The odex directory is the parent of the odex file found by checkLocal, and a missing
        // "key_lib" becomes null so no library path is passed to loadDexClass.
        loadDexClass(packageName, localInfo.optString("key_dex"), new File(localInfo.optString("key_odex")).getParent(),
                localInfo.optString("key_lib", null));
    }

    /**
     * Keeps the newest loaded version of a plugin on disk and forgets the older ones.
     */
    private void removeOldVersions(String packageName) {
        // Fewer than two recorded versions means there is nothing older to drop.
        PluginEntity[] entities = getLoadedEntities(packageName);
        if (entities == null || entities.length < 2) {
            return;
        }
        try {
            JSONObject loaded = new JSONObject(this.prefs.getString("sp_name_plugin_load", ""));
            JSONObject versions = loaded.getJSONObject(packageName);
            // Starts at index 1, so only the first entity in EntityComparator order keeps its
            // directory and its record.
            for (int i = 1; i < entities.length; i++) {
                String version = "" + entities[i].versionCode;
                jsv.layout.FileUtils.deleteFileOrDir(PluginConstants.rootDir + this.context.getPackageName() + File.separator
                        + "plugins_dir" + File.separator + packageName + File.separator + version);
                versions.remove(version);
            }
            // Written once after all removals; a JSON error before this point leaves the
            // preference unchanged, although directories already deleted stay deleted.
            this.prefs.edit().putString("sp_name_plugin_load", loaded.toString()).commit();
        } catch (JSONException e) {
            Log.e("PluginManager", ":: removeOldVersions error. ", e);
        }
    }

    /**
     * Posts the state and entity to the main-thread handler, which forwards them to
     * listener.onStateChanged; safe to call from any thread that has the manager.
     */
    public final void sendStateMessage(int state, PluginEntity pluginEntity) {
        Message message = new Message();
        message.what = state;
        message.obj = pluginEntity;
        this.handler.sendMessage(message);
    }
}
