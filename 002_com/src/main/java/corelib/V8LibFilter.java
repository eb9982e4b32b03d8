/*
 * Matches by prefix and suffix only, so libv8.1020.so passes, and so does libv8.so, whose revision
 * number parses to -1.
 */
package corelib;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the V8 engine library, libv8.<revision>.so.
 */
public class V8LibFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
        return name.startsWith("libv8.") && name.endsWith(".so");
    }
}
