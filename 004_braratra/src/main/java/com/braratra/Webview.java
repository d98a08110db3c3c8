/*
 * Activity that shows a page in a WebView, optionally served out of a zip archive. When the
 * zipOptions extra is non-empty, initializeZip opens the zip at the url path, caches its entry
 * headers, starts EpubMediaManager and rewrites url to the local server address plus the launcher
 * file. shouldInterceptRequest answers other requests from the zip, falling back to files under
 * aeLibPath. mp3 and mp4 requests are left to the WebView, so they reach the loopback server,
 * which reads bytes through this class's ZipManager methods. The back button, the back key, or a
 * finished page whose URL contains "?code=" report to the receiver and finish the activity.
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

public class Webview extends Activity implements ZipManager,
		DialogInterface.OnCancelListener {

	/**
	 * Result codes sent to the ResultReceiver; ShowWebview compares resultCode against these
	 * values.
	 */
	static int UNLOADED = 1;
	static int INTERCEPTURL = 2;
	
	/**
	 * Replaced by initializeEpubMediaManager with the server address, and getResourceFromZip
	 * strips whichever value it holds.
	 */
	private static String URL_PREFIX ="http://127.0.0.1/";

	/**
	 * Set by ShowWebview before launch; onCreate resolves every layout, id and drawable through
	 * it.
	 */
	public static FREContext CONTEXT;
	private ResultReceiver receiver = null;
	private WebView webview = null;
	private String url = "";
	private String appDirectoryPath = "";
	private String toolbarImg = "";
	private String backBtnImg = "";
	private ProgressBar progressBar = null;
	private ImageView backBtn;
	private Boolean backPressed = false;
	private LinearLayout mainLayout;

	private Boolean readFromZip = false;
	private String launcherFile = "";
	private String aeLibPath = "";
	private JSONObject zipOptions;
	private ZipFile zip;
	/**
	 * Filled once in initializeZip; getFileHeader scans it linearly on every lookup.
	 */
	private List headerList;
	/**
	 * True only when initializeZip finished without an exception; it gates all zip interception.
	 */
	private Boolean zipInit = false;
	private final String AELIB_REF = "aelib";
	private String zipPath = "";
	private EpubMediaManager epubMediaManager;
	
	@Override
	public void onDestroy() {
		if (epubMediaManager != null) {
			epubMediaManager.destroy();
		}
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		setContentView(CONTEXT.getResourceId("layout.linearlayoutwebview"));

		Intent intent = getIntent();
		url = intent.getExtras().getString("url");
		appDirectoryPath = intent.getExtras().getString("appDirectoryPath");
		Boolean showNavigationBar = intent.getExtras().getBoolean(
				"showNavigationBar");
		receiver = intent.getParcelableExtra("receiver");
		toolbarImg = intent.getExtras().getString("toolbarImg");
		backBtnImg = intent.getExtras().getString("backImg");
		String activityTitle = intent.getExtras().getString("activityTitle");
		String zipOptionStr = intent.getExtras().getString("zipOptions");

	

		Log.d("JSLogs", "ZipOptions: " +zipOptionStr );
		
		// An empty zipOptions extra means plain mode: url is loaded as given.
		if(zipOptionStr != "" && !zipOptionStr.equals(""))
		{
			try {
				// In zip mode the url extra is the archive path; initializeZip later replaces url
				// with the server address.
				zipPath = url;
				zipInit = initializeZip(zipOptionStr);
			} catch (Exception e) {
				Log.d("JSLogs","ZipInitException: " +e.getMessage());
			}	
		}
		LinearLayout subLinearLayout = (LinearLayout) findViewById(CONTEXT
				.getResourceId("id.headerid"));
		mainLayout = (LinearLayout) findViewById(CONTEXT
				.getResourceId("id.layout_child"));

		// With the bar hidden, backBtn stays null and only the back key closes the activity.
		if (!showNavigationBar) {
			subLinearLayout.setVisibility(View.GONE);
		} else {
			backBtn = (ImageView) findViewById(CONTEXT
					.getResourceId("id.back"));

			if (!backBtnImg.equals("")) {
				backBtn.setImageResource(CONTEXT.getResourceId("drawable."
						+ backBtnImg));
			}
			if (!toolbarImg.equals("")) {
				subLinearLayout.setBackgroundResource(CONTEXT
						.getResourceId("drawable." + toolbarImg));
			}
			backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The flag makes repeated taps run handlebackPress only once.
					if (!backPressed) {
						backPressed = true;
						handlebackPress();
					}
				}
			});
			TextView titleView = (TextView) findViewById(CONTEXT
					.getResourceId("id.activityTitle"));
			titleView.setTextColor(Color.WHITE);
			titleView.setTypeface(null, Typeface.BOLD);
			titleView.setText(activityTitle);
		}
		webview = (WebView) findViewById(CONTEXT.getResourceId("id.webview"));
		progressBar = (ProgressBar) findViewById(CONTEXT
				.getResourceId("id.progressBar"));
		setWebviewProperties();

	}

	private void setWebviewProperties() {
		try {
			WebSettings webSettings = webview.getSettings();
			webSettings.setPluginState(WebSettings.PluginState.ON);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			webSettings.setDomStorageEnabled(true);
			webSettings.setDatabaseEnabled(true);
			webSettings.setDatabasePath(appDirectoryPath + "app_database/file__0/");

			// On API 16 and later, setAllowUniversalAccessFromFileURLs is invoked through
			// reflection with false; any reflection failure is only printed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				Class<?> clazz = webview.getSettings().getClass();
				try {
					Method method = clazz.getMethod(
							"setAllowUniversalAccessFromFileURLs", boolean.class);
					if (method != null) {
						method.invoke(webview.getSettings(), false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			webview.setWebViewClient(new Callback());
			webview.setWebChromeClient(new CustomClient());
			webview.setPictureListener(new MyPictureListener());
			// The cache, including disk files, is cleared before the first load.
			webview.clearCache(true);
			webview.loadUrl(url);
		} catch (Exception e) {
			Log.e("JSLogs", "error ***  " + e.toString());
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onBackPressed() {
		handlebackPress();
	}

	/**
	 * Loads a blank page before destroying the view. Then it stops the local server, removes and
	 * destroys the WebView, sends UNLOADED and finishes. onDestroy may call destroy again; destroy
	 * checks for a null server, so a second call does nothing.
	 */
	private void handlebackPress() {

		webview.loadUrl("about:blank");
		if (epubMediaManager != null) {
			epubMediaManager.destroy();
		}
		try {
			mainLayout.removeAllViews();
			webview.destroy();
		} catch (Exception e) {
			Log.d("JSLogs","Destroy error: " +e.getMessage());
		}

		receiver.send(UNLOADED, null);
		finish();
	}

	/**
	 * Hides the progress bar once the first picture is drawn.
	 */
	private class MyPictureListener implements WebView.PictureListener {

		@Override
		public void onNewPicture(WebView view, Picture arg1) {

			progressBar.setVisibility(View.GONE);
		}

	}

	private class Callback extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// Keeps every navigation inside this WebView instead of handing it to another app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			// A URL containing "?code=" is sent as INTERCEPTURL and then the activity closes,
			// which also sends UNLOADED.
			if (url.indexOf("?code=") > -1) {
				Bundle bundle = new Bundle();
				bundle.putString("url", url);
				receiver.send(INTERCEPTURL, bundle);
				handlebackPress();
			}

		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			String mntPrefix = "file:///mnt/";
			int start = Webview.this.url.indexOf(mntPrefix);
			int mntLength = mntPrefix.length();
			if (start > -1) {
				Webview.this.webview.loadUrl("about:blank");
				Webview.this.url = Webview.this.url.substring(mntLength, Webview.this.url.length());
				Webview.this.url = "file:///" + Webview.this.url;
				Webview.this.webview.loadUrl(Webview.this.url);
			}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			String fileURL = url;

			Log.d("JSLogs",fileURL);
			WebResourceResponse wResp= null;
			try{
				
				if(zipInit){
					
					// Compares the last four characters; a URL shorter than four throws, is caught
					// below, and null lets the WebView load normally.
					String ext = fileURL.substring(fileURL.length()-4,fileURL.length());
					// mp3 and mp4 go through the WebView to the loopback server, which supports
					// range requests; everything else is read from the zip first.
					if(!ext.toLowerCase().equals(".mp4") && !ext.toLowerCase().equals(".mp3")){
						
						//if there is any error in fetching from zip, then getResourceFromZip returns null, so in that case we should fetch file from resource (external)
						wResp = getResourceFromZip(fileURL);
						//if res == null check from resource
						if(wResp == null)
						{
							Log.d("JSLogs","Zip response == null");
							wResp = getExternalResource(fileURL);	
						}	
					}
					else
						wResp = super.shouldInterceptRequest(view, url);
				}
				else wResp = super.shouldInterceptRequest(view, url);
			}
			catch(Exception ex)
			{
				Log.d("JSLogs", "shouldInterceptRequest: " + ex);
			}
			return wResp;
		}
	}

	private class CustomClient extends WebChromeClient {
		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			Log.d("console", cm.message() + " -- From line " + cm.lineNumber()
					+ " of " + cm.sourceId());
			return true;
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
				long estimatedSize,
				long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater)
		{

			Log.d("JSLogs", "Database size exceeded");
			// 100 MiB cap: an estimate below it is granted in full; otherwise the quota stays at
			// its current value so the database write fails.
			long MAX_QUOTA = 100 * 1024 * 1024;
			if (estimatedSize < MAX_QUOTA)
			{
				long increase = estimatedSize;
				quotaUpdater.updateQuota(increase);
			}
			else
			{
				// Set the quota to whatever it is and force an error
				quotaUpdater.updateQuota(currentQuota);
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {

		finish();

	}
	
	private Boolean initializeZip(String zipOPtionsString) throws JSONException, ZipException{
    	Boolean zipInit = true;
    	String launcherFilePath ="";
    	try{
    		Log.d("JSLogs","zipPath: " +zipPath);
    		zipOptions = new  JSONObject(zipOPtionsString);
    		launcherFilePath = zipOptions.getString("launcherFilePath");
    		aeLibPath = zipOptions.getString("aeLibPath");
    		String password = zipOptions.getString("password"); 
    		
    		zip = new ZipFile(zipPath);
    		if(!password.equals(""))
    			zip.setPassword(password);
    		headerList = zip.getFileHeaders();
    		initializeEpubMediaManager();
    		url = URL_PREFIX +launcherFilePath ;
    	}
    	catch(Exception ex){
    		zipInit = false;
    		Log.d("JSLogs","initializeZipException: " +ex.getMessage());
    	}
		return zipInit;
		
    }
    
    private  void initializeEpubMediaManager() {
    	EpubMediaManager.createInstance();
    	epubMediaManager =EpubMediaManager.getInstance();	
    	epubMediaManager.setZipManager(this);
    	URL_PREFIX = epubMediaManager.getLocalHostPath()+"/";
	}
    
    @SuppressWarnings("resource")
	private WebResourceResponse getExternalResource(String fileURL) throws JSONException, FileNotFoundException, IOException {
		InputStream inputStream = null;
		WebResourceResponse response= null;
 		String path;
       int pos = fileURL.indexOf(AELIB_REF);
 		fileURL = fileURL.substring(pos+AELIB_REF.length());
 		path = this.aeLibPath + "/" + fileURL ;
 		File file = new File(path);
 		Log.d("JSLogs",  "External File : " +path);
 		if (isInsideFolder(file, this.aeLibPath) && file.exists()) {
 			Log.d("JSLogs",  "External File Exists : " +path);
 			inputStream = new FileInputStream(file);
 			response = new WebResourceResponse(null, "utf-8", inputStream);
 			
 		}
        return response; 
			
	}

	/**
	 * Canonical paths resolve ".." segments, and the trailing separator keeps a folder "/lib2"
	 * from matching base "/lib".
	 */
	private boolean isInsideFolder(File file, String folder) throws IOException {
		String basePath = new File(folder + "/").getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	
    private WebResourceResponse getResourceFromZip(String fileURL) throws ZipException, JSONException {
    	InputStream inputStream = null;
    	WebResourceResponse response =null;
    	// Turns the request URL into an entry path relative to the archive root.
    	fileURL = fileURL.replace(URL_PREFIX, "");
    	String launcherFilePath = zipOptions.getString("launcherFilePath");
    
    	// When the path starts with launcherFilePath, the "launcherFilePath/" segment is removed
    	// before the entry lookup.
    	if(fileURL != launcherFilePath && fileURL.indexOf(launcherFilePath) ==0)
    	{
    		fileURL = fileURL.replace(launcherFilePath + "/", "");
    	}
    	Log.d("JSLogs","File URL to be fetched from zip: " +fileURL );
    	FileHeader fileHeader = getFileHeader(fileURL);
    	
    	String mimeType = null;
    	// Only html, xhtml and htm entries get a MIME type; others pass null.
    	if(fileURL.endsWith("html") || fileURL.endsWith("xhtml") || fileURL.endsWith("htm"))
    		mimeType = "text/html";
    	
    	if(fileHeader !=null ){
    		Log.d("JSLogs","File : " +fileHeader.getFileName());
    		Log.d("JSLogs","Mime : " +mimeType);
    		try{
    			inputStream =zip.getInputStream(fileHeader);
    			response = new WebResourceResponse(mimeType, "utf-8", inputStream);
    		}
    		catch(Exception e)
    		{
    			Log.d("JSLogs","Exception > "+e.getMessage());
    		}
    	}else{
    		Log.d("JSLogs","Header not found");
    	}
    	return response;
    	
    }
    
   
    
	/**
	 * ZipManager method used by the local server. It reads the whole entry into memory, using a
	 * buffer the size of the uncompressed entry, and returns null on zip or I/O errors.
	 */
	@Override
	public byte[] getBytesFromZip(String fileName) {

		FileHeader fileHeader = getFileHeader(fileName);
    	ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();
    	try (InputStream inputStream = zip.getInputStream(fileHeader)) {
			// At least one byte: an empty buffer reads 0 bytes, never the end
			byte[] fileBytes = new byte[(int) Math.max(1, fileHeader.getUncompressedSize())];
			Log.d("JSLogs"," File Bytes Size: "+fileBytes.length);
			int read;
			
			while(-1 != (read = inputStream.read(fileBytes))) {
			  outbuffer.write(fileBytes, 0, read);
			}
		} catch (ZipException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	    
		byte[] zipBuffer = outbuffer.toByteArray();
		Log.d("JSLogs"," Zip Buffer Size: "+zipBuffer.length);
		return    zipBuffer; 
		
		
	}
	@Override
	public int getFileLength(String fileName) {

		FileHeader fileHeader = getFileHeader(fileName);
		int fileSize = 0;
		if(fileHeader !=null ){
			fileSize =(int) fileHeader.getUncompressedSize();
		}
		return fileSize;
	}

	/**
	 * Returns the first header whose name equals fileURL, ignoring case, or null when none
	 * matches.
	 */
	private FileHeader getFileHeader(String fileURL){
		FileHeader fileHeader = null;
		FileHeader fileHeaderObj = null;
		for(int i =0;i< headerList.size();i++ ){
			fileHeader = (FileHeader)headerList.get(i);
			if(fileHeader.getFileName().equalsIgnoreCase(fileURL) ){
				fileHeaderObj = fileHeader;
				break;
			}
		}
		
		return fileHeaderObj;
	}
	
	
}
