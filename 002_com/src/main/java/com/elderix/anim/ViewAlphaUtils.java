/*
 * Thin static setters on View that take effect at once, without going through ViewAnimator.
 */
package com.elderix.anim;

import android.view.View;

/** Sets a view property at once, without animation. */
public class ViewAlphaUtils {
    /**
     * Alpha runs from 0 (transparent) to 1 (opaque).
     */
    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    public static void setTranslationX(View view, float translationX) {
        view.setTranslationX(translationX);
    }

    public static void setTranslationY(View view, float translationY) {
        view.setTranslationY(translationY);
    }
}
