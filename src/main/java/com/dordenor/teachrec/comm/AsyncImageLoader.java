/*
 * Loads a local image file scaled to a fixed width on a background thread and caches each result
 * by path behind a soft reference, so the collector may reclaim bitmaps under memory pressure.
 * loadDrawable returns a still-reachable cached bitmap at once; otherwise it returns null, starts
 * a thread that decodes through loadFromFile and stores any result, then posts
 * ImageCallback.imageLoaded to the main looper.
 */
package com.dordenor.teachrec.comm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AsyncImageLoader {
	// Written by each loader thread while the main thread reads it.
	private Map<String, SoftReference<Bitmap>> imageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
	/**
	 * Target width in pixels; the height follows the source aspect ratio.
	 */
	private int mDstWidth;

	public AsyncImageLoader(int dstWidth) {
		this.mDstWidth = dstWidth;
	}

	public Bitmap loadDrawable(final String path,
			final ImageCallback imageCallback) {
		if (imageCache.containsKey(path)) {
			SoftReference<Bitmap> softReference = imageCache.get(path);
			// The reference may already be cleared, in which case the image is decoded again.
			Bitmap bitmap = softReference.get();
			if (bitmap != null) {
				return bitmap;
			}
		}
		new Thread() {
			@Override
			public void run() {
				final Bitmap bitmap = loadFromFile(path);
				if (bitmap != null) {
					imageCache.put(path, new SoftReference<Bitmap>(bitmap));
				}
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Runs on the main thread; bitmap is null when decoding failed.
						imageCallback.imageLoaded(bitmap, path);
					}
				});
			}
		}.start();
		return null;
	}

	protected Bitmap loadFromFile(String path) {
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, option);

		int originalWidth = option.outWidth;
		int originalHeight = option.outHeight;

		option.inJustDecodeBounds = false;

		// Integer quotient, e.g. a 1600-wide source with width 400 gives 4 (quarter-size decode);
		// a narrower source gives 0, which BitmapFactory treats as 1.
		option.inSampleSize = originalWidth / this.mDstWidth;
		Bitmap srcBitmap = BitmapFactory.decodeFile(path, option);
		// Undecodable or missing file
		if (srcBitmap == null) {
			return null;
		}
		Bitmap dstBitmap = Bitmap.createScaledBitmap(srcBitmap, this.mDstWidth,
				this.mDstWidth * originalHeight / originalWidth, true);
		// Already at the target size, createScaledBitmap returns the source itself.
		if (dstBitmap != srcBitmap) {
			srcBitmap.recycle();
		}

		return dstBitmap;
	}

	public interface ImageCallback {
		public void imageLoaded(Bitmap bitmap, String path);
	}
}
