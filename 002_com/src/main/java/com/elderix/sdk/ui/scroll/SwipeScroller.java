package com.elderix.sdk.ui.scroll;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller whose scrolls all last the set speed in ms, so a pager using it pages at a fixed pace.
 */
public class SwipeScroller extends Scroller {
    private int speed = 250;

    public SwipeScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, this.speed);
    }
}
