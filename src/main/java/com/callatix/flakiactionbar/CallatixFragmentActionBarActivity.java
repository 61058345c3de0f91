/*
 * Fragment-based base activity with the same bar and drop-down menu. setContentView loads the
 * given layout, looks up its bar views, fragment frame and ad area, and wires the settings button.
 * Fragments enter that frame directly through showFragment, or with slide animations and a back
 * stack entry through pushFragment, which onBackPressed pops. The menu shares the animating flag
 * with FragmentShowListener and FragmentHideListener, and clicks return through
 * FragmentClickListener.
 */
package com.callatix.flakiactionbar;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public abstract class CallatixFragmentActionBarActivity extends FragmentActivity implements View.OnTouchListener, ActionBarCallback {

	private boolean initialized = false;
	/**
	 * Item list in insertion order, created in onCreate; addMenuItem and updateSettingsVisibility
	 * need it to exist.
	 */
	private ArrayList menuItems;
	private int animationDuration = 200;
	private boolean needsRebuild = false;
	private View.OnClickListener clickListener = new FragmentClickListener(this );
	ImageView settingsButton;
	ImageView dimmerView;
	boolean animating;
	private ViewGroup adLayout;
	private LinearLayout menuContainer;
	LinearLayout menuWrap;
	private TextView appNameView;

	/**
	 * Marks the menu for a rebuild and shows the settings button now that at least one item
	 * exists.
	 */
	public final void addMenuItem(int position, String title) {
		menuItems.add(new MenuItemData(position, title));
		needsRebuild = true;
		updateSettingsVisibility();
	}
	
	/**
	 * Adds f to the fragment frame without a back stack entry, so back does not remove it.
	 */
	public final void showFragment(Fragment f) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(ViewIds.frameMaster, f);
		ft.commit();
	}

	/**
	 * Needs setContentView to have looked up the ad area first.
	 */
	public final void addAdView(View v) {
		adLayout.addView(v);
	}

	/**
	 * Hides the menu wrap and starts shrinking it toward its top-right corner; nothing happens
	 * while an animation runs. FragmentHideListener finishes the hide.
	 */
	public final void hideMenu() {
		if (!animating) {
			menuWrap.setVisibility(View.GONE);
			animating = true;
			ScaleAnimation anim = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
			anim.setDuration(animationDuration);
			anim.setAnimationListener(new FragmentHideListener(this));
			menuWrap.startAnimation(anim);
		}

	}
	
	
	/**
	 * Adds f under the tag "new" only when f.isAdded() is false, then records the transaction on the
	 * back stack so back can reverse it.
	 */
	public final void pushFragment(Fragment f){
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Slides used for the push, plus the reverse pair played when the back stack pops it.
		ft.setCustomAnimations(AnimResources.enter_from_right, AnimResources.exit_to_left, AnimResources.enter_from_left, AnimResources.exit_to_right);
		if(!f.isAdded())ft.add(ViewIds.frameMaster, f, "new");
		ft.show(f);
		// onBackPressed reverses this entry through popBackStack.
		ft.addToBackStack("before");
		ft.commit();
	}

	/**
	 * Same flow as the plain activity: first build or rebuild on demand, then dimmer, menu and
	 * grow animation, but only when not animating and items exist.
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
				// Taps on the dimmer outside the menu reach hideMenu through the click listener.
				dimmerView.setOnClickListener(clickListener);
				menuWrap.setVisibility(View.VISIBLE);
				ScaleAnimation anim = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
				anim.setDuration(animationDuration);
				anim.setAnimationListener(new FragmentShowListener(this));
				menuWrap.startAnimation(anim);
			}
		}
	}

	/**
	 * Re-adds the dimmer and menu wrap last so they draw above the fragments, then creates one
	 * tagged MenuItemView per item.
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
		// UNSPECIFIED specs from measure(0, 0) give the width the items want; every row then gets
		// that width.
		int w = menuContainer.getMeasuredWidth();
		for (int i = 0; i < menuContainer.getChildCount(); i++) {
			MenuItemView mm = (MenuItemView) menuContainer.getChildAt(i);
			mm.setItemWidth(w);
		}

	}

	/**
	 * menuItems is created before setContentView, which calls updateSettingsVisibility on it.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setTheme(android.R.style.Theme_Black_NoTitleBar);
		setTheme(android.R.style.Theme_Black_NoTitleBar);
		menuItems = new ArrayList();
		this.setContentView(LayoutIds.fragmentactionbarlayout);
		animating = false;

		initActionBar();
	}

	/**
	 * Back hides a visible menu and Menu toggles it, consuming the key; other keys use the default
	 * handling.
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
	 * Pops one pushed fragment while more than one entry is stacked; otherwise the default back
	 * handling runs. Example: after two pushFragment calls the count is 2, so back pops to 1, and
	 * the next back goes to the default.
	 */
	public void onBackPressed() {

		  int fragmentCount = this.getSupportFragmentManager().getBackStackEntryCount();
		if(fragmentCount>1){
			this.getSupportFragmentManager().popBackStack();
		}else{
			super.onBackPressed();	
		}
		
		
	}

	/**
	 * Tints the settings button on press and clears the tint on any release. Returning false
	 * leaves the event unconsumed, so the click listener still fires.
	 */
	public boolean onTouch(View v, MotionEvent motionEvent) {

		if (v == settingsButton && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			// Semi-transparent dark gray in the #AARRGGBB form.
			settingsButton.setBackgroundColor(Color.parseColor("#77333333"));
		}

		if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
			settingsButton.setBackgroundColor(Color.TRANSPARENT);
		}

		return false;
	}

	/**
	 * Loads the layout, fills in the app icon and label, and wires the settings button before any
	 * menu method can use these views.
	 */
	public void setContentView(int resourceId) {
		super.setContentView(resourceId);

		ImageView appIcon = (ImageView) findViewById(ViewIds.ikonaAplikacije);
		appIcon.setImageDrawable(this.getApplicationInfo().loadIcon(this.getPackageManager()));
		adLayout = (ViewGroup) findViewById(ViewIds.layoutZaReklamu);
		appNameView = (TextView) findViewById(ViewIds.textImeAplikacije);
		appNameView.setText(this.getApplicationInfo().loadLabel(this.getPackageManager()));
		settingsButton = (ImageView) findViewById(ViewIds.settingsButton);
		settingsButton.setOnClickListener(clickListener);
		settingsButton.setOnTouchListener(this);
		dimmerView = (ImageView) findViewById(ViewIds.dimerSettings);
		menuContainer = (LinearLayout) findViewById(ViewIds.linearniZaMenu);
		menuWrap = (LinearLayout) findViewById(ViewIds.linearniZaMenuWrap);
		updateSettingsVisibility();
	}

	/**
	 * INVISIBLE rather than GONE keeps the button's space in the bar while the list is empty.
	 */
	public final void updateSettingsVisibility() {
		if (menuItems.size() <= 0) {
			settingsButton.setVisibility(View.INVISIBLE);
		} else {
			settingsButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the button whatever the item count; a later addMenuItem shows it again through
	 * updateSettingsVisibility.
	 */
	public final void hideSettingsButton() {
		settingsButton.setVisibility(View.INVISIBLE);
	}

}
