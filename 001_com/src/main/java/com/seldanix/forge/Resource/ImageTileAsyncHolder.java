/*
 * Decodes an image as a stack of horizontal bands sized for a destination. The constructor turns
 * tileInfo into TileRegion entries. decodeTile decodes the first band into a reusable bitmap and
 * publishes both through TileHolderState under its lock. setState then moves them into this
 * holder, and decodeRegion hands out that first band once before decoding the other bands on
 * demand with the same options. The reusable bitmap's bytes are charged to callback when it is
 * made and released by recycleOptions, on cancel or on resume.
 */
package com.seldanix.forge.Resource;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

public class ImageTileAsyncHolder extends AsyncResource
{
	/**
	 * Its budget count is kept equal to this holder's.
	 */
	private ImageAsyncHolder regionDecoder = null;
	/**
	 * Carries the reusable band bitmap, owned here from setState until recycleOptions releases it.
	 */
	private ImageAsyncHolder.BitmapBox decodeOptions = null;
	/**
	 * First band decoded by decodeTile, returned once by the next decodeRegion call.
	 */
	private Bitmap pendingBitmap = null;
	private ArrayList<TileRegion> regions = new ArrayList<>();
	private Bitmap.Config config;


	public ImageTileAsyncHolder(AsyncResourceManager manager, int id, int budgetCount
		, ImageAsyncHolder regionDecoder, int[] tileInfo, int configId, AsyncResourceManager.WaterLineController tileWaterLine)
	{
		super(manager, id, budgetCount, tileWaterLine);
		this.regionDecoder = regionDecoder;
		state = createState();
		if (this.regionDecoder != null) {
			this.regionDecoder.setBudgetCount(budgetCount);
		}
		config = AsyncResource.toBitmapConfig(configId);

		// Layout: [1..4] are source width, source height, destination width and destination
		// height. From index 5 come triples of region index, source start and source extent in
		// height units. At least one triple is needed, since decodeTile reads regions.get(0).
		int imgWidth = tileInfo[1];
		int imgHeight = tileInfo[2];
		int dstWidth = tileInfo[3];
		int dstHeight = tileInfo[4];

		int scaledWidth, scaledHeight;

		// Crops the source to the destination's aspect ratio: a 4000x2000 source for 1000x1000
		// keeps full height and a 2000-wide crop.
		if ((double) imgWidth / imgHeight > (double) dstWidth / dstHeight) {
			scaledWidth = imgHeight * dstWidth / dstHeight;
			scaledHeight = imgHeight;
		} else {
			scaledWidth = imgWidth;
			scaledHeight = imgWidth * dstHeight / dstWidth;
		}

		// decode at the largest power-of-two sample size that still covers the destination
		int sampleSize = 1;
		// Example: a 500-wide crop for 2000 gives scale 4; sampleSize stops at 2 (4 is not < 4)
		// and the destination shrinks to 1000x1000.
		if (scaledWidth < dstWidth) {
			double scale = (double) dstWidth / scaledWidth;
			while (sampleSize * 2 < scale) {
				sampleSize *= 2;
			}

			dstWidth /= sampleSize;
			dstHeight /= sampleSize;
		} else if (scaledWidth == dstWidth) {
			dstWidth = scaledWidth;
			dstHeight = scaledHeight;
		}

		int i = 5;
		while (i < tileInfo.length) {
			// Ceiling both band edges makes adjacent heights sum to the destination height.
			// Example: source height 2000, destination 1000, band 0..1000 gives ratios 0 and 0.5
			// and height 500.
			double scale1 = tileInfo[i + 1] / (double) imgHeight;
			double scale2 = (tileInfo[i + 1] + tileInfo[i + 2]) / (double) imgHeight;
			int height = (int) (Math.ceil(scale2 * dstHeight) - Math.ceil(scale1 * dstHeight));
			regions.add(new TileRegion(tileInfo[i], sampleSize, dstWidth, height, scale1, scale2));
			i += 3;
		}
	}

	@Override
	protected RequestState createState()
	{
		return new TileHolderState();
	}

	@Override
	public void setBudgetCount(int count)
	{
		super.setBudgetCount(count);
		if (regionDecoder != null) {
			regionDecoder.setBudgetCount(count);
		}
	}

