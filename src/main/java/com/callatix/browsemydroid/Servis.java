package com.callatix.browsemydroid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

/**
 * Runs BrowseServer while started: ServerStarter listens on its own thread, and TimerLoop counts
 * the idle shutdown down on another, posting to the main thread.
 */
public class Servis extends Service {
	static int running; // 0 stopped, 1 started
	static int timerSeconds; // seconds left before the idle shutdown, -14 for none
	BrowseServer server;
	PowerManager.WakeLock wakeLock;

	/** Sends the "com.callatix.browsemydroid" broadcast that MainFragment listens to. */
	static void broadcastStatus(Context context, String key, String value) {
		Intent broadcastIntent = new Intent("com.callatix.browsemydroid");
		broadcastIntent.putExtra(key, value);
		context.sendBroadcast(broadcastIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "BrowseMyDroid");
		wakeLock.acquire();
		server = new BrowseServer(this);
		// TimerLoop ends at once on 0, so it starts with no timer until start2 sets the real one.
		timerSeconds = -14;
		new Thread(new ServerStarter(this, server)).start();
		new Thread(new TimerLoop(this, new Handler(Looper.getMainLooper()))).start();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		try {
			server.stopServer();
		} catch (Exception e) {
		}
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		running = 0;
		// The countdown's own last update can come before the stop, so the screen is told here.
		broadcastStatus(this, "tajmer", "0");
	}
}
