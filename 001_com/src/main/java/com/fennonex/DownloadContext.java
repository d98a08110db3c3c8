/*
 * Gives the AIR runtime the download extension's functions: each getFunctions call builds a fresh
 * map that binds "download" and "cancel", and dispose drops the field's reference to it.
 */
package com.fennonex;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class DownloadContext extends FREContext {

	protected HashMap<String, FREFunction> availableFunctions;

	@Override
	public void dispose() {
		availableFunctions = null;
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		availableFunctions = new HashMap<String, FREFunction>();
		availableFunctions.put("download", new Download());
		availableFunctions.put("cancel", new Cancel());
		return availableFunctions;
	}
}
