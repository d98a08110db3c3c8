/*
 * Runs the shared Webview checks for 001_com and adds the cases that hold only here. Documents go
 * through the online document viewer, and paths that climb out of aelib are refused. Unknown
 * entries and wrong passwords get no answer, an unopenable zip leaves the plain URL loaded, and
 * PDF support depends on an installed viewer.
 */
package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adobe.fre.Host;

import org.junit.Test;

public class WebviewTest extends WebviewTestBase {

	@Test
	public void showsDocumentsThroughTheDocsViewer() throws Exception {
		assertEquals("http://docs.google.com/gview?embedded=true&url=https://example.org/a.xls", documentUrl());
	}

	@Test
	public void refusesAFileOutsideTheAelibFolder() throws Exception {
		assertRefusesAFileOutsideTheAelibFolder();
	}

	@Test
	public void mediaServerAnswersTheWholeEntryAndRanges() throws Exception {
		assertMediaServerAnswersTheWholeEntryAndRanges();
	}

	@Test
	public void answersNothingForAnEntryInNeitherTheZipNorTheAelibFolder() throws Exception {
		showBook("pass123");
		// Null means the WebViewClient leaves the URL to the network, so neither the zip nor the
		// aelib folder answered it.
		assertNull(Host.request("http://127.0.0.1:8080/aelib/missing.js"));
	}

	@Test
	public void answersNothingWithAWrongPassword() throws Exception {
		showBook("wrong");
		assertNull(Host.request(PAGE));
	}

	@Test
	public void leavesThePlainUrlWhenTheZipWontOpen() throws Exception {
		show(BOOK + "/missing.zip", "false", "", "{\"launcherFilePath\":\"index.html\",\"aeLibPath\":\"\",\"password\":\"\"}");
		assertEquals(BOOK + "/missing.zip", url());
	}

	@Test
	public void pdfIsSupportedOnlyWithAViewer() throws Exception {
		assertFalse(Webview.isPDFSupported(Host.start("com.braratra.WebviewExtension").getActivity()));
		// The viewer only registers on a later Host.start, which is why the activity is fetched
		// again; clearing the property keeps it out of later tests.
		System.setProperty("air.viewer", "application/pdf");
		try {
			assertTrue(Webview.isPDFSupported(Host.start("com.braratra.WebviewExtension").getActivity()));
		} finally {
			System.clearProperty("air.viewer");
		}
	}
}
