package cn.seldanix.process_utils;

import com.solvetra.jsview.core.internal.Md5Util;

/**
 * MD5 check of a downloaded file.
 */
public final class MD5Util {

    /** True when the file's MD5 is md5 (hex, either case); false when it differs or can't be read. */
    public static boolean checkMd5sum(String path, String md5) {
        return md5.equalsIgnoreCase(Md5Util.md5FileRange(path, 0, 0));
    }

    private MD5Util() {
    }
}
