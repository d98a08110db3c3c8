package com.welrovan;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

// The class that the extension.xml names: the AIR runtime starts the extension through it
public class IxbeDorExtension implements FREExtension {

	@Override
	public void initialize() {
	}

	@Override
	public FREContext createContext(String contextType) {
		return new IxbeDorContext();
	}

	@Override
	public void dispose() {
	}
}
