/*
 * Copies assets into place and keeps two kinds of small marker files for the core's folders. Links
 * store a target path as UTF-8 text, and done files store a timestamp to mark a folder complete.
 * readLink turns a missing or unreadable link into null instead of an exception.
 */
package com.solvetra.jsview.common_tools;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File helpers of the core's unpacking.
 */
public final class FileUtils {

    /**
     * Copies an asset to destPath, making its folder. A failed copy throws, so that the caller
     * stops before it marks its work done.
     */
    public static void copyFileFromAssetsSync(Context context, String assetPath, String destPath) {
        File dest = new File(destPath);
        // Makes destPath's folder first, because FileOutputStream does not create missing folders.
        dest.getParentFile().mkdirs();
        // Both streams close through try-with-resources, on failure too; a failed copy can still
        // leave a partial file at destPath.
        try (InputStream in = context.getAssets().open(assetPath);
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            throw new RuntimeException("copy of asset " + assetPath + " failed", e);
        }
    }

    /** A "link": a small file holding the path it points at. */
    static void writeLink(File link, String target) {
        link.getParentFile().mkdirs();
        // FileOutputStream truncates, so writing a link again replaces its target.
        try (OutputStream out = new FileOutputStream(link)) {
            out.write(target.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException("link " + link + " failed", e);
        }
    }

    /** The path a link points at, or null when there is none. */
    static String readLink(File link) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(link))) {
            // The buffer is sized from the file's length, so the whole link is read at once. A
            // missing file raises FileNotFoundException, which is an IOException, and so gives
            // null.
            byte[] data = new byte[(int) link.length()];
            in.readFully(data);
            return new String(data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Creates the done file that marks a folder complete; an existing one stays unless overwrite. */
    static void createDoneFile(File dir, boolean overwrite) {
        File done = new File(dir, ".done");
        if (overwrite || !done.exists()) {
            // The content is only a timestamp; hasRevision in the folder classes checks only that
            // the file exists.
            writeLink(done, String.valueOf(System.currentTimeMillis()));
        }
    }

    private FileUtils() {
    }
}
