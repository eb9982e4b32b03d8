/*
 * Keeps one scratch ARGB_8888 bitmap per width and height. The bitmap is created on the first
 * request and handed to every later caller of that size, so a caller must finish with it before
 * the same size is asked for again. obtain stamps each use, trim forgets entries idle past a
 * threshold or all of them, and both run under the pool's lock.
 */
package com.seldanix.forge.Base;

import android.graphics.Bitmap;
import android.os.SystemClock;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Scratch bitmaps for drawing resources before native code takes their pixels: one mutable
 * ARGB_8888 bitmap per size, handed out again on the next request for that size. Callers clear it.
 */
public class BitmapPool {
    private static final long IDLE_MS = 10000;

    private static final class Entry {
        final Bitmap bitmap;
        long lastUse;

        Entry(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }

    private final Map<Long, Entry> entries = new LinkedHashMap<>();

    public synchronized Bitmap obtain(int width, int height) {
        // Packs both sizes into one key, width in the high 32 bits and height in the low, so
        // 100x50 gives 0x0000006400000032 and no two sizes collide.
        long key = ((long) width << 32) | (height & 0xFFFFFFFFL);
        Entry entry = entries.get(key);
        // A bitmap recycled elsewhere is replaced with a new one rather than handed out.
        if (entry == null || entry.bitmap.isRecycled()) {
            entry = new Entry(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
            entries.put(key, entry);
        }
        entry.lastUse = SystemClock.uptimeMillis();
        return entry.bitmap;
    }

    /**
     * Drops the bitmaps unused for a while.
     */
    public void trim() {
        trim(false, IDLE_MS);
    }

    /**
     * Drops every bitmap with all, else those unused for longer than ageMs.
     */
    public synchronized void trim(boolean all, long ageMs) {
        long now = SystemClock.uptimeMillis();
        for (Iterator<Entry> it = entries.values().iterator(); it.hasNext(); ) {
            Entry entry = it.next();
            if (all || now - entry.lastUse > ageMs) {
                // Removal only forgets the entry; the bitmap is not recycled here, so a caller
                // still holding it can keep using it.
                it.remove();
            }
        }
    }
}
