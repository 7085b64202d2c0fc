/*
 * Base class for ad card views that holds the activity, ad config, overlay listener and shared
 * screen, cache and video helpers, and tracks the lifecycle with flags. A subclass builds its
 * views in attachTo and must call super there, because start and stop only change state once the
 * view is marked laid out. start/stop and show/hide each flip one flag and forward the change to
 * the overlay listener, returning false when called twice in a row. resume, pause, rewind and
 * close combine those pairs. requestSlot asks the ad source for a result and may add a dismiss
 * timer to the subclass-owned ticker list.
 */
package com.elderix.sdk.card.view;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elderix.sdk.ad.AdManager2;
import com.elderix.sdk.ad.VideoPlayer;
import com.elderix.sdk.ad.card.CardDisplay;
import com.elderix.sdk.ad.view.AudioToggleButton;
import com.elderix.sdk.config.action.AdResult;
import com.elderix.sdk.config.action.AdSource;
import com.elderix.sdk.overlay.text.AutoSlideTextView;
import com.elderix.sdk.store.BitmapCache;
import com.elderix.sdk.store.ScreenInfo;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.ImageAsset;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.ui.card.helper.DismissTimer;
import com.elderix.sdk.util.DeviceInfo2;
import com.elderix.sdk.util.ImageLoader;

import java.util.List;

public abstract class AdView {
   /**
    * Receives elapsed playback time; AdView only stores it through setProgressListener and does
    * not call it.
    */
   static public interface ProgressListener {
      public void onTick(int msElapsed);
   }

   protected Activity activity = null;
   protected AdType adType = AdType.UNKNOWN;
   protected Ad adConfig = null;
   protected OverlayFactory.OverlayListener listener = null;
   protected View.OnClickListener clickListener = null;
   protected View.OnTouchListener touchListener = null;
   protected ScreenInfo sizeProvider = null;
   protected BitmapCache deviceInfo = null;
   protected Handler handler = null;
   protected boolean started = false;
   protected VideoPlayer storage = null;
   protected String instanceId = null;
   protected int layoutMode = 1;
   /**
    * Set by attachTo, onWindowChanged and attachWithOptions, and never cleared, so start and stop
    * act only after the first layout.
    */
   private boolean laidOut = false;
   private boolean shown = false;
   /**
    * Kept apart from shown so the last-shown time is saved at most once per instance, however
    * often the card is hidden and shown again.
    */
   private boolean trackedShown = false;
   protected String trackingKey = null;
   protected String clickUrl = null;
   protected AdSource adSource = null;
   protected AutoSlideTextView marqueeView = null;
   protected AdResult adResult = null;
   /**
    * -1 means the ad source gave no dismiss delay; requestSlot copies the result's delay here.
    */
   protected long timeoutMillis = -1;
   protected int highlightColor = -1;
   /**
    * Left null here, so a subclass must create the list before requestSlot runs, or adding a
    * dismiss timer fails.
    */
   protected List<TickListener> tickers = null;
   protected List<CardDisplay> images = null;
   protected final int hiddenIndex = -2;
   protected final int unsetIndex = -1;
   protected ProgressListener progressListener = null;
   protected boolean animated = true;

