package com.elderix.anim;

import android.animation.ObjectAnimator;

public class AnimationUtil {
    /** Animates the float property through the target's setter (e.g. "pull" calls setPull). */
    public static Animation2 createAnimation(Object target, String property, float[] values) {
        return new Animation2(ObjectAnimator.ofFloat(target, property, values));
    }
}
