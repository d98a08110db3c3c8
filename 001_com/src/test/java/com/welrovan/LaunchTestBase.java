/*
 * Shared launch checks that each module's LaunchTest inherits. The launch helper registers an
 * optional viewer app, starts the extension, calls launch and returns the first intent started for
 * another app. close clears air.viewer, so a viewer never leaks into the next test.
 */
package com.welrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.adobe.fre.Host;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** What launch does in 001_com and 006_welrovan alike, each through its own Launch; LaunchTest adds the rest. */
@RunWith(Host.Runner.class)
public abstract class LaunchTestBase {

	@After
	public void close() throws Exception {
		Host.finish();
		System.clearProperty("air.viewer");
	}

	// The activity that launch started for another app, or null
	static Intent launch(String viewer, String... args) throws Exception {
		if (viewer != null) {
			System.setProperty("air.viewer", viewer);
		}
		Host.start("com.welrovan.IxbeDorExtension");
		// launch itself returns null, and its effect shows only as the intent handed to another
		// app.
		assertNull(Host.call("launch", args));
		return Host.launched().isEmpty() ? null : Host.launched().get(0);
	}

	@Test
	public void opensAPdfInItsViewer() throws Exception {
		Intent intent = launch("application/pdf", "file:///sdcard/a.pdf", "pdf");
		assertEquals(Intent.ACTION_VIEW + " file:///sdcard/a.pdf application/pdf",
				intent.getAction() + " " + intent.getData() + " " + intent.getType());
	}

	@Test
	public void opensAnyOtherTypeAsExcel() throws Exception {
		// Any type other than pdf is sent as the Excel MIME type, so only a viewer of that type
		// matches.
		assertEquals("application/vnd.ms-excel", launch("application/vnd.ms-excel", "file:///sdcard/a.doc", "document").getType());
	}

	@Test
	public void startsNothingWithoutItsArguments() throws Exception {
		// With the URL and type both absent, launch starts nothing and sends no event.
		assertNull(launch("application/pdf"));
		assertEquals(Arrays.asList(), Host.events());
	}
}
