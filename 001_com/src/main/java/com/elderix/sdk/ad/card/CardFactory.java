package com.elderix.sdk.ad.card;

import android.content.Context;

import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdFormat;

/**
 * Creates one card for an ad. Each card class nests a factory that only calls its constructor.
 */
public interface CardFactory {
    /**
     * Lifecycle and user-action events a card reports to its host.
     * onShown and onHidden follow show and hide, onImpressionStart and onImpressionEnd the card's
     * impression, onMuted and onUnmuted the sound toggle, onQuartileStart to onComplete the video
     * quartiles, and onVideoStart, onVideoEnd and onVideoProgress(position, duration) the playback.
     */
    interface CardListener {
        void onShown();

        void onHidden();

        void onClicked();

        void onImpressionStart();

        void onImpressionEnd();

        void onMuted();

        void onUnmuted();

        void onVideoStart();

        void onVideoEnd();

        void onVideoProgress(int position, int duration);

        void onQuartileStart();

        void onFirstQuartile();

        void onMidpoint();

        void onThirdQuartile();

        void onComplete();
    }

    AdCard create(Context context, AdFormat adFormat, Ad ad, CardListener listener);
}
