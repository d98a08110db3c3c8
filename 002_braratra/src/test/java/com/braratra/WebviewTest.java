/*
 * The checks 002_braratra adds to the shared ones: documents go through the online document
 * viewer, titles are cut to 40 characters, and the media server answers ranges.
 */
package com.braratra;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WebviewTest extends WebviewTestBase {

	@Test
	public void showsDocumentsThroughTheDocsViewer() throws Exception {
		assertEquals("http://docs.google.com/gview?embedded=true&url=https://example.org/a.xls", documentUrl());
	}

	@Test
	public void cutsTheTitleAtFortyCharacters() throws Exception {
		assertEquals("A title that is longer than forty charac", title("A title that is longer than forty characters"));
	}

	@Test
	public void mediaServerAnswersTheWholeEntryAndRanges() throws Exception {
		assertMediaServerAnswersTheWholeEntryAndRanges();
	}
}
