// Stand-in for the AIR runtime's Java API (FlashRuntimeExtensions): the class that an extension.xml names.
package com.adobe.fre;

public interface FREExtension {
	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
