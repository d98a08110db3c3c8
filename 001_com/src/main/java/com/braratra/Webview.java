/*
 * Hosts an Android WebView for an AIR native extension, configured from intent extras, and reports
 * back through a ResultReceiver: UNLOADED when the view closes, and INTERCEPTURL plus the page URL
 * when a finished page contains "?code=". When the zipOptions extra is non-empty, the url extra is
 * taken as a zip archive path. initializeZip opens that archive, caches its entry headers and
 * rewrites url to a local prefix. shouldInterceptRequest then serves pages from the archive,
 * falling back to files under aeLibPath. The activity also implements ZipManager so
 * EpubMediaManager can pull entry bytes and lengths. CONTEXT must be set before launch because
 * onCreate resolves every layout and view id through it.
 */
package com.braratra;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.adobe.fre.FREContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONException;
import org.json.JSONObject;

public class Webview extends Activity implements ZipManager, android.content.DialogInterface.OnCancelListener{
/**
 * Static and shared by every instance; layouts, views and drawables are looked up by name through
 * it.
 */
public static FREContext CONTEXT;
private  ResultReceiver receiver = null;
private WebView webview = null;
private String url = "";

/**
 * Result codes passed to receiver.send, UNLOADED on close and INTERCEPTURL for a matched URL.
 */
static int UNLOADED = 1;
static int INTERCEPTURL = 2;

private String appDirectoryPath = "";
private String toolbarImg = "";
private String backBtnImg = "";
private LinearLayout mainLayout;
private ImageView backBtn;
private ProgressBar progressBar = null;
/**
 * Set by the toolbar button so its handler runs handlebackPress at most once; the hardware back
 * key does not check it.
 */
private Boolean backPressed = false;

private Boolean readFromZip = false;
private ZipFile zip;
private List headerList;
private String launcherFile = "";
private String aeLibPath = "";
/**
 * True only after initializeZip succeeded; shouldInterceptRequest serves from the archive only
 * when it is set.
 */
private Boolean zipInit = false;
private JSONObject zipOptions;
private final String AELIB_REF =  "aelib";
private EpubMediaManager epubMediaManager;
private String zipPath = "";
/**
 * Static, so once initializeEpubMediaManager replaces it with the media manager's local host path
 * plus "/", later instances keep that value.
 */
private static String URL_PREFIX = "http://127.0.0.1/";

@Override
public void onDestroy() {
	if (epubMediaManager != null)
		epubMediaManager.destroy();
  	super.onDestroy();
}

@Override
public void onCreate (Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);
	
	Log.d("JSLogs", "step1: "); 
	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	Log.d("JSLogs", "step1: "); 
	setContentView(CONTEXT.getResourceId("layout.linearlayoutwebview"));
	Log.d("JSLogs", "step1: "); 
	Intent intent=getIntent();
	
	// getExtras() is dereferenced for each key, so the launching intent must carry an extras
	// bundle.
	url = intent.getExtras().getString("url");
	Log.d("JSLogs", "step2: "); 
	appDirectoryPath = intent.getExtras().getString("appDirectoryPath");
	Boolean showNavigationBar = intent.getExtras().getBoolean("showNavigationBar");
	receiver = intent.getParcelableExtra("receiver");
	
	toolbarImg = intent.getExtras().getString("toolbarImg");
	backBtnImg = intent.getExtras().getString("backImg");
	String activityTitle		=	intent.getExtras().getString("activityTitle");
	String zipOptions = intent.getExtras().getString("zipOptions");
	Log.d("JSLogs", "ZipOptions: "+zipOptions);
	
	// An empty string means plain loading of url; anything else is parsed as JSON zip options and
	// url is treated as the archive path.
	if(!zipOptions.equals("")){
		try
        {
			// Saved first because initializeZip opens the archive from zipPath and then overwrites
			// url with the launcher address.
			zipPath = url;
           zipInit = initializeZip(zipOptions);
        }
        catch (Exception e)
        {
        	Log.d("JSLogs", "ZipInitException: "+e.getMessage());
        }
	}
		