	public android.graphics.Bitmap decodeRegion(int index)
	{
		if (pendingBitmap != null) {
			// Region 0 was decoded first, so the cached bitmap answers the first request; a
			// different index is only logged.
			if (index != regions.get(0).index) {
				Log.e("ImageTileAsyncHolder", "FATAL: should take largest region first");
			}
			Bitmap ret = pendingBitmap;
			pendingBitmap = null;
			return ret;
		}

		// Other bands decode into the shared options bitmap; an unknown index yields null.
		for (TileRegion region : regions) {
			if (region.index == index) {
				// The shared bitmap was counted once, when decodeTile made it.
				Bitmap ret = regionDecoder.decodeTile(region.startRatio, region.endRatio,
					region.width, region.height, region.sampleSize, decodeOptions, config);
				return ret;
			}
		}

		Log.e("ImageTileAsyncHolder", "FATAL: not found index=" + index);
		return null;
	}

	@Override
	protected void resume()
	{
		super.resume();

		recycleOptions(decodeOptions);
	}

	@Override
	public int getDuration()
	{
		return 0;
	}

	@Override
	public boolean prepareSource()
	{
		return false;
	}

	public void decodeTile()
	{
		// Nothing is allocated if the request is already cancelled.
		onAttach();
		if (isCancelled()) {
			return;
		}

		ImageAsyncHolder.BitmapBox decodeOptions = new ImageAsyncHolder.BitmapBox();
		// From KitKat on, one bitmap sized to the widest and tallest band is made for every band
		// decode to reuse.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int maxWidth = 0, maxHeight = 0;
			for (TileRegion region : regions) {
				if (region.height > maxHeight)
					maxHeight = region.height;
				if (region.width > maxWidth)
					maxWidth = region.width;
			}
			decodeOptions.bitmap = android.graphics.Bitmap.createBitmap(maxWidth, maxHeight, config);
		}

		TileRegion largest = regions.get(0);
		Bitmap bitmap = regionDecoder.decodeTile(largest.startRatio, largest.endRatio,
			largest.width, largest.height, largest.sampleSize, decodeOptions, config);
		if (decodeOptions.bitmap != null) {
			callback.acquire(decodeOptions.bitmap.getByteCount(), 1);
		}

		// Status 1 with a bitmap asks for a swap, and status 2 marks a failed decode. A request
		// cancelled meanwhile releases the shared bitmap instead.
		synchronized (state) {
			TileHolderState tileHolderState = (TileHolderState) state;
			if (tileHolderState.cancelled == false) {
				tileHolderState.options = decodeOptions;
				tileHolderState.bitmap = bitmap;
				if (bitmap != null) {
					tileHolderState.status = 1;
					manager.requestSwap();
				} else {
					tileHolderState.status = 2;
				}
			} else {
				recycleOptions(decodeOptions);
			}
		}  //synchronized
	}

	@Override
	protected void setState(RequestState requestState)
	{
		// Clears the state's references so the results are handed over only once.
		TileHolderState tileState = (TileHolderState) requestState;

		decodeOptions = tileState.options;
		tileState.options = null;

		pendingBitmap = tileState.bitmap;
		tileState.bitmap = null;
	}

	private void recycleOptions(ImageAsyncHolder.BitmapBox decodeOptions)
	{
		// Nulling the bitmap makes a repeated call release nothing.
		if (decodeOptions != null && decodeOptions.bitmap != null) {
			callback.release(decodeOptions.bitmap.getByteCount(), 1);
			decodeOptions.bitmap.recycle();
			decodeOptions.bitmap = null;
		}
	}

	class TileHolderState extends RequestState
	{
		Bitmap bitmap = null;                       //decoded result
		ImageAsyncHolder.BitmapBox options = null;  //decoded result

		TileHolderState()
		{
			super();
		}
	}

	class TileRegion
	{
		int index = 0;
		int sampleSize = 1;
		int width = 0;
		int height = 0;
		double startRatio = 0;
		double endRatio = 0;

		TileRegion(int index, int sampleSize, int width, int height, double startRatio, double endRatio)
		{
			this.index = index;
			this.sampleSize = sampleSize;
			this.width = width;
			this.height = height;
			this.startRatio = startRatio;
			this.endRatio = endRatio;
		}
	}
}
