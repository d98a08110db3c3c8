/*
 * Adobe AIR native extension context that exposes one function, "launch", backed by Launch, and
 * drops its function map on dispose.
 */
package com.welrovan;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class IxbeDorContext extends FREContext {

	protected HashMap<String, FREFunction> availableFunctions;

	public IxbeDorContext() {		
	}
	
	@Override
	public void dispose() {
		availableFunctions = null;
	}
	

	@Override
	public Map<String, FREFunction> getFunctions() {		
		// Builds a new map on every call, replacing any earlier one.
		availableFunctions = new HashMap<String, FREFunction>();
		availableFunctions.put("launch", new Launch());
		return availableFunctions;
	}
}
