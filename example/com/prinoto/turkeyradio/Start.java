/*
 * A single JUnit method that drives the app end to end through Host and prints what the screen
 * shows instead of asserting anything. The station server runs for the whole method. The steps go
 * in order: Home launches, the Stations tab loads, the first row is tapped, the alarm Home sets is
 * fired to start MyRadioService, and the looper is idled until the status reads playing.
 */
package com.prinoto.turkeyradio;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;

import radiostations.StationServer;

/**
 * Starts the app on Robolectric, the device here: mvn -q test -Dtest=Start. It serves the
 * stations (stubs/), launches Splash, prints what Home shows with its Stations tab, then taps the
 * first station, prints the status line until it plays, and presses Stop.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// The finally block stops the server even when a later step throws.
		StationServer stations = new StationServer(new File("src/main/assets/RadioList")).start();
		try {
			final Home home = Host.launch();
			final StationsTab tab = Host.openTab(home, "Stations  ", StationsTab.class);
			// The result is not checked, so a list that takes longer than 10 s still reaches the
			// loop below.
			Host.waitFor(() -> tab.stationsList.getAdapter() != null, 10000);
			System.out.println("station line: " + home.stationName.getText());
			System.out.println("status line:  " + home.status.getText());
			for (String tag : new String[] { "Stations  ", "Favorites", "NowPlaying" })
				System.out.println("tab: " + Host.tabLabel(home, tag));
			ListView list = tab.stationsList;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// Passing null as the row makes the adapter inflate a fresh row for each position.
				ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
				System.out.println("  " + text(row, R.id.name) + "  " + text(row, R.id.country) + " "
						+ text(row, R.id.category) + "  [" + text(row, R.id.addFavorites) + "]");
			}
			System.out.println("tap: " + text(list.getAdapter().getView(0, null, list), R.id.name));
			list.performItemClick(null, 0, 0);
			// This must be set before the service starts, so that each chunk's player reports a
			// 10,000 ms length.
			Host.decoder(10000);
			ServiceController<MyRadioService> service = Host.fireAlarm(home, 10000);
			String shown = "";
			// The loop ends once the status reads playing or after 30 s of real time, whichever
			// comes first; it prints the status only when it changes.
			for (long end = System.currentTimeMillis() + 30000; !shown.equals("playing")
					&& System.currentTimeMillis() < end; Thread.sleep(20)) {
				Host.idle(Duration.ofMillis(50));
				if (!shown.equals(home.status.getText().toString()))
					System.out.println("status line:  " + (shown = home.status.getText().toString()));
			}
			System.out.println("station line: " + home.stationName.getText());
			home.stop.performClick();
			// Stop alone doesn't end the service here; destroy runs its onDestroy through the
			// controller.
			service.destroy();
			System.out.println("Stop pressed; status line: " + home.status.getText());
		} finally {
			stations.stop();
		}
	}

	private static CharSequence text(android.view.View row, int id) {
		return ((TextView) row.findViewById(id)).getText();
	}
}
