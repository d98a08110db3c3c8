/*
 * Exposes one function, "getUDID", to ActionScript: getFunctions rebuilds the name-to-function map
 * on every call, and dispose drops the field's reference to it.
 */
package com.pelbera;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class GetUDIDContext extends FREContext {

	protected HashMap<String, FREFunction> availableFunctions;

	@Override
	public void dispose() {
		availableFunctions = null;
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		availableFunctions = new HashMap<String, FREFunction>();
		availableFunctions.put("getUDID", new GetUDID());
		return availableFunctions;
	}
}
