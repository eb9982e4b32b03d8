/*
 * Prepares the embedded JS core on device storage and reports where its pieces live. extractSdk
 * first picks a V8 engine revision through resolveEngine and sets up the engine directory for that
 * revision if it is absent. It then creates the core directories, copies the dex and the JS bundle
 * out of assets, links the V8 cache directory and writes a done marker. getPathes needs extractSdk
 * to have run earlier in the process, because it checks the static extracted flag. Engine and
 * version lookups are cached in static fields, so later calls reuse the first result.
 */
package com.solvetra.jsview.CoreEmbedded;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.solvetra.jsview.common_tools.FileUtils;
import com.solvetra.jsview.common_tools.LocalCoreDirs;
import com.solvetra.jsview.common_tools.LocalJscEngineDirs;

import java.io.File;

import corelib.EngineInfo;
import corelib.ForgeLibFilter;
import corelib.V8LibFilter;

public class EmbeddedSdk {

    /**
     * Set only by extractSdk, on its early return or at the end of a full run; getPathes refuses
     * to answer until it is true.
     */
    private static boolean extracted = false;
    private static EngineInfo cachedEngine;
    private static String cachedVersion;

    public static void extractSdk(Context context, String coreDirName, String jscDirName) {
        final long timeCost = System.currentTimeMillis();
        EngineInfo engine;
        // A null name leaves that root directory name unchanged, and the switch happens before the
        // directory objects and revision checks below are made.
        if (jscDirName != null) {
            LocalJscEngineDirs.changeRootDirName(jscDirName);
        }
        if (coreDirName != null) {
            LocalCoreDirs.changeRootDirName(coreDirName);
        }
        engine = resolveEngine(context);
        final LocalCoreDirs core = new LocalCoreDirs(context, getVersion(context));
        final LocalJscEngineDirs jsc = new LocalJscEngineDirs(context, engine.revision);

        // If a core for this asset version is already present, the engine setup and the asset
        // copies are all skipped.
        if (LocalCoreDirs.hasRevision(context, getVersion(context))) {
            extracted = true;
            return;
        }

        if (!LocalJscEngineDirs.hasRevision(context, engine.revision)) {
            // A bundled engine gets fresh directories, while an engine found only in the system is
            // linked from /system/lib/ instead.
            if (!engine.fromSystemLib) {
                jsc.createDirs(true);
                jsc.createDoneFile(false);
            } else {
                String systemLibPath = "/system/lib/";
                jsc.linkDirs(systemLibPath);
                jsc.createDoneFile(false);
            }
        }

        core.createDirs(true, engine.fromSystemLib);

        FileUtils.copyFileFromAssetsSync(context, "jsview_core/dex/jsviewcore.dex", core.getDexDir() + "/jsviewcore.dex");
        FileUtils.copyFileFromAssetsSync(context, "jsview_core/js/jsviewcore/jsview.index.bundle.js",
                core.getJsDir() + "/jsview.index.bundle.js");

        core.linkV8CacheDir(jsc);
        // The done marker is written only after both copies and the cache link have finished.
        core.createDoneFile(false);

        final long costTime = System.currentTimeMillis() - timeCost;
        Log.d("EmbeddedSdk", "extractSdk cost=" + costTime);
        extracted = true;
    }

    public static boolean testLibFileValid(Context context) {
        // True only when the native library directory exists and ForgeLibFilter(0) accepts at
        // least one entry in it.
        String nativeLibDir = context.getApplicationInfo().nativeLibraryDir;
        File nativeLibDirFile = new File(nativeLibDir);
        if (nativeLibDirFile.isDirectory()) {
            String[] forgeLibs = nativeLibDirFile.list(new ForgeLibFilter(0));
            return forgeLibs != null && forgeLibs.length > 0;
        }
        return false;
    }

    public static Bundle getPathes(Context context) {
        // Returns null, after logging, whenever extractSdk has not yet set the flag in this
        // process.
        if (!extracted) {
            Log.e("EmbeddedSdk", "Error:getPathes() need call extract first!");
            return null;
        }
        final Bundle paths = new Bundle();
        final LocalCoreDirs localCoreDirs = new LocalCoreDirs(context, getVersion(context));

        paths.putString("FormatVersion", "V1");
        paths.putString("dexDir", localCoreDirs.getDexDir());
        paths.putString("jsDir", localCoreDirs.getJsDir());
        paths.putString("forgeDir", localCoreDirs.getForgeLibsDir());
        paths.putString("v8Dir", localCoreDirs.getV8LibsDir());

        return paths;
    }

    public static String getVersion(Context context) {
        if (cachedVersion != null) {
            return cachedVersion;
        }
        try {
            // Takes the first asset name under jsview_core that starts with version_, for example
            // version_12_a, which yields the version string 12_a; its part before the first
            // underscore, 12, must parse as a positive int.
            final String[] jsviewCoreFiles = context.getAssets().list("jsview_core");
            for (String fileName : jsviewCoreFiles) {
                if (fileName.startsWith("version_")) {
                    fileName = fileName.substring(8);
                    final String versionEnd = fileName.contains("_") ?
                            fileName.substring(0, fileName.indexOf("_")) : fileName;

                    // Sanity check.
                    if (Integer.parseInt(versionEnd) <= 0) {
                        throw new Exception("Version check failed " + versionEnd);
                    }
                    Log.d("EmbeddedSdk", "Found version "+ fileName);

                    cachedVersion = fileName;
                    return fileName;
                }
            }
        } catch (Exception ex) {
            // A missing asset list, a non-numeric part or a non-positive number ends here, leaving
            // cachedVersion unset, so this call returns null and the next call scans again.
            Log.e("EmbeddedSdk", "Error:", ex);
        }
        return null;
    }

    private static EngineInfo resolveEngine(Context context) {
        if (cachedEngine != null) {
            return cachedEngine;
        }

        // The app's own native library directory takes priority over /system/lib/, and only the
        // latter sets fromSystemLib; finding neither throws.
        final String nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
        final int v8Revision = findV8Revision(nativeLibraryDir);
        if (v8Revision != -1) {
            cachedEngine = new EngineInfo();
            cachedEngine.revision = "" + v8Revision;
            return cachedEngine;
        }
        final int systemV8Revision = findV8Revision("/system/lib/");
        if (systemV8Revision == -1) {
            throw new RuntimeException("Fatal: no found v8 library");
        }
        cachedEngine = new EngineInfo();
        cachedEngine.revision = "" + systemV8Revision;
        cachedEngine.fromSystemLib = true;
        return cachedEngine;
    }

    private static int findV8Revision(String dir) {
        // Stays -1 when no V8 library is found or the listing throws.
        int result = -1;
        try {
            final File systemLibDir = new File(dir);
            final String[] siofiles = systemLibDir.list(new V8LibFilter());
            if (siofiles != null && siofiles.length > 0) {
                // Only the first name the filter returns is used, and File.list gives no ordering,
                // so with several V8 libraries the pick is unspecified.
                result = LocalJscEngineDirs.getRevisionNumberFromSoFileName(siofiles[0]);
            } else {
                Log.d("EmbeddedSdk", "No v8 library in:" + dir);
            }
        } catch (Exception ex) {
            Log.e("EmbeddedSdk", "Error:", ex);
        }
        return result;
    }

    private static boolean matchesForgeLib(File dir, String name) {
        // Only the name is tested: libforge_x.so matches, but libforge.so.1 does not.
        return name.startsWith("libforge") && name.endsWith(".so");
    }

    public static boolean isForgeLib(File dir, String name) {
        return matchesForgeLib(dir, name);
    }
}
