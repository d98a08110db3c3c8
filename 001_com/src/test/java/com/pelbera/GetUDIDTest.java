/*
 * Checks that getUDID returns the device's ANDROID_ID, which Host.start writes into secure
 * settings from air.androidId; the property is cleared so later tests start without it.
 */
package com.pelbera;

import static org.junit.Assert.assertEquals;

import com.adobe.fre.Host;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Host.Runner.class)
public class GetUDIDTest {
	@Test
	public void returnsTheDevicesAndroidId() throws Exception {
		System.setProperty("air.androidId", "abc12");
		try {
			Host.start("com.pelbera.GetUDIDExtension");
			assertEquals("abc12", Host.call("getUDID").getAsString());
		} finally {
			System.clearProperty("air.androidId");
			Host.finish();
		}
	}
}
