/*
 * 005_braratra loads documents unchanged and adds the shared checks that aelib paths cannot climb
 * out and that the media server answers ranges.
 */
package com.braratra;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WebviewTest extends WebviewTestBase {

	@Test
	public void loadsDocumentsAsTheyAre() throws Exception {
		assertEquals("https://example.org/a.xls", documentUrl());
	}

	@Test
	public void refusesAFileOutsideTheAelibFolder() throws Exception {
		assertRefusesAFileOutsideTheAelibFolder();
	}

	@Test
	public void mediaServerAnswersTheWholeEntryAndRanges() throws Exception {
		assertMediaServerAnswersTheWholeEntryAndRanges();
	}
}
