/*
 * Finishes a menu hide in the fragment activity. When the shrink ends, it takes the menu wrap and
 * dimmer out of layout and clears animating, so showMenu and hideMenu can start new animations.
 */
package com.callatix.flakiactionbar;

import android.view.View;
import android.view.animation.Animation;

final class FragmentHideListener implements Animation.AnimationListener {

	final CallatixFragmentActionBarActivity activity;

	FragmentHideListener(CallatixFragmentActionBarActivity owner) {
		activity = owner;
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		activity.menuWrap.setVisibility(View.GONE);
		activity.dimmerView.setVisibility(View.GONE);
		activity.animating = false;
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}

}
