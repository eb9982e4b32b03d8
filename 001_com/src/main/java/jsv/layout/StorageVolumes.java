/*
 * Lists the directories of the mounted storage volumes, and builds short "Class.method" tags of
 * the calling code for logs. Also warns, with a stack trace, when code runs on a thread other than
 * its expected looper's.
 */
package jsv.layout;

import android.content.Context;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Small runtime helpers: the mounted storage volumes, and call-site tags and thread checks for logs.
 */
public final class StorageVolumes {
    private StorageVolumes() {
    }

    /**
     * The paths of the mounted storage volumes, or null when they can't be listed.
     */
    public static List<String> listVolumes(Context context) {
        StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        // With no StorageManager the result is null, not an empty list, so callers must tell the
        // two apart.
        if (manager == null) {
            return null;
        }
        List<String> paths = new ArrayList<>();
        for (StorageVolume volume : manager.getStorageVolumes()) {
            File dir = volume.getDirectory();
            // Volumes without a directory, or in any state other than mounted, are skipped.
            if (dir != null && android.os.Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                paths.add(dir.getAbsolutePath());
            }
        }
        return paths;
    }

    /**
     * "Class.method:line" of the method that called the caller of this.
     */
    public static String getCallSite() {
        // stack[0] is this method, stack[1] its caller and stack[2] that caller's caller. If A.run
        // calls log and log calls this, the result is "A.run:" followed by the line number.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack.length < 3) {
            return "?";
        }
        StackTraceElement e = stack[2];
        String cls = e.getClassName();
        // The package is stripped, so "a.b.Foo" becomes "Foo".
        return cls.substring(cls.lastIndexOf('.') + 1) + "." + e.getMethodName() + ":" + e.getLineNumber();
    }

    /**
     * "Class.method" of the method that called the caller of this.
     */
    public static String callerTag() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack.length < 3) {
            return "?";
        }
        String cls = stack[2].getClassName();
        return cls.substring(cls.lastIndexOf('.') + 1) + "." + stack[2].getMethodName();
    }

    /**
     * Logs when a callback bound to one looper runs on another thread.
     */
    public static void checkLooper(Looper looper) {
        // A null looper skips the check. A mismatch is only logged, with a Throwable for the
        // stack, and nothing is thrown.
        if (looper != null && looper != Looper.myLooper()) {
            Log.w("JSI", "Called off its looper thread=" + Thread.currentThread().getName(), new Throwable());
        }
    }
}
