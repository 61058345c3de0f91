/*
 * Routes clicks from the plain activity's views: the settings button opens the menu, the dimmer
 * closes it, and a tagged menu item reports its position and then closes the menu.
 */
package com.callatix.flakiactionbar;

import android.view.View;

final class ActionBarClickListener implements View.OnClickListener {

	final CallatixActionBarActivity activity;

	ActionBarClickListener(CallatixActionBarActivity owner) {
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
