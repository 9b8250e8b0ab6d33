package com.zensatro.resourcemanager.model;

import android.net.Uri;

/**
 * <p>
 * Redefining an {@link FileToMove} with a downloaded size set to 0 and an {@link Uri} for files to download.
 * </p>
 */
public class FileToDownload extends FileToMove {
	private Uri uri;
	/**
	 * This starts at 0 and is tracked separately from the expected total size held by FileToMove.
	 */
	private int downloadedSize = 0;

	public FileToDownload(String filename, String destFilename, String md5, int size, Uri uri) {
		super(filename, destFilename, md5, size);
		this.uri = uri;
	}

	public Uri getUri() {
		return uri;
	}

	public int getDownloadedSize() {
		return this.downloadedSize;
	}

	public void setDownloadedSize(int downloadedSize) {
		this.downloadedSize = downloadedSize;
	}
}
