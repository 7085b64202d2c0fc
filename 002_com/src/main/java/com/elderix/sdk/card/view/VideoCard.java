/*
 * Builds a full-screen video card. attachTo gives the inherited video the ad size and creates the
 * skip, mute and optional close buttons, and addCountdown and createShareButton add more parts.
 * finishLayout must come after attachTo, since it sets the mute icon and the video click handler.
 * It wires the tick listener, the reporters and the hidden end views. On a playback start,
 * pendingShow is cleared and reset shows the countdown. On a stop, pendingShow records whether the
 * play completed and play hides the countdown. The close and share buttons are shown, hidden or
 * taken out of their layout by showViews, hideViews and removeViews.
 */
package com.elderix.sdk.card.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elderix.sdk.event.EventType;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.model.actions.TriggerResponse;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.VideoAsset;
import com.elderix.sdk.overlay.text.CountdownTextView;
import com.elderix.sdk.store.ScreenInfo.AdSizeKey;
import com.elderix.sdk.ui.CountdownTicker;
import com.elderix.sdk.ui.ProgressTicker;
import com.elderix.sdk.util.ImageLoader;

/**
 * Full-screen video card (multi-offer, splash and flip boards). The video plays while the card is shown.
 * <p>
 * reset() runs when the video starts showing frames, play() when it stops; pendingShow then tells
 * whether it played to its end.
 */
public abstract class VideoCard extends VideoAdView {
   /**
    * Answers from an instance id whether the card counts as visible; the default below asks
    * storage.
    */
   protected interface VisibilityChecker {
      boolean isVisible(String instanceId);
   }

   /**
    * The same Ad passed to super, used here for the share link, the countdown duration and the
    * reporters.
    */
   protected Ad adProfile = null;
   /**
    * Set to the video in attachTo, which finishLayout needs because it attaches the click listener
    * here.
    */
   protected View contentView = null;
   protected ImageButton skipButton = null;
   protected ImageButton muteButton = null;
   protected CountdownTextView countdownView = null;
   protected ImageButton closeButton = null;
   /**
    * Stays null unless a subclass stores a share button here; the visibility helpers skip null.
    */
   protected View shareButton = null;
   /**
    * Cleared when a play starts and true only after a play that reached its end.
    */
   protected boolean pendingShow = false;
   /**
    * An optional extra ticker; finishLayout adds it only if it is non-null at that moment, so
    * setting it later has no effect.
    */
   protected TickListener tickListener = null;

   // A card counts as visible while the player plays its video.
   protected VisibilityChecker visibilityChecker = new VisibilityChecker() {
      @Override
      public boolean isVisible(String instanceId) {
         // Without storage every card counts as hidden.
         return storage != null && storage.isPlaying(instanceId);
      }
   };

   public VideoCard(Activity activity, AdType adType, Ad adProfile, OverlayFactory.OverlayListener listener) {
      // loop false: unlike feed cards, the video does not start again at its end.
      super(activity, adType, adProfile, listener, false);
      this.adProfile = adProfile;
   }

   protected boolean isTouchable() {
      // The default video takes no taps; subclasses override this and hasCloseButton.
      return false;
   }

   protected boolean hasCloseButton() {
      return false;
   }

