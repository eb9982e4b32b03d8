/*
 * Copies packaged app data onto the file system, either one raw resource or an asset file or whole
 * asset folder tree. extractAssets recurses through the tree. A path whose listing is empty is
 * copied as a single file; any other path gets its target directory created, and each child is
 * then extracted into it. Both entry points write through writeStream, which copies only when the
 * replace/reset flag is set or the target does not yet exist. Every failure is caught and logged,
 * and none reaches the caller.
 */
package com.solvetra.jsview.core.internal;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class JsAssetExtractor {
    public static void extractRawResource(Context ctx, int rawAssetId, File target, boolean replace) {
        try {
            InputStream input = ctx.getResources().openRawResource(rawAssetId);
            writeStream(ctx, input, target, replace);
            input.close();
        } catch (Exception e) {
            Log.e("JsView", "", e);
        }

    }

    /**
     * fullAssetPath is relative to the assets root. Child paths are built by appending "/" and the
     * child name.
     */
    public static void extractAssets(Context ctx, String fullAssetPath, File target, boolean reset) {
        try {
            String[] names = ctx.getAssets().list(fullAssetPath);
            // An empty listing is taken to mean a plain file. A path that does not exist also
            // lists empty, then fails in open, and is only logged.
            if (names.length == 0) {
                InputStream input = ctx.getAssets().open(fullAssetPath);
                writeStream(ctx, input, target, reset);
                input.close();
            } else {
                if (target.exists() && !target.isDirectory()) {
                    Log.e("JsView", "", new RuntimeException("Failed to extract to " + target.getAbsolutePath() + ". It's not a directory."));
                }

                // The directory is created before the children, so each child's writeStream finds
                // its parent in place.
                target.mkdirs();
                for (String name : names) {
                    extractAssets(ctx, fullAssetPath + "/" + name, new File(target, name), reset);
                }
            }
        } catch (Exception e) {
            Log.e("JsView", "", e);
        }

    }

    private static void writeStream(Context ctx, InputStream input, File target, boolean reset) {
        // Without reset, an existing target is kept as it is, whatever its contents.
        if (reset || !target.exists()) {
            try {
                Log.d("JsView", "JsViewUtils.extractFromInputStream() target=" + target.getAbsolutePath());
                target.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(target);
                byte[] BUFFER = new byte[1024];

                int bytesRead;
                // Copying stops at the first read that returns 0 or -1 (end of stream).
                while(0 < (bytesRead = input.read(BUFFER))) {
                    out.write(BUFFER, 0, bytesRead);
                }

                // The data is forced to storage before close, so a completed copy survives a crash
                // right after.
                out.getFD().sync();
                out.close();
            } catch (Exception e) {
                Log.e("JsView", "", e);
                // A partly written file is removed, so a later extraction writes it again.
                target.delete();
            }

        }
    }
}
