package com.elderix.sdk.event;

/**
 * Kinds of tracked events: ad actions (also the keys of a campaign's action sets) and SDK events.
 */
public enum EventType {
    UNKNOWN,
    IMPRESSION, CLICK, CLICK_TRACKING, MUTE, UNMUTE, REPLAY,
    START, FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE, COMPLETE, VIDEO_VIEW,
    OPEN, CLOSE, REGISTER, UPGRADE, BACKGROUND_FETCH, FETCH, REMOVE, AD_REQUEST;

    /**
     * The wire name: the lower-cased constant name.
     */
    public static String getName(EventType type) {
        return type.name().toLowerCase();
    }

    /**
     * Matching ignores case; null or unknown names give UNKNOWN.
     */
    public static EventType fromString(String name) {
        try {
            return EventType.valueOf(name.toUpperCase());
        } catch (Exception e) {
            return EventType.UNKNOWN;
        }
    }
}
