/*
 * Hashes a whole folder tree into one MD5 so two unpacked copies can be compared.
 */
package com.pelravo.js_view_app.util;

import com.solvetra.jsview.core.internal.Md5Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * MD5 of an unpacked folder, to tell whether it is still whole.
 */
public final class MD5Util {

    /**
     * The MD5 (hex) over every file under dir, in the order of their relative paths: each path,
     * then its bytes. The same files give the same hash wherever the folder is.
     */
    public static String getMD5ForFolderV2(String dir) throws IOException {
        File root = new File(dir);
        List<String> paths = new ArrayList<>();
        // Paths are relative and always joined with "/", so the hash depends neither on where the
        // folder sits nor on the platform separator.
        listFiles(root, "", paths);
        // File.listFiles returns children in no fixed order; sorting makes the hash repeatable.
        Collections.sort(paths);
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is rethrown as unchecked.
            throw new IllegalStateException(e);
        }
        byte[] buffer = new byte[8192];
        // An empty folder yields the MD5 of no input.
        for (String path : paths) {
            digest.update(path.getBytes(StandardCharsets.UTF_8));
            try (InputStream in = new FileInputStream(new File(root, path))) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            }
        }
        return Md5Util.toHex(digest.digest());
    }

    private static void listFiles(File dir, String prefix, List<String> out) throws IOException {
        File[] children = dir.listFiles();
        // null means dir is not a readable folder, and the error aborts the whole hash.
        if (children == null) {
            throw new IOException("not a folder: " + dir);
        }
        for (File child : children) {
            if (child.isDirectory()) {
                listFiles(child, prefix + child.getName() + "/", out);
            } else {
                out.add(prefix + child.getName());
            }
        }
    }

    private MD5Util() {
    }
}
