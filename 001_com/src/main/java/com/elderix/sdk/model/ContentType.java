/*
 * Maps a content type name, in any letter case, to its constant.
 */
package com.elderix.sdk.model;

public enum ContentType {
    UNKNOWN, STREAM, SPLASH, CONTENT, BANNER;

    public static ContentType parse(String value) {
        try {
            return ContentType.valueOf(value.toUpperCase());
        } catch (Exception e) {
            // A null or unmatched name lands here and gives UNKNOWN.
            return ContentType.UNKNOWN;
        }
    }
}
