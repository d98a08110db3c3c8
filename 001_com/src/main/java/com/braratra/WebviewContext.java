package com.braratra;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class WebviewContext extends FREContext {

	
	
	
	//Hash Map to Keep the Functions
	protected HashMap<String, FREFunction> availableFunctions;
	
	//Dispose Method that would be called by Flash when the ANE is no longer required
	@Override
	public void dispose() {
		availableFunctions = null;
		return;
	}

	
	//This method returns the function map to be used by Flash
	@Override
	public Map<String, FREFunction> getFunctions() {
		
		// Create HashMap
		availableFunctions = new HashMap<String, FREFunction>();
		
		// Add Hashmap Entry
		availableFunctions.put("show", new ShowWebview());
		
		// Return HashMap
		return availableFunctions;
	}
}
