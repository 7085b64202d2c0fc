/*
 * Runs a full-screen activity that shows a list of ads as swipeable pages, with a close button and
 * a page indicator. onCreate takes the profiles, placements, token and active page from a saved
 * Bundle, or else from the intent extras, then builds the view tree and hands those lists to
 * SplashPagerAdapter. Pages call back through the shared I2WAdEventDelegate: they register
 * PageEventListeners by page index, turn swiping on or off, and ask to close. The page-change
 * listener commits a new active index only when scrolling settles. A runnable posted on the
 * handler advances one page 3 seconds after it is scheduled, and closeAd reports the dismissal
 * once and finishes the activity.
 */
package com.elderix.sdk.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elderix.sdk.ActivityHost;
import com.elderix.sdk.AdFacade;
import com.elderix.sdk.ad.AdManager2;
import com.elderix.sdk.layout.screen.AspectRatio;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.creative.CreativeType;
import com.elderix.sdk.store.BitmapCache;
import com.elderix.sdk.store.ScreenInfo;
import com.elderix.sdk.store.ScreenInfo.AdSizeKey;
import com.elderix.sdk.ui.widget.PageIndicator;
import com.elderix.sdk.util.AdTracker;
import com.elderix.sdk.util.ImageLoader;
import com.elderix.sdk.util.Logger;
import com.torrobex.sdk.I2WAdEventDelegate;
import com.torrobex.sdk.InterstitialAd;
import com.torrobex.sdk.PageEventListener;
import com.torrobex.sdk.SplashViewPager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashPresenter implements ActivityHost.Delegate {
    /**
     * Created with no Looper argument, so it binds to the looper of the thread that constructs the
     * presenter, and auto-swipe runs there.
     */
    private Handler handler = new Handler();
    private ViewGroup rootLayout;
    private SplashViewPager viewPager;
    private PageIndicator pageIndicator;
    private SplashPagerAdapter pagerAdapter;
    private ImageButton closeButton = null;

    /**
     * Set by restoreState; onStart clears it once and skips scheduling auto-swipe on that call.
     */
    private boolean restored = false;
    private boolean finished = false;
    /**
     * Set only when there is no top bar; the close button is then hidden while the pager scrolls
     * and shown when it is idle.
     */
    private boolean closeOnFirstPageOnly = false;

    private ArrayList<Ad> profiles;
    /**
     * The page whose listener gets lifecycle and back or close events; it changes only when
     * scrolling goes idle, so it can lag behind selectedPage.
     */
    private int activeIndex = 0;
    private String token = null;
    private String[] placements = null;

    /**
     * Keyed by page index; a second registration for the same index replaces the first.
     */
    private SparseArray<PageEventListener> pageListeners = new SparseArray();

    /**
     * The same delegate is given to the pager and the adapter, so pages reach the presenter only
     * through these callbacks.
     */
    private I2WAdEventDelegate adEventDelegate = new I2WAdEventDelegate() {
        @Override
        public void onTouchDown() {
            // A touch on a page removes the pending auto-swipe; onTouchUp does not reschedule it,
            // so it restarts only when onStart schedules it again.
            SplashPresenter.this.cancelAutoSwipe();
        }

        @Override
        public void onTouchUp() {
        }

        @Override
        public void onDisableViewPager() {
            if(viewPager != null) {
                viewPager.setEnableSwipe(false);
            }

        }

        @Override
        public void onEnableViewPager() {
            if(viewPager != null) {
                viewPager.setEnableSwipe(true);
            }

        }

        @Override
        public void setOnPageEventListener(int pageIndex,
                PageEventListener listener) {
            SplashPresenter.this.pageListeners.put(pageIndex, listener);
        }

        @Override
        public void onStartAd() {
        }

        @Override
        public void onCloseAd() {
            // activity is null after onDestroy, so close requests arriving after destruction are
            // ignored.
            if(SplashPresenter.this.activity != null) {
                SplashPresenter.this.closeAd();
            }

        }

        @Override
        public int getActivePageIndex() {
            // Reports the committed index, not selectedPage, so during a swipe pages still see the
            // old page as active.
            return SplashPresenter.this.activeIndex;
        }
    };
    private FragmentActivity activity = null;

    public SplashPresenter(FragmentActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // This flag marks the Bundle as written here; restoreState reads the other keys only when
        // it is set.
        outState.putBoolean("created", true);
        outState.putInt("active_index", this.activeIndex);
        outState.putString("token", this.token);
        // Profiles and placements are saved only together; each profile's toString must be JSON
        // that Ad.fromJson can read back.
        if(this.profiles != null) {
            // One JSON string per profile, in order; for example, three profiles give a
            // three-entry "profiles" array that lines up with "placements".
            String[] strs = new String[this.profiles.size()];

            for(int i = 0; i < strs.length; ++i) {
                strs[i] = this.profiles.get(i).toString();
            }

            outState.putStringArray("profiles", strs);
            outState.putStringArray("placements", this.placements);
        }

    }

    /**
     * Rebuilds the fields written by onSaveInstanceState; a profile string that fails to parse is
     * logged and skipped, so the list keeps only the entries that parse.
     */
    private void restoreState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            if(savedInstanceState.getBoolean("created")) {
                this.restored = true;
                this.activeIndex = savedInstanceState.getInt("active_index");
                String[] profileJsons = savedInstanceState.getStringArray("profiles");
                if(profileJsons != null) {
                    this.profiles = new ArrayList();
                    String[] jsons = profileJsons;
                    int length = profileJsons.length;

                    for(int i = 0; i < length; ++i) {
                        String ajson = jsons[i];

                        try {
                            this.profiles.add(Ad.fromJson(new JSONObject(ajson)));
                        } catch (JSONException e) {
                            Logger.error(e);
                        }
                    }
                }

                this.placements = savedInstanceState.getStringArray("placements");
                this.token = savedInstanceState.getString("token");
                // Matching selectedPage to activeIndex keeps the next idle scroll state from being
                // treated as a page change.
                this.selectedPage = this.activeIndex;
            }

            // Empties the Bundle after reading, so anything reading the same Bundle later finds
            // none of these keys.
            savedInstanceState.clear();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // FEATURE_NO_TITLE must be requested before setContentView in buildLayout.
        this.activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Both the flag value and the mask are FLAG_FULLSCREEN, so only that flag is turned on.
        this.activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.restoreState(savedInstanceState);
        // profiles is still null when nothing was restored; the launching intent must then carry
        // extras, because getExtras returns null otherwise and the next line would throw.
        if(this.profiles == null) {
            Bundle extras = this.activity.getIntent().getExtras();
            this.placements = extras.getStringArray("PLACEMENTS");
            this.token = extras.getString("TOKEN");
            String[] profileJsons = extras.getStringArray("PROFILES");
            if(profileJsons != null) {
                this.profiles = new ArrayList();
                String[] jsons = profileJsons;
                int length = profileJsons.length;

                for(int i = 0; i < length; ++i) {
                    String ajson = jsons[i];

                    try {
                        this.profiles.add(Ad.fromJson(new JSONObject(ajson)));
                    } catch (JSONException e) {
                        Logger.error(e);
                    }
                }
            }
        }

        // ScreenInfo gives pixel sizes by AdSizeKey and BitmapCache gives drawables by file name;
        // both are needed while building the layout.
        ScreenInfo layoutConfig = ScreenInfo.getInstance(this.activity);
        BitmapCache bitmapCache = BitmapCache.getInstance(this.activity);
        this.buildLayout(layoutConfig, bitmapCache);
    }

    @Override
    public void onBackPressed() {
        // The active page may consume back by returning true; if it returns false or throws, the
        // ad closes.
        if(this.pageListeners.get(this.activeIndex) != null) {
            try {
                if(this.pageListeners.get(this.activeIndex).onBackPressed()) {
                    return;
                }
            } catch (Exception e) {
                ;
            }
        }

        this.closeAd();
    }

    @Override
    public void onStart() {
        // After a restore the first onStart does not start auto-swipe, but the active page still
        // gets onActive.
        if(this.restored) {
            this.restored = false;
        } else {
            this.scheduleAutoSwipe();
        }

        if(this.pageListeners.get(this.activeIndex) != null) {
            this.pageListeners.get(this.activeIndex).onActive();
        }

    }

    @Override
    public void onStop() {
    }

    @Override
    public void onPause() {
        if(this.pageListeners.get(this.activeIndex) != null) {
            this.pageListeners.get(this.activeIndex).onDeactive();
        }

        AdFacade.pauseAds(this.activity.getApplicationContext());
        // Records when the current placement was last shown; placements must be non-null and have
        // an entry at activeIndex, or this throws.
        AdManager2.getInstance(this.activity).saveLastShown(this.placements[this.activeIndex], System.currentTimeMillis());
    }

    @Override
    public void onResume() {
        AdFacade.resumeAds(this.activity.getApplicationContext());
    }

    /**
     * Builds the root, the optional top bar, the close button, the pager and the bottom indicator,
     * then sets the root as the activity's content view.
     */
    private void buildLayout(ScreenInfo layoutConfig, BitmapCache bitmapCache) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.rootLayout = new RelativeLayout(this.activity);
        this.rootLayout.setBackgroundColor(Color.BLACK);
        this.rootLayout.setPadding(0, 0, 0, 0);
        this.rootLayout.setLayoutParams(layoutParams);
        ViewGroup topBar = this.buildTopBar(layoutConfig, bitmapCache);
        // A square close button; this params object is finished below with different rules
        // depending on whether a top bar exists.
        layoutParams = new RelativeLayout.LayoutParams(layoutConfig.getSize(AdSizeKey.MO_CLZ_BTN_SZ), layoutConfig.getSize(AdSizeKey.MO_CLZ_BTN_SZ));
        this.closeButton = new ImageButton(this.activity);
        this.closeButton.setBackgroundColor(Color.TRANSPARENT);
        this.closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
        this.closeButton.setPadding(0, 0, 0, 0);
        this.closeButton.setLayoutParams(layoutParams);
        this.closeButton.setImageDrawable(bitmapCache.getDrawable("btn_close_nm.png"));
        this.closeButton.setOnTouchListener(ImageLoader.createTouchListener(bitmapCache.getDrawable("btn_close_at.png"), bitmapCache.getDrawable("btn_close_nm.png")));

        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with back, the active page may consume the click by returning true from
                // onCloseAd; a false return or an exception falls through to closeAd.
                if(SplashPresenter.this.pageListeners != null && SplashPresenter.this.pageListeners.get(SplashPresenter.this.activeIndex) != null) {
                    try {
                        if(SplashPresenter.this.pageListeners.get(SplashPresenter.this.activeIndex).onCloseAd()) {
                            return;
                        }
                    } catch (Exception e) {
                        ;
                    }
                }

                SplashPresenter.this.closeAd();
            }
        });
        // With a top bar the button sits inside it, centred vertically at the right; without one
        // it is placed on the root at top right, using margins.
        if(topBar != null) {
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            topBar.addView(this.closeButton);
        } else {
            layoutParams.topMargin = layoutConfig.getSize(AdSizeKey.MO_TITLE_MG_T);
            layoutParams.rightMargin = layoutConfig.getSize(AdSizeKey.MO_BD_SIDE_MG);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, layoutConfig.getSize(AdSizeKey.MO_PAGE_IDX_H));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.leftMargin = layoutConfig.getSize(AdSizeKey.MO_BD_SIDE_MG);
        layoutParams.rightMargin = layoutConfig.getSize(AdSizeKey.MO_BD_SIDE_MG);
        RelativeLayout iconLayout = new RelativeLayout(this.activity);
        iconLayout.setLayoutParams(layoutParams);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, layoutConfig.getSize(AdSizeKey.MO_PAGE_IDX_ICON_SZ));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.pageIndicator = new PageIndicator(this.activity);
        this.pageIndicator.setLayoutParams(layoutParams);
        // profiles must be non-null here; the indicator is first sized from the profile count and
        // later reset to the adapter's count.
        this.pageIndicator.setup(this.profiles.size(), bitmapCache, layoutConfig);
        iconLayout.addView(this.pageIndicator);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, layoutConfig.getSize(AdSizeKey.MO_BD_H));
        if(topBar == null) {
            layoutParams.topMargin = layoutConfig.getSize(AdSizeKey.MO_TITLE_MG_T);
        } else {
            // 1281 is the id given to the top bar in buildTopBar, so the pager is laid out
            // directly below it.
            layoutParams.addRule(RelativeLayout.BELOW, 1281);
        }

        this.viewPager = new SplashViewPager(this.activity, this.adEventDelegate);
        this.viewPager.setId(1282);
        this.viewPager.setLayoutParams(layoutParams);
        this.pagerAdapter = new SplashPagerAdapter(this.activity.getSupportFragmentManager(), this.adEventDelegate, this.profiles, this.placements, this.token);
        this.pagerAdapter.currentPosition = 0;
        this.viewPager.setAdapter(this.pagerAdapter);
        // Keeps two pages on each side of the current one alive, so nearby pages keep their state
        // while the user swipes.
        this.viewPager.setOffscreenPageLimit(2);
        this.viewPager.setOnPageChangeListener(this.pageChangeListener);
        this.pageIndicator.setPageCount(this.pagerAdapter.getCount());
        // Children are added in order top bar, pager, close button, indicator; later children draw
        // above earlier ones, so the button and indicator overlay the pager.
        if(topBar != null) {
            this.rootLayout.addView(topBar);
        }

        this.rootLayout.addView(this.viewPager);
        if(topBar == null) {
            this.closeOnFirstPageOnly = true;
            this.rootLayout.addView(this.closeButton);
        }

        this.rootLayout.addView(iconLayout);
        this.activity.setContentView(this.rootLayout);
    }

    /**
     * Returns null, meaning no top bar, for RATIO_16 and RATIO_15; RATIO_167 gets topbar167.png
     * and every other ratio gets topbar178.png.
     */
    private ViewGroup buildTopBar(ScreenInfo layoutConfig, BitmapCache bitmapCache) {
        AspectRatio aspectRatio = layoutConfig.getAspectRatio();
        if(aspectRatio == AspectRatio.RATIO_16 || aspectRatio == AspectRatio.RATIO_15) {
            return null;
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, layoutConfig.getSize(AdSizeKey.MO_TITLE_H));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.leftMargin = layoutConfig.getSize(AdSizeKey.MO_BD_SIDE_MG);
        layoutParams.rightMargin = layoutConfig.getSize(AdSizeKey.MO_BD_SIDE_MG);
        layoutParams.topMargin = layoutConfig.getSize(AdSizeKey.MO_TITLE_MG_T);
        RelativeLayout topbar = new RelativeLayout(this.activity);
        topbar.setId(1281);
        topbar.setLayoutParams(layoutParams);
        if(aspectRatio == AspectRatio.RATIO_167) {
            topbar.setBackgroundDrawable(bitmapCache.getDrawable("topbar167.png"));
        } else {
            topbar.setBackgroundDrawable(bitmapCache.getDrawable("topbar178.png"));
        }

        // The mask is as wide as MO_BD_W and as tall as the bar, centred at the top of the bar and
        // stretched to fit.
        int maskWidth = layoutConfig.getSize(AdSizeKey.MO_BD_W);
        int maskHeight = layoutConfig.getSize(AdSizeKey.MO_TITLE_H);
        RelativeLayout.LayoutParams maskLayoutParams = new RelativeLayout.LayoutParams(maskWidth, maskHeight);
        maskLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        maskLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ImageView maskView = new ImageView(this.activity);
        maskView.setImageDrawable(bitmapCache.getDrawable("mask_top_.9.png"));
        maskView.setScaleType(ImageView.ScaleType.FIT_XY);
        maskView.setLayoutParams(maskLayoutParams);
        topbar.addView(maskView);
        return topbar;
    }

    /**
     * The page the pager last reported as selected; it updates at once in onPageSelected, before
     * scrolling stops.
     */
    private int selectedPage = 0;
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            // State 0 is ViewPager's idle state. Example: active 0, the user swipes to 1, and
            // onPageSelected sets selectedPage to 1; when idle, page 0 gets onDeactive,
            // activeIndex becomes 1, and every listener gets onPageSelected(1).
            if(state == 0 && SplashPresenter.this.activeIndex != SplashPresenter.this.selectedPage) {
                if(SplashPresenter.this.pageListeners.get(SplashPresenter.this.activeIndex) != null) {
                    SplashPresenter.this.pageListeners.get(SplashPresenter.this.activeIndex).onDeactive();
                }

                SplashPresenter.this.pagerAdapter.currentPosition = SplashPresenter.this.selectedPage;
                SplashPresenter.this.activeIndex = SplashPresenter.this.selectedPage;
                int count = SplashPresenter.this.pageListeners.size();

                // Every registered listener is told, and any exception from one is swallowed so
                // the rest still run.
                for(int i = 0; i < count; ++i) {
                    PageEventListener listener = SplashPresenter.this.pageListeners.valueAt(i);

                    try {
                        listener.onPageSelected(SplashPresenter.this.activeIndex);
                    } catch (Exception e) {
                        ;
                    }
                }
            }

            // Without a top bar the button is hidden during dragging and settling and reappears
            // when the pager is idle.
            if(SplashPresenter.this.closeOnFirstPageOnly) {
                if(state == 0) {
                    SplashPresenter.this.closeButton.setVisibility(View.VISIBLE);
                } else {
                    SplashPresenter.this.closeButton.setVisibility(View.GONE);
                }
            }

            // Each listener sees every scroll state, after the commit above, so on idle they
            // already read the new active index.
            int listenerCount = SplashPresenter.this.pageListeners.size();

            for(int i = 0; i < listenerCount; ++i) {
                PageEventListener pageListener = SplashPresenter.this.pageListeners.valueAt(i);

                try {
                    pageListener.onPageScrollStateChanged(state);
                } catch (Exception e) {
                    ;
                }
            }

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The indicator follows the selection at once, while activeIndex waits for the idle
            // state.
            SplashPresenter.this.selectedPage = position;
            SplashPresenter.this.pageIndicator.setCurrentPage(SplashPresenter.this.selectedPage);
        }
    };

    @Override
    public void closeAd() {
        // Back, the close button and the delegate all lead here; the finished flag makes the
        // report and finish happen only once.
        if(!this.finished) {
            this.finished = true;
            Object adListener = AdManager2.getInstance(this.activity).getListener();
            if(adListener != null) {
                // A non-null listener must be an InternalInterstitialAdListener, or this cast
                // throws ClassCastException.
                InterstitialAd.InternalInterstitialAdListener listener = (InterstitialAd.InternalInterstitialAdListener) adListener;
                // The close is reported for the first profile and first placement, whatever page
                // is active; if either is missing the report is skipped but the dismissal callback
                // still fires.
                Ad profile = this.profiles != null && this.profiles.size() > 0?this.profiles.get(0):null;
                String placement = this.placements != null && this.placements.length > 0?this.placements[0]:null;
                if(profile != null && placement != null) {
                    AdTracker.reportClose(this.activity, profile, placement);
                }

                listener.onInterstitialDismissed();
            }

            // The activity finishes whether or not a listener was registered.
            this.activity.finish();
        }

    }

    public I2WAdEventDelegate getAdEventDelegate() {
        return this.adEventDelegate;
    }

    private SplashPresenter.AutoSwipeRunnable autoSwipeRunnable = new SplashPresenter.AutoSwipeRunnable();

    /**
     * Removing before posting keeps at most one pending runnable, so each call restarts the
     * 3-second wait instead of stacking swipes.
     */
    private void scheduleAutoSwipe() {
        if(this.handler != null) {
            this.handler.removeCallbacks(this.autoSwipeRunnable);
            this.handler.postDelayed(this.autoSwipeRunnable, 3000L);
        }

    }

    private void cancelAutoSwipe() {
        if(this.handler != null) {
            this.handler.removeCallbacks(this.autoSwipeRunnable);
        }

    }

    @Override
    public void onDestroy() {
        // After this, closeAd calls from pages are ignored by the null check in onCloseAd.
        this.activity = null;
    }

    // Moves to the next page unless on the last page or the current profile's kind blocks it.
    private class AutoSwipeRunnable implements Runnable {
        private AutoSwipeRunnable() {
        }

        @Override
        public void run() {
            // Example with three pages: at index 0 it animates to page 1 and reschedules; at index
            // 2, the last page, it returns without rescheduling, so auto-swipe ends. profiles must
            // hold an entry at activeIndex for the creative-type check.
            if(SplashPresenter.this.viewPager != null && SplashPresenter.this.pagerAdapter != null && SplashPresenter.this.pagerAdapter.getCount() != 0) {
                if(SplashPresenter.this.activeIndex == SplashPresenter.this.pagerAdapter.getCount() - 1) {
                    return;
                }

                if(CreativeType.blocksAutoSwipe(SplashPresenter.this.profiles.get(SplashPresenter.this.activeIndex).getCreativeType())) {
                    return;
                }

                // The swipe speed is set before the animated move, so auto-swipes use speed 250
                // whatever speed a user swipe used.
                SplashPresenter.this.viewPager.setSwipeSpeed(250);
                SplashPresenter.this.viewPager.setCurrentItem(SplashPresenter.this.activeIndex + 1, true);
                SplashPresenter.this.scheduleAutoSwipe();
            }

        }
    }
}
