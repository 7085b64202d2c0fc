/*
 * Looks up a view factory for a creative type in a static EnumMap filled once at class load.
 * forKind returns null for a null or unmapped type, so callers must check before creating.
 * Otherwise it returns a wrapper that runs the mapped factory and then sets the new view's ad
 * source and press highlight. Several types share one view class, such as both SPLASH_IMAGE types
 * with SlideBanner, but each entry gets its own factory instance.
 */
package com.elderix.sdk.card.view;

import android.app.Activity;

import com.elderix.sdk.config.action.AdSource;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.model.creative.CreativeType;

import java.util.EnumMap;
import java.util.Map;

/**
 * Static registry mapping creative types to the card views of part 002, filled once at class load
 * (part 001's native cards have theirs in NativeViewFactories). Every view it makes gets its
 * campaign as ad source (dismiss time) and the press highlight colour.
 */
public class RendererFactory {
   // 20% black over a pressed image.
   private static final int PRESS_HIGHLIGHT = 0x33000000;

   /**
    * Written only in the static block below, so after class load it is only read.
    */
   private static final Map<CreativeType, OverlayFactory> factories =
         new EnumMap<CreativeType, OverlayFactory>(CreativeType.class);

   static {
      // Each of the twenty keys is put once, so no entry replaces another.
      factories.put(CreativeType.SPLASH_IMAGE, new SlideBanner.Factory());
      factories.put(CreativeType.SPLASH_IMAGE_GENERAL, new SlideBanner.Factory());
      factories.put(CreativeType.SPLASH2_IMAGE_GENERAL_L, new ContentSkipView.Factory());
      factories.put(CreativeType.SPLASH2_IMAGE_GENERAL_P, new FixedSkipView.Factory());
      factories.put(CreativeType.SPLASH_ANIMATION, new SlideshowAdView.SlideshowFactory());
      factories.put(CreativeType.SPLASH_ANIMATION_GENERAL, new SlideshowAdView.SlideshowFactory());
      factories.put(CreativeType.SPLASH_WEBVIEW, new WebCard.Factory());
      factories.put(CreativeType.SPLASH2_WEBVIEW, new WebCard.Factory());

      factories.put(CreativeType.SPLASH_VIDEO_GENERAL, new EngageCard.Factory());
      factories.put(CreativeType.SPLASH_VIDEO_ENDCARD, new EndCard.Factory());
      factories.put(CreativeType.SPLASH_VIDEO_APPCARD, new AppCard.Factory());
      factories.put(CreativeType.SPLASH_VIDEO_CUSTOMCARD, new CustomCard.Factory());
      factories.put(CreativeType.SPLASH2_VIDEO_GENERAL_L, new EngageOverlay.Factory());
      factories.put(CreativeType.SPLASH2_VIDEO_APPINSTALL_L, new InstallOverlay.Factory());

      factories.put(CreativeType.CARD_IMAGE_GENERAL, new SingleImageView.Factory());
      factories.put(CreativeType.CARD_ANIMATION_GENERAL, new SlideshowView.Factory());
      factories.put(CreativeType.CARD_VIDEO_GENERAL, new EngageAreaCard.Factory());
      factories.put(CreativeType.CARD_VIDEO_CUSTOMCARD, new FeedCustomCard.Factory());
      factories.put(CreativeType.CARD_VIDEO_POSTER, new MarqueeVideoCard.Factory());
      factories.put(CreativeType.CARD_VIDEO_PULLDOWN, new FeedEndCard.Factory());
   }

   /**
    * Returns null for a kind with no card view.
    */
   public static OverlayFactory forKind(CreativeType kind) {
      // A null kind and a kind missing from the map both end in null.
      final OverlayFactory factory = (kind != null) ? factories.get(kind) : null;
      if (factory == null) {
         return null;
      }
      // Each call makes a new wrapper that captures the factory it found, so the map is not read
      // again at create time.
      return new OverlayFactory() {
         @Override
         public AdView create(Activity activity, AdType adType, Ad ad, OverlayListener listener) {
            AdView view = factory.create(activity, adType, ad, listener);
            // The ad source and highlight are applied after the view's own factory has built it.
            view.setAdSource(new AdSource(ad));
            view.setHighlightColor(PRESS_HIGHLIGHT);
            return view;
         }
      };
   }
}
