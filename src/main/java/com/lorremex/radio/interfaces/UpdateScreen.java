package com.lorremex.radio.interfaces;

/**
 * The player screen (Home) as the tabs and the radio service see it.
 */
public interface UpdateScreen {

	/** Plays the station last picked and shows its name. */
	public void updateStation(String stationName);

	/** The current stream failed: try the playlist's next entry. */
	public void removePlaylist();

	public void removeProgressDialog();
}
