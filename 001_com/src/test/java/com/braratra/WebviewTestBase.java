/*
 * Shared Webview checks that each module's WebviewTest inherits and runs through its own classes
 * under Host's Robolectric runner. The show helpers start the WebviewExtension and call show,
 * after which Host opens the screen, plays its page once and leaves it open for view, url and
 * request to inspect. The @Test methods here run for every subclass, while the static assert
 * helpers run only where a subclass calls them.
 */
package com.braratra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.com.jblearning.ereader.R;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.fre.Host;

import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** What every module's Webview does, run through that module's classes; its WebviewTest adds its own. */
@RunWith(Host.Runner.class)
public abstract class WebviewTestBase {
	/**
	 * Resolved against the working directory, so every module reaches the same book folder under
	 * 001_com, which holds book.zip, the aelib folder and secret.txt.
	 */
	static final String BOOK = new File("../001_com/src/test/book").getAbsolutePath();
	static final String PAGE = "http://127.0.0.1:8080/index.html";

	@After
	public void close() throws Exception {
		// Presses back on a still-open screen and then disposes the context, so no screen or media
		// server outlives the test.
		Host.finish();
	}

	// 003's show takes an eighth argument; the others read seven
	static void show(String url, String showNavigationBar, String title, String zipOptions) throws Exception {
		Host.start("com.braratra.WebviewExtension");
		// The arguments in order are the URL, the navigation bar flag, an empty value, two
		// drawable names, the title, the zip options JSON and an eighth value; Host.call turns
		// "true" and "false" into Booleans.
		Host.call("show", url, showNavigationBar, "", "webview_back", "webview_topbar", title, zipOptions, "nameTemp");
	}

	static void showBook(String password) throws Exception {
		// The zip options JSON names book.zip's launcher page and the aelib folder; tests pass
		// pass123 to open the book and wrong to see requests go unanswered.
		show(BOOK + "/book.zip", "true", "", "{\"launcherFilePath\":\"index.html\",\"aeLibPath\":\"" + BOOK
				+ "/aelib\",\"password\":\"" + password + "\"}");
	}

	static View view(int id) {
		return Host.screen().findViewById(id);
	}

	static String url() {
		return shadowOf((WebView) view(R.id.webview)).getLastLoadedUrl();
	}

	static String title(String title) throws Exception {
		show("https://example.org/", "true", title, "");
		return ((TextView) view(R.id.activityTitle)).getText().toString();
	}

	static String documentUrl() throws Exception {
		show("https://example.org/a.xls", "true", "Title", "");
		return url();
	}

