package com.fennonex;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This Class communicates between HostApp and the FennoNex to get the
 * book data Unzip Zipfiles Setup the local storage and keep it ready for use
 * 
 */
public class DownloadService extends IntentService {
	public final static int UPDATE_PROGRESS = 8344;
	public final static int DOWNLOAD_INTERRUPTED = -1;
	public final static int FILE_NOT_FOUND = 0;
	public final static int DOWNLOAD_COMPLETED = 1;
	private ResultReceiver receiver;
	private long alreadyDownloadedLen = 0;
	private boolean stopDownloading = false;
	private String downloadType = "";
	private File parentDir = null;
	private File chaptersDir = null;
	private File file = null;
	private File infoFile = null;
	private File configFile = null;
	private File tempDir = null;
	private int fileLength = 0;
	private String folderName = "";
	private String assetURL = "";
	private String bookType = "";
	private Boolean status = false;
	private static final int BUFFER_SIZE = 8192; // 8kb buffers
	private JSONObject jsonObj = new JSONObject();
	private InputStream input;
	private OutputStream output;
	private String property = "";
	private Timer timer;
	private URL url = null;
	private FileWriter fileWriter = null;
	private Boolean isZippedAsset = false;
	private long total = 0;

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	public void onCreate() {
		super.onCreate();

	}

	@Override
	public void onDestroy() {
		stopDownloading = true;
		super.onDestroy();
	}

