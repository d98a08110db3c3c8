/*
 * Full-screen activity that shows a web page or, when zip options are given, a book packed in a
 * zip archive. onCreate reads the Intent extras sent by ShowWebview, opens the archive with zip4j,
 * starts the EpubMediaManager server and points url at it, then builds the optional toolbar and
 * configures the WebView. In zip mode the WebViewClient answers requests from archive entries and
 * falls back to files under aeLibPath. Requests for .mp3 and .mp4 go to the local HTTP server,
 * which reads the same archive through the ZipManager methods here. handlebackPress stops the
 * server, destroys the WebView, reports UNLOADED and finishes.
 */
package com.braratra;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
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

public class Webview extends Activity implements ZipManager,DialogInterface.OnCancelListener {

	// Statics
	static int UNLOADED = 1;
	/**
	 * These result codes are sent through the receiver, and ShowWebview compares against their
	 * values.
	 */
	static int INTERCEPTURL = 2;
	
	/**
	 * initializeEpubMediaManager replaces this with the server address plus "/". Being static, the
	 * value carries over to later instances, and getResourceFromZip strips it from request URLs.
	 */
	private static String URL_PREFIX = "http://127.0.0.1/";

	// Context
	public static FREContext CONTEXT;

	// NavigatingController
	private ResultReceiver receiver = null;

	// UI elements
	private WebView      webview     = null;
	private String       url         = "";
	private String       appDirectoryPath = "";
	private String       toolbarImg  = "";
	private String       backBtnImg  = "";
	private ProgressBar progressBar = null;
	private ImageView backBtn;
	private Boolean backPressed = false;
	private LinearLayout  mainLayout;
	
	private Boolean readFromZip = false;
	private String launcherFile = "";
	private String aeLibPath    = "";
	
	private JSONObject zipOptions;
	private ZipFile         zip;
	/**
	 * Raw list of zip4j FileHeader objects, read once in initializeZip and scanned by
	 * getFileHeader.
	 */
	private List            headerList;
	/**
	 * True only after the archive opened and the server started; it gates zip handling in
	 * shouldInterceptRequest.
	 */
	private Boolean         zipInit = false;
	/**
	 * Marker in request URLs; the rest of the path after it is looked up under aeLibPath.
	 */
	private final String    AELIB_REF       = "aelib";
	
	private String zipPath  = "";
	
	private EpubMediaManager epubMediaManager;
	
	@Override
	public void onDestroy(){
		// Null unless zip mode started the server. handlebackPress may already have called
		// destroy, and a second call finds the server already null.
		if(epubMediaManager!=null){
		epubMediaManager.destroy();
		}
		super.onDestroy();
	}

//=============================================//
//		LIFE CYCLES                            //
//=============================================//
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Every resource lookup below uses the static CONTEXT, so ShowWebview must have set it
		// before this activity starts.
		super.onCreate(savedInstanceState);
		Log.d("JSLogs", "step1: ");
		
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		Log.d("JSLogs", "step1: ");
		
		// Inflate webivew layout
		setContentView(CONTEXT.getResourceId("layout.linearlayoutwebview"));
		Log.d("JSLogs", "step1: ");

		// Fetch params
		Intent intent     = getIntent();
        url               = intent.getExtras().getString("url");
        Log.d("JSLogs", "step2: ");
        appDirectoryPath  = intent.getExtras().getString("appDirectoryPath");
        Boolean showNavigationBar = intent.getExtras().getBoolean("showNavigationBar");
        receiver = intent.getParcelableExtra("receiver");
        toolbarImg = intent.getExtras().getString("toolbarImg");
        backBtnImg = intent.getExtras().getString("backImg");
        String activityTitle = intent.getExtras().getString("activityTitle");
        String zipOptions = intent.getExtras().getString("zipOptions");
        
        Log.d("JSLogs", "ZipOptions: " + zipOptions);
        
        // An empty zipOptions string means plain web mode; the extra is expected to be present and
        // non-null.
        if(!zipOptions.equals("")) {
	        try {
	        	// In zip mode the url extra is the archive path; initializeZip then replaces url
	        	// with the server address of the launcher file.
	        	zipPath = url;
	        	zipInit = initializeZip(zipOptions);
				
			} catch (Exception e) {
				Log.d("JSLogs", "ZipInitException: "+e.getMessage());
			}
        }