	LinearLayout subLinearLayout	=	(LinearLayout) findViewById(CONTEXT.getResourceId("id.headerid"));
		   mainLayout = (LinearLayout) findViewById(CONTEXT.getResourceId("id.layout_child"));
				// With the bar hidden, backBtn is never looked up and stays null; only the
				// hardware back key closes the view.
				if(!showNavigationBar)
				{
					subLinearLayout.setVisibility(View.GONE);
				}
				
				else
				{
					backBtn 				= (ImageView) findViewById(CONTEXT.getResourceId("id.back"));
					
					if(!backBtnImg.equals("")){
						
						// Image names from the extras become resource names such as "drawable." +
						// name; an empty string keeps the layout's own image.
						backBtn.setImageResource(CONTEXT.getResourceId("drawable." + backBtnImg));
					}
					if(!toolbarImg.equals("")){
					subLinearLayout.setBackgroundResource(CONTEXT.getResourceId("drawable." + toolbarImg));
					}
					backBtn.setOnClickListener(new View.OnClickListener() 
					{
		    		
		    			public void onClick(View v) {
		    				if(!backPressed){
		    					backPressed =  true;
		    				
		    					handlebackPress();
		    				}
		    			}
		    		});
					TextView titleView 		= (TextView)   findViewById(CONTEXT.getResourceId("id.activityTitle"));
					titleView.setTextColor(Color.WHITE); 
					titleView.setTypeface(null, Typeface.BOLD);
					
					
					Log.e("JSLogs","SSSSSSSSSSSSSSSSSSSSSSSSSSSSSSS TExt  "+ activityTitle);
					Log.e("JSLogs","SSSSSSSSSSSSSSSSSSSSSSSSSSSSSSS TExt  length"+ activityTitle.length());
					Log.e("JSLogs","substring text  "+ activityTitle);
					titleView.setText(activityTitle);
					
					Log.e("JSLogs"," AAAAAAAAFFFTTEERR SSSSSSSSSSSSSSSSSSSSSSSSSSSSSSS Substring "+activityTitle);
					
					titleView.setEllipsize(TextUtils.TruncateAt.END);
				}
				
				
				
			
		
