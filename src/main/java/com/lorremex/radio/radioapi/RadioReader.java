package com.lorremex.radio.radioapi;

import android.content.Context;
import android.media.MediaPlayer;

import com.lorremex.radio.interfaces.UpdateInterface;

/**
 * Plays the store's chunks one after another on its own thread, waiting for the download when it
 * runs ahead of it.
 */
public class RadioReader implements Runnable, MediaPlayer.OnCompletionListener {
	private final RadioDumpStore store;
	private final RadioPlayer player;
	private Context context;
	private UpdateInterface updateInterface;
	private volatile Thread thread;
	private boolean paused = false;
	private boolean musicPaused = false;
	private boolean playing = false;
	private volatile boolean stopped = false;
	private int next = 1;

	public RadioReader(RadioDumpStore store, RadioPlayer player) {
		this.store = store;
		this.player = player;
	}

	public void setContext(Context c) {
		context = c;
	}

	public void setUpdateInterface(UpdateInterface ui) {
		updateInterface = ui;
	}

	public synchronized void start() {
		thread = new Thread(this, "RadioReader");
		thread.start();
	}

	public synchronized void run() {
		while (!stopped) {
			if (paused || musicPaused || playing || next > store.size()) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			int current = next++;
			try {
				player.play(store.getMedia(current), this);
				playing = true;
				if (updateInterface != null)
					updateInterface.currentlyPlaying(current);
			} catch (Exception e) {
				// a chunk that can't be played is passed over
				e.printStackTrace();
			}
		}
		player.stop();
	}

	public synchronized void onCompletion(MediaPlayer mp) {
		playing = false;
		notifyAll();
	}

	/** Holds playback until the store hands over the next chunk. */
	public synchronized void pause() {
		paused = true;
	}

	synchronized void mediaInserted() {
		paused = false;
		notifyAll();
	}

	public synchronized void stop() {
		stopped = true;
		notifyAll();
	}

	/** True once stopped and its thread has ended; waits a moment for that thread. */
	public boolean isStopped() {
		Thread t = thread;
		try {
			if (stopped && t != null)
				t.join(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return stopped && (t == null || !t.isAlive());
	}

	public synchronized void pauseMusic() {
		musicPaused = true;
		player.pause();
	}

	public synchronized void resumeMusic() {
		musicPaused = false;
		player.resume();
		notifyAll();
	}

	/** Plays on from chunk fileNumber, while the store still holds it. */
	public synchronized void doFileShift(int fileNumber) {
		if (fileNumber >= 1 && fileNumber <= store.size()) {
			next = fileNumber;
			player.stop();
			playing = false;
			notifyAll();
		}
	}
}