	/**
	 * Receives the Intent Parameters from HostApp Starts the respective
	 * downloads
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		isZippedAsset = false;
		// Each download starts afresh, also one that this service runs after another
		stopDownloading = false;
		alreadyDownloadedLen = 0;
		File externalStrorage = Environment.getExternalStorageDirectory();
		String externalStroragePath = externalStrorage.getPath();
		Boolean cancelDownload = intent.getBooleanExtra("cancelDownload",
				false);
		setDownloadParameters(intent);

		if (externalStrorage.canWrite() && externalStrorage.canRead()) {

			writeToExternalDirectory(externalStroragePath);

		} else {
			writeToPrivateDirectory();
		}

		if (parentDir == null) {
			Log.e("JSLog", "Invalid folderName: " + folderName);
			return;
		}

		if (cancelDownload) {
			/*
			 * This method cancels the download and removes the partly
			 * downloaded files
			 */
			cancelDownload();

		}
		else {
			/*
			 * These methods call respective download types
			 */
			receiver = intent.getParcelableExtra("receiver");
			if (!parentDir.exists()) {
				parentDir.mkdirs();
			}

			if (downloadType.equals(DownloadConst.DOWNLOAD_TYPE_ZIP)) {
				startZipDownload();
			} else if (downloadType.equals(DownloadConst.DOWNLOAD_TYPE_DATA)) {
				property = DownloadConst.CONFIG_DOWNLOADED;
				writeInfoJson(status);
				String extraParameters = intent.getStringExtra("extraParams");
				downloadConfig(extraParameters);
			} else if (downloadType.equals(DownloadConst.DOWNLOAD_TYPE_FILE)) {
				property = DownloadConst.ASSETS_DOWNLOADED;
				writeInfoJson(false);

				String fileName = getAssetTempFileName();
				file = new File(parentDir + File.separator + fileName);
				downloadAsset();
			}else if (downloadType.equals(DownloadConst.DOWNLOAD_TYPE_UNZIPONLY)) {
				property = DownloadConst.DOWNLOAD_TYPE_UNZIPONLY;
				file = new File("assets/temp");
				 AssetManager assetManager = getAssets();
				    InputStream input;
					try {
						input = assetManager.open(assetURL);
						Log.d("JSLogs", "Input received from AM");
						unZip(file, parentDir,input);
					} catch (IOException e) {
						e.printStackTrace();
					}
				
			}
		}

	}

	/**
	 * Reads the parameters set from Host App
	 * 
	 * @param intent
	 *            : intent passes the parameters from Host App Stores the
	 *            downloadType- type of download - config, zip, asset,
	 *            folderName - name of the folder to be created on local storage,
	 *            assetURL and bookType
	 */
	private void setDownloadParameters(Intent intent) {
		downloadType = intent.getStringExtra("type");
		folderName = intent.getStringExtra("folderName");
		assetURL = intent.getStringExtra("assetURL");
		bookType = intent.getStringExtra("bookType");
	}

	/**
	 * Guides the flow of actions to be taken for downloading zipped books:
	 * prepares the temp directory and temp/temp.zip, updates info.json and
	 * starts the download
	 */
	private void startZipDownload() {
		tempDir = new File(parentDir.getPath() + File.separator
				+ DownloadConst.TEMP);
		property = DownloadConst.PAGES_DOWNLOADED;
		file = new File(tempDir + File.separator + DownloadConst.TEMP_ZIP);
		writeInfoJson(status);

		if (!tempDir.exists()) {
			tempDir.mkdir();
		}

		downloadBaseBook();

	}

	
	/**
	 * Guides the flow of actions to be taken for downloading zipped asset
	 * and extracting to local storage based on the name of the zipfile
	 */
	private void startZippedAssetDownload() {
		String fileName = assetURL.substring(assetURL.lastIndexOf("/") + 1,assetURL.length()-4);

		isZippedAsset = true;
		tempDir = new File(parentDir.getPath() + File.separator + DownloadConst.UNZIPPED_ASSETS_DIR+ File.separator+fileName+File.separator
				+ DownloadConst.TEMP);		
		File assetDir = new File(parentDir.getPath() + File.separator
				+ DownloadConst.UNZIPPED_ASSETS_DIR);
		if (!assetDir.exists()) {
			assetDir.mkdir();
		}
		
		File assetDir1 = new File(parentDir.getPath() + File.separator
				+ DownloadConst.UNZIPPED_ASSETS_DIR+ File.separator+fileName);
		if (!assetDir1.exists()) {
			assetDir1.mkdir();
		}
		file = new File(tempDir + File.separator
				+ DownloadConst.TEMP_ZIP);

		if (!tempDir.exists()) {
			tempDir.mkdir();
		}

		createConnection();
		stopTimer();
		if (!stopDownloading) {
			processTemporaryFolder();
		}

	}
	
	/**
	 * Sets the parent directory to
	 * {datadir}/data/{apppackage}/{appname}/Local Store/{folder} if there is
	 * no externalstorage available
	 */
	private void writeToPrivateDirectory() {
		String dataDirectory = Environment.getDataDirectory().getPath();
		String packageName = getApplicationContext().getPackageName();
		String appName = packageName.substring(packageName.indexOf(".") + 1,
				packageName.length());
		String folder = folderName.substring(folderName
				.lastIndexOf(File.separator) + 1);
		File localStore = new File(dataDirectory + "/data/" + packageName
				+ File.separator + appName + File.separator
				+ "Local Store");
		parentDir = new File(localStore.getPath() + File.separator + folder);
		if (!isWithinDirectory(localStore, parentDir)) {
			parentDir = null;
		}

	}

	/**
	 * Checks that the target resolves to the base directory or a location
	 * below it
	 */
	private static boolean isWithinDirectory(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.equals(basePath)
					|| targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Sets the parent directory in External Storage if available
	 * in folder "Android/data/[{folderName}] Else in Private Directory
	 * 
	 * @param externalStroragePath
	 *            : Path to the External Memory Card if available
	 */
	private void writeToExternalDirectory(String externalStroragePath) {
		Boolean writeToInternalMemory = false;

		File externalSD = new File(externalStroragePath + File.separator
				+ "external_sd");
		if (externalSD.exists()) {
			parentDir = new File(externalSD + File.separator
					+ "Android/data");
			if (parentDir.exists()) {
				File dataDir = parentDir;
				parentDir = new File(dataDir.getPath() + File.separator
						+ folderName);
				if (!isWithinDirectory(dataDir, parentDir)) {
					parentDir = null;
				}
			} else {
				writeToInternalMemory = true;
			}
		} else {
			writeToInternalMemory = true;
		}
		if (writeToInternalMemory) {
			parentDir = new File(externalStroragePath + File.separator
					+ "Android/data");
			if (parentDir.exists()) {
				File dataDir = parentDir;
				parentDir = new File(dataDir.getPath() + File.separator
						+ folderName);
				if (!isWithinDirectory(dataDir, parentDir)) {
					parentDir = null;
				}
			} else {
				writeToPrivateDirectory();
			}

		}

	}

	/**
	 * Downloads the book temp.zip from lastsaved byte position If the download
	 * has not been stopped it then calls processTemporaryFolder()
	 */
	private void downloadBaseBook() {
		createConnection();
		stopTimer();

		if (!stopDownloading) {
			processTemporaryFolder();
		}

	}

	/**
	 * Custom Connection established for the Zip and Asset to handle Socket
	 * Timeout which takes care of saving the byte length and restarts the
	 * download from the same position Prerequisite: Checks if the downloadfile
	 * already exists and loads accordingly Handles all the exceptions that can be
	 * triggered by using custom connection
	 */
	private void createConnection() {
		Log.d("JSLogs", "create Connection ");
		try {
			
			url = new URL(assetURL);
			URLConnection connection = url.openConnection();
			if (file.exists()) {
				alreadyDownloadedLen = file.length();

			} else {
				file.createNewFile();
			}
			connection.setRequestProperty("Range", "bytes="
					+ alreadyDownloadedLen + "-");
			connection.setReadTimeout(3000);
			connection.setConnectTimeout(3000);
			fileLength = connection.getContentLength();
			if (alreadyDownloadedLen > 0) {
				fileLength += (int) alreadyDownloadedLen;
			}

			input = connection.getInputStream();
			output = new FileOutputStream(file, true);

			writeToFile();

			if (downloadType.equals(DownloadConst.DOWNLOAD_TYPE_FILE)) {
				if (!stopDownloading) {
				onConnectionComplete();
				}
			}

		} catch (SocketException | SocketTimeoutException e) {
			if (file.length() > alreadyDownloadedLen) {
				// Broken or stalled after bytes came (the timer closes a stalled connection): made again from them
				closeStreams();
				createConnection();
				return;
			}
			Log.d("JSLogs", "create Connection SocketException");
			stopDownloading = true;
            Bundle resultData = new Bundle();
            resultData.putString("type", downloadType);
            receiver.send(DOWNLOAD_INTERRUPTED, resultData);
		} catch (FileNotFoundException e) {
			Log.d("JSLogs", "create Connection FileNotFoundException");
			stopDownloading = true;
			cancelDownload();
            Bundle resultData = new Bundle();
            resultData.putString("type", downloadType);
			receiver.send(FILE_NOT_FOUND, resultData);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("JSLog", e.toString());
			stopDownloading = true;
			cancelDownload();
			 Bundle resultData = new Bundle();
	         resultData.putString("type", downloadType);
			receiver.send(FILE_NOT_FOUND, resultData);
		} catch (Exception e) {
			Log.d("JSLogs", "create Connection Exception");
			stopDownloading = true;
			 Bundle resultData = new Bundle();
             resultData.putString("type", downloadType);
             receiver.send(DOWNLOAD_INTERRUPTED, resultData);
		} finally {
			closeStreams();
		}
	}

	// Closes this connection's streams
	private void closeStreams() {
		try {
			if (output != null) output.close();
			if (input != null) input.close();
		} catch (IOException e) {
			Log.e("JSLog", e.toString());
		}
	}

	/**
	 * Writes the data into destination files Send Progress Updates to HostApp
	 * Starts timer to keep the connection active
	 */
	private void writeToFile() throws Exception {
		byte data[] = new byte[1024];
		int count;
		total = alreadyDownloadedLen;

		while (!stopDownloading && (count = input.read(data)) != -1) {

			stopTimer();

			total += count;

			Bundle resultData = new Bundle();
			float progressNew = total / (float) fileLength * 100;
			resultData.putFloat("progress", progressNew);
		    resultData.putString("downloadUrl", assetURL);
			receiver.send(UPDATE_PROGRESS, resultData);

			output.write(data, 0, count);
			startTimer();

		}

	}

	/**
	 * Starts a 3 sec timer; if no data arrives before it fires, closes the
	 * streams, so that createConnection re-creates the connection
	 */
	private void startTimer() {

		Log.d("JSLogs", "startTimer");
		if (!stopDownloading) {

			timer = new Timer();
			// This connection's streams: a connection made again has its own
			final InputStream stalledInput = input;
			final OutputStream stalledOutput = output;
			TimerTask closeStalledStreams = new TimerTask() {
				@Override
				public void run() {
					try {
						Log.d("JSLogs", "Timer Run");
						stalledOutput.flush();
						stalledOutput.close();
						stalledInput.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			};
			timer.schedule(closeStalledStreams, 3000);
		}
	}

	/**
	 * Stops the timer if it is running
	 */
	private void stopTimer() {
		Log.d("JSLogs", "stopTimer");
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Extracts the temp.zip file into the parent of the temp folder and
	 * removes the temp file and directory
	 */
	private void processTemporaryFolder() {
		Log.d("JSLogs", "Process Temporary Foolder ");

        File outputDir = tempDir.getParentFile();
        Log.d("JSLogs", "Process Temporary Foolder outputDir "+ outputDir);
		unZip(file, outputDir,null);
		removeTempDiectory();

	}

	/**
	 * Writes info.json file if it is not already written Sets the DownloadInfo
	 * Json to true after downloading specifc asset
	 */
	private void writeInfoJson(Boolean status) {
		try {
			String filePath = parentDir + File.separator
					+ DownloadConst.INFO_JSON;

			infoFile = new File(filePath);
			if (!infoFile.exists()) {
				fileWriter = new FileWriter(filePath);

				setInfoJson();
				fileWriter.write(jsonObj.toString());
			} else {

				// Read before the writer empties the file
				String json = getJSONObject(status).toString();

				fileWriter = new FileWriter(filePath);
				fileWriter.write(json);
			}

			fileWriter.flush();
			fileWriter.close();

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("JSLog", e.toString());

		}

	}

	/**
	 * Parses the info Json file Loads the assest already saved Adds assest to
	 * the Json Object
	 */
	private JSONObject getJSONObject(Boolean status) {
		JSONObject jsonObject = null;
		try {
			FileInputStream infile = new FileInputStream(infoFile.getPath());
			StringBuffer strContent = new StringBuffer("");
			int ch;
			while ((ch = infile.read()) != -1)
				strContent.append((char) ch);
			infile.close();

			jsonObject = new JSONObject(strContent.toString());

			if (downloadType.equals(DownloadConst.DOWNLOAD_TYPE_FILE)
					&& status) {
				JSONArray assets = new JSONArray(jsonObject.get(
						DownloadConst.ASSETS_DOWNLOADED).toString());
				String assetName = assetURL.substring(assetURL
						.lastIndexOf(File.separator) + 1);
				assets.put(assetName);

				jsonObject.put(property, assets);
			} else if (!downloadType.equals(DownloadConst.DOWNLOAD_TYPE_FILE)) {
				jsonObject.put(property, status.toString());

			}
			
			if(downloadType.equals(DownloadConst.DOWNLOAD_TYPE_ZIP) && bookType.equals(DownloadConst.EPUB) && status){
				jsonObject.put(DownloadConst.CONFIG_DOWNLOADED, status.toString());
			}
		} catch (Exception e) {

		}
		return jsonObject;
	}

	/**
	 * Sets the values to info.json
	 */
	private void setInfoJson() {
		try {
			infoFile.createNewFile();
			jsonObj.put(DownloadConst.CONFIG_DOWNLOADED, "false");
			jsonObj.put(DownloadConst.PAGES_DOWNLOADED, "false");
			jsonObj.put(DownloadConst.ASSETS_DOWNLOADED, new JSONArray());
		} catch (Exception e) {

		}
	}

	/**
	 * Renames the download file to theri original name after
	 * downloadcompletes
	 */
	private void onConnectionComplete() {

		try {
			String fileName = assetURL.substring(assetURL
					.lastIndexOf(File.separator) + 1);
			file.renameTo(new File(parentDir + File.separator + fileName));
			writeInfoJson(true);

			Bundle resultData = new Bundle();
			resultData.putString("type", DownloadConst.DOWNLOAD_TYPE_FILE);
			receiver.send(DOWNLOAD_COMPLETED, resultData);

			output.flush();
			output.close();
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("JSLog", e.toString());
		}

	}

	/**
	 * Deletes the temp folder and temp.zip for zip downloads, info.json and
	 * the parent directory for config downloads, and the temp asset file for
	 * file downloads
	 */
	private void cancelDownload() {

		if (downloadType.equals(DownloadConst.DOWNLOAD_TYPE_ZIP)) {
			tempDir = new File(parentDir.getPath() + File.separator
					+ DownloadConst.TEMP);

			file = new File(tempDir + File.separator
					+ DownloadConst.TEMP_ZIP);
			Log.d("JSLogs", "TempDir: " + tempDir.getAbsolutePath());
			Log.d("JSLogs", "File: " + file.getAbsolutePath());
			removeTempDiectory();
		} else if (downloadType.equals(DownloadConst.DOWNLOAD_TYPE_DATA)) {
			File infoFile = new File(parentDir + File.separator
					+ DownloadConst.INFO_JSON);
			if (infoFile.exists()) {
				infoFile.delete();
			}
			if (parentDir.exists()) {
				parentDir.delete();
			}

		} else if (downloadType.equals(DownloadConst.DOWNLOAD_TYPE_FILE)) {
			String fileName = getAssetTempFileName();
			Log.d("JSLogs", "AssetFileName : " + fileName);
			File asset = new File(parentDir + File.separator + fileName);
			if (asset.exists()) {
				Log.d("JSLogs", "Asset exits");
				asset.delete();
			}

		}

	}

	/**
	 * Posts the user and book parameters to assetURL to receive the config
	 * Json, writes it to configuration.json and marks the config as
	 * downloaded in info.json
	 * 
	 */
	private void downloadConfig(String extraParameters) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(assetURL);

		// set progress bar
		Bundle resultData = new Bundle();
		resultData.putFloat("progress", 25.0f);
		receiver.send(UPDATE_PROGRESS, resultData);

		// Post Data
		try {
			JSONObject extraParam = new JSONObject(extraParameters);
			JSONObject postParameters = new JSONObject();
			postParameters.put("userId", extraParam.getString("userId"));

			String bookIddata = extraParam.getString("bookId");
			String[] bookIdParams = bookIddata.split("#");
			String bookId = bookIdParams[0];
			String courseId = bookIdParams[1];
			postParameters.put("courseId", courseId);
			postParameters.put("bookId", bookId);
			postParameters.put("isPb", extraParam.getString("isPb"));
			postParameters.put("language", extraParam.getString("language"));

			httppost.setEntity(new StringEntity(postParameters.toString()));
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");

			// make POST request to the given URL
			HttpResponse response = httpClient.execute(httppost);
			// receive response as inputStream
			HttpEntity entity = response.getEntity();
			InputStream instream = entity.getContent();

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					instream, "UTF-8"));
			StringBuilder buffer = new StringBuilder();
			for (String line = null; (line = reader.readLine()) != null;) {
				buffer.append(line).append("\n");
			}

			reader.close();
			instream.close();
			if (!stopDownloading) {

				// Write the Configuration JSON String to local output File
				configFile = new File(parentDir + File.separator
						+ "configuration.json");
				String filePath = configFile.getPath();
				FileWriter file = new FileWriter(filePath);

				file.write(buffer.toString());
				file.flush();
				file.close();

				writeInfoJson(true);

				resultData.putFloat("progress", 100.0f);
				receiver.send(UPDATE_PROGRESS, resultData);

				resultData.putString("type",
						DownloadConst.DOWNLOAD_TYPE_DATA);
				receiver.send(DOWNLOAD_COMPLETED, resultData);
			}

		} catch (SocketException e) {
			stopDownloading = true;
			resultData.putString("type", downloadType);
			receiver.send(DOWNLOAD_INTERRUPTED, resultData);
		} catch (FileNotFoundException e) {
			stopDownloading = true;
			resultData.putString("type", downloadType);
			receiver.send(FILE_NOT_FOUND, resultData);
			cancelDownload();
		}
		catch (Exception e) {
			Log.e("JSLog", e.toString());
			stopDownloading = true;
			resultData.putString("type", downloadType);
			receiver.send(DOWNLOAD_INTERRUPTED, resultData);
		}

	}

	/**
	 * Creates a connection and calls writeToFile()
	 */
	private void downloadAsset() {
		createConnection();
		stopTimer();

	}

	/**
	 * Unzip the zipfile from source to destination given
	 * 
	 * @param source
	 *            : Zip File
	 * @param destination
	 *            : Destination directory
	 */
	protected void unZip(File source, File destination,InputStream alterInputStream) {

		DecompressZip decomp = new DecompressZip(source.getPath(),
				destination.getPath() + File.separator, new ResultReceiver(null) {
					
					@Override
					protected void onReceiveResult(int resultCode,
							Bundle resultData) {
						Log.d("JSLogs", "onReceiveResult...");
						Bundle resultData1 = new Bundle();
						
						if(resultCode==DOWNLOAD_COMPLETED){
							writeInfoJson(true);

							resultData1.putString("type", downloadType);
							receiver.send(DOWNLOAD_COMPLETED, resultData1);
						} else {
							resultData1.putString("type", downloadType);
							receiver.send(DOWNLOAD_INTERRUPTED, resultData1);
						}
					}
				});
		decomp.unzip(alterInputStream);

	}

	/**
	 * Deletes temp file and directory
	 */
	private void removeTempDiectory() {
		try {

			Log.d("JSLogs", "removeTempDiectory........"
					+ file.getAbsolutePath());
			if (file != null) {
				if (file.exists()) {
					Log.d("JSLogs", "Zip temp exists");
					file.delete();
				}
			}
		} catch (Exception e) {
		}
		try {
			if (tempDir != null & tempDir.exists()) {
				tempDir.delete();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the temp file name for an asset, keeping the asset's extension:
	 * {TEMP}.extension
	 * 
	 * @return the temp file name
	 */
	private String getAssetTempFileName() {
		String fileName = assetURL.substring(assetURL
				.lastIndexOf(File.separator) + 1);
		return DownloadConst.TEMP
				+ "."
				+ fileName.substring(fileName.lastIndexOf(".") + 1);

	}

	/**
	 * Reads bytes from an input stream and write them to an output stream until
	 * EOF is reached.
	 * 
	 * @param is
	 *            the input stream to read from
	 * @param os
	 *            the output stream to write to
	 * @throws IOException
	 *             if IO errors occur
	 */
	public static void copyStream(InputStream is, OutputStream os)
			throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		copyStream(is, os, buffer, BUFFER_SIZE);
	}

	/**
	 * Reads bytes from an input stream and write them to an output stream until
	 * EOF is reached.
	 * 
	 * @param is
	 *            the input stream to read from
	 * @param os
	 *            the output stream to write to
	 * @param buffer
	 *            buffer to use
	 * @param bufferSize
	 *            size of the buffer; may be less than the buffer size.
	 * @throws IOException
	 *             if IO errors occur
	 */
	public static void copyStream(InputStream is, OutputStream os,
			byte[] buffer, int bufferSize) throws IOException {
		try {
			int count;
			while ((count = is.read(buffer, 0, bufferSize)) != -1)
				os.write(buffer, 0, count);
		} catch (IOException e) {
			throw e;
		}
	}

}