		webview 				= (WebView) findViewById(CONTEXT.getResourceId("id.webview"));
		progressBar 			= (ProgressBar) findViewById(CONTEXT.getResourceId("id.progressBar"));  
			
	
		// Runs after webview and progressBar are found, since the settings and the picture
		// listener use both.
		setWebviewProperties();
	}
	
	private void setWebviewProperties()
	{
	 try
		{
			WebSettings webSettings = webview.getSettings();
			webSettings.setPluginState(WebSettings.PluginState.ON);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setDomStorageEnabled(true);
			webSettings.setDatabaseEnabled(true); 
			
			// No separator is added, so appDirectoryPath must end with one for the database to
			// land in its subfolder.
			webSettings.setDatabasePath(appDirectoryPath + "app_database/file__0/");
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);
			 

			// Called through reflection on API 16 and later, passing false; a failure is only
			// printed and setup continues.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				Class<?> clazz = webview.getSettings().getClass();
				try
				{
				    Method method = clazz.getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
				    if (method != null)
				        method.invoke(webview.getSettings(), false);
				}
				catch(Exception e)
				{
				    e.printStackTrace();
				    
				}
			}
			
	        
			webview.setWebViewClient(new Callback()); 
			webview.setWebChromeClient(new CustomClient()); 
			webview.setPictureListener(new MyPictureListener());
			// Passing true also drops disk-cached files, so the first load below is fetched fresh.
			webview.clearCache(true);
			
			// Office and PDF documents are shown through the Google Docs viewer
			if(url.indexOf(".pdf") != -1 || url.indexOf(".xls") != -1 || url.indexOf(".xlsx") != -1 || url.indexOf(".doc") != -1 || url.indexOf(".docx") != -1)
			{
				
				// Matching uses indexOf anywhere in the URL, so "report.docx" or "a.pdf?x=1" also
				// take this branch.
				webview.loadUrl("http://docs.google.com/gview?embedded=true&url="+url);
			}
			else
			{
				webview.loadUrl(url);
			} 
		
		   
		  }
		  catch(Exception e) { 
			  
			  // Any setup failure is only logged, leaving the page blank with the progress bar
			  // still showing.
			  Log.e("JSLogs","error ***  " + e.toString() );        
		  }
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		   super.onConfigurationChanged(newConfig);
	}
	
	private class CustomClient extends WebChromeClient {
    /**
     * Returning true marks the message as handled after copying it to logcat.
     */
    public boolean onConsoleMessage(ConsoleMessage cm) {
      Log.d("console", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
      return true;
    }
     public void onExceededDatabaseQuota(String url, String databaseIdentifier,long currentQuota, long estimatedSize,long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

    // 100 MiB, 104,857,600 bytes: an estimate of 50 MB is granted, while one of 150 MB leaves the
    // quota at currentQuota.
    long MAX_QUOTA = 100 * 1024 * 1024;

    Log.d("JSLogs", "Database size exceeded");

    if (estimatedSize < MAX_QUOTA)
    {
       quotaUpdater.updateQuota(estimatedSize);
    }
    else
    {
       quotaUpdater.updateQuota(currentQuota);
    }
 }
	}
	private class MyPictureListener implements WebView.PictureListener  {

	    @Override
	    public void onNewPicture(WebView view, Picture picture) {
	    	// The first drawn picture hides the spinner; later pictures just set GONE again.
	    	progressBar.setVisibility(View.GONE);
	    }
	}


private class Callback extends WebViewClient{
	
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every navigation is loaded in this same WebView, and returning true tells WebView
			// the host has handled it.
			view.loadUrl(url);
			return (true);
		}
		@Override
	    public void onPageFinished(WebView view, String url)
	    { 
	       
	        // The receiver gets INTERCEPTURL with the full URL first, then UNLOADED from
	        // handlebackPress as the activity closes.
	        if(url.indexOf("?code=") > -1)
	        {
	        	Bundle bundle = new Bundle();
	        	bundle.putString("url", url);
	    		receiver.send(INTERCEPTURL, bundle);
	    		
	    		handlebackPress();
	        }
	        
	    }
	
	 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

		 super.onReceivedError(view, errorCode, description, failingUrl);
		 String urlSlice = "file:///mnt/";
		 int checkPath = url.indexOf(urlSlice);
		 int indexToCut = urlSlice.length();
			// Retry the page without the /mnt/ prefix
			if(checkPath>-1){
				 webview.loadUrl("about:blank");

				 url = url.substring(indexToCut,url.length());
				 url = "file:///"+url;
				 webview.loadUrl(url);
			}     
  }

    /**
     * Runs off the UI thread for each request; a null return lets WebView load the URL itself.
     */
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
    	
        WebResourceResponse response = null;     
        String fileURL = url;
    	Log.d("JSLogs", fileURL);
        try {
        	
        	if(zipInit){
        		
        		
        		// Takes the last four characters, so "ch1.xhtml" gives "html" and is served from
        		// the zip. A URL shorter than four characters throws, and the catch below returns
        		// null.
        		String extension = fileURL.substring(fileURL.length() - 4,
								fileURL.length());
        		if(extension.toLowerCase().equals(".mp4") || extension.toLowerCase().equals(".mp3"))
        		{
        			response = super.shouldInterceptRequest(view, url);
        		}
        		else
        		{
        			response = getResourceFromZip(fileURL);
        			if(response == null){
        			    Log.d("JSLogs", "Zip response == null");
        			    // Reached when the entry is missing or its stream could not be opened; the
        			    // aelib folder is tried next.
        			    response =  getExternalResource(fileURL);
        			}
        		}      
                
            } else {
                response = super.shouldInterceptRequest(view, url);
            }
        	
        }catch (Exception e) {
        	Log.d("JSLogs", "shouldInterceptRequest: " + e);
        }

        return response;
    }

}



