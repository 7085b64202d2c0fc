/*
 * Plain holder for one playable media file's URL, MIME type, pixel size and bitrate.
 */
package com.elderix.sdk.vast;

public class MediaFile {
    public String url;
    public String type;
    public int width;
    public int height;
    public int bitrate;
}
