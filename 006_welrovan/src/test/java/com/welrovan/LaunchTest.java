/*
 * 006_welrovan's own launch case: with no viewer installed, launch starts nothing and instead
 * shows a toast saying that no application can open the document.
 */
package com.welrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LaunchTest extends LaunchTestBase {

	@Test
	public void withoutAViewerShowsAToast() throws Exception {
		assertNull(launch(null, "file:///sdcard/a.pdf", "pdf"));
		assertEquals("No Application available to open the document", ShadowToast.getTextOfLatestToast());
	}
}
