/*
 * Runs the app interactively. A single test method loops until the main activity finishes, feeding
 * it commands read from standard input and doing the lifecycle work that Android would do. Each
 * pass runs the queued commands, advances the main looper by 50 ms, starts or destroys the service
 * as the app asked, swaps the access prompt activity in or out, and then walks the visible view
 * trees. It prints texts that are new or changed, and the names of views that have vanished. The
 * shown map carries texts from one pass to the next, so only differences are printed.
 */
package com.callatix.browsemydroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's host for the start command (README.md): does Android's part in Robolectric, starting
 * MainFragmentActivity, the service and the access prompt that the app asks for, and stands in for
 * the screen (each shown text is printed when it changes) and the finger (typed taps, see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	/**
	 * Keyed by view; after each pass it keeps only the views seen in that pass.
	 */
	private final Map<View, String> shown = new HashMap<>();
	private ActivityController<MainFragmentActivity> main;
	private ActivityController<UpitPristupa> prompt;

	@Test
	public void run() throws Exception {
		BlockingQueue<String> taps = new LinkedBlockingQueue<>();
		// Standard input is read on a daemon thread so the loop never blocks on it and the JVM can
		// exit while the thread is still reading.
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null;) {
					taps.add(line.trim());
				}
			} catch (Exception e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		ServiceController<Servis> service = null;
		main = Robolectric.buildActivity(MainFragmentActivity.class).setup();
		while (!main.get().isFinishing()) {
			// Drains every command queued since the last pass; "q" ends the process at once.
			for (String tap; (tap = taps.poll()) != null;) {
				if (tap.equals("q")) {
					System.exit(0);
				}
				tap(tap);
			}
			// Advances the looper's clock by 50 ms and runs what is due, including broadcasts
			// posted from the server threads.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent started = app.getNextStartedService();
			if (started != null) {
				// A start request from the app becomes create plus startCommand, which is what
				// Android would do.
				service = Robolectric.buildService(Servis.class, started).create().startCommand(0, 1);
			}
			// A stop comes either from the app or from the service stopping itself; in both cases
			// destroy runs onDestroy.
			if (service != null && (app.getNextStoppedService() != null || shadowOf(service.get()).isStoppedBySelf())) {
				service.destroy();
				service = null;
			}
			Intent asked = app.getNextStartedActivity();
			if (asked != null) {
				// The first prompt pauses the main activity; a prompt that replaces one already
				// open is fully torn down first.
				if (prompt == null) {
					main.pause();
				} else {
					prompt.pause().stop().destroy();
				}
				prompt = Robolectric.buildActivity(UpitPristupa.class, asked).setup();
			}
			// A prompt that finished itself is torn down and the main activity is resumed, which
			// registers MainFragment's receiver again.
			if (prompt != null && prompt.get().isFinishing()) {
				prompt.pause().stop().destroy();
				prompt = null;
				main.resume();
			}
			List<View> roots = new ArrayList<>();
			roots.add(main.get().getWindow().getDecorView());
			if (prompt != null) {
				roots.add(prompt.get().getWindow().getDecorView());
			}
			// Dialogs shown earlier stay in this list, so only those still showing are walked.
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.isShowing()) {
					roots.add(d.getWindow().getDecorView());
				}
			}
			Map<View, String> seen = new HashMap<>();
			for (View root : roots) {
				print(root, seen);
			}
			List<String> gone = new ArrayList<>();
			for (View view : shown.keySet()) {
				if (!seen.containsKey(view)) {
					gone.add(name(view));
				}
			}
			if (!gone.isEmpty()) {
				System.out.println("Gone: " + String.join(", ", gone));
			}
			// Forgets views no longer shown, so a view that comes back is printed again.
			shown.keySet().retainAll(seen.keySet());
			// Gives the server and timer threads real time between passes.
			Thread.sleep(50);
		}
		System.out.println("App closed");
		System.exit(0);
	}

	/** Prints each shown text or image that is new or changed since the last pass. */
	private void print(View view, Map<View, String> seen) {
		// A hidden view is skipped together with its whole subtree.
		if (!view.isShown()) {
			return;
		}
		String text = view instanceof TextView ? ((TextView) view).getText().toString()
				: view instanceof ImageView ? "(image)" : null;
		if (text != null) {
			// Check boxes and radio buttons carry their state, so ticking one counts as a change.
			if (view instanceof Checkable) {
				text = (((Checkable) view).isChecked() ? "[x] " : "[ ] ") + text;
			}
			String old = shown.get(view);
			if (!text.equals(old)) {
				// The log grows at its top: only the new part is printed.
				String news = old != null && !old.isEmpty() && text.endsWith(old)
						? text.substring(0, text.length() - old.length()) : text;
				// Example: old "A" and new "B\nA" print just "B"; remaining line breaks become " |
				// ".
				System.out.println(name(view) + ": " + news.trim().replaceAll("\n+", " | "));
			}
			seen.put(view, text);
			shown.put(view, text);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), seen);
			}
		}
	}

	private static String name(View view) {
		try {
			// Ids above 0xffffff are taken as resource ids and named by their entry; other ids, or
			// a failed lookup, fall back to the class name.
			if (view.getId() > 0xffffff) {
				return view.getResources().getResourceEntryName(view.getId());
			}
		} catch (Exception e) {
		}
		return view.getClass().getSimpleName();
	}

	/**
	 * s: the server button; 0, 1 or 2, with r for remember: answers the prompt; m: the menu button;
	 * d: the dimmer; k: the Menu key; b: Back; t TEXT: taps the shown text; e TEXT: types into the
	 * shown field.
	 */
	private void tap(String tap) {
		MainFragmentActivity activity = main.get();
		// The last dialog still showing counts as the top one for keys and text taps.
		Dialog dialog = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				dialog = d;
			}
		}
		Activity top = prompt != null ? prompt.get() : activity;
		if (tap.equals("s")) {
			activity.findViewById(R.id.serverButton).performClick();
		} else if (tap.matches("[012]r?") && prompt != null) {
			RadioGroup group = (RadioGroup) top.findViewById(R.id.radioGroupa);
			group.check(group.getChildAt(tap.charAt(0) - '0').getId());
			((CheckBox) top.findViewById(R.id.checkBoxTrajnost)).setChecked(tap.endsWith("r"));
			top.findViewById(R.id.gumbPost).performClick();
		} else if (tap.equals("m")) {
			activity.findViewById(com.callatix.flakiactionbar.ViewIds.settingsButton).performClick();
		} else if (tap.equals("d")) {
			activity.findViewById(com.callatix.flakiactionbar.ViewIds.dimerSettings).performClick();
		} else if (tap.equals("k") || tap.equals("b")) {
			int code = tap.equals("k") ? KeyEvent.KEYCODE_MENU : KeyEvent.KEYCODE_BACK;
			// Sends a down and then an up, like a real key press, to the dialog if one is showing,
			// otherwise to the top activity.
			for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
				if (dialog != null) {
					dialog.dispatchKeyEvent(new KeyEvent(action, code));
				} else {
					top.dispatchKeyEvent(new KeyEvent(action, code));
				}
			}
		} else if (tap.startsWith("t ") || tap.startsWith("e ")) {
			View root = (dialog != null ? dialog.getWindow() : top.getWindow()).getDecorView();
			String text = tap.substring(2);
			// For t, an exact match is tried before a prefix match, so a full label wins over a
			// longer text that starts with it; for e, the empty prefix matches the first shown
			// field.
			View view = tap.startsWith("e ") ? find(root, "", EditText.class, false)
					: find(root, text, TextView.class, true) != null ? find(root, text, TextView.class, true)
					: find(root, text, TextView.class, false);
			if (view == null) {
				System.out.println("Not shown: " + text);
			} else if (tap.startsWith("e ")) {
				((EditText) view).setText(text);
			} else {
				click(view);
			}
		} else {
			System.out.println("Unknown tap: " + tap);
		}
	}

	/** The first shown view of the kind whose text is the given one, or starts with it. */
	private static View find(View view, String text, Class<?> kind, boolean whole) {
		// Only shown views of the given kind are compared, and both kinds used are TextViews, so
		// the cast holds.
		String shown = view.isShown() && kind.isInstance(view) ? ((TextView) view).getText().toString() : null;
		if (shown != null && (whole ? shown.equals(text) : shown.startsWith(text))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text, kind, whole);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the first clickable view from this one up, or the list row that holds it. */
	private static void click(View view) {
		// Climbs through the parents while they are Views, stopping above the decor view.
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			// A view inside a list is clicked as an item, so the list's item listener fires, as in
			// the access-control list.
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
			if (v.isClickable()) {
				v.performClick();
				return;
			}
		}
	}
}
