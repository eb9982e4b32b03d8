/*
 * Narrows a listing of a plugins directory to subdirectories whose names are plain integers within
 * the given bounds.
 */
package app.dispatch;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts version directories whose number lies in [min, max]; a bound of 0 or less is open.
 */
public class VersionDirFilter implements FileFilter {
    private final int minVersion;
    private final int maxVersion;

    public VersionDirFilter(PluginManager manager, int minVersion, int maxVersion) {
        this.minVersion = minVersion;
        this.maxVersion = maxVersion;
    }

    @Override
    public boolean accept(File file) {
        if (!file.isDirectory()) {
            return false;
        }
        try {
            int version = Integer.parseInt(file.getName());
            // For example, with min 3 and max 0, directory 5 passes, 2 fails, and a name such as
            // 5a fails to parse and is rejected.
            return (minVersion <= 0 || version >= minVersion) && (maxVersion <= 0 || version <= maxVersion);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
