/*
 * Shows an animated carousel banner, built on the plain slide banner, that slides a row of ad
 * cards leftwards one card at a time while cross-fading between them. buildSlides fills the slide
 * list, and addSlideRow must run after it to put those slides into a horizontal LinearLayout.
 * start then posts scrollRunnable, which animates the first child's left margin so every later
 * child shifts with it. At the end of each step it advances currentIndex and scrollOffset and
 * reposts itself. The last slide is a second copy of the first, so when it is reached the margin
 * and counters jump back to zero with no visible change.
 */
package com.elderix.sdk.card.view;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elderix.anim.Animation2;
import com.elderix.anim.ViewAlphaUtils;
import com.elderix.anim.ViewAnimator;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.asset.AssetSlot;
import com.elderix.sdk.model.asset.TextAsset;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.ad.view.AudioToggleButton;
import com.elderix.sdk.util.ImageLoader;
import com.elderix.sdk.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class AnimatedSlideBanner extends SlideBanner {
    /**
     * Slot triples are read in parallel by index, so ICON_IDS, TITLE_IDS and DESC_IDS must keep
     * the same length and order; entry i of each describes secondary slide i.
     */
    protected static AssetSlot[] ICON_IDS = new AssetSlot[] {
        AssetSlot.ICON2,
        AssetSlot.ICON3,
        AssetSlot.ICON4,
    };

    protected static AssetSlot[] TITLE_IDS = new AssetSlot[] {
        AssetSlot.TITLE2,
        AssetSlot.TITLE3,
        AssetSlot.TITLE4,
    };

    protected static AssetSlot[] DESC_IDS = new AssetSlot[] {
        AssetSlot.DESC2,
        AssetSlot.DESC3,
        AssetSlot.DESC4,
    };

    /**
     * Pause in milliseconds between the end of one scroll and the start of the next.
     */
    protected long slideInterval = 1000;
    /**
     * Used both as the scroll duration and as the cross-fade duration, so the slide movement and
     * the fade finish together.
     */
    protected int fadeDuration = 2000;
    protected int currentIndex = 0;
    /**
     * Pixels already scrolled, always currentIndex * stepWidth until the wrap resets both to zero.
     */
    protected int scrollOffset = 0;
    /**
     * Width of one slide step in pixels; it stays 0, and so nothing moves, unless a subclass sets
     * it before start.
     */
    protected int stepWidth = 0;

    protected ImageButton closeButton = null;
    protected List<RelativeLayout> slides = null;
    protected LinearLayout slideContainer = null;

    public AnimatedSlideBanner(
            Activity activity,
            AdType adType,
            Ad adConfig,
            OverlayFactory.OverlayListener overlayListener) {
        super(activity, adType, adConfig, overlayListener);
    }

    @Override
    public boolean start() {
        if (!super.start()) {
            return false;
        }

        // A single slide has nothing to scroll to, so the loop is only posted for two or more
        // children.
        if (this.slideContainer.getChildCount() > 1) {
            handler.postDelayed(this.scrollRunnable, this.slideInterval);
        }

        return true;
    }

    @Override
    public boolean stop() {
        if (!super.stop()) {
            return false;
        }

        if (this.activity != null && this.slideContainer.getChildCount() > 1) {
            this.handler.removeCallbacks(this.scrollRunnable);
        }

        return true;
    }

    protected Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (AnimatedSlideBanner.this.activity != null) {
                // Only child 0 is animated; because the children sit in a horizontal LinearLayout,
                // a negative left margin on the first child drags all following slides left with
                // it.
                final View child = AnimatedSlideBanner.this.slideContainer.getChildAt(0);

                // Clears any earlier animation left on the first child before the next scroll
                // starts.
                child.clearAnimation();

                ScrollAnimation scrollAnim = new ScrollAnimation(
                    (RelativeLayout)child,
                    AnimatedSlideBanner.this.stepWidth,
                    AnimatedSlideBanner.this.scrollOffset,
                    AnimatedSlideBanner.this.fadeDuration);
                scrollAnim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The fade runs alongside the scroll, from the visible slide to the one
                        // sliding in, e.g. index 1 to index 2.
                        AnimatedSlideBanner.this.crossFade(
                            AnimatedSlideBanner.this.currentIndex,
                            AnimatedSlideBanner.this.currentIndex + 1);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        AnimatedSlideBanner.this.currentIndex++;
                        AnimatedSlideBanner.this.scrollOffset += AnimatedSlideBanner.this.stepWidth;

                        // With slides [P, S2, S3, P'] (size 4), the reset fires after the third
                        // scroll when currentIndex reaches 3. P' looks like P, so moving the
                        // margin back to 0 shows the real P without a visible jump.
                        if (AnimatedSlideBanner.this.currentIndex + 1 == AnimatedSlideBanner.this.slides.size()) {
                            ((LinearLayout.LayoutParams)child.getLayoutParams()).leftMargin = 0;
                            AnimatedSlideBanner.this.currentIndex = 0;
                            AnimatedSlideBanner.this.scrollOffset = 0;
                            child.requestLayout();
                            child.invalidate();
                        }

                        // Reposts itself, so the next scroll starts slideInterval after this one
                        // ends, unless stop() came while the scroll ran.
                        if (AnimatedSlideBanner.this.started) {
                            AnimatedSlideBanner.this.handler.postDelayed(
                                AnimatedSlideBanner.this.scrollRunnable,
                                AnimatedSlideBanner.this.slideInterval);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                });

                // The animation runs on the container only to drive applyTransformation; the
                // actual movement comes from the child margin changes made there.
                AnimatedSlideBanner.this.slideContainer.startAnimation(scrollAnim);
            }
        }
    };

    /**
     * Animates a left margin from -startOffset to -(startOffset + totalDistance). For example,
     * with step 300 and offset 300 the margin at half time is -300 - 150 = -450.
     */
    protected class ScrollAnimation extends Animation {
        private RelativeLayout target;
        private int totalDistance = 0;
        private int startOffset = 0;

        public ScrollAnimation(RelativeLayout target, int totalDistance, int startOffset, int duration) {
            this.setDuration(duration);
            this.target = target;
            this.totalDistance = totalDistance;
            this.startOffset = startOffset;
            // Stores the offset as a negative margin; later frames subtract further from it to
            // move left.
            if (this.startOffset != 0) {
                this.startOffset = -this.startOffset;
            }
        }

        @Override
        protected void applyTransformation(final float interpolatedTime, final Transformation transformation) {
            super.applyTransformation(interpolatedTime, transformation);
            // The frame at interpolatedTime 1 is not applied, so the margin stays at its last
            // partial value until the next run starts from the exact -scrollOffset or the wrap
            // sets it to 0.
            if (interpolatedTime < 1f) {
                int leftMargin = this.startOffset - (int)(this.totalDistance * interpolatedTime);
                ((LinearLayout.LayoutParams)target.getLayoutParams()).leftMargin = leftMargin;
                this.target.requestLayout();
                this.target.invalidate();
            }
        }
    };

    /**
     * Uses child indices, so fromIdx and toIdx must both be valid children; with the trailing
     * copy, currentIndex + 1 is always in range while the loop runs.
     */
    protected void crossFade(int fromIdx, int toIdx) {
        final View fromView = this.slideContainer.getChildAt(fromIdx);
        final View toView = this.slideContainer.getChildAt(toIdx);

        // Fade out
        ViewAnimator.animate(fromView).alpha(0f).setDuration(this.fadeDuration).setListener(new Animation2.AnimationListener() {
            @Override
            public void onAnimationStart(Animation2 animation) {

            }

            @Override
            public void onAnimationEnd(Animation2 animation) {
                // Restores full opacity once the outgoing slide is faded out, so the same view is
                // visible again when the carousel wraps back to it.
                ViewAlphaUtils.setAlpha(fromView, 1f);
            }

            @Override
            public void onAnimationCancel(Animation2 animation) {

            }

            @Override
            public void onAnimationRepeat(Animation2 animation) {

            }
        }).start();

        // Fade in
        ViewAlphaUtils.setAlpha(toView, 0f);
        ViewAnimator.animate(toView).alpha(1f).setDuration(this.fadeDuration).start();
    }

    /**
     * Gives the slide LinearLayout params, because the scroll code casts each child's params to
     * LinearLayout.LayoutParams.
     */
    protected RelativeLayout createRowLayout(int width, int height) {
        RelativeLayout layout = null;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        layout = new RelativeLayout(activity);
        layout.setLayoutParams(lp);
        return layout;
    }

    /**
     * Places the title below the view with id below and to the right of the view with id rightOf,
     * inside a slide's RelativeLayout.
     */
    protected TextView createTitleView(
            AssetSlot adComponent,
            int width,
            int height,
            int mLeft,
            int below,
            int rightOf,
            int linkBottomMargin,
            int linkBorderThickness) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.leftMargin = mLeft;
        lp.addRule(RelativeLayout.BELOW, below);
        lp.addRule(RelativeLayout.RIGHT_OF, rightOf);

        TextView title = new TextView(this.activity);
        title.setPadding(0, 0, 0, 0);
        // The property for adComponent must be a TextAsset, otherwise the cast throws.
        ViewUtils.setupTextView(
            title,
            0,
            ((TextAsset)this.adConfig.getAsset(adComponent)).getText(),
            linkBottomMargin,
            linkBorderThickness,
            lp,
            true,
            true,
            2);

        return title;
    }

    /**
     * The rightOf id serves twice: the description is aligned to that view's top and placed to its
     * right.
     */
    protected TextView createDescView(
            AssetSlot adComponent,
            int width,
            int height,
            int rightOf,
            int mLeft,
            int linkBottomMargin,
            int linkBorderThickness) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.leftMargin = mLeft;
        lp.addRule(RelativeLayout.ALIGN_TOP, rightOf);
        lp.addRule(RelativeLayout.RIGHT_OF, rightOf);

        TextView desc = new TextView(this.activity);
        desc.setPadding(0, 0, 0, 0);
        ViewUtils.setupTextView(
            desc,
            4099,
            ((TextAsset)this.adConfig.getAsset(adComponent)).getText(),
            linkBottomMargin,
            linkBorderThickness,
            lp,
            true,
            true,
            0);

        return desc;
    }

    /**
     * Pins the icon to the row's top-left, offset by mLeft. The fixed id is shared by every icon
     * and only has to be unique among the views in one slide, where title and description rules
     * refer to it.
     */
    protected ImageView createIconView(
            AssetSlot adComponent,
            int width,
            int height,
            int mLeft) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.leftMargin = mLeft;

        ImageView icon = new ImageView(activity);
        icon.setLayoutParams(lp);
        icon.setId(4098);
        this.loadImage(adComponent, icon);

        return icon;
    }

    /* Create the back button for slidebanner. */
    @Override
    protected ImageButton createButton(int w, int h, String defImg, String actImg) {
        ImageButton button = null;
        if (this.adType == AdType.VIEW) {
            return button;
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        button = new ImageButton(this.activity);
        button.setScaleType(ImageView.ScaleType.FIT_XY);
        button.setLayoutParams(lp);
        button.setBackgroundDrawable(this.deviceInfo.getDrawable(defImg));
        button.setOnTouchListener(ImageLoader.createTouchListener(this.deviceInfo.getDrawable(actImg), this.deviceInfo.getDrawable(defImg)));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AnimatedSlideBanner.this.activity != null) {
                    AnimatedSlideBanner.this.activity.onBackPressed();
                }
            }
        });

        return button;
    }

    /**
     * Must run after buildSlides, because it reads slides. It replaces slideContainer but does not
     * attach it to any parent, so the caller has to add it. horz chooses whether offset becomes
     * the left or the bottom margin.
     */
    protected void addSlideRow(int width, int height, int align, boolean horz, int offset) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.addRule(align);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        if (horz) {
            lp.leftMargin = offset;
        } else {
            lp.bottomMargin = offset;
        }
        this.slideContainer = new LinearLayout(activity);
        this.slideContainer.setLayoutParams(lp);
        this.slideContainer.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < this.slides.size(); i++) {
            this.slideContainer.addView(this.slides.get(i));
        }
    }

    /**
     * The image is fetched only when dlImage is set, and it forwards clicks only when clickable is
     * set; a bottomMargin of zero or less leaves the margin unset.
     */
    protected AudioToggleButton createMainImageView(int width, int height, int align, boolean dlImage, boolean clickable, int bottomMargin) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.addRule(align);
        if (bottomMargin > 0) {
            lp.bottomMargin = bottomMargin;
        }

        AudioToggleButton imageView = this.createImageView(width, height, lp);
        if (dlImage) {
            this.loadImage(AssetSlot.IMAGE1, imageView);
        }
        if (clickable) {
            imageView.setOnClickListener(this.clickListener);
        }
        return imageView;
    }

    /**
     * Margins are applied only when positive. The fixed id lets sibling views be positioned
     * relative to this button.
     */
    protected ImageButton createFooterButton(
            int width,
            int height,
            int rightMargin,
            int bottomMargin,
            int align,
            String defImg,
            String actImg) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);

        if (rightMargin > 0) {
            lp.rightMargin = rightMargin;
        }
        if (bottomMargin > 0) {
            lp.bottomMargin = bottomMargin;
        }

        lp.addRule(align);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ImageButton installButton = new ImageButton(this.activity);
        installButton.setId(4096);
        installButton.setLayoutParams(lp);
        installButton.setBackgroundDrawable(this.deviceInfo.getDrawable(defImg));
        installButton.setOnTouchListener(ImageLoader.createTouchListener(this.deviceInfo.getDrawable(actImg), this.deviceInfo.getDrawable(defImg)));
        installButton.setOnClickListener(this.clickListener);
        return installButton;
    }

    /* Hook for subclasses; no slide by default. */
    protected RelativeLayout createPrimaryLayout() {
        return null;
    }

    /* Hook for subclasses; no slide by default. */
    protected RelativeLayout createSecondaryLayout(
        AssetSlot iconComponent,
        AssetSlot titleComponent,
        AssetSlot descComponent) {
        return null;
    }

    /**
     * Builds the slide order: the primary slide first if there is one, then each non-null
     * secondary slide, then a second instance of the first slide for the seamless wrap.
     */
    protected void buildSlides() {
        this.slides = new ArrayList<RelativeLayout>();
        boolean toAppend = false;
        RelativeLayout firstSlide = null;
        RelativeLayout primaryLayout = this.createPrimaryLayout();

        if (primaryLayout != null) {
            this.slides.add(primaryLayout);
            // A fresh layout is built rather than reusing primaryLayout, because a view can have
            // only one parent and both entries go into the same container.
            firstSlide = this.createPrimaryLayout();
        }

        for (int i = 0; i < ICON_IDS.length; ++i) {
            RelativeLayout secondaryLayout =
                this.createSecondaryLayout(ICON_IDS[i], TITLE_IDS[i], DESC_IDS[i]);
            if (secondaryLayout != null) {
                toAppend = true;
                this.slides.add(secondaryLayout);
                if (firstSlide == null) {
                    // When there is no primary slide, the first non-null secondary slide is the
                    // one duplicated for the wrap.
                    firstSlide = this.createSecondaryLayout(ICON_IDS[i], TITLE_IDS[i], DESC_IDS[i]);
                }
            }
        }

        // The copy is added only when at least one secondary slide exists. A lone primary slide
        // stays a single slide, so start never posts the scroll loop.
        if (firstSlide != null && toAppend) {
            this.slides.add(firstSlide);
        }
    }
}
