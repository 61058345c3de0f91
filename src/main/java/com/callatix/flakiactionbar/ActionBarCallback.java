/*
 * Hooks the action bar activities invoke: setup from onCreate, then item selections.
 */
package com.callatix.flakiactionbar;

public interface ActionBarCallback {

	void initActionBar();
	void onMenuItemSelected(int selection);
}