   public AdView(final Activity activity, AdType type, Ad config,
                 OverlayFactory.OverlayListener listener) {
      this.activity = activity;
      this.adType = type;
      this.adConfig = config;
      this.listener = listener;
      // Reads AdView.this.listener when the click happens, so after release nulls the listener,
      // clicks on views that still hold this callback do nothing.
      this.clickListener = new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (AdView.this.listener != null) {
               AdView.this.listener.onClick();
            }
         }
      };
      this.sizeProvider = ScreenInfo.getInstance(activity);
      this.deviceInfo = BitmapCache.getInstance(activity);
      // Bound to the activity's main looper, so runnables posted by subclasses run on the UI
      // thread and may touch views.
      this.handler = new Handler(this.activity.getMainLooper());
      this.storage = AdManager2.getInstance(activity).getVideoPlayer();
      // Joins the type, the ad id and the creation time, e.g. VIEW, id 7 and time 1000 give
      // "VIEW_7_1000"; two cards of one ad differ only if created in different milliseconds.
      this.instanceId = String.format("%s_%d_%d", type, config.getId(), System.currentTimeMillis());
   }

   public void onVisibilityChanged(boolean visible) {

   }

   public void setStorage(VideoPlayer storage) {
      this.storage = storage;
   }

   public void setLayoutMode(int layoutMode) {
      this.layoutMode = layoutMode;
   }

   /**
    * MULTIOFFER reads the MO sizes, VIEW reads the FLIP sizes, and every other type, UNKNOWN
    * included, falls back to the SO sizes; getAdHeight uses the same mapping.
    */
   protected int getAdWidth() {
      switch (this.adType) {
         case MULTIOFFER:
            return this.sizeProvider.getSize(ScreenInfo.AdSizeKey.MO_BD_W);
         case VIEW:
            return this.sizeProvider.getSize(ScreenInfo.AdSizeKey.FLIP_BD_W);
         default:
            return this.sizeProvider.getSize(ScreenInfo.AdSizeKey.SO_BD_W);
      }
   }

   protected int getAdHeight() {
      switch (this.adType) {
         case MULTIOFFER:
            return this.sizeProvider.getSize(ScreenInfo.AdSizeKey.MO_BD_H);
         case VIEW:
            return this.sizeProvider.getSize(ScreenInfo.AdSizeKey.FLIP_BD_H);
         default:
            return this.sizeProvider.getSize(ScreenInfo.AdSizeKey.SO_BD_H);
      }
   }

   /**
    * The asset stored under key must be an ImageAsset or the cast throws. The cache key is
    * prefixed with the profile id, so id 7 and "a.jpg" give "7_a.jpg"; the file is read from the
    * creative dir.
    */
   protected void loadImage(AssetSlot key, ImageView view) {
      String fileName = ((ImageAsset)this.adConfig.getAsset(key)).getFileName();
      String cacheKey = this.adConfig.getId() + "_" + fileName;
      String url = DeviceInfo2.getInstance(this.activity).getCreativeDir() + fileName;
      ImageLoader.load(this.activity, this.handler, url, view, cacheKey, false);
   }

   public int getWidth() {
      return getAdWidth();
   }

   public int getHeight() {
      return getAdHeight();
   }

   /**
    * attachTo, onWindowChanged and attachWithOptions all mark the view as laid out. Overrides must
    * call super, or start/stop never change state.
    * attachWithOptions sizes the view for the width (onStateChanged) and lays it out through
    * attachTo unless a card overrides it.
    */
   public void attachTo(RelativeLayout layout) {
      this.laidOut = true;
   }

   public void onWindowChanged(int type) {
      this.laidOut = true;
   }

   public void onStateChanged(int width, boolean hasBackground) {

   }

   public View getView() {
      return null;
   }

   public void attachWithOptions(RelativeLayout layout, int width, boolean hasBackground) {
      onStateChanged(width, hasBackground);
      attachTo(layout);
   }

   public boolean isReady() {
      return true;
   }

   /**
    * Before layout this returns true without setting started or calling the listener. After layout
    * it returns false if already started, so onStart fires only once per start/stop cycle.
    */
   public boolean start() {
      if (!this.laidOut) {
         return true;
      } else if (this.started) {
         return false;
      } else {
         this.started = true;
         if (this.listener != null) {
            this.listener.onStart();
         }

         return true;
      }
   }

   /**
    * Mirrors start: true and no state change before layout, false if not running, otherwise clears
    * started and calls onStop once.
    */
   public boolean stop() {
      if (!this.laidOut) {
         return true;
      } else if (!this.started) {
         return false;
      } else {
         this.started = false;
         if (this.listener != null) {
            this.listener.onStop();
         }

         return true;
      }
   }

   /**
    * After this the handler is null, which is how subclass timer loops that check the handler stop
    * posting. Calling show or start afterwards still reaches code that uses the activity.
    */
   public void release() {
      this.activity = null;
      this.listener = null;
      this.storage = null;
      this.handler = null;
      this.clickListener = null;
      this.touchListener = null;
   }

   /**
    * A stream row drives its card through these. resume starts and shows the card (a video card
    * plays while shown), pause hides and stops it, rewind and close do the same, destroy releases
    * it. Volume 0 mutes the video player; the overlay is the card background; cards without a
    * playback state ignore it.
    */
   public void resume() {
      this.start();
      this.show();
   }

   public void pause() {
      this.hide();
      this.stop();
   }

   public void rewind() {
      this.hide();
      this.stop();
   }

   public void close() {
      this.hide();
      this.stop();
   }

   public void destroy() {
      this.release();
   }

   /**
    * Any nonzero value, negatives included, unmutes. With no player, e.g. after release or
    * setStorage(null), the call does nothing.
    */
   public void setVolume(int volume) {
      if (this.storage != null) {
         this.storage.setMuted(volume == 0);
      }
   }

   public void setOverlay(Drawable drawable) {
      this.onBackground(drawable);
   }

   public void setPlaybackState(int state) {
   }

   public void onOrientationChanged(int orientation) {
   }

   public void onBackground(Drawable d) {
   }

   public void onSizeChange(int size) {
   }

   public void setTrackingKey(String key) {
      this.trackingKey = key;
   }

   public void setAdSource(AdSource source) {
      this.adSource = source;
   }

   /**
    * Returns false and skips the listener if already shown, so repeated resume calls notify onShow
    * only once.
    */
   public boolean show() {
      if (this.shown) {
         return false;
      } else {
         this.shown = true;
         // trackedShown is set only when a key is present, so a card first shown without a key is
         // still recorded the first time it is shown after setTrackingKey.
         if (!this.trackedShown && this.trackingKey != null) {
            this.trackedShown = true;
            AdManager2.getInstance(this.activity).saveLastShown(this.trackingKey, System.currentTimeMillis());
         }

         if (this.listener != null) {
            this.listener.onShow();
         }

         return true;
      }
   }

   public boolean hide() {
      if (!this.shown) {
         return false;
      } else {
         this.shown = false;
         if (this.listener != null) {
            this.listener.onHide();
         }

         return true;
      }
   }

   public void setHighlightColor(int color) {
      this.highlightColor = color;
   }

   protected AudioToggleButton createImageView(int width, int height, RelativeLayout.LayoutParams params,
                               CardDisplay.DisplayMode displayMode) {
      AudioToggleButton image = new AudioToggleButton(this.activity, width, height, displayMode);
      image.setScaleType(ImageView.ScaleType.FIT_START);
      image.setLayoutParams(params);
      return image;
   }

   protected AudioToggleButton createImageView(int width, int height, RelativeLayout.LayoutParams params) {
      AudioToggleButton image = new AudioToggleButton(this.activity, width, height);
      image.setScaleType(ImageView.ScaleType.FIT_START);
      image.setLayoutParams(params);
      return image;
   }

   /**
    * Does nothing without an ad source. Only a DISMISS result with a delay other than -1 schedules
    * a timer; e.g. a delay of 5000 adds a DismissTimer for 5000 ms bound to the current listener.
    * Any other action only stores adResult.
    */
   protected void requestSlot(Ad.SlotType slotType) {
      if (this.adSource != null) {
         this.adResult = this.adSource.getResult(slotType);
         if (this.adResult != null && this.adResult.action == Ad.ResultAction.DISMISS) {
            this.timeoutMillis = this.adResult.delayMillis;
            if (this.timeoutMillis != -1) {
               this.tickers.add(DismissTimer.create(this.timeoutMillis, this.listener));
            }
         }

      }
   }

   public void setClickUrl(String url) {
      this.clickUrl = url;
   }

   public void setTouchListener(View.OnTouchListener listener) {
      this.touchListener = listener;
   }

   public void onAttached() {
   }

   public void onDetached() {
   }

   public void onMessage(String msgId) {
   }

   public boolean isInteractive() {
      return false;
   }

   public void setProgressListener(ProgressListener listener) {
      this.progressListener = listener;
   }

   public void setAnimated(boolean flag) {
      this.animated = flag;
   }
}
