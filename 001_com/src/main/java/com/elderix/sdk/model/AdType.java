package com.elderix.sdk.model;

public enum AdType {
    // VIEW is the flip board and MULTIOFFER the paged interstitial of part 002's card views.
    UNKNOWN, SPLASH, CARD, STREAM, CONTENT, BANNER, VIEW, MULTIOFFER;

    /**
     * Matching ignores case; null or unknown names give UNKNOWN.
     */
    public static AdType parse(String value) {
        try {
            return AdType.valueOf(value.toUpperCase());
        } catch (Exception e) {
            return AdType.UNKNOWN;
        }
    }
}
