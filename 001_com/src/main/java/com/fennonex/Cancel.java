/*
 * Cancels a running download by stopping the service with the intent shared through DownloadConst,
 * then starting it again with the cancelDownload extra set.
 */
package com.fennonex;

import android.content.Intent;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class Cancel implements FREFunction {
	private Intent intent;
	@Override
	public FREObject call(FREContext context, FREObject[] args) {

		try {
			Log.d("JSLog", "intent *** "+ DownloadConst.downloadIntent);
			intent = DownloadConst.downloadIntent;
			if(!intent.equals(null)){
				context.getActivity().stopService(intent);
				// putExtra changes the shared intent itself, so later uses of
				// DownloadConst.downloadIntent carry this extra as well.
				intent.putExtra("cancelDownload", true);
				context.getActivity().startService(intent);
			}
		} catch (Exception e) {
			Log.d("error", "Some error occured");
		}
		return null;
	}

}
