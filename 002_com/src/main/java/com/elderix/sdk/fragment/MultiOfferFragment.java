/*
 * Shows one ad offer as a page in a multi-page splash screen and reports its playback and click
 * events. The host activity hands the ad, placement, page index and token to setAdArguments, and
 * they travel through the fragment's argument Bundle. When the view is created, readArguments
 * rebuilds them, registers a page listener with the delegate and builds the player. The player is
 * attached at once on the active page and after a delay on other pages. Only the active page
 * plays, and the page listener stops, hides or restarts the player as the user swipes.
 */
package com.elderix.sdk.fragment;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elderix.sdk.ad.AdManager2;
import com.elderix.sdk.card.view.AdView;
import com.elderix.sdk.card.view.OverlayFactory;
import com.elderix.sdk.card.view.RendererFactory;
import com.elderix.sdk.layout.screen.AspectRatio;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.store.BitmapCache;
import com.elderix.sdk.store.ScreenInfo;
import com.elderix.sdk.event.EventType;
import com.torrobex.sdk.I2WAdEventDelegate;
import com.torrobex.sdk.PageEventListener;
import com.torrobex.sdk.SplashAdActivity;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class MultiOfferFragment extends Fragment {
    /**
     * Held weakly so the layout can be reused when the view is created again, without the fragment
     * keeping the view tree alive.
     */
    private WeakReference<RelativeLayout> cachedLayout = null;
    protected AdView player = null;
    protected Handler handler = null;
    protected ScreenInfo config = null;
    protected BitmapCache resources = null;
    /**
     * Used until onAttach reads the real ratio, and kept if that read fails.
     */
    protected AspectRatio aspectRatio = AspectRatio.RATIO_178;
    protected Ad adProfile = null;
    protected String placement = null;
    protected String adKey = null;
    protected String token = null;
    protected int index = 0;
    /**
     * Index of the page the pager currently shows, first read from the delegate and then updated
     * by onPageSelected.
     */
    protected int activeIndex = 0;
    protected I2WAdEventDelegate delegate = null;
    private ShowLayoutRunnable pendingShow = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Each field is set in turn, so a failure partway keeps the fields set before it. For
        // example, if the activity isn't a SplashAdActivity, the cast fails and only the delegate
        // stays null.
        try {
            this.handler = new Handler();
            this.config = ScreenInfo.getInstance(activity);
            this.resources = BitmapCache.getInstance(activity);
            this.aspectRatio = this.config.getAspectRatio();
            this.delegate = ((SplashAdActivity) activity).getMultiOfferDelegate();
        } catch (Exception ignore) {
        }
    }

    public void setAdArguments(Ad adProfile, String placement, int index, String wrapperToken) {
        // The key joins placement, current time in milliseconds and index, such as "home_1234_2",
        // so repeated shows of one page get different keys.
        String adKey = String.format("%s_%d_%d", placement, System.currentTimeMillis(), index);
        Bundle args = new Bundle();
        // The ad goes in as a string, and readArguments parses it back as JSON.
        args.putString("profile", adProfile.toString());
        args.putString("placement", placement);
        args.putString("adkey", adKey);
        args.putInt("index", index);
        args.putString("token", wrapperToken);
        this.setArguments(args);
    }

    /**
     * Builds the player at most once. Its listener turns overlay callbacks into tracked events and
     * forwards dismiss to the delegate.
     */
    private void initPlayer() {
        if(this.player == null) {
            this.player = RendererFactory.forKind(this.adProfile.getCreativeType()).create(this.getActivity(), AdType.MULTIOFFER, this.adProfile, new OverlayFactory.OverlayListener() {
                @Override
                public void onStart() {
                    MultiOfferFragment.this.trackEvent(EventType.IMPRESSION);
                }

                @Override
                public void onStop() {
                }

                @Override
                public void onClick() {
                    // A click sends two events, CLICK_TRACKING first and then CLICK.
                    MultiOfferFragment.this.trackEvent(EventType.CLICK_TRACKING);
                    MultiOfferFragment.this.trackEvent(EventType.CLICK);
                }

                @Override
                public void onMute() {
                    MultiOfferFragment.this.trackEvent(EventType.MUTE);
                }

                @Override
                public void onUnmute() {
                    MultiOfferFragment.this.trackEvent(EventType.UNMUTE);
                }

                @Override
                public void onReplay() {
                    MultiOfferFragment.this.trackEvent(EventType.REPLAY);
                }

                @Override
                public void onDismiss() {
                    if(MultiOfferFragment.this.delegate != null) {
                        MultiOfferFragment.this.delegate.onCloseAd();
                    }
                }

                @Override
                public void onShow() {
                }

                @Override
                public void onHide() {
                }

                @Override
                public void onVideoStart() {
                }

                @Override
                public void onVideoEnd() {
                }

                @Override
                public void onVideoProgress(int position, int length) {
                }

                @Override
                public void onVastVideoStart() {
                    MultiOfferFragment.this.trackEvent(EventType.START);
                }

                @Override
                public void onVastVideoFirstQuartile() {
                    MultiOfferFragment.this.trackEvent(EventType.FIRST_QUARTILE);
                }

                @Override
                public void onVastVideoMidpoint() {
                    MultiOfferFragment.this.trackEvent(EventType.MIDPOINT);
                }

                @Override
                public void onVastVideoThirdQuartile() {
                    MultiOfferFragment.this.trackEvent(EventType.THIRD_QUARTILE);
                }

                @Override
                public void onVastVideoComplete() {
                    MultiOfferFragment.this.trackEvent(EventType.COMPLETE);
                }
            });
            this.player.setTrackingKey(this.placement);
            this.player.setClickUrl(this.token);
            // Layout mode and the tracked position are both 1-based, so page 0 becomes 1.
            this.player.setLayoutMode(this.index + 1);
        }
    }

    /**
     * Returns true only when the ad, placement and key were all read and the player was built. Any
     * parse error is swallowed and gives false, possibly with some fields already set.
     */
    private boolean readArguments() {
        Bundle args = this.getArguments();
        if(args != null) {
            try {
                this.adProfile = Ad.fromJson(new JSONObject(args.getString("profile")));
                this.placement = args.getString("placement");
                this.adKey = args.getString("adkey");
                this.index = args.getInt("index");
                this.token = args.getString("token");

                if(this.delegate != null) {
                    // Registers this page's listener before the active index is read, so later
                    // page changes reach this fragment.
                    this.delegate.setOnPageEventListener(this.index, this.pageListener);
                    this.activeIndex = this.delegate.getActivePageIndex();
                }

                if(this.adProfile != null && this.placement != null && this.adKey != null) {
                    this.initPlayer();
                    return true;
                }
            } catch (Exception e) {
            }
        }

        return false;
    }

    private RelativeLayout createLayout() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin = this.config.getSize(ScreenInfo.AdSizeKey.SO_BD_SIDE_MG);
        lp.rightMargin = this.config.getSize(ScreenInfo.AdSizeKey.SO_BD_SIDE_MG);

        RelativeLayout layout = new RelativeLayout(this.getActivity());
        layout.setLayoutParams(lp);
        
        return layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The result is not checked: if no player was built, attachPlayer returns without
        // attaching anything.
        this.readArguments();

        RelativeLayout layout = (this.cachedLayout == null? null : this.cachedLayout.get());

        // A layout is built only when none is cached or the cached one was collected. A cached
        // layout is reused as is.
        if (null == layout) {
            layout = this.createLayout();

            // Cancels a delayed attach left from an earlier view creation, so it can't fill an old
            // layout.
            if (this.pendingShow != null) {
                this.handler.removeCallbacks(this.pendingShow);
            }

            this.pendingShow = new ShowLayoutRunnable(layout);

            if (this.activeIndex != this.index) {
                // pages further away from the active one are filled later
                long delay = Math.abs(this.activeIndex - this.index) * 500L;
                // For example, with active page 0 and this page 3, the player attaches after 3 ×
                // 500 = 1500 ms.
                this.handler.postDelayed(this.pendingShow, delay);
            } else {
                this.attachPlayer(layout);
            }

            this.cachedLayout = new WeakReference<RelativeLayout>(layout);
        } else {
            // A reused layout may still sit in its old parent, and Android refuses to add a view
            // that already has a parent, so it is detached first.
            ViewParent parent = layout.getParent();
            if (parent != null && (parent instanceof ViewGroup)) {
                ((ViewGroup) parent).removeView(layout);
            }
        }
        
        return layout;
    }

    class ShowLayoutRunnable implements Runnable {
        private RelativeLayout layout = null;

        public ShowLayoutRunnable(RelativeLayout layout) {
            this.layout = layout;
        }

        @Override
        public void run() {
            // The delay can outlast the fragment's attachment, and attaching is skipped once the
            // fragment has no activity.
            if (MultiOfferFragment.this.getActivity() != null && layout != null) {
                attachPlayer(layout);
            }
        }
    }

    /**
     * Attaches the player, then adds the mask. The mask is added later, so it sits on top of the
     * player in the RelativeLayout. Errors from either step are swallowed.
     */
    private void attachPlayer(RelativeLayout layout) {
        if(this.player == null) {
            return;
        }

        try {
            this.player.attachTo(layout);
            this.addMask(layout);
        } catch (Exception ignore) {
        }
    }

    private boolean isWideRatio() {
        if (this.aspectRatio == AspectRatio.RATIO_167 || this.aspectRatio == AspectRatio.RATIO_178) {
            return true;
        }

        return false;
    }

    /**
     * The mask is centred horizontally and sized from the screen config. On wide ratios it is
     * pinned to the bottom with one drawable. Otherwise it keeps the RelativeLayout's default top
     * position with another drawable.
     */
    private void addMask(RelativeLayout layout) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                this.config.getSize(ScreenInfo.AdSizeKey.MO_BD_W),
                this.config.getSize(ScreenInfo.AdSizeKey.MO_BD_H));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        Drawable mask = null;

        if (this.isWideRatio()) {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            mask = this.resources.getDrawable("mask_bottom_.9.png");
        } else {
            mask = this.resources.getDrawable("bg_mask.9.png");
        }

        ImageView imageView = new ImageView(this.getActivity());
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setLayoutParams(params);
        imageView.setImageDrawable(mask);

        layout.addView(imageView);
    }

    /**
     * Events are dropped until the ad profile is read. The position sent is index + 1, matching
     * the player's layout mode.
     */
    private void trackEvent(EventType event) {
        if(this.adProfile == null) {
            return;
        }

        AdManager2 adManager = AdManager2.getInstance(this.getActivity());
        adManager.sendEvent(this.adProfile.getId(), this.index + 1, this.placement, this.adKey, "*", this.token, event, this.adProfile);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the page the pager shows starts playing on resume, so pages kept alive on either
        // side stay quiet.
        if (this.activeIndex == this.index && this.player != null) {
            this.player.start();
            this.player.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (this.index == this.activeIndex && this.player != null) {
            this.player.stop();
            this.player.hide();
        }
    }

    /**
     * Receives pager events from the delegate for this page. Every event shown except onActive and
     * onPageSelected stops and hides the player. Playback restarts only when scrolling settles on
     * this page.
     */
    private PageEventListener pageListener = new PageEventListener() {
        @Override
        public void onActive() {
        }

        @Override
        public void onDeactive() {
            if(player != null) {
                player.stop();
                player.hide();
            }
        }

        @Override
        public boolean onCloseAd() {
            if(player != null) {
                player.stop();
                player.hide();
            }

            // Returns false in every case after stopping the player.
            return false;
        }

        @Override
        public boolean onBackPressed() {
            if(player != null) {
                player.stop();
                player.hide();
            }

            return false;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // 0: scrolling has settled
            if (state == 0) {
                // activeIndex has already been updated by onPageSelected, so only the page the
                // swipe landed on starts.
                if (activeIndex == index) {
                    if(player != null) {
                        player.start();
                        player.show();
                    }
                }
            }
        }

        @Override
        public void onPageSelected(int index) {
            // The parameter shadows the field index, and it is the pager's newly selected page.
            MultiOfferFragment.this.activeIndex = index;
        }
    };
}
