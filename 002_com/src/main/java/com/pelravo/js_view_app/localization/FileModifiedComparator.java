/*
 * Orders files by last-modified time, oldest first; both arguments must be File objects or the
 * casts throw ClassCastException.
 */
package com.pelravo.js_view_app.localization;

import java.io.File;
import java.util.Comparator;

public final class FileModifiedComparator implements Comparator {
    public int compare(Object obj1, Object obj2) {
        long lastModified1 = ((File) obj1).lastModified();
        long lastModified2 = ((File) obj2).lastModified();

        // 直接返回两个长整型数的比较结果
        return Long.compare(lastModified1, lastModified2);
    }
}
