package com.elderix.sdk.model;

public enum AdType {
    UNKNOWN, SPLASH, CARD, STREAM, CONTENT, BANNER;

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
