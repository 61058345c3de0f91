/*
 * One row of the drop-down menu. The constructor inflates the row layout as its child, and
 * buildMenu later calls setItemWidth so the row and its text match the menu width.
 */
package com.callatix.flakiactionbar;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class MenuItemView extends LinearLayout {

	public MenuItemView(Context context) {
		super(context);
		LayoutInflater layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		addView(layoutinflater.inflate(LayoutIds.flakimenuview, null));
		setGravity(Gravity.CENTER_HORIZONTAL);
	}

	/**
	 * Runs after the row is added to a LinearLayout, because only then does it hold params to
	 * cast.
	 */
	public final void setItemWidth(int width) {
		LayoutParams lp = (LayoutParams) getLayoutParams();
		lp.width = width;
		setLayoutParams(lp);
		TextView tx = (TextView) findViewById(ViewIds.textMenija);
		LayoutParams lpt = (LayoutParams) tx.getLayoutParams();
		lpt.width = width;
		lpt.leftMargin = 0;
		lpt.rightMargin = 0;
		tx.setLayoutParams(lpt);
	}

}
