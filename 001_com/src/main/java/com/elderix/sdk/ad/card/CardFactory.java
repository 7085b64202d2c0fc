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
     * The names do not tell the events: onLoad is the impression, onPlay the card hidden, onPause
     * a click, onFinish and onReplay the impression start and end, onStop and onError sound off and
     * on, onMute, onUnmute, onSkip, onClick and onClose the video start, quartiles and completion,
     * onExpand and onCollapse the video start and end, onSizeChanged(position, duration) the
     * progress.
     */
    interface CardListener {
        void onLoad();

        void onPlay();

        void onPause();

        void onFinish();

        void onReplay();

        void onStop();

        void onError();

        void onExpand();

        void onCollapse();

        void onSizeChanged(int w, int h);

        void onMute();

        void onUnmute();

        void onSkip();

        void onClick();

        void onClose();
    }

    AdCard create(Context context, AdFormat adFormat, Ad ad, CardListener listener);
}
