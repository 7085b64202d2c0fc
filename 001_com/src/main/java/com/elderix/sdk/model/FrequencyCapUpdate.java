package com.elderix.sdk.model;

/**
 * The new count of one frequency-cap window of a campaign, written back to its AD_FREQCAP row.
 */
public class FrequencyCapUpdate {
    private int slidingWindow;
    private long firstView;
    private int impressions;

    public FrequencyCapUpdate(int unitId, int slidingWindow, long firstView, int impressions) {
        this.slidingWindow = slidingWindow;
        this.firstView = firstView;
        this.impressions = impressions;
    }

    public int getSlidingWindow() {
        return slidingWindow;
    }

    public long getFirstView() {
        return firstView;
    }

    public int getImpressions() {
        return impressions;
    }
}
