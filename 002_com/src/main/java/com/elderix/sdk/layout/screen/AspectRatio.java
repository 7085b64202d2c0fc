package com.elderix.sdk.layout.screen;

/**
 * Screen aspect ratio classes (long side to short side): 3:2, 16:10, 5:3 and 16:9.
 */
public enum AspectRatio {
    RATIO_15, RATIO_16, RATIO_167, RATIO_178
}
