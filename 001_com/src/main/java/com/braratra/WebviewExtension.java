package com.braratra;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

// The class that the extension.xml names: the AIR runtime starts the extension through it
public class WebviewExtension implements FREExtension {

	@Override
	public void initialize() {
	}

	@Override
	public FREContext createContext(String contextType) {
		return new WebviewContext();
	}

	@Override
	public void dispose() {
	}
}
