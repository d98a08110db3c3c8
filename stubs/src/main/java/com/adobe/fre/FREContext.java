// Stand-in for the AIR runtime's Java API (FlashRuntimeExtensions): an extension's context, which the runtime
// hands the app's activity and whose status events it delivers to ActionScript (here: printed and kept).
package com.adobe.fre;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class FREContext {
	private Activity activity;
	private final List<String> events = new ArrayList<String>();

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity() {
		return activity;
	}

	void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void dispatchStatusEventAsync(String code, String level) {
		String event = code + " " + level;
		synchronized (events) {
			events.add(event);
		}
		System.out.println("StatusEvent " + event);
	}

	List<String> events() {
		synchronized (events) {
			return new ArrayList<String>(events);
		}
	}

	/** "type.name", e.g. "layout.linearlayoutwebview", resolved in the app's resources; 0 when there is none. */
	public int getResourceId(String resourceString) {
		int dot = resourceString.indexOf('.');
		return activity.getResources().getIdentifier(resourceString.substring(dot + 1),
				resourceString.substring(0, dot), activity.getPackageName());
	}
}
