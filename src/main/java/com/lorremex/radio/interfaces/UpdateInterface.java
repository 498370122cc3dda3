package com.lorremex.radio.interfaces;

/**
 * Progress of a stream, reported by the download and the reader threads.
 */
public interface UpdateInterface {

	public void currentDownloadCount(int downloadedFileCount, int totalKBRead);

	public void setText(String txt);

	/** The reader started playing this chunk. */
	public void currentlyPlaying(int fileNumber);

	public void errorForURL(String url);

	public void stopIndicator();
}
