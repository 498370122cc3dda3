/*
 * Robolectric tests of the stations, favorites and now-playing tabs, each run against a Home
 * freshly launched in the @Before method. stationsTab opens the Stations tab and waits for its
 * list adapter. row builds a list row through that adapter so a test can read its name or click
 * its buttons, and names collects every row's name that way. Favorites added from row buttons or
 * from NowPlaying are checked through the Favorites tab, FavoriteDao or "myPrefs". The last test
 * starts a StationServer over assets/RadioList to check that URLRadioStations downloads the list
 * once into a cache file.
 */
package com.prinoto.turkeyradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorremex.radio.model.RadioStation;
import com.lorremex.radio.model.sqlite.FavoriteDao;
import com.lorremex.radio.util.URLRadioStations;
import com.lorremex.radio.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import radiostations.StationServer;

@RunWith(RobolectricTestRunner.class)
public class StationsTest {
	/**
	 * Replaced before every test, so no test sees another's Home.
	 */
	Home home;

	@Before
	public void launch() {
		home = Host.launch();
	}

	StationsTab stationsTab() throws InterruptedException {
		final StationsTab tab = Host.openTab(home, "Stations  ", StationsTab.class);
		// Fails the test if the tab has not set an adapter within 5000 ms; later calls read rows
		// only through that adapter.
		assertTrue(Host.waitFor(() -> tab.stationsList.getAdapter() != null, 5000));
		return tab;
	}

	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		// A list with no adapter yields an empty list instead of failing.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			names.add(((TextView) row(list, i).findViewById(R.id.name)).getText().toString());
		return names;
	}

	static View row(ListView list, int i) {
		// No old view is passed for reuse, so the adapter builds row i itself, with the listeners
		// it sets on the row's buttons.
		return list.getAdapter().getView(i, null, list);
	}

	@Test
	public void stationsTabShowsTheBundledListSorted() throws Exception {
		StationsTab tab = stationsTab();
		// The progress view is expected to be hidden once the list has loaded.
		assertEquals(View.GONE, tab.progress.getVisibility());
		assertEquals(Arrays.asList("Anadolu Folk", "Bosphorus Jazz", "Ege Pop", "Istanbul Classic",
				"Karadeniz Sound"), names(tab.stationsList));
	}

	@Test
	public void aListThatFailsToLoadShowsTheAlert() throws Exception {
		StationsTab tab = stationsTab();
		Util.downloadStations(tab, "NoSuchList", tab);
		Host.idle(Duration.ofMillis(100));
		// The 100 ms of idling lets the failed download reach the main looper before the latest
		// alert is read.
		assertEquals("Either internet connection is too slow or ServerError,Failed to fetch Stations",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// a list that fails once the user has left the tab shows nothing
		tab.onBackPressed();
		// Clears the first alert, so the null check below can only see a dialog made after
		// onBackPressed.
		ShadowAlertDialog.reset();
		Util.downloadStations(tab, "NoSuchList", tab);
		Host.idle(Duration.ofMillis(100));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void listRulesDropRepeatedNamesAndSort() {
		Vector<RadioStation> v = new Vector<RadioStation>();
		// Input b, A, a: the two spellings of a count as one name and "a" is expected to survive,
		// so sorting leaves a then b, two stations.
		for (String n : new String[] { "b", "A", "a" }) {
			RadioStation rs = new RadioStation();
			rs.setName(n);
			v.add(rs);
		}
		Vector<RadioStation> kept = new URLRadioStations().sortStations(URLRadioStations.removeDuplicates(v));
		assertEquals(2, kept.size());
		assertEquals("a", kept.get(0).getName());
		assertEquals("b", kept.get(1).getName());
	}

	@Test
	public void rowButtonAddsAFavoriteOnceAndTheFavoritesTabListsIt() throws Exception {
		ListView list = stationsTab().stationsList;
		// Row 1 of the sorted list is Bosphorus Jazz.
		View add = row(list, 1).findViewById(R.id.addFavorites);
		add.performClick();
		assertEquals("Added to Favorites.", ShadowToast.getTextOfLatestToast());
		// A second click on the same station must be refused, not stored twice.
		add.performClick();
		assertEquals("Already in Favorites", ShadowToast.getTextOfLatestToast());
		FavoritesTab favorites = Host.openTab(home, "Favorites", FavoritesTab.class);
		assertEquals(Arrays.asList("Bosphorus Jazz"), names(favorites.favoritesList));
		// The favorite keeps the bitrate, 192, that the station had in the list.
		assertEquals(192, favorites.radioStations.get(0).getBitrate());
	}

	@Test
	public void nowPlayingAddsTheStationLastPicked() throws Exception {
		ListView list = stationsTab().stationsList;
		// Row 2 is Ege Pop; the position and id passed are both 2.
		list.performItemClick(row(list, 2), 2, 2);
		// no station server runs here: the pick ends in Home's retry alert
		assertTrue(Host.waitFor(() -> "connection timed out with channel...".equals(home.status.getText().toString()), 15000));
		NowPlayingTab nowPlaying = Host.openTab(home, "NowPlaying", NowPlayingTab.class);
		assertEquals("Ege Pop", nowPlaying.stationTitle.getText().toString());
		nowPlaying.addFavorites.performClick();
		assertEquals("Added to Favorites.", ShadowToast.getTextOfLatestToast());
		// The DAO must be opened before reading and closed after; the stored URL is the one from
		// the list.
		FavoriteDao dao = new FavoriteDao(home);
		dao.open();
		assertEquals("http://localhost:8765/egepop.pls", dao.getAllStationsVector().get(0).getURL());
		dao.close();
	}

	@Test
	public void pickingAFavoriteHandsItToHomeAndShowsNowPlaying() throws Exception {
		// Row 4 is Karadeniz Sound.
		row(stationsTab().stationsList, 4).findViewById(R.id.addFavorites).performClick();
		FavoritesTab favorites = Host.openTab(home, "Favorites", FavoritesTab.class);
		favorites.favoritesList.performItemClick(row(favorites.favoritesList, 0), 0, 0);
		SharedPreferences prefs = home.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
		assertEquals("http://localhost:8765/karadenizsound.pls", prefs.getString("url", null));
		// The bitrate is stored as the string "96", not as a number.
		assertEquals("96", prefs.getString("bitrate", null));
		assertEquals("NowPlaying", home.getTabHost().getCurrentTabTag());
		assertTrue(Host.waitFor(() -> "connection timed out with channel...".equals(home.status.getText().toString()), 15000));
		assertEquals("Karadeniz Sound", home.stationName.getText().toString());
	}

	@Test
	public void deleteRemovesTheFavoriteForGood() throws Exception {
		ListView list = stationsTab().stationsList;
		row(list, 0).findViewById(R.id.addFavorites).performClick();
		row(list, 3).findViewById(R.id.addFavorites).performClick();
		FavoritesTab favorites = Host.openTab(home, "Favorites", FavoritesTab.class);
		// Anadolu Folk is expected as the first favorite, so deleting row 0 leaves Istanbul
		// Classic.
		row(favorites.favoritesList, 0).findViewById(R.id.delete).performClick();
		assertEquals(Arrays.asList("Istanbul Classic"), names(favorites.favoritesList));
		// Asking Host for the tab again and getting the same single name checks that the delete
		// outlasts the first list.
		favorites = Host.openTab(home, "Favorites", FavoritesTab.class);
		assertEquals(Arrays.asList("Istanbul Classic"), names(favorites.favoritesList));
	}

	@Test
	public void stationListDownloadsOnceIntoItsCacheFile() throws Exception {
		File cache = new File(home.getCacheDir(), "list");
		String url = "http://localhost:8765/RadioList";
		// No server answers yet, so the download fails: null comes back and no cache file is left
		// behind.
		assertNull(new URLRadioStations().getStationsList(url, cache));
		assertFalse(cache.exists());
		StationServer server = new StationServer(new File("src/main/assets/RadioList")).start();
		try {
			// getStationsList keeps the file's order, so its first entry is Istanbul Classic, not
			// the alphabetical first.
			assertEquals("Istanbul Classic", new URLRadioStations().getStationsList(url, cache)[0].getName());
		} finally {
			// Stopped in finally so the port is freed even when the assertion fails.
			server.stop();
		}
		// read from the cache file alone now that no server answers
		assertEquals(5, new URLRadioStations().getStationsList(url, cache).length);
		FileWriter w = new FileWriter(cache);
		// A list whose only station has nothing but a name is expected to be rejected: null is
		// returned and the cache file is deleted.
		w.write("<RadioStations><RadioStation Name=\"x\"/></RadioStations>");
		w.close();
		assertNull(new URLRadioStations().getStationsList(url, cache));
		assertFalse(cache.exists());
	}
}
