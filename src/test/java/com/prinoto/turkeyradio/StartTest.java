/*
 * Robolectric tests that launch Home through Host and check what the first screen shows: the three
 * tab labels, the placeholder station text, and a station name read from the "myPrefs"
 * preferences.
 */
package com.prinoto.turkeyradio;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashEndsInHomeWithItsThreeTabs() {
		// as from Android N on, where opening world-readable preferences throws
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		Home home = Host.launch();
		// The label is matched with its two trailing spaces, so the tab's label must match it
		// character for character.
		assertEquals("Stations  ", Host.tabLabel(home, "Stations  "));
		assertEquals("Favorites", Host.tabLabel(home, "Favorites"));
		assertEquals("NowPlaying", Host.tabLabel(home, "NowPlaying"));
		assertEquals("Select a station to Play", home.stationName.getText().toString());
	}

	@Test
	public void homeShowsTheLastStationPicked() {
		// commit() writes the name synchronously before Home is launched, so the launch can
		// already find it under "name" in "myPrefs".
		RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs", Context.MODE_PRIVATE)
				.edit().putString("name", "Ege Pop").commit();
		assertEquals("Ege Pop", Host.launch().stationName.getText().toString());
	}
}
