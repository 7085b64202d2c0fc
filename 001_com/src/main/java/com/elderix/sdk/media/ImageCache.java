/*
 * Keeps decoded bitmaps in a memory-bounded LRU cache keyed by each request's URL and decodes
 * misses from the request's file path on one background thread. requestBitmap answers a cache hit
 * at once on the caller's thread; otherwise it calls onLoadStarted, queues the request and submits
 * a LoadTask. Each LoadTask drains the shared queue, so later tasks may find it empty. A missing
 * file is reported once per asset id through a static set shared by all instances, until
 * clearLoadingIds empties it.
 */
package com.elderix.sdk.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageCache {

    public interface ImageRequest {
        public String getFilePath();
        public String getUrl();
        public void onLoadStarted();
        public void onBitmapLoaded(Bitmap bitmap);
        public void onMissingFile(int assetId, String filename);
    }

    /**
     * Asset ids already passed to onMissingFile; it is static, so it spans every ImageCache.
     */
    private static Set<Integer> loadingIds = new HashSet<Integer>();

    private ConcurrentLinkedQueue<ImageRequest> requestQueue = new ConcurrentLinkedQueue<ImageRequest>();
    private LruCache<String, Bitmap> bitmapCache = null;
    private ExecutorService loadExecutor = null;

    /**
     * Integer.MIN_VALUE asks for one eighth of the VM's max memory, capped at Integer.MAX_VALUE;
     * 256 MiB of max memory gives a 32 MiB limit. Entries are weighed as row bytes times height,
     * so a bitmap with 4000 row bytes and 500 rows counts 2,000,000.
     */
    public ImageCache(int size) {
        long cacheSize = 0;
        if(size == Integer.MIN_VALUE) {
            long maxMemory = Runtime.getRuntime().maxMemory() / 8;
            if(maxMemory > Integer.MAX_VALUE) {
                cacheSize = Integer.MAX_VALUE;
            }
            else {
                cacheSize = (int)maxMemory;
            }
        }
        else {
            cacheSize = size;
        }

        bitmapCache = new LruCache<String, Bitmap>((int)cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };

        this.loadExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Uses the constructor's sizing rule; every cached bitmap is evicted and a new empty cache
     * replaces the old one.
     */
    synchronized public void resize(int size) {
        long cacheSize = 0;

        if(size == Integer.MIN_VALUE) {
            long maxMemory = Runtime.getRuntime().maxMemory() / 8;
            if(maxMemory > Integer.MAX_VALUE) {
                cacheSize = Integer.MAX_VALUE;
            }
            else {
                cacheSize = (int)maxMemory;
            }
        }
        else {
            cacheSize = size;
        }

        bitmapCache.trimToSize(0);
        bitmapCache.evictAll();

        bitmapCache = new LruCache<String, Bitmap>((int)cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    public static void clearLoadingIds() {
        loadingIds.clear();
    }

    public int size() {
        return bitmapCache.size();
    }

    public long maxSize() {
        return bitmapCache.maxSize();
    }

    private Bitmap getCachedBitmap(String path) {
        Bitmap bitmap = bitmapCache.get(path);
        // A recycled bitmap counts as a miss, so callers never get one.
        if(bitmap == null || bitmap.isRecycled()) return null;
        return bitmap;
    }

    public void requestBitmap(ImageRequest request) {
        // The lookup, queueing and task submit happen under the same lock resize holds.
        synchronized(this) {
            Bitmap bitmap = getCachedBitmap(request.getUrl());

            if(bitmap != null) {
                request.onBitmapLoaded(bitmap);
                return;
            }

            request.onLoadStarted();
            this.requestQueue.add(request);

            this.loadExecutor.execute(new LoadTask());
        }
    }

    class LoadTask  implements  Runnable {

        @Override
        public void run() {
            // a failing request is skipped and the rest of the queue is still drained
            while(true) {
                try {
                    while(true) {
                        ImageRequest request = requestQueue.poll();
                        if(request == null) return;

                        String cacheKey = request.getUrl();
                        // Checked again because an earlier request in the queue may have loaded
                        // the same URL.
                        Bitmap bitmap = getCachedBitmap(cacheKey);
                        if(bitmap == null) {
                            bitmap = BitmapFactory.decodeFile(request.getFilePath());
                            if(bitmap != null) {
                                bitmapCache.put(cacheKey, bitmap);
                            }
                        }

                        if(bitmap != null) {
                            request.onBitmapLoaded(bitmap);
                        }
                        else {
                            File missingFile = new File(request.getFilePath());
                            // Only an absent path or a non-regular file is reported; a file that
                            // exists but does not decode gets no callback.
                            if(!missingFile.exists() || !missingFile.isFile()) {
                                // The asset id is the URL text before the first underscore, parsed
                                // as an integer; a parse failure lands in the outer catch and the
                                // loop goes on to the next request.
                                String[] tokens = cacheKey.split("_");

                                int assetId = Integer.parseInt(tokens[0]);
                                if(!loadingIds.contains(assetId)) {
                                    loadingIds.add(assetId);
                                    request.onMissingFile(assetId, missingFile.getName());
                                }
                            }
                        }
                    }
                }
                catch(Exception e) {
                }
                catch(OutOfMemoryError e) {
                }
            }
        }
    }
}
