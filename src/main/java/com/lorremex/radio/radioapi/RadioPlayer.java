package com.lorremex.radio.radioapi;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

/**
 * Plays one chunk file at a time on the music stream.
 */
public class RadioPlayer {
	private MediaPlayer mediaPlayer;
	private boolean paused = false;

	/** Starts the chunk; the listener hears when it has played to its end. */
	public synchronized void play(File chunk, MediaPlayer.OnCompletionListener listener)
			throws IOException {
		stop();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setDataSource(chunk.getAbsolutePath());
		mediaPlayer.setOnCompletionListener(listener);
		mediaPlayer.prepare();
		mediaPlayer.start();
	}

	public synchronized void pause() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			paused = true;
		}
	}

	public synchronized void resume() {
		if (mediaPlayer != null && paused)
			mediaPlayer.start();
		paused = false;
	}

	public synchronized void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		paused = false;
	}
}
