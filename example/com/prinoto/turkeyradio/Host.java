package com.prinoto.turkeyradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the device does for the app under Robolectric: launching it, starting a tab's activity
 * inside Home, firing the alarm that starts the radio service, and decoding audio.
 */
public class Host {

	/** Launches Splash, lets its delay pass and starts the activity it asks for. */
	public static Home launch() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		idle(Duration.ofSeconds(5));
		Intent next = shadowOf(splash).getNextStartedActivity();
		return (Home) Robolectric.buildActivity(Home.class, next).setup().get();
	}

	/** Switches Home to the tab and starts its content activity, as the tab host does. */
	public static <T extends Activity> T openTab(Home home, String tag, Class<T> activity) {
		TabHost tabHost = home.getTabHost();
		tabHost.setCurrentTabByTag(tag);
		Intent intent = shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getContentAsIntent();
		ActivityController<T> controller = Robolectric.buildActivity(activity, intent);
		shadowOf(controller.get()).setParent(home);
		return controller.setup().get();
	}

	/** The word on a tab, as Home's tab indicator shows it. */
	public static String tabLabel(Home home, String tag) {
		ViewGroup indicator = (ViewGroup) shadowOf(shadowOf(home.getTabHost()).getSpecByTag(tag)).getIndicatorAsView();
		return ((TextView) indicator.getChildAt(1)).getText().toString();
	}

	/** The device's decoder: every chunk plays for ms milliseconds. */
	public static void decoder(final int ms) {
		ShadowMediaPlayer.setMediaInfoProvider(
				(DataSource ds) -> new ShadowMediaPlayer.MediaInfo(ms, 0));
	}

	/**
	 * Fires the alarm that the app schedules, once it is set (within timeoutMs), and starts the
	 * service that it names; null when none was set.
	 */
	public static ServiceController<MyRadioService> fireAlarm(Context context, long timeoutMs)
			throws InterruptedException {
		final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		if (!waitFor(() -> alarms.peekNextScheduledAlarm() != null, timeoutMs))
			return null;
		Intent intent = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		return Robolectric.buildService(MyRadioService.class, intent).create().startCommand(0, 1);
	}

	/** Runs the main thread for the given time of the device's clock. */
	public static void idle(Duration d) {
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	/** Runs the main thread until the condition holds, at most for timeoutMs of real time. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			idle(Duration.ofMillis(50));
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(20);
		}
		return false;
	}
}
