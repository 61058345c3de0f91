package com.callatix.browsemydroid;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as Android does and drives it as a user and a browser would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	ActivityController<MainFragmentActivity> app;
	ServiceController<Servis> service;
	int port;
	File storage;

	@Before
	public void openApp() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		prefs().edit().putInt("port", port).putInt("verzija", 1).commit();
		storage = Environment.getExternalStorageDirectory();
		app = Robolectric.buildActivity(MainFragmentActivity.class).setup();
	}

	@After
	public void closeApp() throws Exception {
		if (service != null) {
			main().serverButton.performClick();
			service.destroy();
			// TimerLoop sees the stop within a second.
			Thread.sleep(1200);
			idle();
		}
	}

	SharedPreferences prefs() {
		return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("BrowseMyDroid", 0);
	}

	MainFragment main() {
		return app.get().mainFragment;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to the time for done, with the main looper running; says whether it came. */
	static boolean waitFor(BooleanSupplier done, long millis) throws Exception {
		for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			idle();
		}
		return done.getAsBoolean();
	}

	/** Taps a button of the dialog shown last. */
	static void tap(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	/**
	 * Taps the server button and runs the service that it starts, until the server listens. A test
	 * connection would be a client of its own, so the port that the server took is watched instead.
	 */
	void startServer() throws Exception {
		BrowseServer.serverPort = "";
		main().serverButton.performClick();
		Intent started = shadowOf(app.get()).getNextStartedService();
		assertNotNull(started);
		service = Robolectric.buildService(Servis.class, started).create().startCommand(0, 1);
		waitFor(() -> !BrowseServer.serverPort.isEmpty(), 5000);
	}

	/** Whether the port takes a connection: a client of its own, asked for unless known. */
	boolean open() {
		try (Socket socket = new Socket("localhost", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Sends a raw request on a thread of its own; the reply is all that comes back. */
	Future<String> send(String request) {
		return CompletableFuture.supplyAsync(() -> {
			try (Socket socket = new Socket("localhost", port)) {
				socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
				return new String(read(socket.getInputStream()), StandardCharsets.ISO_8859_1);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		in.transferTo(all);
		return all.toByteArray();
	}

	static String get(String path) {
		return "GET " + path + " HTTP/1.1\r\nHost: phone\r\n\r\n";
	}

	/** Waits for the access prompt that the app opens, and returns it. */
	UpitPristupa prompt() throws Exception {
		assertTrue(waitFor(() -> shadowOf(app.get()).peekNextStartedActivity() != null, 10000));
		return Robolectric.buildActivity(UpitPristupa.class, shadowOf(app.get()).getNextStartedActivity()).setup().get();
	}

	/** Sends the request, answers the prompt with the level and returns the reply. */
	String ask(String request, int level, boolean remember) throws Exception {
		Future<String> reply = send(request);
		UpitPristupa prompt = prompt();
		prompt.radioGrupa.check(prompt.radioGrupa.getChildAt(level).getId());
		prompt.checkBoxTrajnost.setChecked(remember);
		prompt.gumbPost.performClick();
		return await(reply);
	}

	/** The reply for a known address. */
	String reply(String request) throws Exception {
		return await(send(request));
	}

	/** Waits for the reply with the main looper running, as the server's broadcasts need it. */
	static String await(Future<String> reply) throws Exception {
		waitFor(reply::isDone, 20000);
		return reply.get(0, TimeUnit.SECONDS);
	}

	File file(String path, String text) throws Exception {
		File file = new File(storage, path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.ISO_8859_1));
		}
		return file;
	}
}
