/*
 * 003_braratra's additions: documents load unchanged, titles are cut to 40 characters, show opens
 * no screen when its eighth argument is absent, and the shared media server check runs.
 */
package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.adobe.fre.Host;

import org.junit.Test;

public class WebviewTest extends WebviewTestBase {

	@Test
	public void loadsDocumentsAsTheyAre() throws Exception {
		assertEquals("https://example.org/a.xls", documentUrl());
	}

	@Test
	public void cutsTheTitleAtFortyCharacters() throws Exception {
		assertEquals("A title that is longer than forty charac", title("A title that is longer than forty characters"));
	}

	@Test
	public void opensNothingWithoutTheEighthArgument() throws Exception {
		Host.start("com.braratra.WebviewExtension");
		// With only seven arguments no activity is started, so Host.screen stays null.
		Host.call("show", "https://example.org/", "true", "", "", "", "Title", "");
		assertNull(Host.screen());
	}

	@Test
	public void mediaServerAnswersTheWholeEntryAndRanges() throws Exception {
		assertMediaServerAnswersTheWholeEntryAndRanges();
	}
}
