package cn.seldanix.process_utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 check of a downloaded file.
 */
public final class MD5Util {

    /** True when the file's MD5 is md5 (hex, either case); false when it differs or can't be read. */
    public static boolean checkMd5sum(String path, String md5) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equalsIgnoreCase(md5);
        } catch (IOException | java.security.NoSuchAlgorithmException e) {
            return false;
        }
    }

    private MD5Util() {
    }
}
