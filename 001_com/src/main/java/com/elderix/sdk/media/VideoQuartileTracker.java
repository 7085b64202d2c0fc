/*
 * Fires quartile callbacks on a card listener as playback positions pass a quarter, half and three
 * quarters of the video duration. Each threshold fires once per play. With looping, onComplete
 * restarts through onStart, which re-arms the three thresholds.
 */
package com.elderix.sdk.media;

import com.elderix.sdk.ad.card.CardControl;
import com.elderix.sdk.ad.card.CardFactory;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.VideoAsset;

public class VideoQuartileTracker implements CardControl {

    private CardFactory.CardListener listener = null;
    private int firstQuartile;
    private int midpoint;
    private int thirdQuartile;
    private boolean looping = false;
    private boolean started = false;
    private boolean firstQuartileReported = false;
    private boolean midpointReported = false;
    private boolean thirdQuartileReported = false;
    private boolean completeReported = false;

    public static VideoQuartileTracker create(Ad ad, CardFactory.CardListener listener) {
        VideoAsset asset =(VideoAsset) ad.getAsset(AssetSlot.VIDEO);

        return new VideoQuartileTracker(asset.getDuration(), listener);
    }

    public VideoQuartileTracker(int duration, CardFactory.CardListener listener) {
        // Integer division: a duration of 10000 gives 2500, 5000 and 7500, and a duration of 10
        // gives 2, 5 and 7.
        this.firstQuartile = duration / 4;
        this.midpoint = duration / 2;
        this.thirdQuartile = 3 * duration / 4;
        this.listener = listener;
    }

    public void setLooping(boolean looping) {
        // Read on every onStart and onComplete call, so a change applies from the next of those
        // calls.
        this.looping = looping;
    }

    public void setDuration(int duration) {
        // Recomputes the thresholds only; quartiles already reported stay reported.
        this.firstQuartile = duration / 4;
        this.midpoint = duration / 2;
        this.thirdQuartile = 3 * duration / 4;
    }

    @Override
    public void start() {
        // do nothing
    }

    @Override
    public void pause() {
        // do nothing
    }

    @Override
    public void release() {
        // do nothing
    }

    public void onStart() {
        // Without looping, only the first start fires onQuartileStart. With looping, every start fires it
        // and clears the quartile flags.
        if(!this.started || this.looping) {
            if(this.listener != null) this.listener.onQuartileStart();
            this.started = true;
            if(this.looping) {
                this.firstQuartileReported = false;
                this.midpointReported = false;
                this.thirdQuartileReported = false;
            }
        }
    }

    public void onComplete() {
        // With looping, completion fires onComplete and then restarts through onStart, re-arming the
        // quartiles.
        if(!this.completeReported || this.looping) {
            if(this.listener != null) this.listener.onComplete();
            this.completeReported = true;
            if(this.looping) {
                this.onStart();
            }
        }
    }

    @Override
    public void setVolume(int playbackPosition) {
        // A position must be strictly past a threshold. One call that jumps past several, such as
        // 8000 with a 10000 duration, fires first quartile, midpoint and third quartile in that
        // order.
        if(playbackPosition > this.firstQuartile && !this.firstQuartileReported) {
            if(this.listener != null) this.listener.onFirstQuartile();
            this.firstQuartileReported = true;
        }

        if(playbackPosition > this.midpoint && !this.midpointReported) {
            if(this.listener != null) this.listener.onMidpoint();
            this.midpointReported = true;
        }

        if(playbackPosition > this.thirdQuartile && !this.thirdQuartileReported) {
            if(this.listener != null) this.listener.onThirdQuartile();
            this.thirdQuartileReported = true;
        }
    }

}
