/*
 * A FileFilter for a directory listing: it keeps regular files only, then tests either the size or
 * the name suffix, depending on the kind given at construction.
 */
package app.dispatch;

import java.io.File;
import java.io.FileFilter;

/**
 * Picks the files of an unpacked plugin: 0 empty files, 1 dex, 2 odex, 3 native library.
 */
public class PluginFileFilter implements FileFilter {
    private final int kind;

    public PluginFileFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean accept(File file) {
        if (!file.isFile()) {
            return false;
        }
        switch (kind) {
            case 0:
                return file.length() == 0;
            case 1:
                return file.getName().endsWith(".dex");
            case 2:
                return file.getName().endsWith(".odex");
            // Any kind other than 0, 1 or 2 ends up here and matches .so files, so 3 and unknown
            // kinds behave the same.
            default:
                return file.getName().endsWith(".so");
        }
    }
}
