/*
 * AIR native-extension function that opens the Webview activity. It reads seven arguments in fixed
 * order (url, showNavigationBar, appDirectoryPath, toolbarImg, backImg, activityTitle, zipOptions)
 * and passes them as intent extras. A ResultReceiver relays the activity's result codes back to
 * the AIR side as status events: UNLOADED becomes "unloaded" with an empty level, and INTERCEPTURL
 * becomes "locationChanged" carrying the URL. Always returns null; a missing or mistyped argument
 * is only logged.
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
	public FREObject call(final FREContext context, FREObject[] args) {
		freContext = context;
		// Webview.onCreate resolves its layout and views through this static context, so it must
		// be set before the activity starts.
		Webview.CONTEXT = context;
		try {
			String url = args[0].getAsString();
			Boolean showNavigationBar = args[1].getAsBool();
			String appDirectoryPath = args[2].getAsString();
			String toolbarImg = args[3].getAsString();
			String backImg = args[4].getAsString();
			String activityTitle = args[5].getAsString();
			String zipOptions = args[6].getAsString();

			Intent web = new Intent(context.getActivity().getApplicationContext(),
					Webview.class);
			web.putExtra("url", url);
			web.putExtra("appDirectoryPath", appDirectoryPath);
			web.putExtra("showNavigationBar", showNavigationBar);
			web.putExtra("toolbarImg", toolbarImg);
			web.putExtra("backImg", backImg);
			web.putExtra("activityTitle", activityTitle);
			web.putExtra("zipOptions", zipOptions);

			web.putExtra("receiver", new ResultReceiver(null) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					if (resultCode == Webview.UNLOADED) {
						freContext.dispatchStatusEventAsync(UNLOADED, "");
					}
					// The activity sends INTERCEPTURL first and then UNLOADED, so the AIR side
					// sees "locationChanged" before "unloaded".
					if (resultCode == Webview.INTERCEPTURL) {
						String url = resultData.getString("url");
						freContext.dispatchStatusEventAsync(LOCATION_CHANGED, url);
					}
				}
			});

			context.getActivity().startActivity(web);
		} catch (Exception e) {
			Log.d("error", "Some error occured");
		}
		return null;
	}

}
