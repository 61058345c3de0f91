/*
 * Animation resource ids passed to setCustomAnimations when fragments are pushed; the values are
 * fixed here.
 */
package com.callatix.flakiactionbar;

public final class AnimResources {
	public static final int enter_from_left = 2130968576;
	public static final int enter_from_right = 2130968577;
	public static final int exit_to_left = 2130968578;
	public static final int exit_to_right = 2130968579;
}
