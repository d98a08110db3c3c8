/*
 * Bridges a native-extension call to an Android activity. It reads seven arguments in a fixed
 * order, puts them into an Intent for Webview and starts that activity. A ResultReceiver carried
 * in the Intent turns result codes sent back from Webview into status events on the calling
 * context.
 */
package com.braratra;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class ShowWebview implements FREFunction {
	private static String UNLOADED = "unloaded";
	private static String LOCATION_CHANGED = "locationChanged";

	private FREContext freContext = null;

	public FREObject call(FREContext context, FREObject[] args) {
		Log.d("JSLogs", "step11: ");
		freContext = context;
		Log.d("JSLogs", "step12: ");
		// Shared through a static field of Webview and overwritten on every call.
		Webview.CONTEXT = context;
		Log.d("JSLogs", "step13: ");
		try {
			// Argument order is fixed: url, showNavigationBar, appDirectoryPath, toolbarImg,
			// backImg, activityTitle, zipOptions. Fewer than seven arguments throws, and the
			// activity is then not started.
			String url = args[0].getAsString();
			Log.d("JSLogs", "step14:" + url);
			Boolean showNavigationBar = args[1].getAsBool();
			Log.d("JSLogs", "step15:" + showNavigationBar);
			String appDirectoryPath = args[2].getAsString();
			Log.d("JSLogs", "step16:" + appDirectoryPath);
			String toolbarImg = args[3].getAsString();
			Log.d("JSLogs", "step17:" + toolbarImg);
			String backImg = args[4].getAsString();
			Log.d("JSLogs", "step18:" + backImg);
			String activityTitle = args[5].getAsString();
			Log.d("JSLogs", "step19:" + activityTitle);
			String zipOptions = args[6].getAsString();
			Log.d("JSLogs", "step20:" + zipOptions);
			Intent intent = new Intent(context.getActivity()
					.getApplicationContext(), Webview.class);

			intent.putExtra("url", url);
			intent.putExtra("appDirectoryPath", appDirectoryPath);
			intent.putExtra("showNavigationBar", showNavigationBar);
			intent.putExtra("toolbarImg", toolbarImg);
			intent.putExtra("backImg", backImg);
			intent.putExtra("activityTitle", activityTitle);
			intent.putExtra("zipOptions", zipOptions);
			// With a null handler, onReceiveResult runs on whichever thread sends the result.
			intent.putExtra("receiver", new ResultReceiver(null) {
				@Override
				protected void onReceiveResult(int resultCode,
						Bundle resultData) {
					// Both codes are checked independently. An INTERCEPTURL result forwards the
					// bundle's url as the event level.
					if (resultCode == Webview.UNLOADED) {
						freContext.dispatchStatusEventAsync(UNLOADED, "");
					}

					if (resultCode == Webview.INTERCEPTURL) {
						String url = resultData.getString("url");
						freContext.dispatchStatusEventAsync(LOCATION_CHANGED,
								url);
					}

				}
			});
			context.getActivity().startActivity(intent);
		} catch (Exception e) {
			Log.d("JSLogs", "step12: ");
			Log.d("error", "Some error occured " + e.getMessage());
		}

		// Always returns null; failures are only logged.
		return null;
	}
}