		// Setup webview
		LinearLayout subLinearLayout = ((LinearLayout)findViewById(CONTEXT.getResourceId("id.headerid")));
		mainLayout =(LinearLayout)findViewById(CONTEXT.getResourceId("id.layout_child"));
		// With the toolbar hidden, backBtn stays unset, so only the system back key leads to
		// handlebackPress.
		if(!showNavigationBar) {
		    subLinearLayout.setVisibility(View.GONE);
		}
		else {
			backBtn = (ImageView) findViewById(CONTEXT.getResourceId("id.back"));
			if(!backBtnImg.equals("")) {
				backBtn.setImageResource(CONTEXT.getResourceId("drawable." + backBtnImg));
			}
		    if(!toolbarImg.equals("")) {
		    	subLinearLayout.setBackgroundResource(CONTEXT.getResourceId("drawable." + toolbarImg));
		    }
		    
		    backBtn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// Repeated taps run handlebackPress only once; onBackPressed calls it without
	            	// this flag.
	            	if(backPressed == false) {
	            		backPressed = true;
	            	   handlebackPress();
	            	}

	            }
	        });
		    TextView titleView =(TextView) findViewById(CONTEXT.getResourceId("id.activityTitle"));
		    titleView.setTextColor(Color.WHITE);
		    titleView.setTypeface(null,Typeface.BOLD);
		    Log.e("JSLogs","SSSSSSSSSSSSSSSSSSSSSSSSSSSSSSS TExt  " + activityTitle);
		    Log.e("JSLogs","SSSSSSSSSSSSSSSSSSSSSSSSSSSSSSS TExt  length"+activityTitle.length());

		    
		    Log.e("JSLogs","substring text  " + activityTitle);
		    
		    // Titles over 40 characters are cut to their first 40, e.g. a 55-character title shows
		    // 40 characters.
		    if(activityTitle.length()>40) {
		    	titleView.setText(activityTitle.substring(0, 40));
		    }else {
		    	titleView.setText(activityTitle);
		    }
		    Log.e("JSLogs"," AAAAAAAAFFFTTEERR SSSSSSSSSSSSSSSSSSSSSSSSSSSSSSS Substring " + activityTitle);
		    
		    
		    titleView.setEllipsize(TextUtils.TruncateAt.END);
		}
		webview = (WebView) findViewById(CONTEXT.getResourceId("id.webview"));
		progressBar = (ProgressBar)findViewById(CONTEXT.getResourceId("id.progressBar"));
		
		setWebviewProperties();
	}

	 /**
	  * Any exception while configuring or loading is only logged.
	  */
	 private void setWebviewProperties() {
		 try{
			// Set behaviour
				WebSettings webSettings = webview.getSettings();
				webSettings.setPluginState(WebSettings.PluginState.ON);
				webSettings.setJavaScriptEnabled(true);
				webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
				webSettings.setDomStorageEnabled(true);
				webSettings.setDatabaseEnabled(true);
				
				// The database folder is appended directly, so appDirectoryPath is expected to end
				// with a separator.
				webSettings.setDatabasePath(appDirectoryPath+"app_database/file__0/");
				
				webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
				webSettings.setLoadWithOverviewMode(true);
				webSettings.setUseWideViewPort(true);
				// On API 16 and later, reflection turns off universal access from file URLs.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				    Class<?> clazz = webview.getSettings().getClass();
				    try {
				        Method method = clazz.getMethod("setAllowUniversalAccessFromFileURLs",
				                new Class[] { boolean.class });
				        if (method != null) {
				            method.invoke(webview.getSettings(), false);
				        }
				    } catch (Exception e) {
				        e.printStackTrace();
				    }
				}
				webview.setWebViewClient(new Callback());
				webview.setWebChromeClient(new CustomClient() );
				webview.setPictureListener( new MyPictureListener());
				webview.clearCache(true);

				// Load URL; documents are shown through the Google Docs viewer
				if(url.indexOf(".pdf") != -1 || url.indexOf(".xls") != -1 || url.indexOf(".xlsx") != -1 ||
						url.indexOf(".doc") != -1 || url.indexOf(".docx") != -1){
					webview.loadUrl("http://docs.google.com/gview?embedded=true&url=" + url);
				}else{
					webview.loadUrl(url);
				}
		 }catch(Exception e){
			 Log.e("JSLogs","error ***  "+e.toString());
		 }
		
	}


