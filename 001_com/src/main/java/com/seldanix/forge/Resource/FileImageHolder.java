package com.seldanix.forge.Resource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

import jsv.layout.DownloadEntry;

public class FileImageHolder extends DecoderHolder {

    protected String cacheKey = null;
    protected File file = null;
    private boolean preload = false;

    protected class FileResult extends AsyncResource.RecycleHandle {
        FileResult(boolean instant) {
            super(instant);
        }

        @Override
        public void recycle() {
        }
    }

    /**
     * The pointCount argument is passed to the base class as its priority.
     */
    public FileImageHolder(AsyncResourceManager manager, int bitmapConfig, int pointCount, String path, String cacheKey, AsyncResourceManager.WaterLineController waterLineController, boolean reportErr) {
        super(manager, bitmapConfig, pointCount, waterLineController, reportErr);
        this.url = path;
        this.cacheKey = cacheKey;
    }

    @Override
    protected AsyncResource.RequestState createState() {
        return new AsyncResource.RequestState();
    }

    @Override
    public boolean needsSwap() {
        return false;
    }

    public void setPreload(boolean preload) {
        this.preload = preload;
    }

    @Override
    protected void setState(AsyncResource.RequestState requestState) {
    }

    /**
     * Returns true when the URL is remote and not cached, meaning downloadFile must run. The url
     * field is replaced by its resolved form.
     */
    @Override
    protected boolean prepareSource() {
        this.url = resolveUrl(this.url);
        boolean isRestricted = false;
        if (url.indexOf("file://") == 0) { // local file
            file = new File(stripFilePrefix(url));
        } else {
            file = this.downloader.getCachedFile(this.url);
            if (file == null) {
                isRestricted = true;
            }
        }

        return isRestricted;
    }

    @Override
    protected void resume() {
        super.resume();
    }

    /**
     * The result is instant only if the file exists. runDecode then sets status 1 and requests a
     * swap; a missing file gives status 2. When preload is set, the decode happens on this thread
     * before the result is returned.
     */
    @Override
    protected RecycleHandle createResult() {
        boolean file_ok = false;
        if (file != null) {
            file_ok = file.exists();
        }
        if (this.preload && file_ok) {
            loadTexture(this.file);
        }
        return new FileResult(file_ok);
    }

    @Override
    protected boolean downloadFile() {
        boolean ret = false;
        FetchResult rst = new FetchResult();
        fetchToFile(url, cacheKey, rst);
        if (rst.success) {
            ret = true;
            this.file = rst.file;
        }
        return ret;
    }

    @Override
    protected void applyResult(RecycleHandle recycleHandle) {
        return;
    }

    public String getPath() {
        if (this.file == null) {
            // Returns an empty string while there is no file, for example before prepareSource or
            // after a failed download.
            return "";
        }
        return this.file.getAbsolutePath();
    }

    /**
     * Releases the downloader entry for this URL, if there is one, and removes the URL from the
     * pre-decode manager.
     */
    public void preload() {
        DownloadEntry task = this.downloader.getEntry(this.url, null, null, false);
        if (task != null) {
            task.release();
        }
        this.manager.getPreDecodeManager().remove(this.url);
    }

    @Override
    public int getDuration() {
        return 0;
    }

    private void loadTexture(File f) {
        // The first pass reads only the image header to get outWidth. That width is then passed,
        // together with the manager's maximum texture size, to ResProvider.decodeFile.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        FileInputStream is = null;
        try
        {
            is = new FileInputStream(f);
            BitmapFactory.decodeStream(is, null, opts);
        }
        catch (Exception e)
        {
            Log.e("DownloadHolder", "read image info failed", e);
        }
        finally
        {
            try
            {
                if (is != null) {
                    is.close();
                }
            }
            catch (Exception e)
            {
                Log.e("DownloadHolder", "close file stream failed", e);
            }
        }

        BitmapResource bmp_rst = ResProvider.decodeFile(f, Bitmap.Config.ARGB_8888, opts.outWidth, this.manager.getTextureMaxSize(), this.manager.getBitmapStoreId());
        // Only a successful decode is stored, keyed by the resolved URL.
        if (bmp_rst != null) {
            this.manager.getPreDecodeManager().storeBitmap(this.url, bmp_rst);
        }
    }
}
