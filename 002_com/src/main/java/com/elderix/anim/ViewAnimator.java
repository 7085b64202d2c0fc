/*
 * Builds a fluent chain over a view's ViewPropertyAnimator: each setter passes its value on and
 * returns this, so targets, duration, interpolator and listener can be set in one expression.
 */
package com.elderix.anim;

import android.animation.TimeInterpolator;
import android.view.View;
import android.view.ViewPropertyAnimator;

/**
 * Animates a view through {@link View#animate()}. The animation starts by itself on the next
 * frame; start() only starts it at once.
 */
public class ViewAnimator {
    private final ViewPropertyAnimator animator;

    private ViewAnimator(ViewPropertyAnimator animator) {
        this.animator = animator;
    }

    /**
     * view.animate() returns the view's own animator, so two ViewAnimators on the same view share
     * it, and later calls change the same pending animation.
     */
    public static ViewAnimator animate(View view) {
        return new ViewAnimator(view.animate());
    }

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    public ViewAnimator alpha(float value) {
        animator.alpha(value);
        return this;
    }

    public ViewAnimator rotation(float value) {
        animator.rotation(value);
        return this;
    }

    public ViewAnimator translationX(float value) {
        animator.translationX(value);
        return this;
    }

    public ViewAnimator translationY(float value) {
        animator.translationY(value);
        return this;
    }

    /**
     * Moves relative to the current translationY, while translationY sets an absolute target.
     */
    public ViewAnimator translationYBy(float value) {
        animator.translationYBy(value);
        return this;
    }

    public ViewAnimator scaleX(float value) {
        animator.scaleX(value);
        return this;
    }

    public ViewAnimator scaleY(float value) {
        animator.scaleY(value);
        return this;
    }

    public ViewAnimator setDuration(long duration) {
        animator.setDuration(duration);
        return this;
    }

    public ViewAnimator setInterpolator(TimeInterpolator interpolator) {
        animator.setInterpolator(interpolator);
        return this;
    }

    /**
     * ViewPropertyAnimator keeps a single listener, so this replaces any listener set earlier, and
     * it stays in place for later animations on the same view.
     */
    public ViewAnimator setListener(Animation2.AnimationListener listener) {
        animator.setListener(Animation2.toAnimatorListener(listener));
        return this;
    }

    public void start() {
        animator.start();
    }
}
