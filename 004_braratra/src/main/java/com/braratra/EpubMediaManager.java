package com.braratra;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class EpubMediaManager {
	private WebServer server;
	private static EpubMediaManager instance = null;
	private final static int PORT_NUMBER =8080;
	private final static String LOCALHOST ="127.0.0.1";
	private ZipManager zipManager;
	
	/**
	 * If start throws, for example because the port is taken, the error is only printed; the
	 * object still exists and getLocalHostPath still returns the address.
	 */
	public EpubMediaManager() {
		server= new WebServer();
		try {
			server.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the instance only when none exists, so repeated calls keep the first server until
	 * destroy clears it.
	 */
	public static void createInstance() {
		if (instance == null) {
			instance = new EpubMediaManager();
		}
	}

	public static EpubMediaManager getInstance() {
		return instance;
	}

	public void setZipManager(ZipManager zipManager){
		this.zipManager= zipManager;
	}
	
	public String getLocalHostPath() {
		return "http://"+LOCALHOST+":"+PORT_NUMBER;
	}
	
	/**
	 * Can be called more than once: server is checked for null before stopping.
	 */
	public void destroy(){
		instance = null;
		if (server != null) {
			server.stop();
			server = null;
		}
	}
	
	/*
	 * This is a Local Web Server for serving the playing of transparent
	 * audio/video in epub.
	 */
	private class WebServer extends NanoHTTPD {

		private String TAG = "JSLogs";
		/**
		 * Set per request from the URI and read by cleanupStreams and getPartialResponse; the
		 * synchronized serve keeps requests from overwriting it mid-response.
		 */
		private String filePath = "";
		private InputStream fileInputStream;

		public WebServer() {
			super(PORT_NUMBER,LOCALHOST);
			
		}
		
		// One request at a time: filePath and fileInputStream are shared
       @Override
		public synchronized Response serve(String uri, Method method,
				Map<String, String> header, Map<String, String> parameters,
				Map<String, String> files) {
			String mimeType ="audio/mp3";
			Log.d("JSLog","Serve filePath ----  "+uri);
			while(filePath.indexOf("/")==0){
				filePath = filePath.substring(1);
			}
			// Drops the leading slash, so "/OEBPS/a.mp3" becomes "OEBPS/a.mp3", the form matched
			// against zip entry names.
			filePath = uri.substring(1);
			String rangeHeader = null;
			// Only a header key spelled exactly "range" is picked up; any other spelling is served
			// as a full response.
			for (String key : header.keySet()) {
				if ("range".equals(key)) {
					rangeHeader = header.get(key);
				}
			}

			// Every response is labelled "audio/mp3", whatever the entry holds.
			try {
				if (rangeHeader == null) {
					return getFullResponse(mimeType);
				} else {
					return getPartialResponse(mimeType, rangeHeader);
				}
			} catch (IOException e) {
				Log.e(TAG,
						"Exception serving file: " + filePath, e);
				return new Response(Response.Status.NOT_FOUND, mimeType,
						"File not found");
			}
		}
		
		private Response getFullResponse(String mimeType)
				throws FileNotFoundException {
			cleanupStreams();
			return new Response(Response.Status.OK, mimeType, fileInputStream);
		}

		private Response getPartialResponse(String mimeType, String rangeHeader)
				throws IOException {
			cleanupStreams();
			// Assumes the value begins with "bytes=" and strips that prefix.
			String rangeValue = rangeHeader.trim().substring("bytes=".length());
			
			int fileLength = zipManager.getFileLength(filePath);

			long start, end;
			// Suffix form: "-500" on a 2000-byte entry gives start 1500 and end 1999, the last 500
			// bytes.
			if (rangeValue.startsWith("-")) {
				end = fileLength - 1;
				start = fileLength
						- Long.parseLong(rangeValue.substring("-".length()));
			} else {
				// "100-" splits to one part, so end becomes fileLength - 1; "100-199" gives end
				// 199.
				String[] range = rangeValue.split("-");
				start = Long.parseLong(range[0]);
				end = range.length > 1 ? Long.parseLong(range[1]) : fileLength - 1;
			}
			// An end past the entry is clamped, so "0-99999" on 2000 bytes serves 0 to 1999.
			if(end >(fileLength -1)){
				end = fileLength - 1;
			}

			// A start beyond the end, for example "3000-" on 2000 bytes, yields 416 with the
			// header text as body.
			if (start <= end) {
				long contentLength = (end - start) + 1;
				
				cleanupStreams();
				// Skips on a fresh in-memory copy, so reading begins at start; Content-Length
				// tells the client how many bytes to expect.
				fileInputStream.skip(start);

				Response response = new Response(Response.Status.PARTIAL_CONTENT, mimeType,
						fileInputStream);
				response.addHeader("Content-Length", contentLength + "");
				response.addHeader("Content-Range", "bytes " + start + "-" + end + "/"
						+ fileLength);
				response.addHeader("Content-Type", mimeType);
				return response;
			} else {
				return new Response(Response.Status.RANGE_NOT_SATISFIABLE,
						"text/html", rangeHeader);
			}
		}

		/**
		 * Closes the previous stream, loads the whole entry for filePath through zipManager, and
		 * replaces fileInputStream. Any failure, or a null result, is reported as
		 * FileNotFoundException, which serve turns into a 404.
		 */
		private void cleanupStreams() throws FileNotFoundException {
			byte[] zipBuffer = null;
				
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
					zipBuffer = null;
				}
				zipBuffer = zipManager.getBytesFromZip(filePath);
			} catch (Exception e) {
				Log.d(TAG,"Exc" +e.getMessage());
			}
			if (zipBuffer == null) {
				throw new FileNotFoundException(filePath);
			}
			fileInputStream = new ByteArrayInputStream(zipBuffer);
		}
	}


}
