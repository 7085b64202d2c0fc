package com.torrobex.sdk;

/**
 * What the pages and the pager of a multi-offer ad call on the screen that hosts them.
 */
public interface I2WAdEventDelegate {
    void onTouchDown();

    void onTouchUp();

    void onDisableViewPager();

    void onEnableViewPager();

    void setOnPageEventListener(int pageIndex, PageEventListener listener);

    void onStartAd();

    void onCloseAd();

    int getActivePageIndex();
}
