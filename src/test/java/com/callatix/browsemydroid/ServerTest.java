package com.callatix.browsemydroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ServerTest extends AppHarness {

	private void known(int level) throws Exception {
		prefs().edit().putString("ipAdrese", "127.0.0.1 " + level + ",,,").commit();
		startServer();
	}

	@Test
	public void newAddressIsAskedAndRememberedAnswerKept() throws Exception {
		startServer();
		Future<String> reply = send(get("/"));
		UpitPristupa prompt = prompt();
		assertEquals("127.0.0.1 want to access your device", prompt.tv.getText().toString());
		// Picks the third choice, which ends up as level 2: the stored entry below ends in " 2,,,"
		// and the page shows RW access.
		prompt.radioGrupa.check(prompt.radioGrupa.getChildAt(2).getId());
		prompt.checkBoxTrajnost.setChecked(true);
		prompt.gumbPost.performClick();
		assertTrue(await(reply).contains("RW access"));
		assertEquals("127.0.0.1 2,,,", prefs().getString("ipAdrese", ""));
		// The same request is now answered at once from the stored level, with no second prompt.
		assertTrue(reply(get("/")).contains("RW access"));
		assertNull(shadowOf(app.get()).getNextStartedActivity());
	}

	@Test
	public void eachAnswerGivesItsLevel() throws Exception {
		startServer();
		assertTrue(ask(get("/"), 0, false).contains("You are not allowed to access this page!"));
		BrowseServer.refreshRequested = 1;
		String readOnly = ask(get("/"), 1, false);
		assertTrue(readOnly.contains("Current path: ") && !readOnly.contains("RW access") && !readOnly.contains("obrisifajl"));
		BrowseServer.refreshRequested = 1;
		String readWrite = ask(get("/"), 2, false);
		assertTrue(readWrite.contains("RW access") && readWrite.contains("Make new folder"));
		// No answer was kept because the checkbox stayed unchecked, so the stored addresses stay
		// empty.
		assertEquals("", prefs().getString("ipAdrese", ""));
	}

	/** A connection reset while asked times out too, and then the next address is asked. */
	@Test
	public void unansweredPromptTimesOut() throws Exception {
		startServer();
		// This connection brings up the prompt but never gets an answer, because it is torn down
		// below.
		Socket broken = new Socket("localhost", port);
		prompt();
		// A linger time of zero makes close() send a TCP reset instead of a normal shutdown.
		broken.setSoLinger(true, 0);
		broken.close();
		Future<String> reply = send(get("/"));
		long start = System.currentTimeMillis();
		String timeout = reply.get(40, TimeUnit.SECONDS);
		assertTrue(timeout, timeout.startsWith("HTTP/1.1 200 OK\r\n") && timeout.endsWith("\r\n\r\nAuthorisation timeout!\r\n"));
		// The reply took over 14 seconds, so the second request waited out a timeout and was not
		// answered at once.
		assertTrue(System.currentTimeMillis() - start > 14000);
	}

	@Test
	public void browseListsFoldersThenFilesByNameHidingDotNames() throws Exception {
		file("Zeta/in.txt", "x");
		file("alpha/in.txt", "x");
		file("b.txt", "x");
		file("Apple.txt", "x");
		file(".hidden", "x");
		file(".dir/in.txt", "x");
		known(1);
		String page = reply(get("/"));
		// Each name is looked up between > and <. The expected order is folders first, then files,
		// each sorted by name ignoring case: alpha, Zeta, Apple.txt, b.txt.
		int alpha = page.indexOf(">alpha<"), zeta = page.indexOf(">Zeta<"), apple = page.indexOf(">Apple.txt<");
		assertTrue(page, alpha > 0 && alpha < zeta && zeta < apple && apple < page.indexOf(">b.txt<"));
		assertFalse(page.contains(".hidden") || page.contains(".dir"));
		assertTrue(page.contains("0.0 MB") && page.contains(">Home<"));
		String folder = reply(get(storage + "/alpha"));
		assertTrue(folder.contains("Current path: " + storage + "/alpha") && folder.contains(">in.txt<"));
		// The listing of alpha links back to its parent folder, storage.
		assertTrue(folder.contains("href ='" + storage + "'"));
		assertTrue(new PageBuilder().directoryListing(storage + "/nothing", 1, true).contains("path does not exist!!"));
		// A parent link drops the last path part, so storage/alpha/alpha links to storage/alpha
		// and /alpha links to /.
		assertTrue(new PageBuilder().navigationHead(storage + "/alpha/alpha", 1).contains("href ='" + storage + "/alpha'"));
		assertTrue(new PageBuilder().navigationHead("/alpha", 1).contains("href ='/'"));
	}

	@Test
	public void downloadGivesFileWithItsType() throws Exception {
		file("notes.txt", "hello");
		file("page.html", "<b>hi</b>");
		file("look.css", "b{}");
		file("pic.png", "png");
		file("clip.mp4", "mp4");
		known(1);
		String text = reply(get(storage + "/notes.txt"));
		// A .txt file is sent as an attachment typed octet/stream, and its bytes follow the blank
		// line unchanged.
		assertTrue(text, text.startsWith("HTTP/1.1 200 OK\r\nContent-Type: octet/stream\r\nContent-Disposition: attachment; filename=\"notes.txt\"\r\n"));
		assertTrue(text.endsWith("\r\n\r\nhello"));
		assertTrue(reply(get(storage + "/page.html")).contains("Content-Type: text/html"));
		assertTrue(reply(get(storage + "/look.css")).contains("Content-Type: text/css"));
		assertTrue(reply(get(storage + "/pic.png")).contains("Content-Type: image/png"));
		assertTrue(reply(get(storage + "/clip.mp4")).contains("Content-Type: video/mp4"));
	}

	@Test
	public void deniedAddressDownloadsNothing() throws Exception {
		file("notes.txt", "hello");
		known(0);
		// A denied address gets an empty reply, with no status line or headers.
		assertEquals("", reply(get(storage + "/notes.txt")));
	}

	@Test
	public void thumbnailIsPng() throws Exception {
		File pic = new File(storage, "pic.png");
		// Copies a real PNG from the app's resources, so the thumbnail has an image to work from.
		Files.copy(new File("src/main/res/drawable/ic_launcher.png").toPath(), pic.toPath());
		known(1);
		String png = reply(get(pic + "--mini"));
		// Bytes 0x89 and "PNG" open every PNG file, so the body after the headers is a PNG image.
		assertTrue(png.startsWith("HTTP/1.1 200 OK\r\n") && png.contains("\r\n\r\n\u0089PNG"));
	}

	@Test
	public void pageAssetsComeFromAssets() throws Exception {
		known(1);
		String css = reply(get("/callatixStyle.css")), power = reply(get("/power.png"));
		assertTrue(css.startsWith("HTTP/1.1 200 OK\r\n") && power.startsWith("HTTP/1.1 200 OK\r\n"));
		// ISO-8859-1 maps each byte to one char and back, so the reply body can be compared byte
		// for byte with the asset files.
		assertEquals(new String(Files.readAllBytes(new File("src/main/assets/callatixStyle.css").toPath()), "ISO-8859-1"),
				css.substring(css.indexOf("\r\n\r\n") + 4));
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/power.png").toPath()),
				power.substring(power.indexOf("\r\n\r\n") + 4).getBytes("ISO-8859-1"));
	}

	/** Uploads up.txt, with the request's headers ending their lines in eol. */
	private String upload(String content, String eol) throws Exception {
		// A multipart form body with boundary XyZ. It holds one file field, fajll, named up.txt.
		String body = "--XyZ\r\nContent-Disposition: form-data; name=\"fajll\"; filename=\"up.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n" + content + "\r\n--XyZ--\r\n";
		// Only the header block gets the chosen line ending. The multipart body keeps CRLF, and
		// its char count equals its byte count because it is ASCII.
		return reply(("POST /upload HTTP/1.1\r\nHost: phone\r\nContent-Type: multipart/form-data; boundary=XyZ\r\n"
				+ "Content-Length: " + body.length() + "\r\n\r\n").replace("\r\n", eol) + body);
	}

	@Test
	public void uploadLandsInFolderBrowsedLast() throws Exception {
		file("in/keep.txt", "x");
		known(2);
		// Browsing storage/in first makes it the folder the upload goes to, and the reply
		// redirects back there.
		reply(get(storage + "/in"));
		String reply = upload("uploaded text", "\r\n");
		assertTrue(reply.contains("url=" + storage + "/in\""));
		assertEquals("uploaded text", new String(Files.readAllBytes(new File(storage, "in/up.txt").toPath())));
		// The second upload has the same file name and replaces up.txt. It checks that headers
		// ending in LF alone are parsed too.
		upload("lines end in LF", "\n");
		assertEquals("lines end in LF", new String(Files.readAllBytes(new File(storage, "in/up.txt").toPath())));
	}

	@Test
	public void uploadStopsAtEndBoundaryAcrossReads() throws Exception {
		known(2);
		StringBuilder big = new StringBuilder();
		// Appends "0,1,2,…" until at least 30000 chars, so the body spans several reads. The saved
		// file must match exactly, with no boundary text in it.
		for (int i = 0; big.length() < 30000; i++) {
			big.append(i).append(',');
		}
		upload(big.toString(), "\r\n");
		assertEquals(big.toString(), new String(Files.readAllBytes(new File(storage, "up.txt").toPath())));
	}

	@Test
	public void readOnlyCannotChangeStorage() throws Exception {
		File keep = file("keep.txt", "x");
		known(1);
		upload("no", "\r\n");
		reply(get("/novifolder/made"));
		reply(get("/obrisifajl" + keep));
		// At level 1 the upload, the new-folder request and the delete all change nothing.
		assertFalse(new File(storage, "up.txt").exists() || new File(storage, "made").exists());
		assertTrue(keep.exists());
	}

	@Test
	public void newFolderMadeInFolderBrowsedLast() throws Exception {
		file("in/keep.txt", "x");
		known(2);
		reply(get(storage + "/in"));
		assertTrue(reply(get("/novifolder/made")).contains("url=" + storage + "/in\""));
		assertTrue(new File(storage, "in/made").isDirectory());
	}

	@Test
	public void deleteRemovesFileOrWholeFolderAndGoesToParent() throws Exception {
		File gone = file("in/gone.txt", "x");
		file("full/deep/x.txt", "x");
		file("a\"b.txt", "x");
		known(2);
		// A quote in a file name is escaped as \&quot; inside the delete confirmation call.
		assertTrue(reply(get("/")).contains("konfirmacija(\"a\\&quot;b.txt\")"));
		assertTrue(reply(get("/obrisifajl" + gone)).contains("url=" + storage + "/in\""));
		assertFalse(gone.exists());
		// A folder path ending in DELETEFOLDER removes the folder with its nested contents, then
		// redirects to the parent.
		assertTrue(reply(get(storage + "/fullDELETEFOLDER")).contains("url=" + storage + "\""));
		assertFalse(new File(storage, "full").exists());
		// obrisifajl also removes a folder, here in, which is empty after gone.txt was deleted.
		reply(get("/obrisifajl" + storage + "/in"));
		assertFalse(new File(storage, "in").exists());
	}
}
