package com.lorremex.radio.radioapi;

import android.content.Context;

import java.io.File;
import java.util.Vector;

/**
 * The finished chunk files of a stream in download order. Chunk n is the n-th one handed over,
 * counted from 1.
 */
public class RadioDumpStore {
	private final Vector<File> media = new Vector<File>();
	private RadioReader radioReader;
	private Context context;

	public void setRadioReader(RadioReader reader) {
		radioReader = reader;
	}

	public void setContext(Context c) {
		context = c;
	}

	/** Called by the download with each finished chunk; wakes the reader. */
	public synchronized void insertMedia(File chunk) {
		media.add(chunk);
		if (radioReader != null)
			radioReader.mediaInserted();
	}

	int size() {
		return media.size();
	}

	File getMedia(int fileNumber) {
		return media.get(fileNumber - 1);
	}

	/** Drops the chunks and deletes their files. */
	public synchronized void clear() {
		for (File f : media)
			f.delete();
		media.clear();
	}
}
