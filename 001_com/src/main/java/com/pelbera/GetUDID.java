/*
 * Returns the device's Settings.Secure.ANDROID_ID to the native-extension caller as an FREObject
 * string. If wrapping it fails on the wrong thread, the error is printed and null is returned.
 */
package com.pelbera;

import android.provider.Settings;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class GetUDID implements FREFunction
{

	public FREObject call(FREContext context, FREObject[] args)
	{
		FREObject udid=null;

		String id = Settings.Secure.getString(context.getActivity().getContentResolver(),Settings.Secure.ANDROID_ID);
		
		
		try {
			udid = FREObject.newObject(id);
		} catch (FREWrongThreadException e) {			
			e.printStackTrace();
		}
		return udid;	
	}

}
