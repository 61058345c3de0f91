/*
 * Ends a menu show in the plain activity by clearing animating after the grow animation; showMenu
 * has already made the views visible.
 */
package com.callatix.flakiactionbar;

import android.view.animation.Animation;

final class MenuShowListener implements Animation.AnimationListener {

	final CallatixActionBarActivity activity;

	MenuShowListener(CallatixActionBarActivity owner) {
		activity = owner;
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		activity.animating = false;
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}

}
