/*
 * Static helpers for local files: the recursive size of a folder, an existence check, a recursive
 * delete, and a copy through an external cp process. A null path is logged and answered with a
 * neutral value instead of an exception.
 */
package jsv.layout;

import android.util.Log;

import java.io.File;

public class FileUtils {
    /**
     * Sums file lengths recursively. A null or missing path gives 0, and a directory that cannot
     * be listed adds 0.
     */
    static public long getFolderSize(File dir) {
        long size = 0;
        if (dir == null) {
            Log.i("FileUtils", "getFolderSize(File): parameter is null");
            return 0;
        }
        
        if (!dir.exists()) {
            Log.d("FileUtils", "Fold is not existed");
            return 0;
        }

        // listFiles returns null when dir is a plain file or cannot be read, so passing a single
        // file gives 0, not its length.
        File[] files = dir.listFiles();
        if (files == null) {
            return size;
        }

        for (File file : files) {
            if (file.isFile()) {
                size += file.length();
            } else {
                // Anything that is not a regular file is recursed into, so each subfolder adds its
                // whole size.
                size += getFolderSize(file);
            }
        }
        return size;
    }

    static public boolean exists(String path) {
        if (path == null) {
            Log.i("FileUtils", "FileUtils.exists(): parameter is null");
            return false;
        }
        
        return (new File(path)).exists();
    }

    static public long getFolderSize(String path) {
        if (path == null) {
            Log.i("FileUtils", "getFolderSize(String): parameter is null");
            return 0;
        }

        return getFolderSize(new File(path));
    }

  static public void deleteFileOrDir(String path) {
    if (path == null) {
      Log.i("FileUtils", "deleteFileOrDir(): parameter is null");
      return;
    }

    File tmp = new File(path);

    // Any exception while walking or deleting is logged and ends that branch; the caller gets no
    // result either way.
    try {
      // Children go first because a directory must be empty before it can be deleted.
      if (tmp.isDirectory()) {
        String[] fileList = tmp.list();

        for (int i = 0; i < fileList.length; i++) {
          deleteFileOrDir(path + "/" + fileList[i]);
        }
      }

      tmp.delete();
    } catch (Exception e) {
      Log.e("FileUtils", "deleteFileOrDir() got error");
    }   
  }

    /**
     * Blocks until the external cp -r exits. Returns true only for exit code 0; if the process
     * cannot start, result stays -1.
     */
    static public boolean copy(String from, String to) {
        int result = -1;
        long start = System.currentTimeMillis();

        try {
            // The arguments go in as an array with no shell, so a path with spaces still reaches
            // cp as one argument without quoting.
            Process process = Runtime.getRuntime()
                .exec(new String[] {"cp", "-r", from, to});
            result = process.waitFor();
        } catch (Exception e) {
            Log.e("FileUtils", "FileUtils.cp() failed", e);
        }

        if (result != 0) {
            Log.w("FileUtils", "FileUtils.cp() failed, from=" + from + " to=" + to);
        }

        // The elapsed time is logged whether the copy succeeded or not.
        Log.d("FileUtils", "FileUtils.cp() copy '" + from + "' cost "
            + (System.currentTimeMillis() - start) + "ms");

        return result == 0;
    }
}
