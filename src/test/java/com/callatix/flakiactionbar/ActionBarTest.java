/*
 * Robolectric tests for the custom action bar activities: the slide-out menu and its dimmer, key
 * handling, and the fragment back stack. A small Plain subclass checks how the library places a
 * caller's layout under the bar. Menu opening and closing runs through posted callbacks, so each
 * step is followed by settle() before its result is checked.
 */
package com.callatix.flakiactionbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callatix.browsemydroid.MainFragmentActivity;
import com.callatix.browsemydroid.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActionBarTest {
	/**
	 * Built and run through setup, so each test starts with a created, resumed
	 * MainFragmentActivity.
	 */
	private final CallatixFragmentActionBarActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();

	private static void settle() {
		// Runs the main looper one second ahead, so posted menu animations finish and the
		// animating flag clears.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void key(int code) {
		// A key press needs both the down and the up event.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		settle();
	}

	private boolean menuShown() {
		return activity.menuWrap.getVisibility() == View.VISIBLE;
	}

	@Test
	public void menuButtonOpensItemsAndTappedItemRunsAndCloses() {
		activity.settingsButton.performClick();
		// The menu is visible and still marked as animating right after the click, before the
		// looper runs.
		assertTrue(menuShown() && activity.animating);
		assertEquals(View.VISIBLE, activity.dimmerView.getVisibility());
		settle();
		assertFalse(activity.animating);
		LinearLayout items = (LinearLayout) activity.findViewById(ViewIds.linearniZaMenu);
		assertEquals(4, items.getChildCount());
		assertEquals("Help", ((TextView) items.getChildAt(2).findViewById(ViewIds.textMenija)).getText().toString());
		// The third item is Help. It opens a dialog, and after settling the menu and dimmer are
		// hidden.
		items.getChildAt(2).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		settle();
		assertFalse(menuShown());
		assertEquals(View.GONE, activity.dimmerView.getVisibility());
	}

	@Test
	public void dimmerBackAndMenuKeyClose() {
		key(KeyEvent.KEYCODE_MENU);
		assertTrue(menuShown());
		activity.dimmerView.performClick();
		settle();
		assertFalse(menuShown());
		key(KeyEvent.KEYCODE_MENU);
		// While the menu is open, back only closes the menu and does not finish the activity.
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(menuShown() || activity.isFinishing());
		key(KeyEvent.KEYCODE_MENU);
		key(KeyEvent.KEYCODE_MENU);
		// A second menu key press closes a menu that the first one opened.
		assertFalse(menuShown());
	}

	@Test
	public void menuIgnoresTapsWhileAnimating() {
		activity.settingsButton.performClick();
		// Asked to close while still animating, the menu ignores the call and stays open.
		activity.hideMenu();
		settle();
		assertTrue(menuShown());
	}

	@Test
	public void backPopsPushedScreensThenCloses() {
		// Item 0 pushes a screen each time, so two selections leave two back-stack entries. Back
		// pops them one by one, and the third back finishes the activity.
		activity.onMenuItemSelected(0);
		activity.onMenuItemSelected(0);
		settle();
		assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
		assertFalse(activity.isFinishing());
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(activity.isFinishing());
	}

	/** A caller of the library's plain bar activity. */
	public static class Plain extends CallatixActionBarActivity {
		/**
		 * Stays -1 until a menu item is picked.
		 */
		int selected = -1;

		/**
		 * Sets the caller's layout and adds one item with id 5 and label Five.
		 */
		public void initActionBar() {
			setContentView(R.layout.rowtrip);
			addMenuItem(5, "Five");
		}

		public void onMenuItemSelected(int selection) {
			selected = selection;
		}

		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}
	}

	@Test
	public void plainActivityShowsLayoutUnderBar() {
		Plain plain = Robolectric.buildActivity(Plain.class).setup().get();
		assertEquals(plain.findViewById(ViewIds.rootMaster), plain.contentView.getParent());
		assertTrue(plain.contentView.findViewById(R.id.redniBroj) != null);
		int[] rules = ((RelativeLayout.LayoutParams) plain.contentView.getLayoutParams()).getRules();
		// The caller's layout is placed in rootMaster, directly below the bar's childMaster.
		assertEquals(ViewIds.childMaster, rules[RelativeLayout.BELOW]);
		assertEquals("Browse my droid", ((TextView) plain.findViewById(ViewIds.textImeAplikacije)).getText().toString());
		assertEquals(View.VISIBLE, plain.settingsButton.getVisibility());
		plain.settingsButton.performClick();
		settle();
		((LinearLayout) plain.findViewById(ViewIds.linearniZaMenu)).getChildAt(0).performClick();
		// The tapped item sits at index 0 but reports 5, the id given to addMenuItem.
		assertEquals(5, plain.selected);
	}
}
