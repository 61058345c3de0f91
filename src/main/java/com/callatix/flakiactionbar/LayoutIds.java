/*
 * Fixed layout resource ids for both activity layouts and the menu row.
 */
package com.callatix.flakiactionbar;

public final class LayoutIds {
	
    public static final int actionbarlayout = 2130903040;
    public static final int fragmentactionbarlayout = 2130903045;
    public static final int flakimenuview = 2130903044;

}
