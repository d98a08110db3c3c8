/*
 * Bridges an AIR native-extension call to the Android activity that shows a web page. call reads
 * eight positional arguments and stores the extension context statically on Webview. It then packs
 * the values into an Intent and starts Webview. The ResultReceiver in the Intent turns codes sent
 * back by Webview into AIR status events: "unloaded" when the page closes, and "locationChanged"
 * with the URL.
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
	private FREContext freContext = null;
	private static String UNLOADED = "unloaded";
	private static String LOCATION_CHANGED = "locationChanged";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		freContext = context;
		// Set before startActivity because Webview.onCreate reads CONTEXT to resolve its layout
		// and view ids.
		Webview.CONTEXT = context;
		String url = "";
		String appDirectoryPath;
		String toolbarImg;
		String backImg;
		String activityTitle;
		String zipOptions;

		String nameTemp;
		Boolean showNavigationBar = true;
		try {

			url = args[0].getAsString();
			showNavigationBar = args[1].getAsBool();
			appDirectoryPath = args[2].getAsString();
			toolbarImg = args[3].getAsString();
			backImg = args[4].getAsString();
			activityTitle = args[5].getAsString();
			zipOptions = args[6].getAsString();

			nameTemp = args[7].getAsString();
			Log.d("JSLogs", ">>>>>>>>>>>>>>>>>>>>>>>>>>>> NAame Temp "
					+ nameTemp);
			Intent intent = new Intent(context.getActivity()
					.getApplicationContext(), Webview.class);

			intent.putExtra("url", url);
			intent.putExtra("appDirectoryPath", appDirectoryPath);
			intent.putExtra("showNavigationBar", showNavigationBar);
			intent.putExtra("toolbarImg", toolbarImg);
			intent.putExtra("backImg", backImg);
			intent.putExtra("activityTitle", activityTitle);
			intent.putExtra("zipOptions", zipOptions);

			// With a null handler, onReceiveResult runs on the thread that calls send, here the
			// activity's UI thread. The events are then dispatched asynchronously to AIR.
			intent.putExtra("receiver", new ResultReceiver(null) {
				@Override
				protected void onReceiveResult(int resultCode,
						Bundle resultData) {
					if (resultCode == Webview.UNLOADED) {
						freContext.dispatchStatusEventAsync(
								ShowWebview.UNLOADED, "");
					}
					if (resultCode == Webview.INTERCEPTURL) {
						String url = resultData.getString("url");
						freContext.dispatchStatusEventAsync(
								LOCATION_CHANGED, url);
					}
				}
			});

			context.getActivity().startActivity(intent);
		} catch (Exception e) {
			// Any failure, such as fewer than eight arguments, is only logged: the activity is not
			// started and null is still returned.
			Log.d("error", "Some error occured");
			
		}

		return null;
	}

}
