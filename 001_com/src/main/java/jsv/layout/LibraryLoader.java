/*
 * Locates native shared libraries by probing a fixed list of directories, then hands the resolved
 * paths to native initialisers. initialize drives the whole sequence: it resolves the V8 library,
 * prunes the compiled-script cache, passes both to the native preset, loads the script cache, and
 * then resolves and starts the devtools library. Every lookup goes through findLibrary.
 * copyFromUsbDisk runs before the devtools lookup, so a copy it places in the app cache directory,
 * which is the last search location, can be found. A missing library yields null rather than an
 * exception.
 */
package jsv.layout;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsi.JSIDevTools.JSIDevTools;

import java.io.File;
import java.io.IOException;
import java.util.List;

public abstract class LibraryLoader {

    public static String resolveV8Path(Context context, String priorDir) {
        return findLibrary(context, priorDir, "libv8.1020.so");
    }

    /**
     * Mirrors the library from a storage volume into the app cache directory. In a non-debuggable
     * app every volume is skipped, so no source is ever found.
     */
    private static void copyFromUsbDisk(Context context, String nativeLibraryName) {
        List<String> volumes = StorageVolumes.listVolumes(context);
        if (volumes == null) {
            Log.i("JSI", "JSI.tryCopyFromUsbDisk() Failed to list volume path.");
            return;
        }

        // 找到USB路径path. Only a debuggable app takes a library from removable storage.
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        String usbLibraryPath = null;
        // The first volume under /storage or /mnt that holds the file wins. usbLibraryPath is
        // reset to null after each miss, so a failed probe is never taken for a hit.
        for (String path : volumes) {
            if (!debuggable || (!path.startsWith("/storage") && !path.startsWith("/mnt"))) {
                continue; // 不是USB
            }

            usbLibraryPath = path + "/" + nativeLibraryName; // USB路径
            if (FileUtils.exists(usbLibraryPath)) {
                break;
            }
            usbLibraryPath = null;
        }

        // 复制共享库从USB
        String cacheOutputPath = context.getCacheDir().getAbsolutePath() + "/" + nativeLibraryName;
        // With no source found, an earlier cached copy is deleted, so the cache directory stops
        // supplying that library to findLibrary.
        if (usbLibraryPath == null) {
            Log.w("JSI", "JSI.tryCopyFromUsbDisk() Remote found library " + nativeLibraryName + " from: " + cacheOutputPath);
            FileUtils.deleteFileOrDir(cacheOutputPath);
            Log.i("JSI", "JSI.tryCopyFromUsbDisk() No library " + nativeLibraryName + " found.");
        } else {
            // An existing cached copy is kept as it is and is not refreshed from the volume.
            if (!FileUtils.exists(cacheOutputPath)) {
                Log.i("JSI", "JSI.tryCopyFromUsbDisk() Copy library " + nativeLibraryName + " from " + usbLibraryPath);
                FileUtils.copy(usbLibraryPath, cacheOutputPath);
            }
            Log.i("JSI", "JSI.tryCopyFromUsbDisk() Found library " + nativeLibraryName + " from " + cacheOutputPath);
        }
    }

    public static void loadV8Library(String library) {
        String version = "1020";
        Log.d("JSI", "V8Native Verson=" + version);
        System.load(library);
        Log.i("JSI", "JSI.loadLibrary(): load v8 library done");
    }

    public static void initialize(Context context, String outDir, String priorDir, String libraryVer) {
        int mainVer = 1020;
        Log.i("JSI", "JSI.initialize() priorNativeLibDir=" + priorDir + " nativeLibraryDir=" + context.getApplicationInfo().nativeLibraryDir + " V8NativeMainVer=" + mainVer);
        // With mainVer 1020 this looks for libv8.1020.so.
        String v8Library = resolveNamedLibrary(context, priorDir, "v8", mainVer);
        String cacheDir = outDir + "/v8cached";
        // Pruning runs before the native preset and the script cache load, so both of them see the
        // reduced directory.
        cleanCacheIfOversized(cacheDir);
        AbstractLayer.Initiator.NativePreset(v8Library, cacheDir, "");
        ScriptCache.getInstance().load(context, cacheDir, libraryVer);
        String devtoolsLibrary = resolveDevToolsPath(context, priorDir, mainVer);
        String inspectorPath = context.getCacheDir() + "/jsidt";
        Log.i("JSI", "JSI.initialize() devtools inspectorPath=" + devtoolsLibrary);
        JSIDevTools.Initial(devtoolsLibrary, inspectorPath);
    }

