package com.fennonex;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

// The class that the extension.xml names: the AIR runtime starts the extension through it
public class DownloadExtension implements FREExtension {

	@Override
	public void initialize() {
	}

	@Override
	public FREContext createContext(String contextType) {
		return new DownloadContext();
	}

	@Override
	public void dispose() {
	}
}
