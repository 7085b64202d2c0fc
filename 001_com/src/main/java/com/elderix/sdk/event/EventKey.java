package com.elderix.sdk.event;

/**
 * Keys of an event's JSON: its common fields and its properties.
 */
public enum EventKey {
    TYPE, CAT, VERSION, TIME, DEVICE_ID, NT, CRYSTAL_ID, APP_VERSION, SDK_VERSION, GEO_ID, DEBUG, PROPS,
    USER_TAGS, OS_TYPE, OS_VERSION, DEVICE_MODEL, MANUFACTURER, CARRIER, IDFA, DEVICE_LEVEL,
    NO_RETARGETING, LATITUDE, LONGITUDE, DURATION, BATTERY_STATUS, BATTERY_LEVEL, REMAINING_SPACE,
    ITEM_ID, PROVIDER_ID, IMPRESSIONS, TOTAL_FILE_SIZE, REUSE, AD_LIST_REF, REQUESTS, RESULTS;

    /**
     * The JSON key: the lower-cased constant name.
     */
    public static String getName(EventKey key) {
        return key.name().toLowerCase();
    }
}
