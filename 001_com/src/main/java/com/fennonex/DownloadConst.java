/*
 * Holds values shared by the extension functions: the static downloadIntent that Download sets and
 * Cancel reuses, the status event names dispatched back to the extension context, and download
 * type strings compared with the type argument. Other strings name files, folders and book
 * formats.
 */
package com.fennonex;

import android.content.Intent;

public class DownloadConst {
	/**
	 * Null until Download first runs; each Download call replaces it.
	 */
	public static Intent downloadIntent;	
	public static String UPDATE_PROGRESS = "updateProgress";
	public static String DOWNLOAD_INTERRUPTED = "downloadInterrupted";
	public static String DOWNLOAD_COMPLETED = "downloadCompleted";
	public static String FILE_NOT_FOUND = "fileNotFound";

	public static String DOWNLOAD_TYPE_ZIP = "ZIP";
	public static String DOWNLOAD_TYPE_DATA = "DATA";
	public static String DOWNLOAD_TYPE_FILE = "FILE";
	public static String DOWNLOAD_TYPE_UNZIPONLY = "UNZIP_ONLY";

	public static String PAGES_DOWNLOADED = "pagesDownloaded";
	public static String CONFIG_DOWNLOADED = "configDownloaded";
	public static String ASSETS_DOWNLOADED = "assetsDownloaded";

	public static String INFO_JSON = "info.json";
	public static String CONFIG_JSON = "config.json";
	public static String TEMP = "temp";
	public static String UNZIPPED_ASSETS_DIR = "unzipped_assets";
	public static String TEMP_ZIP = "temp.zip";
	public static String ASSET_NAME = "";

	public static String EPUB = "EPUB";
	public static String PDF = "PDF";
	public static String CHAPTERS = "chapters";

}