    private static String resolveNamedLibrary(Context context, String priorDir, String name, int mainVer) {
        if (name == null) {
            return null;
        }
        String fileName = "lib" + name + "." + mainVer + ".so";
        return findLibrary(context, priorDir, fileName);
    }

    /**
     * Deletes the whole cache directory only when the new_file_tip marker exists and the folder
     * size exceeds 0x800000 (8388608). The marker is deleted either way, so the size check runs
     * once per marker.
     */
    private static void cleanCacheIfOversized(String cacheDir) {
        System.currentTimeMillis();

        File marker = new File(cacheDir + "/new_file_tip");
        if (marker.exists()) {
            if (FileUtils.getFolderSize(cacheDir) > 0x800000L) {
                Log.d("JSI", "Cleaning v8cache for over size.");
                FileUtils.deleteFileOrDir(cacheDir);
            }
            marker.delete();
        }
    }

    // 获取JSIDevTools共享库路径
    private static String resolveDevToolsPath(Context context, String priorDir, int V8NativeMainVersion) {
        String version = Integer.toString(V8NativeMainVersion);
        // The last digit of the version is dropped, so 1020 becomes "102" and the file name is
        // libjsidt.102.7.so.
        version = "." + version.substring(0, version.length() - 1) + ".7.so";
        String jsidtLibraryName = "libjsidt" + version;
        copyFromUsbDisk(context, jsidtLibraryName);
        return findLibrary(context, priorDir, jsidtLibraryName);
    }

    /**
     * 将共享库路径定位到完整的文件路径.
     *
     * @param context          应用上下文
     * @param nativeLibraryDir 用户指定的共享库路径
     * @param nativeLibraryName 共享库文件名
     * @return 返回完整路径的共享库文件
     */
    private static String findLibrary(Context context, String nativeLibraryDir, String nativeLibraryName) {
        // Null becomes an empty string, so the search array never holds a null entry.
        if (nativeLibraryDir == null) {
            nativeLibraryDir = "";
        }
        ApplicationInfo appInfo = context.getApplicationInfo();
        // Paths are probed in this order and the first existing file wins. So /data/local/tmp
        // overrides the caller's directory, which in turn overrides the packaged nativeLibraryDir.
        final String[] searchPaths = new String[]{
                "/data/local/tmp",
                nativeLibraryDir,
                appInfo.nativeLibraryDir,
                "/system/lib",
                context.getCacheDir().getAbsolutePath()
        };

        String sourcePath = null; // 共享库路径
        for (int index = 0; index < searchPaths.length; index++) {
            File libraryFile = new File(searchPaths[index], nativeLibraryName); // 搜索共享库
            if (libraryFile.exists()) {
                sourcePath = libraryFile.getAbsolutePath();
                break;
            }
        }

        // 报告共享库路径
        if (sourcePath == null) {
            Log.e("JSI", "JSI.findLibrary() Failed to found library " + nativeLibraryName + " from:");
            for (int index = 0; index < searchPaths.length; index++) {
                Log.e("JSI", "  -> " + searchPaths[index]);
            }
            return null;
        } else if (sourcePath.startsWith("/data/local/tmp") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 对非应用目录下的文件进行拷贝.
            String cacheOutputPath = context.getCacheDir().getAbsolutePath() + "/" + nativeLibraryName;
            // On Android N and later, a hit in /data/local/tmp is replaced by a copy in the cache
            // directory. A copy already there is reused, not overwritten.
            if (!FileUtils.exists(cacheOutputPath)) {
                Log.i("JSI", "JSI.findLibrary() Copy library " + nativeLibraryName + " from " + sourcePath);
                FileUtils.copy(sourcePath, cacheOutputPath);
            }
            sourcePath = cacheOutputPath;
        }
        Log.i("JSI", "JSI.findLibrary() Found library " + nativeLibraryName + " from " + sourcePath);

        try {
            // The canonical form is returned when it differs, for example after a symbolic link is
            // resolved. If canonicalisation throws, the path found above is returned unchanged.
            String canonicalPath = new File(sourcePath).getCanonicalPath();
            if (!canonicalPath.equals(sourcePath)) {
                Log.i("JSI", "JSI.findLibrary() CanonicalPath to " + canonicalPath);
                return canonicalPath; // 返回规范路径
            }
        } catch (IOException e) {
            Log.d("JSI", "take canonical failed of path=" + sourcePath);
        }
        return sourcePath;
    }

}
