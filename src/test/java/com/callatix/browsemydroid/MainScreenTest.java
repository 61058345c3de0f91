package com.callatix.browsemydroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.callatix.flakiactionbar.ViewIds;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenTest extends AppHarness {

	@Test
	public void opensWithBarAndMainScreen() {
		MainFragmentActivity activity = app.get();
		assertEquals("Browse my droid", ((TextView) activity.findViewById(ViewIds.textImeAplikacije)).getText().toString());
		assertNotNull(((ImageView) activity.findViewById(ViewIds.ikonaAplikacije)).getDrawable());
		assertEquals(View.VISIBLE, activity.findViewById(ViewIds.settingsButton).getVisibility());
		assertEquals("Start server", main().serverButton.getText().toString());
		assertEquals("Not started", main().ipView.getText().toString());
		assertEquals("...", main().timerView.getText().toString());
	}

	@Test
	public void buttonStartsServerOnPreferredPort() throws Exception {
		// The harness stored a free port under "port", and the server is expected to take it.
		prefs().edit().putString("ipAdrese", "127.0.0.1 1").commit();
		startServer();
		assertTrue(open());
		assertEquals(1, Servis.running);
		assertEquals("Stop server", main().serverButton.getText().toString());
		// The address line is filled in later, so the test waits for it.
		assertTrue(waitFor(() -> main().ipView.getText().toString().endsWith(":" + port), 3000));
	}

	@Test
	public void buttonStopsServer() throws Exception {
		startServer();
		main().serverButton.performClick();
		// The button only asks Android to stop the service; destroy then does what Android would.
		assertNotNull(shadowOf(app.get()).getNextStoppedService());
		service.destroy();
		// Cleared so that closeApp does not stop the server a second time.
		service = null;
		assertFalse(open());
		assertEquals("Start server", main().serverButton.getText().toString());
		assertEquals("Not started", main().ipView.getText().toString());
		// Leaves time for TimerLoop to see the stop before the next test starts.
		Thread.sleep(1200);
	}

	@Test
	public void idleServerStopsItselfAndStartsAgain() throws Exception {
		// A two-second idle timer with no requests should stop the service by itself.
		prefs().edit().putInt("timer", 2).putString("ipAdrese", "127.0.0.1 1").commit();
		startServer();
		assertTrue(waitFor(() -> shadowOf(service.get()).isStoppedBySelf(), 5000));
		assertFalse(open());
		service.destroy();
		assertEquals(0, Servis.running);
		// Delivers the broadcast from onDestroy, which brings the timer text back to "...".
		idle();
		assertEquals("Start server", main().serverButton.getText().toString());
		assertEquals("...", main().timerView.getText().toString());
		// A second start after the self-stop must work again on the same port.
		startServer();
		assertTrue(open());
	}

	@Test
	public void busyPortStopsService() throws Exception {
		// With the port already held, the server cannot listen and the service stops itself.
		try (ServerSocket busy = new ServerSocket(port)) {
			startServer();
			assertTrue(waitFor(() -> shadowOf(service.get()).isStoppedBySelf(), 3000));
		}
	}

	@Test
	public void countdownShowsAndRequestsSetItBack() throws Exception {
		prefs().edit().putInt("timer", 5).putString("ipAdrese", "127.0.0.1 1").commit();
		startServer();
		// Two seconds into a five-second timer, the count is below 4; the request then sets it
		// back to 4 or more.
		Thread.sleep(2100);
		idle();
		assertTrue(Servis.timerSeconds < 4);
		assertTrue(main().timerView.getText().toString().startsWith("server shutdown in: "));
		reply(get("/"));
		assertTrue(Servis.timerSeconds >= 4);
	}

	@Test
	public void noTimerMeansNoShutdown() throws Exception {
		// A timer of 0 leaves timerSeconds at -14, the no-timer value from onStartCommand, so
		// nothing counts down and the server stays up.
		prefs().edit().putInt("timer", 0).putString("ipAdrese", "127.0.0.1 1").commit();
		startServer();
		Thread.sleep(1500);
		idle();
		assertEquals(-14, Servis.timerSeconds);
		assertEquals("...", main().timerView.getText().toString());
		assertTrue(open());
	}

	@Test
	public void requestsGoToTopOfLog() throws Exception {
		prefs().edit().putString("ipAdrese", "127.0.0.1 2").commit();
		// Writes a file under external storage so that a download shows up in the log.
		file("a/x.txt", "x");
		startServer();
		reply(get("/"));
		reply(get(storage + "/a/x.txt"));
		idle();
		String log = main().titleView.getText().toString();
		// The newest line comes first, so the download sits above the earlier browse.
		assertTrue(log, log.startsWith("127.0.0.1 is downloading"));
		assertTrue(log, log.contains("127.0.0.1 is browsing " + storage));
	}

	@Test
	public void versionNoticeShownUntilConfirmed() {
		// Without "verzija" the stored value reads 0, which differs from the versionCode of 1, so
		// the notice shows.
		prefs().edit().remove("verzija").commit();
		// Clears the recorded dialogs so that getLatestDialog reflects only this start.
		ShadowDialog.reset();
		Robolectric.buildActivity(MainFragmentActivity.class).setup();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		tap(DialogInterface.BUTTON_POSITIVE);
		// OK stored the current versionCode, so a fresh start shows no dialog.
		assertEquals(1, prefs().getInt("verzija", 0));
		ShadowDialog.reset();
		Robolectric.buildActivity(MainFragmentActivity.class).setup();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void exitDialogClosesApp() {
		app.get().onMenuItemSelected(3);
		// Cancel keeps the activity open; Exit then finishes it.
		tap(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(app.get().isFinishing());
		app.get().onMenuItemSelected(3);
		tap(DialogInterface.BUTTON_POSITIVE);
		assertTrue(app.get().isFinishing());
	}
}
