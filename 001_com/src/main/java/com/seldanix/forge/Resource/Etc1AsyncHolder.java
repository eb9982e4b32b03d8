/*
 * Loads a byte payload from the first matching entry of a zip file, which may be local or
 * downloaded. prepareSource maps the source to a local file or a cached download and tells the
 * caller whether a download is still needed; downloadFile fills that gap. createResult unzips the
 * file into an Etc1Result. applyResult stores its bytes in the Etc1Data state, and setState copies
 * them into the bytes field that getBytes and getDuration read.
 */
package com.seldanix.forge.Resource;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Etc1AsyncHolder extends DecoderHolder {

    /**
     * This is the same object that createState returns as the shared request state, which is why
     * applyResult can write into it directly.
     */
    private Etc1Data data;
    private String source;

    private File file = null;
    /**
     * This is true when the file came from the download cache. It lets loadEtc1 delete the file
     * after an I/O error; local files are never deleted.
     */
    private boolean downloaded = false;
    private byte[] bytes = null;

    class Etc1Result extends AsyncResource.RecycleHandle {
        public byte[] bytes;

        Etc1Result(boolean instant, byte[] bytes) {
            super(instant);
            this.bytes = bytes;
        }

        @Override
        public void recycle() {
        }
    }

    class Etc1Data extends AsyncResource.RequestState {
        public byte[] data;

        Etc1Data() {
        }
    }

    public Etc1AsyncHolder(AsyncResourceManager manager, int bitmapConfig, int priority, String path, AsyncResourceManager.WaterLineController waterline, boolean reportErr) {
        super(manager, bitmapConfig, priority, waterline, reportErr);
        this.source = path;
    }

    @Override
    public int queryInto(int item, int[] into) {
        return super.queryInto(item, into);
    }

    @Override
    public int getDuration() {
        // Reports the payload length in bytes. It stays 0 until setState has copied the data in.
        if (bytes != null) {
            return bytes.length;
        }
        return 0;
    }

    @Override
    protected boolean prepareSource() {
        boolean isRestricted = false;
        file = null;
        source = resolveUrl(source);
        if (source.indexOf("file://") == 0) { // local file
            file = new File(stripFilePrefix(source));
        } else {
            file = downloader.getCachedFile(source);
            if (file != null) {
                downloaded = true;
            } else {
                isRestricted = true;
            }
        }
        return isRestricted;
    }

    @Override
    protected void resume() {
        super.resume();
    }

    @Override
    protected AsyncResource.RecycleHandle createResult() {
        // Without a file, it returns a result that is not instant, holding 16 zero bytes.
        // runDecode then sets status 2 and does not apply the result.
        if (file == null) {
            Log.e("Etc1AsyncHolder", "Error: local file not prepared");
            return new Etc1Result(false, new byte[16]);
        }

        return loadEtc1(file, downloaded);
    }

    @Override
    protected boolean downloadFile() {
        FetchResult rst = new FetchResult();
        fetchToFile(source, null, rst);
        if (rst.success) {
            file = rst.file;
            downloaded = true;
            return true;
        }
        return false;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    protected AsyncResource.RequestState createState() {
        data = new Etc1Data();
        return data;
    }

    @Override
    protected void applyResult(AsyncResource.RecycleHandle recycleHandle) {
        // The cast relies on the handle coming from this class's createResult.
        Etc1Result rst = (Etc1Result) recycleHandle;
        data.data = rst.bytes;
    }

    @Override
    protected void setState(AsyncResource.RequestState requestState) {
        bytes = ((Etc1Data) requestState).data;
    }

    /**
     * Unzips the first matching entry of f. If it fails for any reason, it returns the same
     * non-instant 16-byte placeholder as a missing file. A file from the download cache is deleted
     * only when the failure is an IOException.
     */
    private Etc1Result loadEtc1(File f, boolean deleteFileSafely)
    {
        FileInputStream is = null;
        byte[] bytes = null;

        try {
            try {
                is = new FileInputStream(f);
                bytes = unzip(is, null);
            } catch (Exception e) {
                Log.e("AsyncResourceManager", "Error,", e);

                if (deleteFileSafely && (e instanceof IOException)) {
                    f.delete();
                }
            }
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                Log.e("AsyncResourceManager", "Error,", e);
            }
        }

        if (bytes == null) { // failed to load
            return new Etc1Result(false, new byte[16]);
        }

        return new Etc1Result(true, bytes);
    }

    /**
     * Returns the contents of the first entry that is not a directory and whose name fully matches
     * the pattern; a null pattern matches every name. It returns null when no entry matches, when
     * the matched entry has size 0, when the entry holds more bytes than its declared size, or
     * when any exception occurs.
     */
    private static byte[] unzip(InputStream is, String fileNamePattern)
    {
        if (fileNamePattern == null) {
            fileNamePattern = ".*";
        }
        Pattern pattern = Pattern.compile(fileNamePattern);
        long start = System.currentTimeMillis();
        ZipInputStream zipis = null;
        byte[] bytes = null;
        try {
            zipis = new ZipInputStream(is);
            ZipEntry ze;
            String zeName;
            byte[] buffer = new byte[512*1024];

            ze = zipis.getNextEntry();
            while (null != ze) {
                zeName = ze.getName();

                Matcher m = pattern.matcher(zeName); // pattern match
                if (!m.matches()) {
                    ze = zipis.getNextEntry();
                    continue;
                }

                Log.i("Etc1AsyncHolder", "unzip file " + zeName);

                // The match is tested before the directory check, so a matching directory is
                // logged and then skipped.
                if (ze.isDirectory()) {
                    ze = zipis.getNextEntry();
                    continue;
                }

                // ZipEntry.getSize gives -1 when the size is unknown. The initial capacity is the
                // declared size when it is smaller than the buffer. For example, a size of 1000
                // gives 1000; an unknown size, or one of at least 524288, gives 524288.
                long size = ze.getSize();
                if (size == 0) {
                    Log.e("Etc1AsyncHolder", "ERROR: file size is zero");
                    return null;
                }

                ByteArrayOutputStream out = new ByteArrayOutputStream(
                        (size > 0 && size < buffer.length) ? (int) size : buffer.length);
                int n;
                while ((n = zipis.read(buffer)) != -1) {
                    // This check runs only when a positive size was declared, so an entry of
                    // unknown size is read to its end without a limit.
                    if (size > 0 && out.size() + (long) n > size) {
                        Log.e("Etc1AsyncHolder", "ERROR: entry larger than its declared size");
                        return null;
                    }
                    out.write(buffer, 0, n);
                }
                bytes = out.toByteArray();
                // Only the first matching entry is read; any later entries are ignored.
                break;
            }
            Log.v("Etc1AsyncHolder", "ZipUtils.unzip() Done to unzip file " + is);
        } catch (Exception e) {
            Log.e("Etc1AsyncHolder", "ZipUtils.unzip() Failed to unzip file " + is, e);
            return null;
        } finally {
            try {
                if (zipis != null) {
                    zipis.close();
                }
            } catch (Exception e) {
                Log.e("Etc1AsyncHolder", "ERROR:", e);
            }
        }
        long cost = System.currentTimeMillis() - start;
        Log.d("Etc1AsyncHolder", "ZipUtils.unzip() costTime=" + cost + "ms. Done to unzip file " + is);
        return bytes;
    }
}
