/*
 * Prepares the folder of one V8 engine revision under the app's files. The folder holds no
 * libraries itself, only a libs.link naming the folder that has them: either the app's native
 * library folder or one passed to linkDirs. hasRevision counts a revision only once its .done file
 * exists.
 */
package com.solvetra.jsview.common_tools;

import android.content.Context;

import java.io.File;

/**
 * The folder of one JS engine revision, <files>/<root>/<revision>: a link to the folder its
 * libraries are in, and a done file once it is set up.
 */
public class LocalJscEngineDirs {
    /**
     * Shared and changeable like the core's root name; each instance keeps the folder fixed at
     * construction.
     */
    private static String sRootDirName = "jsview_engine";

    private final Context mContext;
    private final File mDir;

    public LocalJscEngineDirs(Context context, String revision) {
        mContext = context;
        mDir = dirOf(context, revision);
    }

    private static File dirOf(Context context, String revision) {
        return new File(new File(context.getFilesDir(), sRootDirName), revision);
    }

    public static void changeRootDirName(String name) {
        sRootDirName = name;
    }

    public static boolean hasRevision(Context context, String revision) {
        return new File(dirOf(context, revision), ".done").isFile();
    }

    /**
     * The revision in a library name such as libv8.1020.so, or -1 when it has none.
     */
    public static int getRevisionNumberFromSoFileName(String name) {
        try {
            // e.g. libv8.1020.so: skipping six characters and dropping three leaves 1020. libv8.so
            // yields an out-of-range substring and libv8.x.so a NumberFormatException, and both
            // give -1.
            return Integer.parseInt(name.substring("libv8.".length(), name.length() - ".so".length()));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Makes the folder (cleared first when clean), linked to the app's own native libraries. */
    public void createDirs(boolean clean) {
        if (clean) {
            jsv.layout.FileUtils.deleteFileOrDir(mDir.getPath());
        }
        linkDirs(mContext.getApplicationInfo().nativeLibraryDir);
    }

    /** Links the folder to libraries kept elsewhere, such as the system's. */
    public void linkDirs(String libPath) {
        mDir.mkdirs();
        // Writing the link again replaces any earlier target.
        FileUtils.writeLink(new File(mDir, "libs.link"), libPath);
    }

    public void createDoneFile(boolean overwrite) {
        FileUtils.createDoneFile(mDir, overwrite);
    }

    public String getLibsDir() {
        // null when no libs.link has been written yet.
        return FileUtils.readLink(new File(mDir, "libs.link"));
    }
}
