package com.lorremex.radio.util;

import android.os.PowerManager.WakeLock;

/**
 * Holds the wake lock that RadioController takes when a stream starts, so that stopping it
 * releases the same lock.
 */
public class MyWakeLock {
	private static final MyWakeLock instance = new MyWakeLock();
	private WakeLock wakeLock;

	public static MyWakeLock getInstance() {
		return instance;
	}

	public void setMyWakeLock(WakeLock wl) {
		wakeLock = wl;
	}

	public WakeLock getMyWakelock() {
		return wakeLock;
	}
}