   protected RelativeLayout.LayoutParams createDefaultLayoutParams() {
      // Sized to the ad's width and height and centred across the parent.
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getAdWidth(), getAdHeight());
      params.addRule(RelativeLayout.CENTER_HORIZONTAL);
      return params;
   }

   // Multi-offer pages keep a margin on both sides; splash and flip boards fill the width.
   protected int getSideMargin() {
      // Example: a MULTIOFFER card with MO_BD_SIDE_MG of 16 moves skip and close 16 px in from the
      // right and the mute button 16 px further in from the left.
      return this.adType == AdType.MULTIOFFER ? this.sizeProvider.getSize(AdSizeKey.MO_BD_SIDE_MG) : 0;
   }

   @Override
   public void attachTo(RelativeLayout parent) {
      super.attachTo(parent);

      // The ad-size params replace any the video had before.
      this.video.setLayoutParams(createDefaultLayoutParams());
      this.contentView = this.video;

      // Skip ends the ad through the activity's back handling; flip boards have none.
      if (this.adType != AdType.VIEW) {
         RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
               this.sizeProvider.getSize(AdSizeKey.G_SKIP_WIDTH), this.sizeProvider.getSize(AdSizeKey.G_SKIP_HEIGHT));
         params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
         params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
         params.rightMargin = getSideMargin();
         this.skipButton = createButton(params, "btn_skip_nm.png", "btn_skip_at.png", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // With no activity the tap does nothing.
               if (activity != null) {
                  activity.onBackPressed();
               }
            }
         });
      }

      // The mute button is square, and the countdown's right-margin size is reused for both its
      // left and top offsets.
      int hornSize = this.sizeProvider.getSize(AdSizeKey.CARD_VIDEO_HORN_SIZE);
      RelativeLayout.LayoutParams muteParams = new RelativeLayout.LayoutParams(hornSize, hornSize);
      muteParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      muteParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      muteParams.leftMargin = getSideMargin() + this.sizeProvider.getSize(AdSizeKey.SP_V_COUNTDOWN_R_MG);
      muteParams.topMargin = this.sizeProvider.getSize(AdSizeKey.SP_V_COUNTDOWN_R_MG);
      // It starts with the sound-on image for both states; finishLayout's showMuteState sets the
      // image that matches the flag.
      this.muteButton = createButton(muteParams, "stream_audio_on.png", "stream_audio_on.png", new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Mute is flipped first, then the icon is redrawn and the surface refreshes with the
            // new flag.
            toggleMute();
            showMuteState();
            video.refreshMuteState();
         }
      });

      if (hasCloseButton()) {
         // Close takes the same top-right corner and side margin as skip.
         int closeSize = this.sizeProvider.getSize(AdSizeKey.MO_CLZ_BTN_SZ);
         RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(closeSize, closeSize);
         closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
         closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
         closeParams.rightMargin = getSideMargin();
         this.closeButton = createButton(closeParams, "btn_close_nm.png", "btn_close_at.png", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Without a listener the close tap does nothing.
               if (listener != null) {
                  listener.onDismiss();
               }
            }
         });
      }
   }

   /**
    * Offers the campaign's click link to other apps through the system share sheet.
    */
   protected View createShareButton() {
      int size = this.sizeProvider.getSize(AdSizeKey.MO_CLZ_BTN_SZ);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
      params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      // Same size as the close button, placed one button width to its left.
      params.rightMargin = getSideMargin() + size;
      return createButton(params, "btn_share_nm.png", "btn_share_at.png", new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // The trigger is looked up at tap time. A missing activity, trigger or target makes
            // the tap do nothing.
            TriggerResponse click = adProfile.getTrigger("*", EventType.CLICK);
            if (activity == null || click == null || click.getTarget() == null) {
               return;
            }
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, click.getTarget());
            // With a null title the system chooser shows its own heading.
            activity.startActivity(Intent.createChooser(send, null));
         }
      });
   }

   private ImageButton createButton(RelativeLayout.LayoutParams params, String normal, String pressed,
                                    View.OnClickListener onClick) {
      // Every button gets FIT_XY scaling, the normal drawable as its background and a touch
      // listener built from the pressed and normal drawables.
      ImageButton button = new ImageButton(this.activity);
      button.setScaleType(ImageView.ScaleType.FIT_XY);
      button.setLayoutParams(params);
      button.setBackgroundDrawable(this.deviceInfo.getDrawable(normal));
      button.setOnTouchListener(ImageLoader.createTouchListener(this.deviceInfo.getDrawable(pressed),
            this.deviceInfo.getDrawable(normal)));
      button.setOnClickListener(onClick);
      return button;
   }

   private void showMuteState() {
      // The touch listener is rebuilt with the current icon as both drawables, so a press shows
      // the same image as the current state.
      String icon = this.muted ? "stream_audio_off.png" : "stream_audio_on.png";
      this.muteButton.setBackgroundDrawable(this.deviceInfo.getDrawable(icon));
      this.muteButton.setOnTouchListener(ImageLoader.createTouchListener(this.deviceInfo.getDrawable(icon),
            this.deviceInfo.getDrawable(icon)));
   }

   protected void addCountdown(RelativeLayout parent) {
      // Only one countdown per card: a second call returns early, so the countdown never sits in
      // tickers twice.
      if (this.countdownView != null) {
         return;
      }
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            this.sizeProvider.getSize(AdSizeKey.SP_V_COUNTDOWN_TX_W), this.sizeProvider.getSize(AdSizeKey.SP_V_COUNTDOWN_TX_SZ));
      params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      params.topMargin = this.sizeProvider.getSize(AdSizeKey.SP_V_COUNTDOWN_T_MG);
      // Example: an SP_V_COUNTDOWN_R_MG of 12 on a multi-offer card with a side margin of 16 gives
      // a 28 px right margin.
      params.rightMargin = this.sizeProvider.getSize(AdSizeKey.SP_V_COUNTDOWN_R_MG) + getSideMargin();
      // This requires the VIDEO slot to hold a VideoAsset, or the cast fails.
      this.countdownView = new CountdownTextView(this.activity,
            ((VideoAsset) this.adProfile.getAsset(AssetSlot.VIDEO)).getDuration(),
            this.sizeProvider.getSize(AdSizeKey.SP_V_COUNTDOWN_TX_SZ));
      this.countdownView.setLayoutParams(params);
      parent.addView(this.countdownView);
      this.tickers.add(this.countdownView);
   }

   /**
    * Ends the layout: a touchable card takes clicks on its video, the tickers get the card's tick
    * listener and the VAST and progress reporters, and the end views wait hidden.
    */
   protected void finishLayout() {
      if (isTouchable()) {
         // Taps on the video of a touchable card go to the inherited click listener.
         this.contentView.setOnClickListener(this.clickListener);
      }
      if (this.tickListener != null) {
         // The card's own listener is added before the reporters, so it comes first whenever
         // tickers is walked in order.
         this.tickers.add(this.tickListener);
      }
      this.tickers.add(CountdownTicker.create(this.adProfile, this.listener));
      this.tickers.add(ProgressTicker.create(this.adProfile, this.listener));
      // The mute button now shows the image that matches the flag.
      showMuteState();
      hideViews();
   }

   protected void reset() {
      // Called on a playback start: the countdown shows while the video runs.
      setVisibility(this.countdownView, View.VISIBLE);
   }

   protected void play() {
      // Called on every stop, complete or not: the countdown goes away.
      setVisibility(this.countdownView, View.GONE);
   }

   protected void showViews() {
      setVisibility(this.closeButton, View.VISIBLE);
      setVisibility(this.shareButton, View.VISIBLE);
   }

   protected void hideViews() {
      setVisibility(this.closeButton, View.GONE);
      setVisibility(this.shareButton, View.GONE);
   }

   protected void removeViews() {
      for (View view : new View[] {this.closeButton, this.shareButton}) {
         // Only buttons still inside a RelativeLayout are removed; null or detached ones are
         // skipped, so a second call changes nothing.
         if (view != null && view.getParent() instanceof RelativeLayout) {
            ((RelativeLayout) view.getParent()).removeView(view);
         }
      }
   }

   // The card part (end card, close and share) has done its turn.
   protected void hideCard() {
      hideViews();
   }

   private static void setVisibility(View view, int visibility) {
      if (view != null) {
         view.setVisibility(visibility);
      }
   }

   @Override
   public void onPlaybackStarted() {
      // Cleared before reset, so a new play never carries over the last play's completion.
      this.pendingShow = false;
      reset();
   }

   @Override
   public void onPlaybackStopped(boolean completed) {
      // A stop before the end sets this to false, so only a finished play leaves it true.
      this.pendingShow = completed;
      play();
   }
}
