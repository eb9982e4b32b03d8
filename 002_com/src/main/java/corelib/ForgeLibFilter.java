/*
 * A FilenameFilter, for File.list or listFiles, that passes each folder and name to
 * EmbeddedSdk.isForgeLib and returns its answer.
 */
package corelib;

import com.solvetra.jsview.CoreEmbedded.EmbeddedSdk;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the forge renderer library, as EmbeddedSdk.isForgeLib decides.
 */
public class ForgeLibFilter implements FilenameFilter {
    public final int kind;

    public ForgeLibFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean accept(File dir, String name) {
        return EmbeddedSdk.isForgeLib(dir, name);
    }
}
