/*
 * Builds a ValueAnimator that fades a Drawable's alpha from 0 to 255 or back over 300 ms. The
 * caller must start it.
 */
package com.velberia.lighting.utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;

public class AnimationUtil {
  public static final int DEFAULT_ANIM_DURATION = 300;

  public static Animator getDrawableAnim(final Drawable drawable, boolean isFadeIn) {
    ValueAnimator valueAnimator;
    if (isFadeIn) {
      valueAnimator = ValueAnimator.ofInt(0, 255);
    }
    else {
      valueAnimator = ValueAnimator.ofInt(255, 0);
    }
    valueAnimator.setDuration(DEFAULT_ANIM_DURATION);
    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override public void onAnimationUpdate(ValueAnimator animation) {
        // Each frame writes the animated int, boxed because the animator comes from ofInt, as the
        // drawable's alpha.
        drawable.setAlpha((Integer) animation.getAnimatedValue());
      }
    });
    return valueAnimator;
  }
}
