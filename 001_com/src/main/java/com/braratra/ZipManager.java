package com.braratra;

public interface ZipManager {
	public int getFileLength(String path);
	public byte[] getBytesFromZip(String path);

}
