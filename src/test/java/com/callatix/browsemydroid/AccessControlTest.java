/*
 * Drives the access-control screen and the scale dialog through the real menu and dialogs,
 * checking what lands in the "BrowseMyDroid" preferences and, in one case, what a running server
 * answers. Entries are seeded under "ipAdrese" as "address level" items joined by ",,,", where
 * levels 2, 1 and 0 show as read-write, read-only and denied.
 */
package com.callatix.browsemydroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.callatix.flakiactionbar.ViewIds;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AccessControlTest extends AppHarness {

	/** Opens the access-control screen from the menu. */
	private KontrolaPristupa openAccessControl() {
		// The menu has to be opened first, since its first row is the "Access control" item at
		// position 0.
		app.get().findViewById(ViewIds.settingsButton).performClick();
		((LinearLayout) app.get().findViewById(ViewIds.linearniZaMenu)).getChildAt(0).performClick();
		idle();
		// The bar files a pushed fragment under the tag "new".
		return (KontrolaPristupa) app.get().getSupportFragmentManager().findFragmentByTag("new");
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void tapRow(ListView list, int position) {
		// Builds the row through the adapter instead of finding a laid-out child, and passes the
		// position as the item id as well.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void listsRememberedAddressesWithLevels() {
		// Three entries, one for each level, in the order in which the rows must show them.
		prefs().edit().putString("ipAdrese", "127.0.0.5 2,,,127.0.0.6 1,,,127.0.0.7 0,,,").commit();
		ListView list = openAccessControl().listView;
		String[] levels = { "Read and write access", "Read only access", "Access is denied" };
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals((i + 1) + ".", text(row, R.id.redniBroj));
			assertEquals("127.0.0." + (i + 5), text(row, R.id.ipAdresa));
			assertEquals(levels[i], text(row, R.id.dozvola));
			// Only the denied level is drawn in red.
			assertEquals(i == 2 ? Color.RED : Color.WHITE, ((TextView) row.findViewById(R.id.dozvola)).getCurrentTextColor());
		}
	}

	@Test
	public void changedLevelIsKeptAndServerAnswersWithIt() throws Exception {
		prefs().edit().putString("ipAdrese", "127.0.0.1 2,,,").commit();
		startServer();
		assertTrue(reply(get("/")).contains("RW access"));
		tapRow(openAccessControl().listView, 0);
		RadioGroup group = (RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.radioGroupa);
		// The dialog opens with the entry's stored level, here 2, already checked.
		assertEquals(R.id.readWrite, group.getCheckedRadioButtonId());
		group.check(R.id.readOnly);
		tap(DialogInterface.BUTTON_POSITIVE);
		// Remember starts ticked, so the new level replaces the old one in the stored list.
		assertEquals("127.0.0.1 1,,,", prefs().getString("ipAdrese", ""));
		String page = reply(get("/"));
		// The very next request already gets read-only, because changeAccess sets
		// refreshRequested, and the listing is still served.
		assertTrue(page.contains("Current path") && !page.contains("RW access"));
		// No access prompt is started, since the address is already known.
		assertNull(shadowOf(app.get()).getNextStartedActivity());
	}

	@Test
	public void untickedIsDroppedAndCancelChangesNothing() {
		prefs().edit().putString("ipAdrese", "127.0.0.5 2,,,127.0.0.6 1,,,").commit();
		KontrolaPristupa screen = openAccessControl();
		tapRow(screen.listView, 0);
		// Cancel leaves the stored list as it was.
		tap(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("127.0.0.5 2,,,127.0.0.6 1,,,", prefs().getString("ipAdrese", ""));
		tapRow(screen.listView, 0);
		// Unticks remember, so OK drops the entry instead of writing it back.
		ShadowDialog.getLatestDialog().findViewById(R.id.checkBoxTrajnost).performClick();
		tap(DialogInterface.BUTTON_POSITIVE);
		assertEquals("127.0.0.6 1,,,", prefs().getString("ipAdrese", ""));
		assertEquals(1, screen.listView.getAdapter().getCount());
		// Dropping an entry also asks a running server to reload.
		assertEquals(1, BrowseServer.refreshRequested);
	}

	private String scale(String typed, int button) {
		app.get().onMenuItemSelected(1);
		((EditText) shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText(typed);
		tap(button);
		return prefs().getString("scale", null);
	}

	@Test
	public void scaleIsStoredClampedOrOne() {
		// Cancel stores nothing, so the key stays missing.
		assertNull(scale("3", DialogInterface.BUTTON_NEGATIVE));
		assertEquals("2.5", scale("2.5", DialogInterface.BUTTON_POSITIVE));
		// Examples: 2.5 is kept, 0.2 is raised to 0.5, and text that is not a number becomes 1.
		assertEquals("0.5", scale("0.2", DialogInterface.BUTTON_POSITIVE));
		assertEquals("1", scale("abc", DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void helpButtonClosesMenu() {
		app.get().findViewById(ViewIds.settingsButton).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		app.get().onMenuItemSelected(2);
		tap(DialogInterface.BUTTON_POSITIVE);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// OK in the help dialog also hides the menu's wrap.
		assertEquals(View.GONE, app.get().findViewById(ViewIds.linearniZaMenuWrap).getVisibility());
	}

	@Test
	public void addressMatchesWholeAndLastLevelWins() {
		prefs().edit().putString("ipAdrese", "127.0.0.10 2,,,127.0.0.1 0,,,,,,127.0.0.1 1,,,").commit();
		AccessList list = new AccessList(app.get());
		assertEquals(3, list.ipAddresses.size());
		assertTrue(list.hasAddress("127.0.0.1"));
		assertFalse(list.hasAddress("127.0.0.2") || list.hasAddress("127.0.0"));
		// With two entries for one address, the later level, 1, is the one returned.
		assertEquals(1, list.getAccessLevel("127.0.0.1"));
	}
}
