package com.lorremex.radio.util;

/**
 * Chunk sizing of SteamingPlayer1: a chunk holds SECONDS of a stream of bitrate kbit/s, BIT bits
 * to a byte.
 */
public class RadioConstants {
	public static final int bitrate = 128;
	public static final int SECONDS = 20;
	public static final int BIT = 8;
}
