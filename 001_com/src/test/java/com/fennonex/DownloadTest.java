/*
 * Drives the download extension end to end against a local SimpleWebServer on the assets folder,
 * with Host playing runtime and device. Each test calls download and then checks the requests that
 * the server logged, the status events, and the files under the app folder in a temporary external
 * storage. The server can cut and stall its first answer to force a resume. start sets air.storage
 * before Host.start reads it, and stop undoes both.
 */
package com.fennonex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.adobe.fre.Host;

import fi.iki.elonen.SimpleWebServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

// The book content server is SimpleWebServer on the app's test assets folder, which air.assets also names
@RunWith(Host.Runner.class)
public class DownloadTest {
	/**
	 * air.assets must be set before this class loads, because new File rejects null.
	 */
	static final File ASSETS = new File(System.getProperty("air.assets"));

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();
	/**
	 * Filled on the server's threads and read after download returns; each entry is "METHOD uri
	 * range postData", with null where the header or body is absent.
	 */
	final List<String> requests = new ArrayList<String>();
	SimpleWebServer server;
	File files;
	FREContext context;
	/**
	 * The byte count after which the first answer stalls; 0 leaves every answer whole.
	 */
	int stall;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, which getListeningPort reads back; the last
		// argument makes the server quiet.
		server = new SimpleWebServer("127.0.0.1", 0, ASSETS, true) {
			@Override
			public Response serve(IHTTPSession session) {
				Map<String, String> body = new HashMap<String, String>();
				try {
					// Parsing first puts a POST's raw body under postData for the log; a GET
					// leaves the map empty, so its entry logs null.
					session.parseBody(body);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				requests.add(session.getMethod() + " " + session.getUri() + " " + session.getHeaders().get("range") + " " + body.get("postData"));
				Response response = super.serve(session);
				if (stall > 0 && requests.size() == 1) {
					// The first answer stops after its first bytes, and stalls
					try {
						// The body becomes the first stall bytes followed by a stream whose read
						// sleeps 5 s and then reports the end, so the client gets only those
						// bytes.
						response.setData(new SequenceInputStream(new ByteArrayInputStream(response.getData().readNBytes(stall)), new InputStream() {
							@Override
							public int read() throws java.io.IOException {
								try {
									Thread.sleep(5000);
								} catch (InterruptedException e) {
								}
								return -1;
							}
						}));
					} catch (java.io.IOException e) {
						throw new RuntimeException(e);
					}
				}
				return response;
			}
		};
		server.start();
		System.setProperty("air.storage", storage.getRoot().getPath());
		// Only Android/data is created; the app folder beneath it, which files points at, appears
		// only once a download writes there, and the climbing-folder test relies on this.
		files = new File(storage.newFolder("Android", "data"), "air.com.jblearning.ereader/files");
		context = Host.start("com.fennonex.DownloadExtension");
	}

	@After
	public void stop() throws Exception {
		Host.finish();
		System.clearProperty("air.storage");
		server.stop();
	}

	String url(String name) {
		return "http://127.0.0.1:" + server.getListeningPort() + "/" + name;
	}

	void download(String url, String type, String extraParams, String bookType) throws Exception {
		Host.call("download", url, "book1", type, extraParams, bookType);
	}

	// A download that the device hands to a service still running, which runs it after the one before
	void queue(DownloadService service, String name, String type) throws Exception {
		// Calls the function directly rather than through Host.call, so Host runs no service of
		// its own and the test's single service instance handles each intent.
		context.getFunctions().get("download").call(context, new FREObject[] { FREObject.newObject(url(name)),
				FREObject.newObject("book1"), FREObject.newObject(type), FREObject.newObject(""), FREObject.newObject("PDF") });
		// onHandleIntent runs on this thread, so each download has finished before queue returns.
		service.onHandleIntent(DownloadConst.downloadIntent);
	}

	JSONObject info() throws Exception {
		return new JSONObject(read("book1/info.json"));
	}

