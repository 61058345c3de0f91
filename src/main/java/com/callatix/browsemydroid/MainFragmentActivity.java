/*
 * Builds the bar's menu and shows the main screen, then maps each menu position to its action: 0
 * pushes the access-control screen, 1 asks for a scale, 2 shows help and 3 asks before exiting.
 */
package com.callatix.browsemydroid;

import android.app.AlertDialog;
import android.widget.EditText;

import com.callatix.flakiactionbar.CallatixFragmentActionBarActivity;

/**
 * The launcher activity: the bar with its menu above the main screen.
 */
public class MainFragmentActivity extends CallatixFragmentActionBarActivity {
	MainFragment mainFragment;

	@Override
	public void initActionBar() {
		// These numbers are the positions that onMenuItemSelected compares, so the two must stay
		// in step.
		addMenuItem(0, "Access control");
		addMenuItem(1, "Scale");
		addMenuItem(2, "Help");
		addMenuItem(3, "Exit");
		// Kept in a field because the exit dialog's listener is given this fragment.
		mainFragment = new MainFragment();
		showFragment(mainFragment);
	}

	@Override
	public void onMenuItemSelected(int selection) {
		if (selection == 0) {
			pushFragment(new KontrolaPristupa());
		} else if (selection == 1) {
			// A plain field with no input type, so any text can be typed and reaches the listener
			// as it is.
			EditText input = new EditText(this);
			new AlertDialog.Builder(this).setTitle("Scale").setView(input)
					.setPositiveButton("OK", new ScaleClickListener(this, input))
					.setNegativeButton("Cancel", new NoOpClickListener(this)).show();
		} else if (selection == 2) {
			new AlertDialog.Builder(this).setTitle("Help")
					.setMessage("Start the server, then open the address shown in a browser on the same network.")
					.setPositiveButton("OK", new ReloadClickListener(this)).show();
		} else if (selection == 3) {
			new AlertDialog.Builder(this).setMessage("Exit?")
					.setPositiveButton("Exit", new ExitClickListener(mainFragment))
					.setNegativeButton("Cancel", new NoOpDialogListener(this)).show();
		}
	}

	/** Stores the scale under "scale" in the "BrowseMyDroid" preferences. */
	public void setScalingInFile(String scale) {
		// commit writes before returning, so a read straight after sees the new value.
		getSharedPreferences("BrowseMyDroid", 0).edit().putString("scale", scale).commit();
	}
}
