/*
 * Robolectric tests of playback. A StationServer serves the stations for the whole class, and each
 * test launches Home through Host. A test picks a station, fires the alarm Home schedules so that
 * MyRadioService starts, and checks the status line, dialogs, notifications, chunk files or media
 * players. Each text the status line takes is recorded, and each ShadowMediaPlayer created is
 * collected. Every service started by fire is destroyed after the test, so no reader or download
 * thread runs into the next test.
 */
package com.prinoto.turkeyradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.ListView;

import com.lorremex.radio.model.sqlite.FavoriteDao;
import com.lorremex.radio.radioapi.RadioController;
import com.lorremex.radio.util.Util;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import radiostations.StationServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * This is the stream that egepop.pls lists, as playlistsGiveTheirStreams asserts.
	 */
	static final String EGE_POP = "http://localhost:8765/egepop";
	static StationServer stations;
	Home home;
	final List<String> statusLine = Collections.synchronizedList(new ArrayList<String>());
	final List<ServiceController<MyRadioService>> services = new ArrayList<ServiceController<MyRadioService>>();
	/**
	 * Players are created by RadioReader's own thread, so this list is synchronized.
	 */
	final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<ShadowMediaPlayer>());

	@BeforeClass
	public static void startStations() throws Exception {
		stations = new StationServer(new File("src/main/assets/RadioList")).start();
	}

	@AfterClass
	public static void stopStations() {
		stations.stop();
	}

	@Before
	public void launch() {
		// Every chunk reports one second of length, so chunks finish quickly under the idled
		// clock. This must be set before anything plays.
		Host.decoder(1000);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		home = Host.launch();
		// The watcher is added after launch, so texts set during launch are not recorded.
		home.status.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {
			}

			public void onTextChanged(CharSequence s, int a, int b, int c) {
			}

			public void afterTextChanged(Editable s) {
				statusLine.add(s.toString());
			}
		});
	}

	@After
	public void stopServices() {
		// destroy removes the service from the list, so this loop ends; a service a test already
		// destroyed is no longer in it.
		while (!services.isEmpty())
			destroy(services.get(0));
	}

	/** The alarm that Home sets fires and starts the radio service. */
	ServiceController<MyRadioService> fire() throws InterruptedException {
		ServiceController<MyRadioService> service = Host.fireAlarm(home, 10000);
		assertNotNull(service);
		services.add(service);
		return service;
	}

	void destroy(ServiceController<MyRadioService> service) {
		services.remove(service);
		service.destroy();
	}

	/** Picks the station from the Favorites tab. */
	void pick(String name, String url) {
		FavoriteDao dao = new FavoriteDao(home);
		dao.open();
		dao.insertStation(name, url, "Turkey", "Test", "128");
		dao.close();
		ListView list = Host.openTab(home, "Favorites", FavoritesTab.class).favoritesList;
		// Row 0 is the one clicked, so a test that picks twice deletes its earlier favorite first.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
	}

	/**
	 * playlist("a", "b") writes [playlist], NumberOfEntries=2, File1=a and File2=b. The file: URI
	 * it returns is read through parseURL's FileN= branch, and no arguments gives a playlist with
	 * no streams.
	 */
	static String playlist(String... streams) throws Exception {
		File pls = File.createTempFile("station", ".pls");
		FileWriter w = new FileWriter(pls);
		w.write("[playlist]\nNumberOfEntries=" + streams.length + "\n");
		for (int i = 0; i < streams.length; i++)
			w.write("File" + (i + 1) + "=" + streams[i] + "\n");
		w.close();
		return pls.toURI().toString();
	}

	boolean statusBecomes(final String text) throws InterruptedException {
		return Host.waitFor(() -> text.equals(home.status.getText().toString()), 20000);
	}

	ShadowMediaPlayer chunkPlayer() {
		// The newest player is the one on the chunk being played; this throws if no player exists
		// yet.
		return players.get(players.size() - 1);
	}

	DataSource chunk(int n) {
		// The path matches what RadioPlayer passes to setDataSource, so it can be compared with a
		// player's data source.
		return DataSource.toDataSource(new File(home.getCacheDir(), "downloadingMediaFile" + n).getAbsolutePath());
	}

	@Test
	public void pickingAStationPlaysIt() throws Exception {
		final StationsTab tab = Host.openTab(home, "Stations  ", StationsTab.class);
		assertTrue(Host.waitFor(() -> tab.stationsList.getAdapter() != null, 5000));
		// The third row of the served list is the station that the assertions below expect to be
		// Ege Pop.
		tab.stationsList.performItemClick(null, 2, 2);
		fire();
		assertTrue(statusBecomes("playing"));
		List<String> seen = new ArrayList<String>(statusLine);
		// Reading back seen.indexOf of a text only checks that the text occurs, because indexOf
		// returns -1 and get throws when it is missing. In effect this checks the first text, the
		// last text and that the two middle texts occur, while any repeats are allowed.
		assertEquals(Arrays.asList("please wait....", "connecting...", "buffering...", "playing"),
				Arrays.asList(seen.get(0), seen.get(seen.indexOf("connecting...")),
						seen.get(seen.indexOf("buffering...")), seen.get(seen.size() - 1)));
		assertEquals("Ege Pop", home.stationName.getText().toString());
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Radio Started", shadowOf(nm).getNotification(1).tickerText.toString());
		assertEquals(EGE_POP, home.getSharedPreferences("myPrefs", 0).getString("StationUrl", null));
		// NowPlaying's play button plays it again
		Host.openTab(home, "NowPlaying", NowPlayingTab.class).findViewById(R.id.play).performClick();
		assertEquals("please wait....", home.status.getText().toString());
		fire();
	}

	/**
	 * Plays Ege Pop until the status line reads reached, then presses Stop: the service, its
	 * download and its reader end, and the played chunks go.
	 */
	void stopOnceItIs(String reached, int played) throws Exception {
		pick("Ege Pop", "http://localhost:8765/egepop.pls");
		ServiceController<MyRadioService> service = fire();
		assertTrue(statusBecomes(reached));
		// The controller is taken before destroy, so its state can still be polled afterwards.
		final RadioController controller = service.get().controller;
		// Drains earlier stop records, so the next one read is the stop that pressing Stop causes.
		while (shadowOf(home.getApplication()).getNextStoppedService() != null)
			;
		home.stop.performClick();
		assertEquals("stopped", home.status.getText().toString());
		assertEquals(MyRadioService.class.getName(),
				shadowOf(home.getApplication()).getNextStoppedService().getComponent().getClassName());
		// Lets the work that Stop posted run before the service is destroyed.
		Host.idle(Duration.ofMillis(10));
		destroy(service);
		assertTrue(Host.waitFor(() -> controller.getPlayingURL() == null, 10000));
		// the download thread has closed the chunk it was writing
		assertTrue(Host.waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(f -> f.getMethodName().equals("downloadAudioIncrement")), 10000));
		// An unchanged cache size across half a second shows that nothing is still writing chunks.
		long size = cacheBytes();
		Thread.sleep(500);
		assertEquals(size, cacheBytes());
		// With played 0 this loop checks no files, as in the buffering case.
		for (int n = 1; n <= played; n++)
			assertFalse(new File(home.getCacheDir(), "downloadingMediaFile" + n).exists());
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
	}

	long cacheBytes() {
		long bytes = 0;
		for (File f : home.getCacheDir().listFiles())
			bytes += f.length();
		return bytes;
	}

	@Test
	public void aStoppedControllerStreamsAgain() throws Exception {
		pick("Ege Pop", "http://localhost:8765/egepop.pls");
		ServiceController<MyRadioService> service = fire();
		assertTrue(statusBecomes("playing"));
		RadioController controller = service.get().controller;
		controller.stopStreaming();
		// Setting the status by hand means statusBecomes waits for a new playing rather than
		// seeing the old one.
		home.status.setText("stopped");
		controller.setUpdateInterface(service.get());
		controller.startStreaming(EGE_POP);
		assertTrue(statusBecomes("playing"));
	}

	@Test
	public void nowPlayingShowsAStreamError() throws Exception {
		NowPlayingTab nowPlaying = Host.openTab(home, "NowPlaying", NowPlayingTab.class);
		nowPlaying.errorForURL("");
		Host.idle(Duration.ofMillis(10));
		assertEquals("Either station is not streaming or invalid stream,Please try another station...",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("stopped", nowPlaying.status.getText().toString());
	}

	@Test
	public void stopEndsPlayback() throws Exception {
		stopOnceItIs("playing", 1);
		assertEquals("stopped", home.status.getText().toString());
	}

	@Test
	public void stopWhileBufferingEndsTheDownload() throws Exception {
		stopOnceItIs("buffering...", 0);
		assertFalse(statusLine.contains("playing"));
	}

	@Test
	public void aDeadStreamFailsOverToTheNextEntry() throws Exception {
		// The first entry fails, so the service moves to the next entry and a second alarm starts
		// a new service with EGE_POP.
		pick("Mirrors", playlist("http://localhost:8765/offair", EGE_POP));
		ServiceController<MyRadioService> dead = fire();
		ServiceController<MyRadioService> next = fire();
		assertTrue(shadowOf(dead.get()).isStoppedBySelf());
		destroy(dead);
		assertTrue(statusBecomes("playing"));
		assertEquals(EGE_POP, next.get().url);
	}

	@Test
	public void noStreamLeftShowsTheNotStreamingDialog() throws Exception {
		pick("Off air", playlist("http://localhost:8765/offair"));
		fire();
		assertTrue(statusBecomes("Station not streaming,please try another"));
		assertTrue(home.myDialog.isShowing());
		assertEquals("Channel currently not streaming now.Please try later again or another.",
				((android.widget.TextView) home.myDialog.findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void aStationWithoutStreamsOffersARetry() throws Exception {
		// A playlist the server doesn't have and an empty playlist both give parseURL no streams.
		for (String url : new String[] { "http://localhost:8765/nosuch.pls", playlist() }) {
			pick("Nothing", url);
			assertTrue(statusBecomes("connection timed out with channel..."));
			android.app.AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Channel currently not working,Try Again?", shadowOf(retry).getMessage().toString());
			// Clearing the list makes index 0 the first text set after the retry.
			statusLine.clear();
			retry.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
			Host.idle(Duration.ofMillis(10));
			assertEquals("please wait....", statusLine.get(0));
			assertTrue(statusBecomes("connection timed out with channel..."));
			FavoriteDao dao = new FavoriteDao(home);
			dao.open();
			// Removing the favorite keeps the next pass's station at row 0.
			dao.deleteStation(url);
			dao.close();
		}
	}

	@Test
	public void playlistsGiveTheirStreams() throws Exception {
		// In order: a .pls gives its File1 entry, a .m3u gives its entry, a URL answering with
		// audio gives itself, and an unreadable URL gives an empty list.
		assertEquals(Arrays.asList(EGE_POP), Util.parseURL(home, EGE_POP + ".pls", home));
		String m3u = "http://localhost:8765/bosphorusjazz";
		assertEquals(Arrays.asList(m3u), Util.parseURL(home, m3u + ".m3u", home));
		assertEquals(Arrays.asList(m3u), Util.parseURL(home, m3u, home));
		assertEquals(Arrays.asList(), Util.parseURL(home, "http://localhost:8765/nosuch.pls", home));
	}

	@Test
	public void aCallPausesTheSound() throws Exception {
		pick("Ege Pop", "http://localhost:8765/egepop.pls");
		fire();
		assertTrue(statusBecomes("playing"));
		TelephonyManager tm = (TelephonyManager) home.getSystemService(Context.TELEPHONY_SERVICE);
		// The player is taken before the calls, so the same instance is checked when the sound
		// resumes.
		ShadowMediaPlayer player = chunkPlayer();
		for (int state : new int[] { TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK }) {
			shadowOf(tm).setCallState(state, "5551234");
			// Idling lets the call-state callback run before the player's state is checked.
			Host.idle(Duration.ofMillis(10));
			assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		}
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		Host.idle(Duration.ofMillis(10));
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
	}

	@Test
	public void timeShiftPlaysOnFromAnEarlierChunk() throws Exception {
		pick("Ege Pop", "http://localhost:8765/egepop.pls");
		ServiceController<MyRadioService> service = fire();
		// Once chunk 2 is playing, chunk 1 is still in the store, so doFileShift accepts 1.
		assertTrue(Host.waitFor(() -> chunk(2).equals(chunkPlayer().getDataSource()), 20000));
		service.get().controller.doTimeShift(1);
		assertTrue(Host.waitFor(() -> chunk(1).equals(chunkPlayer().getDataSource()), 1000));
	}

	@Test
	public void keysAndBackOnTheTabsDismissLoading() throws Exception {
		// A station name not in any list still shows the progress dialog, which the tabs' key and
		// back handlers must dismiss.
		home.updateStation("none picked");
		Host.idle(Duration.ofMillis(10));
		assertTrue(home.myProgress.isShowing());
		Host.openTab(home, "Favorites", FavoritesTab.class).onKeyDown(KeyEvent.KEYCODE_MENU,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Host.idle(Duration.ofMillis(10));
		assertFalse(home.myProgress.isShowing());
		home.updateStation("none picked");
		Host.idle(Duration.ofMillis(10));
		Host.openTab(home, "NowPlaying", NowPlayingTab.class).onBackPressed();
		Host.idle(Duration.ofMillis(10));
		assertFalse(home.myProgress.isShowing());
	}
}
