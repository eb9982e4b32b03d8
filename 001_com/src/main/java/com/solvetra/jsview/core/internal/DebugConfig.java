/*
 * Reads a debug settings file named by its path. exists is false for a null, empty, missing or
 * directory path. read returns the whole file as UTF-8 text, or "{}" after logging an I/O failure.
 */
package com.solvetra.jsview.core.internal;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A debug settings file, found by its path.
 */
public final class DebugConfig {
    public static boolean exists(String path) {
        return path != null && !path.isEmpty() && new File(path).isFile();
    }

    public static String read(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.w("DebugConfig", "can't read " + path, e);
            return "{}";
        }
    }

    private DebugConfig() {
    }
}
