package com.torrobex.sdk;

/**
 * Events the host of a multi-offer ad sends to one page. onCloseAd and onBackPressed return true
 * when the page consumed the event.
 */
public interface PageEventListener {
    void onActive();

    void onDeactive();

    boolean onCloseAd();

    boolean onBackPressed();

    void onPageScrollStateChanged(int state);

    void onPageSelected(int position);
}
