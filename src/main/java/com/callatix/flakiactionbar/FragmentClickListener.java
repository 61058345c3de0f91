/*
 * Routes clicks for the fragment activity: the settings button opens the menu, the dimmer closes
 * it, and a tagged menu item reports its position before the menu closes.
 */
package com.callatix.flakiactionbar;

import android.view.View;

final class FragmentClickListener implements View.OnClickListener {

	final CallatixFragmentActionBarActivity activity;

	FragmentClickListener(CallatixFragmentActionBarActivity owner) {
		activity = owner;
	}

	@Override
	public final void onClick(View v) {
		if (v == activity.settingsButton) {
			activity.showMenu();
		}
		if (v == activity.dimmerView) {
			activity.hideMenu();
		}
		if (v instanceof MenuItemView) {
			if (v.getTag() != null) {
				activity.onMenuItemSelected(((Integer) v.getTag()).intValue());
				activity.hideMenu();
			}
		}
	}

}
