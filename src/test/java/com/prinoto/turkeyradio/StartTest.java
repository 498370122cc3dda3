package com.prinoto.turkeyradio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private static String label(Home home, String tag) {
		ViewGroup tab = (ViewGroup) shadowOf(shadowOf(home.getTabHost()).getSpecByTag(tag)).getIndicatorAsView();
		return ((TextView) tab.getChildAt(1)).getText().toString().trim();
	}

	@Test
	public void splashEndsInHomeWithItsThreeTabs() {
		Home home = Host.launch();
		assertEquals("Stations", label(home, "Stations  "));
		assertEquals("Favorites", label(home, "Favorites"));
		assertEquals("NowPlaying", label(home, "NowPlaying"));
		assertEquals("Select a station to Play", home.stationName.getText().toString());
	}

	@Test
	public void homeShowsTheLastStationPicked() {
		RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs", Context.MODE_WORLD_READABLE)
				.edit().putString("name", "Ege Pop").commit();
		assertEquals("Ege Pop", Host.launch().stationName.getText().toString());
	}
}
