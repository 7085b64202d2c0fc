/*
 * Wraps an Animator so callers drive it through start, cancel, duration and interpolator, and hear
 * back through AnimationListener instead of Animator's own listener type. toAnimatorListener
 * bridges the two listener types and is shared with ViewAnimator.
 */
package com.elderix.anim;

import android.animation.Animator;
import android.animation.TimeInterpolator;

/**
 * An animation run by Android's {@link Animator}; listeners get it back as an Animation2.
 */
public class Animation2 {
    private final Animator animator;

    public Animation2(Animator animator) {
        this.animator = animator;
    }

    public boolean isRunning() {
        return animator.isRunning();
    }

    /**
     * Each call adds another adapter, so the same listener added twice is called twice.
     */
    public void addListener(AnimationListener listener) {
        animator.addListener(toAnimatorListener(listener));
    }

    public void cancel() {
        animator.cancel();
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    public void setDuration(long duration) {
        animator.setDuration(duration);
    }

    public void start() {
        animator.start();
    }

    /**
     * Each callback wraps the Animator in a new Animation2, so listeners get a fresh wrapper every
     * time and cannot compare wrappers by identity.
     */
    static Animator.AnimatorListener toAnimatorListener(final AnimationListener listener) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onAnimationStart(new Animation2(animation));
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd(new Animation2(animation));
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                listener.onAnimationCancel(new Animation2(animation));
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                listener.onAnimationRepeat(new Animation2(animation));
            }
        };
    }

    /**
     * All four callbacks must be implemented, since the adapter forwards each of them.
     */
    public interface AnimationListener {
        void onAnimationStart(Animation2 animation);

        void onAnimationEnd(Animation2 animation);

        void onAnimationCancel(Animation2 animation);

        void onAnimationRepeat(Animation2 animation);
    }
}
