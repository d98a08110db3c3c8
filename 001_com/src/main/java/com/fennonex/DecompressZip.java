package com.fennonex;

import android.os.ResultReceiver;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DecompressZip {
	private String _zipFile; 
	private String _location; 
	private byte[] _buffer; 
	private String lastDir; 
	private static final int BUFFER_SIZE = 8 * 1024; 
	private InputStream inputStream; 
	private static final int UNZIPCOMPLETE =1; 
	private static final int UNZIPFAILED =0; 
	private ResultReceiver callBackHandler;
	
	public DecompressZip(String zipFile, String location, ResultReceiver callBackHandler) { 
		_zipFile = zipFile; 
		_location = location; 
		_buffer = new byte[BUFFER_SIZE]; 
		this.callBackHandler = callBackHandler;
		// Creates the extraction folder itself before any entry is written.
		dirChecker(""); 
	} 
	/**
	 * To decompress zip file 
	 */
	public void unzip(InputStream inputStreamFile) { 
		InputStream fis=null; 
		ZipInputStream zin =null; 
		OutputStream fos = null; 
		File destinationFolder = new File(_location); 
		File file = null; 
		try {
			// A null stream means the zip is read from the _zipFile path instead.
			if(inputStreamFile!=null){ 
				zin = new ZipInputStream(inputStreamFile); 
			}else{ 
				fis = new FileInputStream(_zipFile); 
				zin = new ZipInputStream(fis); 
			} 
			ZipEntry ze = null; 
			while ((ze = zin.getNextEntry()) != null) { 
				// Entries such as "../x" resolve outside the extraction folder and are skipped, so
				// nothing is written there.
				if (!isInsideLocation(ze.getName())) {
					Log.d("JSLog", "Skipping entry outside extraction location: " + ze.getName());
					continue;
				}
				if (ze.isDirectory()) { 
					dirChecker(ze.getName()); 
				} else { 
					extractDirectoryInfo(ze.getName());
					// Entries are written to a temp file first and renamed once complete
					file = File.createTempFile("decomp", ".tmp", destinationFolder);
					fos = new BufferedOutputStream(new FileOutputStream(file)); 
					DownloadService.copyStream(zin, fos, _buffer, BUFFER_SIZE); 
					zin.closeEntry(); 
					fos.close(); 
					// Nulled so the cleanup code does not close it a second time.
					fos = null; 
					// Both paths are joined with no separator, so _location must already end with
					// one.
					File n = new File(_location + ze.getName());
					if (!file.renameTo(n)) {
						throw new IOException("Cannot move the entry to " + n);
					}
					file = null;
				} 
			} 
			zin.close(); 
			
			// Nulled so the finally block does not close it again.
			zin = null;
			// Completion is signalled here on success; a failure is signalled from the catch below.
			callBackHandler.send(UNZIPCOMPLETE, null);
		} catch(Exception e) 
		{ 
			Log.d("JSLog", "Error extracting..."); 
			Log.d("JSLog", e.toString());
			if(file != null) 
			{ 
				Log.d("JSLog","Deleting Temp"); 
				try { 
					file.delete(); 
				} catch(Exception ex) { 
					Log.d("JSLog","ERror in deleting tmp"); 
				} 
			} 
			if(fos!=null) try { fos.close();} catch(Exception e1) {throw new RuntimeException(e1);} 
			if(zin!=null) try { zin.close();} catch(Exception e1) {throw new RuntimeException(e1);} 
			if(fis!=null) try { fis.close();} catch(Exception e1) {throw new RuntimeException(e1);} 
			if(inputStreamFile!=null) try { inputStreamFile.close();} catch(Exception e1) {throw new RuntimeException(e1);} 
			callBackHandler.send(UNZIPFAILED, null);
		} finally { 
			if(file != null) 
			{ 
				Log.d("JSLog","Deleting Temp"); 
				try { 
					file.delete(); 
				} catch(Exception ex) { 
					Log.d("JSLog","ERror in deleting tmp"); 
				} 
			} 
			
			if(fos!=null) try { fos.close();} catch(Exception e) {throw new RuntimeException(e);} 
			if(zin!=null) try { zin.close();} catch(Exception e) {throw new RuntimeException(e);} 
			if(fis!=null) try { fis.close();} catch(Exception e) {throw new RuntimeException(e);} 
			if(inputStreamFile!=null) try { inputStreamFile.close();} catch(Exception e) {throw new RuntimeException(e);} 
		} 
	} 
	/**
	 * Checks that the given entry name resolves to a path within the extraction location
	 * @param name
	 */
	private boolean isInsideLocation(String name) throws IOException {
		String base = new File(_location).getCanonicalPath();
		String target = new File(_location + name).getCanonicalPath();
		// The separator suffix rejects sibling folders: with base /data/books, a target of
		// /data/books2/a fails.
		return target.equals(base) || target.startsWith(base + File.separator);
	}
	/**
	 * Creates the given directory under the extraction location if it doesn't exist yet
	 * @param dir
	 */
	private void dirChecker(String dir) { 
		File f = new File(_location + dir); 
		if(!f.isDirectory()) { 
		f.mkdirs(); 
		} 
	}
	/***
	 * To extract the directory structure from the whole file path
	 * @param dir
	 */
	private void extractDirectoryInfo(String dir){
		int lastIndexOfDelimiter = dir.lastIndexOf("/");
		if(lastIndexOfDelimiter != -1){
			String directoryInfo = dir.substring(0,lastIndexOfDelimiter);
			// Skips mkdirs while entries keep the same parent folder.
			if(!directoryInfo.equals(this.lastDir)){
				this.lastDir = directoryInfo;
				dirChecker(this.lastDir);
			}
			
		}
	}
}
