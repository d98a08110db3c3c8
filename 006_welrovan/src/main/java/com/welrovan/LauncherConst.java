/*
 * MIME types for the document view intent, plus type name constants; Launch matches its type
 * argument against PDF.
 */
package com.welrovan;

public class LauncherConst {
	
	
	public static final String DATA_TYPE_PDF = "application/pdf";
	public static final String DATA_TYPE_EXCEL = "application/vnd.ms-excel";
	
	public static final String PDF = "pdf";
	public static final String EXCEL = "excel";
	public static final String DOCUMENT = "document";

}
