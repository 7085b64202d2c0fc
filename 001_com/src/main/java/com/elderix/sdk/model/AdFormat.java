package com.elderix.sdk.model;

/**
 * Where a card is displayed; it is part of the card id.
 */
public enum AdFormat {
    UNKNOWN, NATIVE, STREAM
}
