/*
 * Reports whether a card shows normally or full screen, and resizes it.
 */
package com.elderix.sdk.ad.card;

public interface CardDisplay {
    public static enum DisplayMode {
        NORMAL,
        FULL_SCREEN
    }

    public DisplayMode getDisplayMode();
    public void resize(double width, double height);
}
