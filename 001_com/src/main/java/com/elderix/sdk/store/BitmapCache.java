/*
 * Lazily created singleton that decodes image files from the device asset directory into
 * Drawables. Decoded bitmaps are kept in an LRU memory cache keyed by their path relative to that
 * directory. getDrawable serves a cached bitmap while it is not recycled; otherwise it evicts the
 * entry, decodes the file and caches the result. Nine-patch images are wrapped as
 * NinePatchDrawable and all others as BitmapDrawable.
 */
package com.elderix.sdk.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.elderix.sdk.util.DeviceInfo2;

public class BitmapCache {
	/**
	 * Records whether the bitmap carries a nine-patch chunk, so a cache hit can rebuild the right
	 * Drawable type without checking again.
	 */
	class CachedBitmap {
		public boolean isNinePatch;
		public Bitmap bitmap;
		public CachedBitmap(boolean isNinePatch, Bitmap bitmap) {
			this.isNinePatch = isNinePatch;
			this.bitmap = bitmap;
		}
	}
	
	private String cacheDir = null;
	private LruCache<String, CachedBitmap> memoryCache = null;
	
	private static BitmapCache instance = null;
	/**
	 * The Context only matters on the first call; later calls return the same instance whatever
	 * Context they pass.
	 */
	public static BitmapCache getInstance(Context context) {
		if(instance == null) {
			instance = new BitmapCache(context);
		}
		return instance;
	}
	
	private BitmapCache(Context context) {
		this.cacheDir = DeviceInfo2.getInstance(context).getAssetDir();
        final int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // The budget is one eighth of the VM's maximum heap, in bytes; for example, a 64 MB heap
        // gives 8 MB. sizeOf must report bytes to match this.
        final int cacheSize = maxMemory / 8;
        this.memoryCache = new LruCache<String, BitmapCache.CachedBitmap>(cacheSize) {
			@Override
	        protected int sizeOf(String key, CachedBitmap value) {
				// Returns the bitmap's byte size plus 4; for example, 100 rows of 400 bytes count
				// as 40004.
				return (value.bitmap.getRowBytes() * value.bitmap.getHeight()) + 4;
	        }
        };
	}
	
	public void evict(String localPath) {
		// On API 10 and below the bitmap is recycled explicitly before removal, after which it can
		// no longer be drawn, including by any Drawable still holding it.
		if ( Build.VERSION.SDK_INT<=10 ) {
			if ( this.memoryCache.get(localPath) != null ) {
				CachedBitmap cachedBitmap = this.memoryCache.get(localPath);
				cachedBitmap.bitmap.recycle();
			}
		}

		this.memoryCache.remove(localPath);
	}
	
	public Drawable getDrawable(String localPath) {
		Drawable drawable = null;
		CachedBitmap cachedBitmap = null;
			
		// use the cached bitmap if still valid, else decode the local file
		if ( (cachedBitmap = this.memoryCache.get(
				localPath)) != null
				&& (cachedBitmap.bitmap.isRecycled() == false) ) {
			if ( cachedBitmap.isNinePatch ) {
				drawable = new NinePatchDrawable(cachedBitmap.bitmap, cachedBitmap.bitmap.getNinePatchChunk(), new Rect(), null);
			}
			else {
				drawable = new BitmapDrawable(cachedBitmap.bitmap);
			}
		}
		else {
			// Clears a missing or recycled entry before a replacement is decoded.
			this.evict(localPath);

			Bitmap bitmap = null;
			try {
				// localPath is appended to cacheDir as it stands, so it must carry any separator
				// the directory lacks.
				bitmap = BitmapFactory.decodeFile(this.cacheDir + localPath);
				// If decodeFile returns null, for a missing or unreadable file, this call throws.
				// The exception is swallowed below and null is returned with nothing cached.
				boolean isNinePatch = NinePatch.isNinePatchChunk(bitmap.getNinePatchChunk());
				if ( isNinePatch ) {
					drawable = new NinePatchDrawable(bitmap, bitmap.getNinePatchChunk(), new Rect(), null);
				}
				else {
					drawable = new BitmapDrawable(bitmap);
				}

				this.memoryCache.put(localPath, new CachedBitmap(isNinePatch, bitmap));
			}
			catch (OutOfMemoryError e) {}
			catch (Exception e) {}
		}
					
		return drawable;
	}

}
