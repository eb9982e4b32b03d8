/*
 * Copies a raw resource, or an asset file or whole asset folder, onto the file system, writing
 * each file through extractStream. Every failure is logged and swallowed, so callers get no error
 * signal.
 */
package com.solvetra.jsview.core.internal;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 *  @info
 *  Extracts raw resources and assets to files.
 */
public final class ResourceExtractor {
	
	/**
	@info Extract to dest file 
	@param resourceId -- resource id in /res/raw/ container
	@param saveFile -- target file
	@param overwrite -- allow to overwrite or not;
	*/
	public static void extractRawResource(Context context, int resourceId, File saveFile, boolean overwrite) {
		// This method opens and closes the stream; extractStream only reads from it.
		try {
			InputStream in = context.getResources().openRawResource(resourceId);
			extractStream(context, in, saveFile, overwrite);
			in.close();
		} catch (Exception e) {
			Log.e("JsView", "", e);
		}
	}
	
	/**
	@info extract from asset file to target "saveFile" in a recursive mode.
	@param srcPath -- asset file
	@param saveFile -- target file
	@param overwrite -- allow to overwrite or not;
	 */
	public static void extractAssets(Context context, String srcPath, File saveFile, boolean overwrite) {
		try {
			// AssetManager.list gives an empty array for a plain file, which ends the recursion; a
			// folder is mirrored name by name under saveFile.
			String[] names = context.getAssets().list(srcPath);
			if (names.length == 0) {
				InputStream in = context.getAssets().open(srcPath);
				extractStream(context, in, saveFile, overwrite);
				in.close();
                return;
			}
			
			// An existing non-directory target is only logged, and extraction still goes on.
			if (saveFile.exists() && !saveFile.isDirectory()) {
				Log.e("JsView", "", new RuntimeException("Failed to extract to " + saveFile.getAbsolutePath() + ". It's not a directory."));
			}
			saveFile.mkdirs();
			for (String name : names) {
				extractAssets(context, srcPath + "/" + name, new File(saveFile, name), overwrite);
			}
		} catch (Exception e) {
			Log.e("JsView", "", e);
		}
	}
	
	/** 
	@info extract source stream to target file.
	@param in -- source stream
	@param saveFile -- target file
	@param overwrite -- allow to overwrite or not;
	 */
	private static void extractStream(Context context, InputStream in, File saveFile, boolean overwrite) {
		// With overwrite false an existing file is left as it is, even if its content differs.
		if (!overwrite) {
			if (saveFile.exists()) {
				return;
			}
		}
		
		try {
			Log.d("JsView", "JsViewUtils.extractFromInputStream() target=" + saveFile.getAbsolutePath());
			// Parent folders are created so a single file can be extracted into a new path.
			saveFile.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(saveFile);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			// Forces the written bytes to the device before closing.
			out.getFD().sync();
			out.close();
		} catch (Exception e) {
			Log.e("JsView", "", e);
		}
	}
	
}