	String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(files, path).toPath()));
	}

	@Test
	public void zipIsDownloadedAndUnzippedIntoTheFolder() throws Exception {
		download(url("book.zip"), "ZIP", "", "PDF");
		List<String> events = Host.events();
		// The second-to-last event is the final progress update, a JSON body after its code, which
		// must reach 100.0 for the requested URL before downloadCompleted.
		JSONObject progress = new JSONObject(events.get(events.size() - 2).substring("updateProgress ".length()));
		assertEquals(url("book.zip") + " 100.0", progress.getString("downloadUrl") + " " + progress.getString("progress"));
		assertEquals("downloadCompleted ZIP", events.get(events.size() - 1));
		assertEquals("<html><body>Page 1</body></html>\n", read("book1/pages/page1.html"));
		assertEquals("cover\n", read("book1/pages/img/cover.txt"));
		assertFalse(new File(files, "book1/temp").exists());
		assertFalse(new File(files, "outside.txt").exists());
		// For a PDF book a ZIP marks only the pages as downloaded; the EPUB test below shows the
		// config marked too.
		assertEquals("true", info().getString("pagesDownloaded"));
		assertEquals("false", info().getString("configDownloaded"));
	}

	@Test
	public void epubZipMarksTheConfigDownloadedToo() throws Exception {
		download(url("book.zip"), "ZIP", "", "EPUB");
		assertEquals("true", info().getString("configDownloaded"));
	}

	@Test
	public void resumedZipAsksOnlyForTheMissingBytes() throws Exception {
		byte[] zip = Files.readAllBytes(new File(ASSETS, "book.zip").toPath());
		new File(files, "book1/temp").mkdirs();
		// A 100-byte head of the zip sits in the temp file as an earlier, partial download.
		Files.write(new File(files, "book1/temp/temp.zip").toPath(), Arrays.copyOf(zip, 100));
		download(url("book.zip"), "ZIP", "", "PDF");
		// A single request that resumes at byte 100 shows that the partial file was kept and
		// completed.
		assertEquals(Arrays.asList("GET /book.zip bytes=100- null"), requests);
		assertEquals("<html><body>Page 1</body></html>\n", read("book1/pages/page1.html"));
	}

	@Test
	public void stalledDownloadGoesOnFromTheSavedBytes() throws Exception {
		// The first answer ends after 100 bytes, so the download must ask again from byte 100 and
		// still complete.
		stall = 100;
		download(url("book.zip"), "FILE", "", "PDF");
		assertEquals(Arrays.asList("GET /book.zip bytes=0- null", "GET /book.zip bytes=100- null"), requests);
		assertEquals("downloadCompleted FILE", Host.events().get(Host.events().size() - 1));
		// The saved file must match the asset byte for byte, so the two pieces joined with no gap
		// or overlap.
		assertArrayEquals(Files.readAllBytes(new File(ASSETS, "book.zip").toPath()), Files.readAllBytes(new File(files, "book1/book.zip").toPath()));
	}

	@Test
	public void downloadsThatOneServiceRunsInTurnEachStartAfresh() throws Exception {
		byte[] zip = Files.readAllBytes(new File(ASSETS, "book.zip").toPath());
		new File(files, "book1/temp").mkdirs();
		// Only the first queued download finds this partial file and resumes at 100; missing.zip
		// and notes.txt must each ask from byte 0, carrying no offset over.
		Files.write(new File(files, "book1/temp/temp.zip").toPath(), Arrays.copyOf(zip, 100));
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		queue(service, "book.zip", "ZIP");
		queue(service, "missing.zip", "ZIP");
		queue(service, "notes.txt", "FILE");
		assertEquals(Arrays.asList("GET /book.zip bytes=100- null", "GET /missing.zip bytes=0- null", "GET /notes.txt bytes=0- null"), requests);
		assertEquals("asset notes\n", read("book1/notes.txt"));
		assertEquals("downloadCompleted FILE", Host.events().get(Host.events().size() - 1));
	}

	@Test
	public void zipThatWontUnzipIsInterrupted() throws Exception {
		download(url("cut.zip"), "ZIP", "", "PDF");
		assertEquals("downloadInterrupted ZIP", Host.events().get(Host.events().size() - 1));
		assertEquals("false", info().getString("pagesDownloaded"));
	}

	@Test
	public void dataPostsTheUserAndBookAndSavesTheConfiguration() throws Exception {
		// bookId b2#c3 is split at # into the posted bookId and courseId, while isPb and language
		// pass as given.
		download(url("config.json"), "DATA", "{\"userId\":\"u1\",\"bookId\":\"b2#c3\",\"isPb\":\"false\",\"language\":\"en\"}", "PDF");
		// The logged entry's fourth field is the posted body; a limit of 4 keeps any spaces inside
		// the JSON.
		JSONObject posted = new JSONObject(requests.get(0).split(" ", 4)[3]);
		assertEquals("u1 b2 c3 false en", posted.getString("userId") + " " + posted.getString("bookId") + " "
				+ posted.getString("courseId") + " " + posted.getString("isPb") + " " + posted.getString("language"));
		assertEquals("{\"chapters\":[1,2,3]}\n", read("book1/configuration.json"));
		assertEquals("true", info().getString("configDownloaded"));
		assertEquals("downloadCompleted DATA", Host.events().get(Host.events().size() - 1));
	}

	@Test
	public void dataWithoutACourseIsInterrupted() throws Exception {
		download(url("config.json"), "DATA", "{\"userId\":\"u1\",\"bookId\":\"b2\",\"isPb\":\"false\",\"language\":\"en\"}", "PDF");
		assertEquals("downloadInterrupted DATA", Host.events().get(Host.events().size() - 1));
	}

	@Test
	public void fileIsSavedUnderItsNameAndListed() throws Exception {
		download(url("notes.txt"), "FILE", "", "PDF");
		assertEquals("asset notes\n", read("book1/notes.txt"));
		assertEquals("[\"notes.txt\"]", info().getJSONArray("assetsDownloaded").toString());
		assertEquals("downloadCompleted FILE", Host.events().get(Host.events().size() - 1));
	}

	@Test
	public void aSecondFileIsAddedToTheList() throws Exception {
		download(url("notes.txt"), "FILE", "", "PDF");
		download(url("config.json"), "FILE", "", "PDF");
		assertEquals("[\"notes.txt\",\"config.json\"]", info().getJSONArray("assetsDownloaded").toString());
	}

	@Test
	public void unzipOnlyUnzipsAZipOfTheAppsAssets() throws Exception {
		// UNZIP_ONLY takes an asset name rather than a URL and sends no progress, so completion is
		// its only event.
		download("book.zip", "UNZIP_ONLY", "", "PDF");
		assertEquals("cover\n", read("book1/pages/img/cover.txt"));
		assertEquals(Arrays.asList("downloadCompleted UNZIP_ONLY"), Host.events());
	}

	@Test
	public void missingFileGivesFileNotFoundAndLeavesNoTempFile() throws Exception {
		download(url("missing.zip"), "ZIP", "", "PDF");
		assertEquals(Arrays.asList("fileNotFound ZIP"), Host.events());
		assertFalse(new File(files, "book1/temp").exists());
	}

	@Test
	public void downloadWithoutAServerIsInterruptedAndCancelRemovesItsPartialFile() throws Exception {
		// Opening and closing a server socket yields a port that is most likely unused, so the
		// download's connection is refused.
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		download("http://127.0.0.1:" + port + "/book.zip", "ZIP", "", "PDF");
		assertEquals(Arrays.asList("downloadInterrupted ZIP"), Host.events());
		// A failed connection keeps the temp zip for a later resume, and only cancel removes it.
		assertTrue(new File(files, "book1/temp/temp.zip").exists());
		Host.call("cancel");
		assertFalse(new File(files, "book1/temp").exists());
	}

	@Test
	public void folderThatClimbsOutOfTheStorageDoesNothing() throws Exception {
		// The folder climbs four levels up out of the files folder; the download must refuse it
		// with no events and nothing written.
		Host.call("download", url("book.zip"), "../../../../outside", "ZIP", "", "PDF");
		assertEquals(Arrays.asList(), Host.events());
		assertArrayEquals(new String[] { "Android" }, storage.getRoot().list());
		assertArrayEquals(new String[0], new File(storage.getRoot(), "Android/data").list());
	}
}