@Override
public void onBackPressed()  
{
	handlebackPress();
} 

private void handlebackPress()  
{       
	// Loading a blank page first stops the current content before the media manager and the view
	// are torn down.
	webview.loadUrl("about:blank");
	if(epubMediaManager != null)
		epubMediaManager.destroy();
	 try
	  {
		// The WebView is detached from the layout before destroy(), and a failure there still lets
		// UNLOADED be sent and the activity finish.
		mainLayout.removeAllViews();
		webview.destroy();
	  }
	  catch(Exception e)
	  {
		  Log.d("JSLogs", "Destroy error: "+e.getMessage());
	  }
	// receiver must be non-null; it comes from the "receiver" extra.
	receiver.send(UNLOADED, null);
	finish();
}


/**
 * The JSON must hold launcherFilePath, aeLibPath and password, or getString throws and false is
 * returned. An empty password opens the archive without one.
 */
private Boolean initializeZip(String zipOPtionsString)  throws JSONException, ZipException{
	
	Boolean zipInitialized = true;
	
	try{
		
		Log.d("JSLogs", "zipPath: "+ zipPath);
	 zipOptions = new JSONObject(zipOPtionsString);
	 String launcherFilePath = zipOptions.getString("launcherFilePath");
	  aeLibPath = zipOptions.getString("aeLibPath");
	 String password = zipOptions.getString("password");
	 zip = new ZipFile(zipPath);
	
	if (!password.equals(""))
	{
		zip.setPassword(password);
	}
	
	headerList = zip.getFileHeaders();
	// Must run before url is built, because it replaces URL_PREFIX. For launcherFilePath
	// "OEBPS/index.html", url becomes the media manager's host path plus "/OEBPS/index.html".
	initializeEpubMediaManager();
	url = URL_PREFIX + launcherFilePath;
	}catch(Exception e){
		zipInitialized = false;
	    Log.d("JSLogs", "initializeZipException: "+e.getMessage());
	}
	return zipInitialized;
}

private void initializeEpubMediaManager()
{
	  // createInstance precedes getInstance, then this activity is registered so the manager can
	  // read entries through ZipManager.
	  EpubMediaManager.createInstance();
	  epubMediaManager = EpubMediaManager.getInstance();
	  epubMediaManager.setZipManager(this);
	  URL_PREFIX = epubMediaManager.getLocalHostPath() + "/";
}

private WebResourceResponse getExternalResource(String fileURL) throws JSONException, FileNotFoundException, IOException{
	
	

    // Keeps everything after the first "aelib". For ".../aelib/js/x.js" that gives "/js/x.js",
    // read from aeLibPath + "//js/x.js". Without "aelib", indexOf returns -1 and the cut starts at
    // index 4.
    String relativePath = fileURL.substring(fileURL.indexOf(AELIB_REF)+AELIB_REF.length());
    String externalPath = aeLibPath + "/" + relativePath;
    WebResourceResponse response = null;
    File externalFile = new File(externalPath);
    
    Log.d("JSLogs", "External File : "+ externalPath);
    
    // Served only when the canonical path stays under aeLibPath and the file exists; otherwise
    // null is returned. The response carries a null MIME type.
    if(isInsideDirectory(new File(aeLibPath + "/"), externalFile) && externalFile.exists()){
    	 Log.d("JSLogs", "External File Exists : "+ externalPath);
    	  InputStream inputStream = new FileInputStream(externalFile);
          response = new WebResourceResponse(null, "utf-8",
                  inputStream);    	
    }
  
    return response;
	
}

/**
 * Canonical paths resolve "..", "." and symlinks. The appended separator keeps "/data/lib2/x" from
 * counting as inside "/data/lib".
 */
private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
	String basePath = baseDir.getCanonicalPath();
	String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
	String filePath = file.getCanonicalPath();
	return filePath.equals(basePath) || filePath.startsWith(prefix);
}