@Override
public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);

 }


	//=============================================//
	//		WEBVIEW CLIENT 			               //
	//=============================================//
	private class Callback extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) { 
			// Every navigation stays inside this WebView: the URL is loaded here and true is
			// returned.
			view.loadUrl(url);
			return (true);
		}
		
		// Fetch code from URLs
		@Override
		public void onPageFinished(WebView view, String url) {
			// A finished page whose URL contains "?code=" is sent back as INTERCEPTURL, and the
			// activity closes.
			if(url.indexOf("?code=") > -1) {

				// Set bundle to send back
				Bundle bundle = new Bundle();
				bundle.putString("url", url);
				
				receiver.send(INTERCEPTURL, bundle);
				handlebackPress();
			}
			
		}
		
		@Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		     super.onReceivedError(view, errorCode, description, failingUrl);
		     
		     String mountPrefix = "file:///mnt/";
		     int      startIndex = url.indexOf(mountPrefix);
		     int      mountPrefixLength = mountPrefix.length();
		     
		     if( startIndex > -1 ) {
		    	 webview.loadUrl("about:blank");
		    	 
		    	 url = url.substring( mountPrefixLength , url.length());
		    	 url = "file:///" + url;
		    	 webview.loadUrl(url);
		     }
		     
	     }
		
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			WebResourceResponse response = null;
			String                    fileURL = url;
			
			Log.d("JSLogs", fileURL);
			
			try{
				
				if ( zipInit ) {
					// The last four characters serve as the extension; a URL shorter than four
					// characters throws, and the catch leaves the response null.
					String fileExtension = fileURL.substring( fileURL.length() - 4, fileURL.length() ); 
					
					if( fileExtension.toLowerCase().equals(".mp4") || fileExtension.toLowerCase().equals(".mp3") ) {
						
						// Media gets the default handling, so media URLs under the server address
						// are fetched from EpubMediaManager, which answers byte-range requests.
						response = super.shouldInterceptRequest(view, url);
						
					} else {
						// A null result means no entry matched, which leads to the aeLibPath
						// lookup.
						response = getResourceFromZip(fileURL);	
						
						if(response == null) {
							Log.d("JSLogs", "Zip response == null");
							// Try from external resource
							response = getExternalResource(fileURL);
						}
					}
				} else {
					response = super.shouldInterceptRequest(view, url);
				}
			} catch (Exception e) {
				// Unresolved resources are left to the WebView
			}
			
			
			// A null response lets the WebView load the URL itself.
			return response; 
		}
		
	}
	
	private class MyPictureListener implements WebView.PictureListener {
		 
		@Override
		public void onNewPicture(WebView view, Picture arg1) {
			// The first drawn picture hides the progress bar; later pictures set the same state
			// again.
			progressBar.setVisibility(View.GONE);
		}
	    }
	
	//=============================================//
	//					CUSTOM CLIENT              //
	//=============================================//
	private class CustomClient extends WebChromeClient {
		
		
	    @Override
	    public boolean onConsoleMessage(ConsoleMessage cm) {
	        Log.d("console", cm.message() + " -- From line "
	                             + cm.lineNumber() + " of "
	                             + cm.sourceId() );
	        return true;
	    }
	    
	    @Override
	    public void onExceededDatabaseQuota(String url, String databaseIdentifier, 
	            long currentQuota, long estimatedSize,
	            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
	        Log.d("JSLogs", "Database size exceeded");
	        
	        // 100 * 1024 * 1024 = 104,857,600 bytes. For example, an estimate of 50 MB is granted,
	        // while 150 MB keeps the current quota.
	        long MAX_QUOTA = 100 * 1024 * 1024;
	        
	        if (estimatedSize < MAX_QUOTA) {
	            // Grant the requested size
	            quotaUpdater.updateQuota(estimatedSize);
	        } else {
	            quotaUpdater.updateQuota(currentQuota);
	        }
	        
	    }
	    

	}
	
	
	/**
	 * Any failure, from bad JSON to an unreadable archive, is caught and returns false. The
	 * launcherFilePath, aeLibPath and password keys must all exist, because getString throws on a
	 * missing key.
	 */
	private Boolean initializeZip(String zipOPtionsString) throws JSONException, ZipException {
		String launcherFilePath = "";
		Boolean zipInitialized  = true;
		
		try {
			Log.d("JSLogs", "zipPath: "+zipPath);
			zipOptions = new JSONObject(zipOPtionsString);
			// Zip File Options
			launcherFilePath = zipOptions.getString("launcherFilePath");
			aeLibPath        = zipOptions.getString("aeLibPath");
			String password  = zipOptions.getString("password");
			
			zip = new ZipFile(zipPath);
			
			// The password is set before the headers are read, so entries can be opened with it
			// later.
			if( !password.equals("") ) {
				zip.setPassword( password );
			}
			
			// Fetch Header List
			headerList = zip.getFileHeaders();
			
			// Now initialize initializeEpubMediaManager
			this.initializeEpubMediaManager();
			
			url = URL_PREFIX + launcherFilePath;
		} catch (Exception e) {
			zipInitialized = false;
			Log.d("JSLogs", "initializeZipException: "+e.getMessage());
		}
		return zipInitialized;
	}
	
	private void initializeEpubMediaManager(){
		EpubMediaManager.createInstance();
		epubMediaManager =EpubMediaManager.getInstance();
		epubMediaManager.setZipManager(this);
		
		// getResourceFromZip later strips this same value from every request URL.
		URL_PREFIX =epubMediaManager.getLocalHostPath()+"/";
	}
	
	private WebResourceResponse getExternalResource(String fileURL) throws JSONException, FileNotFoundException, IOException{
		// Keeps the text after the first "aelib" and places it under aeLibPath, e.g.
		// ".../aelib/js/a.js" becomes aeLibPath + "//js/a.js".
		fileURL = fileURL.substring(fileURL.indexOf(AELIB_REF) + AELIB_REF.length());
		fileURL = aeLibPath+"/"+fileURL;
		
		InputStream      inputstream       = null;
		WebResourceResponse      response               = null;
		
		File baseFolder   = new File(aeLibPath + "/").getCanonicalFile();
		File externalFile = new File(fileURL).getCanonicalFile();
		
		Log.d("JSLogs", "External File : "+fileURL);
		
		// Canonical paths resolve ".." and symbolic links, so a request that leads outside
		// aeLibPath returns null.
		if(!isInsideFolder(baseFolder, externalFile)) {
			return null;
		}
		
		if(externalFile.exists()) {
			Log.d("JSLogs", "External File Exists : "+fileURL);
			inputstream     = new FileInputStream(externalFile);
			// External files are served with no MIME type.
			response        = new WebResourceResponse(null, "utf-8", inputstream);
		}
		return response;
	}
	
	private static boolean isInsideFolder(File folder, File file) {
		String folderPath = folder.getPath();
		// The trailing separator keeps a sibling such as "/data/libx" from matching the folder
		// "/data/lib".
		if (!folderPath.endsWith(File.separator)) {
			folderPath = folderPath + File.separator;
		}
		return file.getPath().startsWith(folderPath);
	}
	
	private WebResourceResponse getResourceFromZip(String fileURL) throws ZipException, JSONException {
    	// Remove base url from file url
    	fileURL = fileURL.replace( URL_PREFIX, "" );
    	// Remove Launcher File Path if available
    	String  launcherFilePath = zipOptions.getString("launcherFilePath");
    	// Check if contains launcherFilePath keep things intact
    	if( fileURL != launcherFilePath && fileURL.indexOf(launcherFilePath) == 0 ) {
    		// Example with launcherFilePath "book": "book/ch1.html" becomes "ch1.html", while a
    		// URL equal to "book" has no "book/" to remove and stays intact.
    		fileURL = fileURL.replace( launcherFilePath + "/", "" );
    	}
    	
    	Log.d("JSLogs", "File URL to be fetched from zip: "+fileURL);
    	
    	FileHeader               header            = getFileHeader( fileURL );
		WebResourceResponse      response          = null;
		
		String mimetype = null;
		
		// Only names ending in html or htm get text/html; other entries carry a null MIME type.
		if (fileURL.endsWith("html") || fileURL.endsWith("xhtml") || fileURL.endsWith("htm")){
			mimetype = "text/html";
        }
		
		// A missing entry, or a failure opening its stream, gives null, so the caller tries
		// aeLibPath.
		if(header != null){
			Log.d("JSLogs", "File : "+header.getFileName());
			Log.d("JSLogs", "Mime : "+mimetype);
			try {
				response        = new WebResourceResponse(mimetype, "utf-8", zip.getInputStream(header));
			} catch (Exception e) {
				Log.d("JSLogs", "Exception > "+e.getMessage());
			}
		}else{
			Log.d("JSLogs", "Header not found");
		}
		return response;
	}
	
	// Generate bytes from Zip file
	@Override
	public byte[] getBytesFromZip( String path ) {
		FileHeader               header            = getFileHeader( path );
		ByteArrayOutputStream    outbuffer         = new ByteArrayOutputStream();
		
		// The buffer is sized to the entry's uncompressed size, so most entries are read in one
		// pass. A ZipException or IOException returns null, which the server turns into a 404.
		try (InputStream inputstream = zip.getInputStream(header)) {
			    // At least one byte: an empty buffer reads 0 bytes, never the end
			    byte[] fileBytes = new byte[(int) Math.max(1, header.getUncompressedSize())];
			    
			    Log.d("JSLogs", " File Bytes Size: "+fileBytes.length);
			    
			    int                      read              = -1;
			    
			    while( -1 != (read = inputstream.read(fileBytes)) ) {
			         outbuffer.write(fileBytes,0,read);
			    }
		} catch (ZipException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		byte[] zipBuffer = outbuffer.toByteArray();
		
		Log.d("JSLogs", " Zip Buffer Size: "+zipBuffer.length);
		
		return zipBuffer;
	}
	
	// Fetch and return file length
	@Override
	public int getFileLength( String path ) {
		// A missing entry reports 0, and the size is cast to int.
		FileHeader   header = getFileHeader( path );
		int fileLength = 0;
		if(header != null){
			fileLength = (int) header.getUncompressedSize();
		}
		return fileLength;
	}
	
	// Returns the FileHeader whose name matches fileName, ignoring case
	private FileHeader getFileHeader( String fileName ) {
		FileHeader header = null;
		FileHeader headerFound = null;
    	
    	// Linear scan on every lookup; the first match wins, and null means no entry matched.
    	for ( int i = 0; i < headerList.size(); i++ ) {
    		header = (FileHeader) headerList.get(i);
    		
    		if(header.getFileName().equalsIgnoreCase(fileName)) {
    			headerFound = header;
    			break;
    		}
    	}
    	
    	return headerFound;
    }

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling a dialog closes the activity without handlebackPress, so no UNLOADED result
		// is sent.
		finish();
		
	}
	
	
	//=============================================//
	//			DELEGATES                          //
	//=============================================//
	// BackPress
	@Override
	public void onBackPressed() {
		handlebackPress();
	}
	
	private void handlebackPress() {
		// Blanks the page before the server stops and the view is destroyed.
		webview.loadUrl("about:blank");
		
		if(epubMediaManager !=null){
			epubMediaManager.destroy();
		}
		try{
			 mainLayout.removeAllViews();
			 webview.destroy();
		 }catch(Exception e){
			 Log.d("JSLogs", "Destroy error: " + e.getMessage());
		 }
		// UNLOADED reaches ShowWebview's receiver, which dispatches "unloaded". finish then leads
		// to onDestroy, whose second destroy call finds the server already null.
		receiver.send(UNLOADED, null);
		finish();
	}

	
}
