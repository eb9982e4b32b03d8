/*
 * Downloads an image file through fetchToFile and, instead of decoding pixels, reads only its
 * width and height with a bounds-only BitmapFactory pass. getSource reports those dimensions as
 * JSON, and needsSwap is always false, so nothing is swapped in.
 */
package com.seldanix.forge.Resource;

import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class ImageDownloadHolder extends FileImageHolder {
    private int width = 0;
    private int height = 0;

    public ImageDownloadHolder(AsyncResourceManager manager, int id, int priority, String url, String cacheKey, AsyncResourceManager.WaterLineController wl, boolean reportErrors) {
        super(manager, id, priority, url, cacheKey, wl, reportErrors);
    }

    /**
     * Fills only width and height from the image header; an exception is logged and leaves both at
     * their previous values, which are 0 before the first download.
     */
    private void loadTexture(File file) {
        InputStream fis = null;

        try {
            fis = new FileInputStream(file);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(fis, null, options);

            this.width = options.outWidth;
            this.height = options.outHeight;
        } catch (Exception e) {
            Log.e("ImageDownloadHolder", "getImageSize error:", e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e2) {
                }
            }
        }

    }

    @Override
    public String getSource() {
        JSONObject json = new JSONObject();

        try {
            json.put("width", width);
            json.put("height", height);
        } catch (Exception e) {
            Log.e("ImageDownloadHolder", "getInfoJson error", e);
            return null;
        }

        return json.toString();
    }

    @Override
    public boolean downloadFile() {
        FetchResult fetchResult = new FetchResult();

        fetchToFile(url, cacheKey, fetchResult);

        if (fetchResult.success) {
            // The file is recorded before its size is read, so it stays set even if reading the
            // size fails.
            this.file = fetchResult.file;
            loadTexture(this.file);
            return true;
        } else {
            return false;
        }
    }


    @Override
    public boolean needsSwap() {
        return false;
    }
}
