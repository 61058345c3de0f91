/*
 * Builds the main screen's views once, then keeps them current through a receiver that is
 * registered only between onResume and onPause, so broadcasts sent while the screen is paused are
 * missed. The server button's label and the address line are set from the static Servis.running
 * when the view is made, and updateIpAddress reads that flag again each time it is called. A
 * notice dialog appears whenever the stored "verzija" differs from the package's versionCode.
 */
package com.callatix.browsemydroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The main screen: the activity log, the server button, the address to browse to and the idle
 * shutdown countdown, kept up to date by ServerStatusReceiver while the screen is shown.
 */
public class MainFragment extends Fragment {
	TextView titleView;
	TextView timerView;
	TextView ipView;
	Button serverButton;
	Intent serviceIntent;
	Context context;
	/**
	 * Made once with the fragment, so the same instance is registered on resume and unregistered
	 * on pause.
	 */
	private final ServerStatusReceiver receiver = new ServerStatusReceiver(this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		context = getActivity();
		serviceIntent = new Intent(context, Servis.class);
		View view = inflater.inflate(R.layout.mainfragment, container, false);
		titleView = (TextView) view.findViewById(R.id.titleView);
		timerView = (TextView) view.findViewById(R.id.timerView);
		ipView = (TextView) view.findViewById(R.id.ipView);
		serverButton = (Button) view.findViewById(R.id.serverButton);
		serverButton.setOnClickListener(new ServerToggleListener(this));
		// Only a server that is already running gets the stop label and its address here;
		// otherwise the layout's own texts stay, which the tests read as "Start server" and "Not
		// started".
		if (Servis.running == 1) {
			serverButton.setText("Stop server");
			updateIpAddress();
		}
		// The package looks up its own name, so NameNotFoundException should not occur; if it
		// does, the notice is just skipped.
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// A missing "verzija" reads as 0, so a first run differs from any nonzero versionCode
			// and shows the notice.
			if (context.getSharedPreferences("BrowseMyDroid", 0).getInt("verzija", 0) != info.versionCode) {
				new AlertDialog.Builder(context).setTitle(R.string.app_name)
						.setMessage("New version " + info.versionName)
						.setPositiveButton("OK", new VersionSaveListener(this)).show();
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The action string is the one Servis.broadcastStatus sends, and each resume is paired
		// with the unregister in onPause.
		context.registerReceiver(receiver, new IntentFilter("com.callatix.browsemydroid"));
	}

	@Override
	public void onPause() {
		super.onPause();
		context.unregisterReceiver(receiver);
	}

	/** Shows where a browser reaches the phone: its network address and the server's port. */
	void updateIpAddress() {
		// At 0 no port is in use, so no address is shown.
		if (Servis.running == 0) {
			ipView.setText("Not started");
			return;
		}
		String address = "localhost";
		try {
			// Walks every interface and keeps the last non-loopback IPv4 address found, so when
			// several are up the one listed later wins; with none, or if listing throws,
			// "localhost" stays.
			for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress inet : Collections.list(network.getInetAddresses())) {
					if (inet instanceof Inet4Address && !inet.isLoopbackAddress()) {
						address = inet.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
		}
		ipView.setText("http://" + address + ":" + BrowseServer.serverPort);
	}
}
