/*
 * Shows a WebView page named by the launching intent and reports back through the intent's
 * ResultReceiver. When the "zipOptions" extra is not empty, the url extra is used as the path of a
 * zip archive. initializeZip opens that archive and replaces url with a local prefix plus the
 * launcher path. shouldInterceptRequest then answers requests from archive entries, or from files
 * under aeLibPath. The header back button, the device back key, or a finished page whose URL holds
 * "?code=" tears the view down, sends UNLOADED and finishes the activity.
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

public class Webview extends Activity implements ZipManager, DialogInterface.OnCancelListener {

	 /**
	  * Result codes sent through receiver: UNLOADED when the activity closes, INTERCEPTURL with a
	  * bundle holding the intercepted url.
	  */
	 static int UNLOADED = 1;
	 static int INTERCEPTURL = 2;
	 /**
	  * Static, so the rewrite done in initializeEpubMediaManager stays in effect for later
	  * instances of this activity.
	  */
	 private static String URL_PREFIX = "http://127.0.0.1/";

	 private ResultReceiver receiver = null;
	 private WebView webview = null;
	 private String url = "";
	 private String appDirectoryPath = "";
	 private String toolbarImg = "";
	 private String backBtnImg = "";
	 private ProgressBar progressBar = null;
	 /**
	  * Must be set before the activity starts, because onCreate resolves the layout, views and
	  * drawables through it.
	  */
	 public static FREContext CONTEXT;
	 private ImageView backBtn;
	 /**
	  * Set on the first tap so the header back button runs handlebackPress only once.
	  */
	 private Boolean backPressed = false;
	 private LinearLayout mainLayout;

	 // Zip
	 private Boolean readFromZip = false;
	 private String launcherFile = "";
	 private String aeLibPath = "";
	 private JSONObject zipOptions;
	 private ZipFile zip;
	 /**
	  * Holds the archive's FileHeader entries, filled once by initializeZip; getFileHeader scans
	  * it in order.
	  */
	 private List headerList;
	 /**
	  * True only after initializeZip completes without an exception; shouldInterceptRequest serves
	  * zip content only while it is true.
	  */
	 private Boolean zipInit = false;
	 private final String AELIB_REF = "aelib";
	 private String zipPath = "";
	 private EpubMediaManager epubMediaManager;

	 /**
	  * handlebackPress may already have destroyed the media manager, so destroy can run a second
	  * time here.
	  */
	 public void onDestroy() {
		 if (epubMediaManager != null) {
			 epubMediaManager.destroy();
		 }
		 super.onDestroy();
	 }

	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 Log.d("JSLogs","step1: ");
		 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		 
		 Log.d("JSLogs","step1: ");

		 setContentView(CONTEXT.getResourceId("layout.linearlayoutwebview")); 
		 Log.d("JSLogs","step1: ");
		 Intent intent = getIntent();


		 url = intent.getExtras().getString("url");
		 Log.d("JSLogs","step2: ");
		 appDirectoryPath = intent.getExtras().getString("appDirectoryPath");
		 Boolean showNavigationBar = intent.getExtras().getBoolean("showNavigationBar");
		 receiver = intent.getParcelableExtra("receiver");
		 toolbarImg = intent.getExtras().getString("toolbarImg");
		 backBtnImg = intent.getExtras().getString("backImg");
		 String activityTitle = intent.getExtras().getString("activityTitle");
		 String zipOptions = intent.getExtras().getString("zipOptions");


		 Log.d("JSLogs","ZipOptions: "+zipOptions);
		 // zipPath takes url before initializeZip runs, because initializeZip replaces url with
		 // URL_PREFIX plus the launcher path; if zip setup fails, zipInit stays false and no
		 // requests are intercepted.
		 if (!zipOptions.equals("")) {
			 try {
				 zipPath = url;
				 zipInit = initializeZip(zipOptions);
			 } catch (Exception e) {
				 Log.d("JSLogs", "ZipInitException: "+e.getMessage());
			 }
		 }

		 LinearLayout subLinearLayout = (LinearLayout) findViewById(CONTEXT.getResourceId("id.headerid"));
		 mainLayout = (LinearLayout) findViewById(CONTEXT.getResourceId("id.layout_child")); 

		 // With the bar shown, an empty image name keeps the layout's own drawable for the back
		 // button or toolbar.
		 if (showNavigationBar == false) { // to hide the navigationbar
			 subLinearLayout.setVisibility(View.GONE);
		 } else {
			 backBtn = (ImageView) findViewById(CONTEXT.getResourceId("id.back")); 

			 if(!backBtnImg.equals("")){
				 backBtn.setImageResource(CONTEXT.getResourceId("drawable."+backBtnImg));
			 } 

			 if(!toolbarImg.equals("")){
				 subLinearLayout.setBackgroundResource(CONTEXT.getResourceId("drawable."+toolbarImg));
			 } 

			 backBtn.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					 if (backPressed == false) {
						 backPressed = true;
						 handlebackPress();
					 }
				 }
			 });

			 TextView title = (TextView)findViewById(CONTEXT.getResourceId("id.activityTitle")); 
			 title.setTextColor(Color.WHITE);
			 title.setTypeface(null, Typeface.BOLD);
			 Log.e("JSLogs", "SSSSSSSSSSSSSSSSSSSSSSSSSSSSSSS TExt  " + activityTitle);
			 title.setText(activityTitle);
			 
			 	
			Log.e("JSLogs", " AAAAAAAAFFFTTEERR SSSSSSSSSSSSSSSSSSSSSSSSSSSSSSS Substring " + activityTitle);
			 
		 }

		 // The webview must be found before setWebviewProperties, which loads url into it.
		 webview = (WebView) findViewById(CONTEXT.getResourceId("id.webview")); 

		 progressBar = (ProgressBar) findViewById(CONTEXT.getResourceId("id.progressBar")); 
		 setWebviewProperties();
	 }


	/*
	 * set properties to the webview
	 */

	private void setWebviewProperties() {
		// Any exception while configuring is logged, and then the page is not loaded at all.
		try {
			WebSettings webSettings = webview.getSettings();
			webSettings.setPluginState(WebSettings.PluginState.ON);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setDomStorageEnabled(true);
			webSettings.setDatabaseEnabled(true);
			webSettings.setDatabasePath(appDirectoryPath+"app_database/file__0/");
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);
			// Scale 1 together with the wide viewport and overview mode opens the page zoomed out
			// to the screen width.
			webview.setInitialScale(1);
			webSettings.setBuiltInZoomControls(true);
			webSettings.setSupportZoom(true);


			// Reflection calls setAllowUniversalAccessFromFileURLs(false) on API 16 and later; if
			// the lookup or call fails, the trace is printed and setup goes on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				Class<?> clazz = webview.getSettings().getClass();
				try {
					Method method = clazz.getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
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
			// Clearing the cache, disk files included, means resources are fetched anew instead of
			// reused from an earlier load.
			webview.clearCache(true);
			webview.loadUrl(url);
		} catch (Exception e) {
			Log.e("JSLogs", "error ***  " + e.toString());
		}
	}



	/**
	 * Hides the progress bar as soon as the WebView reports its first drawn picture.
	 */
	private class MyPictureListener implements WebView.PictureListener {
		public void onNewPicture(WebView view, Picture arg1) {                  	
			progressBar.setVisibility(View.GONE);
		}
	}
	

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Unlike the header button, the device back key has no backPressed guard.
	 */
	public void onBackPressed() {
		handlebackPress();
	}


	// called on back press of the device
	private void handlebackPress() {

		// Order matters: blank the page, stop media, detach and destroy the view, then notify the
		// receiver and finish. Exceptions from teardown are only logged, so the result is still
		// sent.
		webview.loadUrl("about:blank");
		if (epubMediaManager != null)
		{
			epubMediaManager.destroy();
		}
		try {
			mainLayout.removeAllViews();
			webview.destroy();
		} catch (Exception e) {
			Log.d("JSLogs","Destroy error: "+e.getMessage());
		}


		receiver.send(UNLOADED, null); // sending result to the Actionscript		
		finish(); // call finish to destroy the activity
	}


	/*  custom class to handle all the callback events */

	private class Callback extends WebViewClient {


		/**
		 * Every navigation is loaded again in this same view; returning true stops the WebView
		 * from handling it itself.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url); // to reload the url
			return (true);
		}

		public void onPageFinished(WebView view, String url) {
			if(url.indexOf("?code=") > -1){ 
				Bundle bundle = new Bundle();
				bundle.putString("url", url);
				receiver.send(INTERCEPTURL, bundle); 
				handlebackPress(); 
			}                 
		}

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

			super.onReceivedError(view, errorCode, description, failingUrl);
			
			String str = "file:///mnt/";
 		    int i = url.indexOf(str);
	        int len = str.length(); 	
		    
	        if(i>-1){
	        	webview.loadUrl("about:blank");
	        	url  = url.substring(len, url.length());	
		        url = "file:///"+url;			    
		        webview.loadUrl(url); 
	        }
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

			String fileURL = url;
			Log.d("JSLogs",fileURL);

			WebResourceResponse response = null;
			try {
				if (zipInit) {

					// The last four characters decide the route; .mp4 and .mp3 requests take the
					// default path. A URL shorter than four characters throws here, and the catch
					// below returns null.
					String extension = fileURL.substring(fileURL.length() - 4, fileURL.length());

					if (extension.toLowerCase().equals(".mp4") || extension.toLowerCase().equals(".mp3")) {
						response = super.shouldInterceptRequest(view, url);
					} else {
						// Archive entries take priority; only a missing entry falls back to a file
						// under aeLibPath.
						response = getResourceFromZip(fileURL);

						if (response == null) {
							Log.d("JSLogs", "Zip response == null");
							response = getExternalResource(fileURL);
						}
					}
				} else {
					response = super.shouldInterceptRequest(view, url);
				}
			} catch (Exception exception) {
				Log.d("JSLogs", "shouldInterceptRequest: " + exception);
			}

			return response;
		}
	}

	private class CustomClient extends  WebChromeClient{

		public boolean onConsoleMessage(ConsoleMessage cm) {
			Log.d("console", cm.message() + " -- From line "
					+ cm.lineNumber() + " of "
					+ cm.sourceId());
			return true;
		}

		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			Log.d("JSLogs", "Database size exceeded");

			// 100 MiB (104,857,600 bytes): for example, a 5 MiB estimate is granted, while a 200
			// MiB estimate keeps the current quota.
			long MAX_QUOTA = 100 * 1024 * 1024;

			if (estimatedSize < MAX_QUOTA) {
				quotaUpdater.updateQuota(estimatedSize);
			} else {
				quotaUpdater.updateQuota(currentQuota);
			}
		}

	}



	private Boolean initializeZip(String zipOPtionsString) throws JSONException, ZipException {

		// launcherFilePath, aeLibPath and password are all required; getString throws when one is
		// missing, and the catch turns that into a false result. An empty password means the
		// archive is not encrypted.
		Boolean zipInitialized = true;
		String launcherFilePath = "";

		try {
			Log.d("JSLogs","zipPath: "+zipPath);
			zipOptions = new JSONObject(zipOPtionsString);
			launcherFilePath = zipOptions.getString("launcherFilePath");
			aeLibPath = zipOptions.getString("aeLibPath");

			String password = zipOptions.getString("password");
			zip = new ZipFile(zipPath);

			if (!password.equals("")) {
				zip.setPassword(password);
			}

			headerList = zip.getFileHeaders();

			// Runs before url is built, because it replaces URL_PREFIX with the media manager's
			// localhost path.
			initializeEpubMediaManager(); 

			url = URL_PREFIX + launcherFilePath;	
		} catch (Exception e) {
			zipInitialized = false;
			Log.d("JSLogs", "initializeZipException: "+e.getMessage());
		}
		return zipInitialized;
	}




	private void initializeEpubMediaManager()
	{
		// Creates the singleton, registers this activity as its zip source, and rewrites the
		// shared URL_PREFIX.
		EpubMediaManager.createInstance();
		epubMediaManager = EpubMediaManager.getInstance();
		epubMediaManager.setZipManager(this);	
		URL_PREFIX = epubMediaManager.getLocalHostPath() + "/";
	}

	private WebResourceResponse getExternalResource(String fileURL) throws JSONException, FileNotFoundException, IOException {

		InputStream inputStream = null;
		// Drops everything up to and including the first "aelib". For example, ".../aelib/js/x.js"
		// with aeLibPath "/lib" becomes "/lib//js/x.js". Without "aelib", indexOf gives -1, so the
		// first four characters are dropped.
		fileURL = fileURL.substring(fileURL.indexOf(AELIB_REF) + AELIB_REF.length());
		fileURL = aeLibPath + "/" + fileURL;
		WebResourceResponse response = null;
		File externalFile = new File(fileURL);
		Log.d("JSLogs", "External File : "+fileURL);
		// Rejects paths that resolve outside aeLibPath, for example through "..". A null MIME type
		// is passed for served files.
		if (!isInsideDirectory(new File(aeLibPath + "/"), externalFile)) {
			return null;
		}
		if (externalFile.exists()) {
			Log.d("JSLogs", "External File Exists : "+fileURL);
			inputStream = new FileInputStream(externalFile);
			response = new WebResourceResponse(null, "utf-8", inputStream);
		}
		return response;
	}

	private boolean isInsideDirectory(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		// The trailing separator keeps a sibling such as "/lib2" from matching the base "/lib".
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	private WebResourceResponse getResourceFromZip(String fileURL) throws ZipException, JSONException {

		// Turns the request URL into an entry name. For example, with launcherFilePath "book",
		// prefix + "book/ch1.html" becomes "ch1.html".
		fileURL = fileURL.replace(URL_PREFIX, "");

		String launcherFilePath = zipOptions.getString("launcherFilePath");
		if (fileURL != launcherFilePath) {
			if (fileURL.indexOf(launcherFilePath) == 0) {
				fileURL = fileURL.replace(launcherFilePath + "/", "");
			}
		}
		Log.d("JSLogs","File URL to be fetched from zip: "+fileURL);
		FileHeader header = getFileHeader(fileURL);

		WebResourceResponse response = null;
		String mimeType = null;
		// Only html, xhtml and htm get "text/html"; every other entry is served with a null MIME
		// type.
		if (fileURL.endsWith("html") || fileURL.endsWith("xhtml") || fileURL.endsWith("htm")) {
			mimeType ="text/html";
		}

		if (header != null) {
			Log.d("JSLogs","File : "+header.getFileName());
			Log.d("JSLogs","Mime : "+mimeType);
			try {
				// Each request opens a fresh entry stream; if that fails, null is returned and the
				// caller tries aeLibPath.
				response = new WebResourceResponse(mimeType, "utf-8", zip.getInputStream(header));
			} catch (Exception e) {
				Log.d("JSLogs", "Exception > "+e.getMessage());
			}
		} else {
			Log.d("JSLogs","Header not found");
		}

		return response;
	}

	/**
	 * Reads the whole entry into memory, in chunks the size of its uncompressed length, and
	 * returns null on a zip or IO error.
	 */
	public byte[] getBytesFromZip(String path) {
		FileHeader header = this.getFileHeader(path);
		ByteArrayOutputStream obuffer = new ByteArrayOutputStream();
		try (InputStream inputStream = zip.getInputStream(header)) {
			// At least one byte: an empty buffer reads 0 bytes, never the end
			byte[] fileBytes = new byte[(int) Math.max(1, header.getUncompressedSize())];
			Log.d("JSLogs", " File Bytes Size: "+fileBytes.length);
			int n;
			while (-1 != (n = inputStream.read(fileBytes))) {
				obuffer.write(fileBytes, 0, n);
			}
		} catch (ZipException e1) {
			e1.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		byte[] zipBuffer = obuffer.toByteArray();
		Log.d("JSLogs", " Zip Buffer Size: "+zipBuffer.length);
		return zipBuffer;
	}

	/**
	 * Returns 0 when no entry matches; the uncompressed size is cast to int.
	 */
	public int getFileLength(String path) {
		FileHeader header = this.getFileHeader(path);
		int fileLength = 0;
		if (header != null) {
			fileLength = (int)header.getUncompressedSize();
		}
		return fileLength;
	}


	/**
	 * The match ignores case, and the first matching header wins; null means no entry matched.
	 */
	private FileHeader getFileHeader(String fileName) {
		FileHeader header = null;
		FileHeader headerFound = null;

		for (int i=0; i < headerList.size(); i++) {
			header = (FileHeader)headerList.get(i);
			if (header.getFileName().equalsIgnoreCase(fileName)) {
				headerFound = header;
				break;
			}
		}

		return headerFound;
	}



	/**
	 * A cancelled dialog finishes the activity without sending UNLOADED to the receiver.
	 */
	public void onCancel(DialogInterface arg0) {
		finish();
	}
}