	/**
	 * Only prepares the request, which getResponseCode or getInputStream then sends; the 5 s read
	 * timeout keeps a stalled answer from hanging the test.
	 */
	static HttpURLConnection media(String name, String range) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080/" + name).openConnection();
		connection.setReadTimeout(5000);
		if (range != null) {
			connection.setRequestProperty("Range", range);
		}
		return connection;
	}

	static void assertMediaServerAnswersTheWholeEntryAndRanges() throws Exception {
		showBook("pass123");
		HttpURLConnection whole = media("audio.mp3", null);
		assertEquals(200, whole.getResponseCode());
		byte[] bytes = whole.getInputStream().readAllBytes();
		assertEquals(1000, bytes.length);
		// bytes=0-99 is inclusive at both ends, so the answer is 206 with 100 bytes and
		// Content-Range bytes 0-99/1000; a start at 2000, past the 1000-byte entry, gets 416.
		HttpURLConnection part = media("audio.mp3", "bytes=0-99");
		assertEquals(206, part.getResponseCode());
		assertEquals("bytes 0-99/1000", part.getHeaderField("Content-Range"));
		assertArrayEquals(Arrays.copyOf(bytes, 100), part.getInputStream().readAllBytes());
		assertEquals(416, media("audio.mp3", "bytes=2000-2100").getResponseCode());
		assertEquals(404, media("missing.mp3", null).getResponseCode());
		assertEquals(0, media("empty.mp3", null).getInputStream().readAllBytes().length);
		// Requests served at once each get their own entry
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<Integer>> lengths = new ArrayList<Future<Integer>>();
		// Forty requests on eight threads alternate between audio.mp3 (1000 bytes) and style.css
		// (20 bytes) with open-ended bytes=0- ranges; each must read back its own entry's full
		// length.
		for (int i = 0; i < 40; i++) {
			String name = i % 2 == 0 ? "audio.mp3" : "style.css";
			lengths.add(pool.submit(() -> media(name, "bytes=0-").getInputStream().readAllBytes().length));
		}
		for (int i = 0; i < 40; i++) {
			assertEquals(i % 2 == 0 ? 1000 : 20, (int) lengths.get(i).get());
		}
		pool.shutdown();
	}

	static void assertRefusesAFileOutsideTheAelibFolder() throws Exception {
		showBook("pass123");
		assertTrue(new File(BOOK + "/secret.txt").exists());
		// The path climbs from aelib into the book folder, where secret.txt does exist, so null
		// shows a refusal rather than a missing file.
		assertNull(Host.request("http://127.0.0.1:8080/aelib/../secret.txt"));
	}

	@Test
	public void showsThePageUnderTheCallersHeader() throws Exception {
		show("https://example.org/", "true", "Chapter 1", "");
		TextView title = (TextView) view(R.id.activityTitle);
		assertEquals("Chapter 1", title.getText().toString());
		assertEquals(Color.WHITE, title.getCurrentTextColor());
		assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
		// The fifth show argument ends up on the back button and the fourth on the header's
		// background.
		assertEquals(R.drawable.webview_topbar, shadowOf(((ImageView) view(R.id.back)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.webview_back, shadowOf(view(R.id.headerid).getBackground()).getCreatedFromResId());
		assertFalse(((WebView) view(R.id.webview)).getSettings().getAllowUniversalAccessFromFileURLs());
		assertEquals("https://example.org/", url());
	}

	@Test
	public void hidesTheHeader() throws Exception {
		show("https://example.org/", "false", "Title", "");
		assertEquals(View.GONE, view(R.id.headerid).getVisibility());
	}

	@Test
	public void backBlanksThePageStopsTheMediaServerAndCloses() throws Exception {
		showBook("pass123");
		WebView webView = (WebView) view(R.id.webview);
		view(R.id.back).performClick();
		// Back loads about:blank, sends one unloaded event with an empty level and finishes the
		// screen; the connection below must then be refused.
		assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
		assertEquals(Arrays.asList("unloaded "), Host.events());
		assertTrue(Host.screen().isFinishing());
		try {
			media("audio.mp3", null).getResponseCode();
			throw new AssertionError("the media server still answers");
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void signInRedirectSendsTheLocationAndCloses() throws Exception {
		// A URL carrying an auth code is reported through locationChanged and then unloaded, and
		// the screen closes without back being pressed.
		show("https://example.org/auth?code=42", "true", "Title", "");
		assertEquals(Arrays.asList("locationChanged https://example.org/auth?code=42", "unloaded "), Host.events());
		assertTrue(Host.screen().isFinishing());
	}

	@Test
	public void servesTheZipBookAndTheAelibFolder() throws Exception {
		showBook("pass123");
		assertEquals(PAGE, url());
		assertEquals("text/html", Host.request(PAGE).getMimeType());
		assertEquals("h1 { color: navy; }\n", new String(Host.request("http://127.0.0.1:8080/style.css").getData().readAllBytes()));
		assertEquals("var lib = 1;\n", new String(Host.request("http://127.0.0.1:8080/aelib/lib.js").getData().readAllBytes()));
		// Media is left to the WebView, which asks the media server for it
		assertNull(Host.request("http://127.0.0.1:8080/audio.mp3"));
	}
}
