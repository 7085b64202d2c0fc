/*
 * Video card that lays an invisible, clickable area over the video, placed by the ad's engage
 * parameters, and shows that area only while playback runs. onLayoutCreated lets VideoCard build
 * the container, cover and equalizer. It then adds the equalizer, the tag or countdown, and last
 * the engage area to the container, so the area sits on top and gets taps first. The playback
 * start and stop hooks, called from VideoCard's poller and stop paths, switch the area's
 * visibility.
 */
package com.elderix.sdk.ad.card;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdFormat;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.VideoAsset;
import com.elderix.sdk.model.param.EngageInfo;
import com.elderix.sdk.model.param.ParamType;
import com.elderix.sdk.util.ImageLoader;

public class EngageVideoCard extends VideoCard {
    /**
     * Builds an EngageVideoCard from the same four arguments; it holds no state, so one factory
     * can create any number of cards.
     */
    public static class EngageVideoCardFactory implements CardFactory {
        @Override
        public AdCard create(Context context, AdFormat format, Ad ad, CardFactory.CardListener listener) {
            return new EngageVideoCard(context, format, ad, listener);
        }
    }

    public EngageVideoCard(Context context, AdFormat format, Ad ad, CardFactory.CardListener listener) {
        super(context, format, ad, listener);
    }

    /**
     * engageArea stays null when the ad has no engage area parameter, and the playback hooks check
     * for that.
     */
    protected View engageArea = null;
    protected EngageInfo engageInfo = null;

    // Engage area coordinates are given for a 720px wide card.
    protected View createEngageArea() {
        View engageArea = null;

        if(this.ad.getEngageParams().has(ParamType.ENGAGE_AREA)) {
            this.engageInfo = this.ad.getEngageParams().getEngageArea();
            // With cardWidth 1080 the ratio is 1.5, so an area 200 wide at left 40 becomes 300 px
            // wide with a 60 px left margin; the int cast truncates each value.
            float ratio = this.cardWidth / 720.0f;

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (ratio * this.engageInfo.getWidth()), (int) (ratio * this.engageInfo.getHeight()));
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.leftMargin = (int) (this.engageInfo.getLeft() * ratio);
            params.topMargin = (int) (this.engageInfo.getTop() * ratio);


            // With no background the View draws nothing, so it only catches clicks.
            engageArea = new View(this.context);
            engageArea.setLayoutParams(params);

        }

        return engageArea;
    }

    @Override
    protected void onLayoutCreated(RelativeLayout body) {
        super.onLayoutCreated(body);

        this.videoContainer.addView(this.equalizerView);

        // Must run after super.onLayoutCreated, which builds the container and the countdown view
        // that addWifiTag adds to it.
        addWifiTag();

        ImageLoader.addViews(body, new View[]{this.videoContainer, this.imageView});

        engageArea = createEngageArea();

        if(engageArea != null) {
            engageArea.setOnClickListener(this.clickListener);
            this.videoContainer.addView(engageArea);
        }

        addShadows(body);
    }

    @Override
    public int getDefaultImageHeight() {
        int width = 0, height = 0;
        VideoAsset asset = (VideoAsset) ad.getAsset(AssetSlot.VIDEO);
        width = asset.getWidth();
        height = asset.getHeight();

        if(width == 0)
            return 0;

        // A 1280x720 video on a 1080 card gives 1080 / 1280 * 720 = 607.5, stored as 607.
        imageHeight = (int)((float)cardWidth / (float)width * height);
        return imageHeight;
    }




    @Override
    public void onPlaybackStarted() {
        super.onPlaybackStarted();

        if(this.engageArea != null)
            this.engageArea.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPlaybackStopped() {
        super.onPlaybackStopped();

        if(this.engageArea != null)
            this.engageArea.setVisibility(View.GONE);
    }

}
