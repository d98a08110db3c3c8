/*
 * Starts DownloadService from the extension's arguments: an asset URL, a target folder under the
 * app package's files path, a download type and a book type. The intent is stored in DownloadConst
 * so Cancel and the receiver below can stop the same service. A ResultReceiver carried in the
 * intent turns the service's result codes into status events on the extension context. Progress is
 * sent as JSON with downloadUrl and progress; completion, interruption and missing-file events
 * carry the type string.
 */
package com.fennonex;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Download implements FREFunction {
	private Intent intent;
	@Override
	public FREObject call(final FREContext context, FREObject[] args) {

		try {
			    // Arguments are read by position: 0 URL, 1 folder, 2 type, 4 book type; index 3 is
			    // read only for DATA downloads.
			    String assetURL= args[0].getAsString();			
				String folderName = args[1].getAsString(); 
				String type = args[2].getAsString();
				String bookType = args[4].getAsString();
				intent = new Intent(context.getActivity().getApplicationContext(), DownloadService.class);
				// Stored before the service starts, replacing any earlier intent, so Cancel and
				// the interruption branch act on this request.
				DownloadConst.downloadIntent = intent;
				// For example, folder book1 in package a.b becomes a.b/files/book1; an empty
				// folder gives a.b/files.
				folderName = context.getActivity().getApplicationContext().getPackageName() + File.separator + "files" + (folderName != "" ? (File.separator + folderName) : "");
				intent.putExtra("assetURL", assetURL);
				intent.putExtra("folderName", folderName);
				intent.putExtra("type", type);
				intent.putExtra("bookType", bookType);
				Log.d("JSLog"," ####### Variables Values ######## assetURL *** "+ assetURL + " ####  finalFolderName  : "+folderName+" #### type :: "+type +" = =bookType :: "+bookType);
				String extraParams = "";
				if(type.equals(DownloadConst.DOWNLOAD_TYPE_DATA)){
					extraParams = args[3].getAsString();
					intent.putExtra("extraParams", extraParams);
				}
				Log.d("JSLog"," ####### extraParams ######## extraParams *** "+ extraParams);
				
				/**
				 *  Receives progress and status updates from DownloadService and forwards them as status events
				 */

				intent.putExtra("receiver", new ResultReceiver(null) {                                      
				    // With a null Handler the results are not posted to a looper, so this runs on
				    // whichever thread the service sends from.
				    @Override                                                                                                                                           
				    protected void onReceiveResult(int resultCode, Bundle resultData) {  
				        if (resultCode == DownloadService.UPDATE_PROGRESS){   
				            JSONObject event = new JSONObject();
				            float progress = resultData.getFloat("progress");
				            String downloadUrl = resultData.getString("downloadUrl");
				            try {
				            	event.put("downloadUrl",downloadUrl);
				            	// Progress goes out as a string inside the JSON payload.
				            	event.put("progress",Float.toString(progress));  
			            	} catch (JSONException e) {
							e.printStackTrace();
					}
					context.dispatchStatusEventAsync(DownloadConst.UPDATE_PROGRESS,event.toString());
				        } else if(resultCode == DownloadService.DOWNLOAD_COMPLETED){
				        	String type = resultData.getString("type");		        	
							context.dispatchStatusEventAsync(DownloadConst.DOWNLOAD_COMPLETED,type);
				          
				        }
				        else if(resultCode == DownloadService.DOWNLOAD_INTERRUPTED){
				        	// On interruption the service is stopped through the shared intent
				        	// before the event is dispatched.
				        	context.getActivity().stopService(DownloadConst.downloadIntent);
				        	String type = resultData.getString("type");		        	
							context.dispatchStatusEventAsync(DownloadConst.DOWNLOAD_INTERRUPTED,type);
				          
				        }
				        else if(resultCode == DownloadService.FILE_NOT_FOUND){
							String type = resultData.getString("type");		        	
							context.dispatchStatusEventAsync(DownloadConst.FILE_NOT_FOUND,type);
				          
				        }
				    }                                                                                                                              
				});
				
				context.getActivity().startService(intent);  

		} catch (Exception e) {
			// A failure here, such as a missing argument, is only logged, and if it occurs before
			// startService no download begins.
			Log.d("error", "Some error occured");
		}
		return null;
	}

}