private WebResourceResponse getResourceFromZip(String fileURL) throws ZipException, JSONException{
  
	// Strips URL_PREFIX; a remainder starting with launcherFilePath also loses that path plus "/",
	// so "book/ch1.html" under "book" becomes "ch1.html".
	String s = fileURL.replace(URL_PREFIX, "");
    String launcherFilePath = zipOptions.getString("launcherFilePath");
    if (s != launcherFilePath && s.indexOf(launcherFilePath) == 0)
    {
        s = s.replace(launcherFilePath + "/", "");
    }
    
    Log.d("JSLogs", "File URL to be fetched from zip: "+s); 
    FileHeader header = getFileHeader(s);
    WebResourceResponse response = null;
    String mimeType = null;
    
    // Only names ending in html or htm get "text/html"; every other entry is returned with a null
    // MIME type.
    if(s.endsWith("html") || s.endsWith("xhtml") || s.endsWith("htm")){
    	
    	mimeType = "text/html";
    }   
    
    if (header != null)
    {
    	Log.d("JSLogs", "File : " + header.getFileName());
        Log.d("JSLogs", "Mime : " + mimeType);
      
      try{
    	  // The entry stream is handed to WebView, which reads it after this method returns.
    	  response = new WebResourceResponse(mimeType, "utf-8",
                  zip.getInputStream(header));
      }
      catch(Exception e){
    	  
    	  Log.d("JSLogs", "Exception > "+ e.getMessage());
    	  
      }
       
        
    }
    else
    {
        Log.d("JSLogs", "Header not found");
    }  
   
    return  response;
	    
    	
    }

@Override
public byte[] getBytesFromZip(String path) {
	
	// Lookup is case-insensitive through getFileHeader.
	FileHeader header = getFileHeader(path);
	
	ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();
	try (InputStream inputStream = zip.getInputStream(header)) {
	// At least one byte: an empty buffer reads 0 bytes, never the end
	byte[] fileBytes = new byte[(int) Math.max(1, header.getUncompressedSize())];
	
	Log.d("JSLogs"," File Bytes Size: "+fileBytes.length);
	
	int len = 0;
    // Copies until read returns -1; a 3000-byte entry uses a 3000-byte buffer and usually few
    // reads.
    while(-1 != (len = inputStream.read(fileBytes)))
    {
    	outbuffer.write(fileBytes, 0, len);
    }
    
	}catch (ZipException e) {
		e.printStackTrace();
		return null;
	} catch (IOException e) {
		e.printStackTrace();
		return null;
	}
	  
	// Reached only after the whole stream was read without error.
	byte[] zipBuffer = outbuffer.toByteArray();
	
	Log.d("JSLogs"," Zip Buffer Size: "+zipBuffer.length);
	
	return zipBuffer;
}

@Override
public int getFileLength(String path) {
// Stays 0 for a missing entry, the same value an empty entry returns.
int fileLength = 0;
FileHeader header = getFileHeader(path);

if(header!= null){
	fileLength = (int) (header.getUncompressedSize());
}

return fileLength;

}


/**
 * Linear, case-insensitive scan of the headers cached by initializeZip; the first match wins when
 * names differ only in case.
 */
private FileHeader getFileHeader(String fileName){

	FileHeader headerFound = null;
	for(int i = 0;i<headerList.size();i++){
	FileHeader header = (FileHeader)headerList.get(i);
	if(header.getFileName().equalsIgnoreCase(fileName)){
	headerFound = header;
	break;
	}
	}

	return headerFound;
	}

@Override
public void onCancel(DialogInterface dialog) {
	// Finishes without sending UNLOADED, unlike handlebackPress.
	finish();
}

private static final String PDF_MIME_TYPE = "application/pdf";

/**
 * Asks whether any activity would open a PDF by default. The test file under the app's external
 * Downloads folder only shapes the intent and need not exist.
 */
public static boolean isPDFSupported(Context context) {
	Intent i = new Intent(Intent.ACTION_VIEW);
	File tempFile = new File( context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "test.pdf");
	i.setDataAndType(Uri.fromFile(tempFile), PDF_MIME_TYPE);
	return context.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
}

}
