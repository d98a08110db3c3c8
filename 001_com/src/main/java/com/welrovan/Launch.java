/*
 * Opens a file URI in an installed app that handles its type. A type argument of "pdf" selects the
 * PDF MIME type, and anything else selects the Excel one. If no activity can handle the intent, it
 * dispatches a "launcherexist" status event with level "false" instead of starting one.
 */
package com.welrovan;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.List;

public class Launch implements FREFunction
{
	private static String LAUNCHEREXIST="launcherexist";
	private FREContext freContext = null;
	public FREObject call(FREContext context, FREObject[] args)
	{
		freContext = context;
		try
		{
			String path = args[0].getAsString();
			String type = args[1].getAsString();
			Uri uri = Uri.parse(path);
			Log.d("JSLog", "path...." + uri);
			String mime = LauncherConst.DATA_TYPE_EXCEL;
			if (type.equals(LauncherConst.PDF))
			{
				mime = LauncherConst.DATA_TYPE_PDF;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, mime);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// Querying first avoids the ActivityNotFoundException that startActivity throws when
			// nothing matches.
			List<ResolveInfo> list = context.getActivity().getPackageManager().
					queryIntentActivities(intent, 0);
			if (list.size() > 0)
			{
				context.getActivity().startActivity(intent);
				
			} else
			{
				Log.d("JSLog", "no activity to suppot...LAUNCHEREXIST false");
				freContext.dispatchStatusEventAsync(LAUNCHEREXIST, "false");	
				Log.d("JSLog", "no activity to suppot...");
			}
		} catch (Exception e)
		{
			// Missing arguments or a null type end up here and are only logged.
			Log.d("error", "Some error occured", e);
		}

		return null;
	}
}
