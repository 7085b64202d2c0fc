/*
 * Image card with a poster width taken from the screen sizes, no border and no shadows.
 */
package com.elderix.sdk.ad.card;

import android.content.Context;
import android.view.ViewGroup;

import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdFormat;
import com.elderix.sdk.store.ScreenInfo.AdSizeKey;

public class ImagePosterCard extends ImageCard {
    public static class PosterCardFactory implements CardFactory {
        @Override
        public AdCard create(Context context, AdFormat format, Ad ad, CardFactory.CardListener listener) {
            return new ImagePosterCard(context, format, ad, listener);
        }
    }

    public ImagePosterCard(Context context, AdFormat format, Ad ad, CardFactory.CardListener listener) {
        super(context, format, ad, listener);

        // Replaces the width set by the base constructors, so only code that runs after
        // construction sees this width.
        cardWidth = screenInfo.getSize(AdSizeKey.CARD_POSTER_BD_W);
    }

    @Override
    protected int computeHeight() {

        // Besides returning the image height alone, this sets borderSize to 0, so later reads of
        // it see no border.
        borderSize = 0;
        return imageHeight;
    }

    // Poster cards are drawn without shadows.
    @Override
    protected void addShadows(ViewGroup body) {
        return;

    }

}
