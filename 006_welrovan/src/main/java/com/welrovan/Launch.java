/*
 * Opens a document named by the extension's first two arguments, a URL string and a type name. It
 * fires an Android view intent with a MIME type taken from LauncherConst, or shows a toast when no
 * installed app can handle it.
 */
package com.welrovan;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.List;

public class Launch implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			String assetURL = args[0].getAsString();
			String type = args[1].getAsString();
			Uri path = Uri.parse(assetURL);

			Log.d("JSLog", "path...." + path);

			// Any type other than exactly "pdf", including "excel", "document" or an unknown name,
			// falls back to the Excel MIME type.
			String dataType = LauncherConst.DATA_TYPE_EXCEL;

			if (type.equals(LauncherConst.PDF))
				dataType = LauncherConst.DATA_TYPE_PDF;

			 Intent openFile = new Intent(Intent.ACTION_VIEW);
			openFile.setDataAndType(path, dataType);
			openFile.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			PackageManager pm = context.getActivity().getPackageManager();
			// Looking up matching activities first avoids startActivity throwing when nothing can
			// view this URI and MIME type.
			List<ResolveInfo> activities = pm.queryIntentActivities(openFile, 0);
			if (activities.size() > 0) {
				context.getActivity().startActivity(openFile);
			} else {
				Log.d("JSLog", "no activity to suppot...");
				Toast.makeText(context.getActivity(), "No Application available to open the document", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			// Any failure, such as fewer than two arguments or a null type, is only logged, and
			// the caller always gets null back.
			Log.d("error", "Some error occured", e);
		}
		return null;
	}
}
