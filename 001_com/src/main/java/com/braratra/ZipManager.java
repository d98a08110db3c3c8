package com.braratra;

public interface ZipManager {
	public int getFileLength(String path);
	// null when the entry can't be read
	public byte[] getBytesFromZip(String path);

}
