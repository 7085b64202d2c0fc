/*
 * Turns playback positions into at most one onVideoProgress call per whole second and forwards
 * video start and end to the card listener.
 */
package com.elderix.sdk.media;

import com.elderix.sdk.ad.card.CardControl;
import com.elderix.sdk.ad.card.CardFactory;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.VideoAsset;

public class VideoProgressTracker implements CardControl {

    private CardFactory.CardListener listener = null;
    private int duration = 0;
    private int lastSecond = -1;

    public static VideoProgressTracker create(Ad ad, CardFactory.CardListener listener) {
        VideoAsset asset =(VideoAsset) ad.getAsset(AssetSlot.VIDEO);

        // The ad's VIDEO slot must hold a VideoAsset; its duration is passed with every progress
        // call.
        return new VideoProgressTracker(asset.getDuration(), listener);
    }

    public VideoProgressTracker(int duration, CardFactory.CardListener listener) {
        this.duration = duration;
        this.listener = listener;
    }

    @Override
    public void start() {
        // Resetting to -1 makes the first position after start report, even if it falls in the
        // last second reported.
        this.lastSecond = -1;
    }

    @Override
    public void pause() {
        // do nothing
    }

    @Override
    public void release() {
        // do nothing
    }

    @Override
    public void setVolume(int playbackPosition) {
        if(this.listener != null) {
            // Integer division by 1000 means positions 1500 and 1999 both give second 1, so only
            // the first of them reports.
            int second = playbackPosition / 1000;
            if(this.lastSecond != second) {
                this.listener.onVideoProgress(playbackPosition, this.duration);
                this.lastSecond = second;
            }
        }
    }

    public void onStart() {
        if(this.listener != null) {
            this.listener.onVideoStart();
        }
    }

    public void onFinish() {
        if(this.listener != null) {
            this.listener.onVideoEnd();
        }
    }
}
