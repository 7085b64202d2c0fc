/*
 * Card that shows one image asset at the full card width, with a height that keeps the asset's
 * aspect ratio, and passes taps on it to the card's click listener. onLayoutCreated builds the
 * view, starts loading the image and adds it to the body before the shadows.
 */
package com.elderix.sdk.ad.card;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdFormat;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.ImageAsset;

public class ImageCard extends BorderedCard {
    public static class ImageCardFactory implements CardFactory {
        @Override
        public AdCard create(Context context, AdFormat format, Ad ad, CardFactory.CardListener listener) {
            return new ImageCard(context, format, ad, listener);
        }
    }

    public ImageCard(Context context, AdFormat format, Ad ad, CardFactory.CardListener listener) {
        super(context, format, ad, listener);
    }

    protected RelativeLayout.LayoutParams createImageLayoutParams() {
        RelativeLayout.LayoutParams params = null;

        // The top margin of borderSize moves the image down below the top border.
        params = new RelativeLayout.LayoutParams(cardWidth, calcImageHeight(AssetSlot.IMAGE1));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = borderSize;
        return params;
    }

    @Override
    protected void onLayoutCreated(RelativeLayout body) {
        image = new ImageView(context);
        image.setBackgroundColor(Color.WHITE);
        // FIT_XY stretches the bitmap to the view bounds, so the height taken from the aspect
        // ratio is what keeps the picture undistorted.
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setLayoutParams(createImageLayoutParams());
        image.setOnClickListener(clickListener);
        image.setId(100);
        loadImage(AssetSlot.IMAGE1, image);

        body.addView(image);

        addShadows(body);
    }

    @Override
    public int getDefaultImageHeight() {
        int width = 0, height = 0;
        ImageAsset asset = (ImageAsset) ad.getAsset(AssetSlot.IMAGE1);
        width = asset.getWidth();
        height = asset.getHeight();

        // A zero width (no ratio to keep) returns 0 early, and then imageHeight is left unchanged.
        if(width == 0)
            return 0;

        // A 600x300 image on a 720 card gives 720 / 600 * 300 = 360.
        imageHeight = (int)((float)cardWidth / (float)width * height);
        return imageHeight;
    }

}
