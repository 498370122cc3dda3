package com.lorremex.radio.util;

import android.content.Context;

import com.lorremex.radio.interfaces.RadioStationsFetch;
import com.lorremex.radio.interfaces.UpdateScreen;
import com.lorremex.radio.model.RadioStation;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

public class Util {

	/**
	 * Reads the named station list from the app's assets and answers the fetch callback on the
	 * calling thread.
	 */
	public static void downloadStations(Context context, String listName,
			RadioStationsFetch fetch) {
		RadioStation[] stations = new URLRadioStations().getStationsList(context, listName);
		if (stations != null)
			fetch.onSuccessFetch(stations);
		else
			fetch.onFailureFetch();
	}

	/**
	 * Returns the stream URLs of a station: the entries of its .pls (FileN=) or .m3u playlist, or
	 * the station URL itself when it answers with audio. Empty when the URL can't be read.
	 */
	public static Vector<String> parseURL(Context context, String stationUrl,
			UpdateScreen updateScreen) {
		Vector<String> streams = new Vector<String>();
		try {
			URLConnection connection = new URL(stationUrl).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			String type = connection.getContentType();
			if (type != null && type.startsWith("audio/") && type.indexOf("url") < 0
					&& type.indexOf("pls") < 0) {
				connection.getInputStream().close();
				streams.add(stationUrl);
				return streams;
			}
			BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line;
			while ((line = rd.readLine()) != null) {
				line = line.trim();
				if (line.toLowerCase().matches("file\\d+=.*"))
					line = line.substring(line.indexOf('=') + 1).trim();
				// an m3u entry, or a pls entry once its key is cut off; comments and other keys are
				// left out
				if (line.matches("\\w+://\\S+"))
					streams.add(line);
			}
			rd.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return streams;
	}

	/** Where SteamingPlayer1 writes its numbered chunk files. */
	public static File getCacheDir(Context context) {
		return context.getCacheDir();
	}
}
