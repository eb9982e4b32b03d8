/*
 * Works out and prepares the folders of one core version under the app's files, e.g.
 * <files>/jsview_core/<version>/dex and js. hasRevision and listRevisions count a version only
 * once createDoneFile has written its .done file, so that call belongs after the folders are
 * filled and linked.
 */
package com.solvetra.jsview.common_tools;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The folders of one unpacked core version, <files>/<root>/<version>: dex/ and js/, a link to the
 * engine it runs on, and a done file once it is complete. The forge libraries are the app's own.
 */
public class LocalCoreDirs {
    /**
     * Shared by all instances. changeRootDirName affects only folders worked out afterwards,
     * because each instance fixes mDir in its constructor.
     */
    private static String sRootDirName = "jsview_core";

    private final Context mContext;
    private final File mDir;

    public LocalCoreDirs(Context context, String version) {
        mContext = context;
        mDir = dirOf(context, version);
    }

    private static File dirOf(Context context, String version) {
        return new File(new File(context.getFilesDir(), sRootDirName), version);
    }

    public static void changeRootDirName(String name) {
        sRootDirName = name;
    }

    public static boolean hasRevision(Context context, String version) {
        return new File(dirOf(context, version), ".done").isFile();
    }

    /** The versions unpacked whole in the app's files. */
    public static List<String> listRevisions(Context context) {
        List<String> versions = new ArrayList<>();
        // list() gives null when the root folder is missing or unreadable, and that is treated as
        // no versions.
        String[] names = new File(context.getFilesDir(), sRootDirName).list();
        for (String name : names == null ? new String[0] : names) {
            // Folders without a .done file, such as a half-finished unpack, are left out.
            if (hasRevision(context, name)) {
                versions.add(name);
            }
        }
        return versions;
    }

    /**
     * Makes dex/ and js/ (the folder is cleared first when clean). Where the engine's libraries
     * are (fromSystemLib) is for the engine link to tell; the core's folders are the same.
     */
    public void createDirs(boolean clean, boolean fromSystemLib) {
        if (clean) {
            // Deleting first means dex/ and js/ below are made in an empty version folder; mkdirs
            // also recreates mDir itself.
            jsv.layout.FileUtils.deleteFileOrDir(mDir.getPath());
        }
        new File(getDexDir()).mkdirs();
        new File(getJsDir()).mkdirs();
    }

    /** Points the core's V8 folder at the engine's libraries. */
    public void linkV8CacheDir(LocalJscEngineDirs engine) {
        FileUtils.writeLink(new File(mDir, "v8.link"), engine.getLibsDir());
    }

    public void createDoneFile(boolean overwrite) {
        FileUtils.createDoneFile(mDir, overwrite);
    }

    public String getDexDir() {
        return new File(mDir, "dex").getPath();
    }

    public String getJsDir() {
        return new File(mDir, "js").getPath();
    }

    public String getForgeLibsDir() {
        return mContext.getApplicationInfo().nativeLibraryDir;
    }

    public String getV8LibsDir() {
        // null until linkV8CacheDir has written v8.link for this version.
        return FileUtils.readLink(new File(mDir, "v8.link"));
    }
}
