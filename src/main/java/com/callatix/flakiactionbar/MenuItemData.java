package com.callatix.flakiactionbar;

/**
 * One menu entry as addMenuItem records it: the position that onMenuItemSelected receives and the
 * title shown in the menu. Items are visible when made.
 */
final class MenuItemData {

	private final int position;
	private final String title;
	private final boolean visible = true;

	MenuItemData(int position, String title) {
		this.position = position;
		this.title = title;
	}

	final int getPosition() {
		return position;
	}

	final String getTitle() {
		return title;
	}

	final boolean isVisible() {
		return visible;
	}

}
