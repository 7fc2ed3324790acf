package com.sina.merp.utils;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Builders for the simple view animations.
 */
public class AnimationsUtils {

	/**
	 * Fades from fromAlpha to toAlpha over durationMillis, keeping the end state.
	 */
	public static Animation getAlphaAnimation(float fromAlpha, float toAlpha, long durationMillis) {
		AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
		animation.setDuration(durationMillis);
		animation.setFillAfter(true);
		return animation;
	}
}
