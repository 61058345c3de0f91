/*
 * Base Activity that wraps a subclass's layout in a bar with the app icon, the app label and a
 * settings button that drops down a scaled popup menu. onCreate creates the item list, builds the
 * bar through the overridden setContentView, then calls initActionBar, where subclasses can call
 * addMenuItem. showMenu rebuilds the item views when items have changed and grows the menu;
 * hideMenu shrinks it. Both share the animating flag with MenuShowListener and MenuHideListener,
 * so neither starts while another animation runs. Clicks come back through ActionBarClickListener.
 */
package com.callatix.flakiactionbar;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Abstract, so concrete subclasses supply initActionBar, onMenuItemSelected and the onTouch used
 * by the settings button.
 */
public abstract class CallatixActionBarActivity extends Activity implements View.OnTouchListener,
		ActionBarCallback {

	private boolean initialized = false;
	/**
	 * MenuItemData in insertion order; it exists only after onCreate creates it.
	 */
	private ArrayList menuItems;
	/**
	 * Length of the show and hide scale animations in milliseconds.
	 */
	private int animationDuration = 200;
	/**
	 * Set by addMenuItem so that the next showMenu rebuilds the item views.
	 */
	private boolean needsRebuild = false;
	private View.OnClickListener clickListener = new ActionBarClickListener(this);
	public View contentView;
	ImageView settingsButton;
	ImageView dimmerView;
	/**
	 * True from the start of a show or hide animation until its listener's onAnimationEnd clears
	 * it.
	 */
	boolean animating;
	private ViewGroup adLayout;
	private LinearLayout menuContainer;
	LinearLayout menuWrap;
	private TextView appNameView;

	/**
	 * Uses menuItems and settingsButton, so it needs onCreate to have run. The position becomes
	 * the tag of the item view, so addMenuItem(3, "Help") later leads to onMenuItemSelected(3).
	 */
	public final void addMenuItem(int position, String title) {
		menuItems.add(new MenuItemData(position, title));
		needsRebuild = true;
		settingsButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Starts shrinking the menu and does nothing while another animation runs.
	 */
	final void hideMenu() {
		if (!animating) {
			menuWrap.setVisibility(View.GONE);
			animating = true;
			// Scales both axes from 1 to 0. The pivot is relative to the view itself: the right
			// edge (1) at the top (0).
			ScaleAnimation anim = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
			anim.setDuration(animationDuration);
			anim.setAnimationListener(new MenuHideListener(this));
			menuWrap.startAnimation(anim);
		}

	}

	/**
	 * While an animation runs or the list is empty, it only does the first build and shows
	 * nothing. Otherwise it builds or rebuilds as needed, makes the dimmer and menu visible, and
	 * grows the menu from 0 to full size around its top-right corner.
	 */
	final void showMenu() {
		if (animating || menuItems.size() <= 0) {
			if (!initialized) {
				buildMenu();
				initialized = true;
			}
		} else {
			animating = true;
			if (!initialized) {
				buildMenu();
				initialized = true;
			}

			if (needsRebuild) {
				buildMenu();
				needsRebuild = false;
			}

			if (menuItems.size() > 0) {
				dimmerView.setVisibility(View.VISIBLE);
				// The dimmer catches taps outside the menu and sends them to hideMenu.
				dimmerView.setOnClickListener(clickListener);
				menuWrap.setVisibility(View.VISIBLE);
				ScaleAnimation anim = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
				anim.setDuration(animationDuration);
				anim.setAnimationListener(new MenuShowListener(this));
				menuWrap.startAnimation(anim);
			}
		}
	}

	/**
	 * Detaching and re-adding the dimmer and menu wrap makes them the parent's last children, so
	 * they are drawn above the content. Then one MenuItemView is created per item.
	 */
	private void buildMenu() {
		ViewGroup parent = (ViewGroup) menuWrap.getParent();
		parent.removeView(dimmerView);
		parent.removeView(menuWrap);
		menuContainer.removeAllViews();
		parent.addView(dimmerView);
		parent.addView(menuWrap);
		for (int j = 0; j < menuItems.size(); j++) {
			MenuItemView t = new MenuItemView(this);
			// This tag is what ActionBarClickListener passes to onMenuItemSelected.
			t.setTag(Integer.valueOf(((MenuItemData) menuItems.get(j)).getPosition()));
			t.setOnClickListener(clickListener);
			TextView tx = (TextView) t.findViewById(ViewIds.textMenija);
			tx.setText(((MenuItemData) menuItems.get(j)).getTitle());
			menuContainer.addView(t);
			menuContainer.setGravity(Gravity.CENTER_HORIZONTAL);

			// Filter for visibility state changes
			if (((MenuItemData) menuItems.get(j)).isVisible()) {
				t.setVisibility(View.VISIBLE);
			} else {
				t.setVisibility(View.GONE);
			}
		}

		// Give every item the measured width of the whole menu
		menuContainer.measure(0, 0);
		// measure(0, 0) passes UNSPECIFIED specs, so this is the width the items ask for with no
		// limit.
		int w = menuContainer.getMeasuredWidth();
		for (int i = 0; i < menuContainer.getChildCount(); i++) {
			MenuItemView mm = (MenuItemView) menuContainer.getChildAt(i);
			mm.setItemWidth(w);
		}

	}

	/**
	 * menuItems must exist before setContentView, because the override reads its size.
	 * initActionBar runs last, so subclasses find every view already looked up.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		menuItems = new ArrayList();
		this.setContentView(LayoutIds.actionbarlayout);
		animating = false;
		initActionBar();
	}

	/**
	 * Back hides a visible menu and Menu toggles it. Both return true to consume the key; every
	 * other key goes to the default handling.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
		boolean keyUp = true;
		if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK
				&& menuWrap.getVisibility() == View.VISIBLE) {
			hideMenu();
		} else if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MENU) {
			if (menuWrap.getVisibility() == View.VISIBLE) {
				hideMenu();
			} else {
				showMenu();
			}
		} else {
			keyUp = super.onKeyUp(keyCode, keyEvent);
		}
		return keyUp;
	}

	/**
	 * Installs the bar layout, then inflates resourceId into the root, between the bar and the ad
	 * area. Every later view lookup depends on this having run.
	 */
	public void setContentView(int resourceId) {
		super.setTheme(android.R.style.Theme_Black_NoTitleBar);
		setTheme(android.R.style.Theme_Black_NoTitleBar);
		super.setContentView(LayoutIds.actionbarlayout);

		ViewGroup root = (ViewGroup) findViewById(ViewIds.rootMaster);
		adLayout = (ViewGroup) findViewById(ViewIds.layoutZaReklamu);
		contentView = this.getLayoutInflater().inflate(resourceId, null);
		View child = findViewById(ViewIds.childMaster);
		root.addView(contentView);

		// Read only after addView, because the root supplies default params at that point; the
		// cast needs the root to hand out RelativeLayout params.
		RelativeLayout.LayoutParams content = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
		content.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		content.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		content.addRule(RelativeLayout.BELOW, child.getId());
		content.addRule(RelativeLayout.ABOVE, adLayout.getId());
		// One pixel of space between the bar and the content.
		content.topMargin = 1;

		contentView.setLayoutParams(content);
		ImageView appIcon = (ImageView) findViewById(ViewIds.ikonaAplikacije);
		appIcon.setImageDrawable(this.getApplicationInfo().loadIcon(this.getPackageManager()));
		appNameView = (TextView) findViewById(ViewIds.textImeAplikacije);
		appNameView.setText(this.getApplicationInfo().loadLabel(this.getPackageManager()));
		settingsButton = (ImageView) findViewById(ViewIds.settingsButton);
		settingsButton.setOnClickListener(clickListener);
		settingsButton.setOnTouchListener(this);
		dimmerView = (ImageView) findViewById(ViewIds.dimerSettings);
		menuContainer = (LinearLayout) findViewById(ViewIds.linearniZaMenu);
		menuWrap = (LinearLayout) findViewById(ViewIds.linearniZaMenuWrap);

		// INVISIBLE keeps the button's space in the bar while there are no items.
		if (menuItems.size() <= 0) {
			settingsButton.setVisibility(View.INVISIBLE);
		} else {
			settingsButton.setVisibility(View.VISIBLE);
		}
	}

}
