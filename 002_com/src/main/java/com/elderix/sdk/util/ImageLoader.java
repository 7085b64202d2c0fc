package com.elderix.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elderix.sdk.ad.AdManager2;
import com.elderix.sdk.media.ImageCache;

/**
 * View helpers of the card views of both parts: image loading through the SDK's bitmap cache,
 * adding views in order, and the pressed/normal background swap of buttons.
 */
public class ImageLoader {

   /**
    * Decodes the file at path off the UI thread, keyed by cacheKey ("<ad id>_<file name>", the
    * key the ad manager preloads under), and sets it on the view through handler. The last
    * argument is not used.
    */
   public static void load(Context context, final Handler handler, final String path, final ImageView view,
                           final String cacheKey, boolean unused) {
      ImageCache cache = AdManager2.getInstance(context).getBitmapCache();
      if (cache == null || handler == null || path == null) {
         return;
      }
      cache.requestBitmap(new ImageCache.ImageRequest() {
         @Override
         public String getFilePath() {
            return path;
         }

         @Override
         public String getUrl() {
            return cacheKey;
         }

         @Override
         public void onLoadStarted() {
         }

         @Override
         public void onBitmapLoaded(final Bitmap bitmap) {
            handler.post(new Runnable() {
               @Override
               public void run() {
                  view.setImageBitmap(bitmap);
               }
            });
         }

         @Override
         public void onMissingFile(int assetId, String filename) {
            // The view keeps no image; the ad manager's preload marks the creative as missing.
         }
      });
   }

   /**
    * Null entries and views that already have a parent are skipped, so a second call with the same
    * views adds nothing.
    */
   public static void addViews(ViewGroup parent, View[] views) {
      for (View view : views) {
         if (view != null && view.getParent() == null) {
            parent.addView(view);
         }
      }
   }

   /**
    * It returns false, so the view still gets its clicks.
    */
   public static View.OnTouchListener createTouchListener(final Drawable pressed, final Drawable normal) {
      return new View.OnTouchListener() {
         @SuppressWarnings("deprecation")
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
               case MotionEvent.ACTION_DOWN:
                  v.setBackgroundDrawable(pressed);
                  break;
               case MotionEvent.ACTION_UP:
               case MotionEvent.ACTION_CANCEL:
                  v.setBackgroundDrawable(normal);
                  break;
            }
            return false;
         }
      };
   }
}
