/*
 * Adds 001_com's own launch case: when no app views the type, launch starts nothing and reports
 * launcherexist false as its only event.
 */
package com.welrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.adobe.fre.Host;

import java.util.Arrays;

import org.junit.Test;

public class LaunchTest extends LaunchTestBase {

	@Test
	public void withoutAViewerSaysThatNoLauncherExists() throws Exception {
		assertNull(launch(null, "file:///sdcard/a.pdf", "pdf"));
		assertEquals(Arrays.asList("launcherexist false"), Host.events());
	}
}
