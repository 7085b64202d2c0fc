/*
 * Builds a card whose body is a single ImageView holding the ad's IMAGE1 asset, added to the
 * parent when the card is attached. attachLayout picks the view's size from the parent's layout
 * params and the image's own dimensions. It keeps those params so the width and height getters can
 * report them afterwards.
 */
package com.elderix.sdk.ad.card;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdFormat;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.ImageAsset;

/**
 * Shows IMAGE1 alone.
 */
public class NativeImageCard extends AdCard {
    /**
     * Null until attachLayout runs; both size getters read it.
     */
    private RelativeLayout.LayoutParams imageParams = null;

    public NativeImageCard(Context context, AdFormat adFormat, Ad ad, CardFactory.CardListener listener) {
        super(context, adFormat, ad, listener);
    }

    @Override
    public void attachLayout(RelativeLayout parent) {
        super.attachLayout(parent);

        int width = RelativeLayout.LayoutParams.MATCH_PARENT;
        // -1 is also the value of MATCH_PARENT, so an unchanged height fills the parent.
        int height = -1;

        // Same sizing as the slideshow. A fixed parent width with a non-fixed height gives an
        // aspect-ratio height. Otherwise both dimensions stay -1 (MATCH_PARENT).
        if(parent.getLayoutParams() != null &&
                parent.getLayoutParams().width > 0
                && parent.getLayoutParams().height < 0) {
            ImageAsset image = (ImageAsset)this.ad.getAsset(AssetSlot.IMAGE1);
            if(image != null) {
                int cardWidth = image.getWidth();
                int cardHeight= image.getHeight();
                width = parent.getLayoutParams().width;
                // Scales the image height by the ratio of parent width to image width: a 600 px
                // parent with a 300x200 image gives 600 / 300 * 200 = 400.
                height = (int)(((float)width / (float)cardWidth) * (float)cardHeight);
            }
        }

        this.imageParams = new RelativeLayout.LayoutParams(width, height);
        ImageView child = new ImageView(this.context);
        child.setLayoutParams(this.imageParams);
        this.loadImage(AssetSlot.IMAGE1, child);
        parent.addView(child);
    }

    /**
     * Returns 0 before attachLayout, and -1 when the width matches the parent.
     */
    @Override
    public int getCardWidth() {
        if (this.imageParams != null) {
            return this.imageParams.width;
        }

        return 0;
    }

    @Override
    public int getCardHeight() {
        if (this.imageParams != null) {
            return this.imageParams.height;
        }

        return 0;
    }

    public static class ImageCardFactory implements CardFactory {
        @Override
        public AdCard create(Context context, AdFormat adFormat, Ad ad, CardFactory.CardListener listener) {
            // Creates a fresh card on each call, with no state shared between cards.
            return new NativeImageCard(context, adFormat, ad, listener);
        }
    }
}
