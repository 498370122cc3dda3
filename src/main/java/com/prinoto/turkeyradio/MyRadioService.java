/*
 * Runs a background Android service that plays the station stored in the "myPrefs" shared
 * preferences through a RadioController. It reports progress into TextViews and a Handler that the
 * UI hands in through the static setters. onStart reads the preferences, starts playback on a
 * worker thread and posts a status-bar notification with id 1 that opens Home. The controller
 * calls back through UpdateInterface, and each callback posts a status text onto the handler and
 * copies it into statusValue. Call-state changes pause and resume the controller. Stopping clears
 * the controller on its own thread and then calls stopSelf.
 */
package com.prinoto.turkeyradio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.lorremex.radio.interfaces.UpdateInterface;
import com.lorremex.radio.interfaces.UpdateScreen;
import com.lorremex.radio.radioapi.RadioController;

public class MyRadioService extends Service implements UpdateInterface {

	RadioController controller;
	/**
	 * Receives removePlaylist from error(), so it must be set through setInterface before any
	 * error can occur; being static, it is shared by every instance.
	 */
	static UpdateScreen listenerInterface;
	Context context;

	private static boolean playing = false;

	/** track if there is already a dialog box showing */
	static boolean showingDialog = false;

	/**
	 * Every view update is posted through this handler, so the TextViews are only touched on the
	 * thread that owns it.
	 */
	static Handler handler;

	static TextView status;
	/**
	 * Copy of the status text taken after each update, readable without touching the view.
	 */
	static String statusValue;
	static TextView stationTitle;

	static TextView stationCategory;
	static TextView stationCountry;
	/**
	 * Station that startplay last tried, kept so startPlayingAgain can restore all five values
	 * after name, url and the rest have been overwritten.
	 */
	private String playingStationName = null;
	private String playingStationURL = null;
	private String playingStationCountry = null;
	private String playingStationCategory = null;
	private String playingStationBitrate = null;
	/**
	 * Station about to be started, loaded by startStreaming or restored by startPlayingAgain, and
	 * read by startplay and its worker.
	 */
	String name, url, country, category, bitrate;
	NotificationManager mNotificationManager;
	String ns;
	int icon;
	CharSequence tickerText;
	long when;
	Notification notification;
	CharSequence contentTitle;
	CharSequence contentText;
	Intent notificationIntent;
	PendingIntent contentIntent;
	Intent dialog, intent;

	@Override
	public void onCreate() {
		// Registered here and switched off with LISTEN_NONE in onDestroy, so call handling lasts
		// as long as the service.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(myPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	private final Handler privateHandler = new Handler();
	/**
	 * Pauses on ringing or an answered call and resumes on idle only if this listener did the
	 * pausing, so a pause made through pauseMusic is not undone when a call ends.
	 */
	private PhoneStateListener myPhoneListener = new PhoneStateListener() {

		// Set by RINGING or OFFHOOK even while controller is null, and cleared by the first IDLE
		// that sees it.
		private boolean pausedByCall = false;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {

			case TelephonyManager.CALL_STATE_IDLE:
				if (pausedByCall) {
					pausedByCall = false;
					if (controller != null)
						controller.resumeMusic();
				}
				break;

			case TelephonyManager.CALL_STATE_OFFHOOK:
				if (controller != null)
					controller.pauseMusic();
				pausedByCall = true;
				break;

			case TelephonyManager.CALL_STATE_RINGING:
				if (controller != null)
					controller.pauseMusic();
				pausedByCall = true;
				break;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(myPhoneListener,
				PhoneStateListener.LISTEN_NONE);

		// Each cleanup step sits in its own try, so an exception while stopping does not skip
		// cancelling the notification below.
		try {
			stopStreaming();
			if (controller != null) {
				controller.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {

			// Cancels notification 1 and the PendingIntent built in onStart; if onStart never ran,
			// these fields are null and the exception is caught below.
			mNotificationManager.cancel(1);
			contentIntent.cancel();
			if (controller != null) {
				controller.release();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// context is set before startStreaming because the worker thread passes it to the
		// controller and uses it to write preferences.
		context = getApplicationContext();
		startStreaming();

		ns = Context.NOTIFICATION_SERVICE;
		mNotificationManager = (NotificationManager) getSystemService(ns);

		tickerText = "Radio Started";
		when = System.currentTimeMillis();

		notification = new Notification(R.drawable.icon, tickerText, when);

		contentTitle = "Radio";
		contentText = "Radio Music!!!";

		notificationIntent = new Intent(this, Home.class);

		// Tapping the notification opens Home; request code and flags are both 0.
		contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
				0);

		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
		// Green LED, 300 ms on and 1000 ms off; FLAG_SHOW_LIGHTS is what makes these LED fields
		// take effect.
		notification.ledARGB = Color.GREEN;
		notification.ledOnMS = 300; // Set led blink
		notification.ledOffMS = 1000;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		// Same id 1 that onDestroy and onUnbind cancel.
		mNotificationManager.notify(1, notification);

		dialog = new Intent(getApplicationContext(), ShowAlert.class);

		showingDialog = false;
	}

	/*
	 * this kills itself
	 */
	public boolean onUnbind(Intent intent) {
		stopStreaming();
		mNotificationManager.cancel(1);
		contentIntent.cancel();
		return super.onUnbind(intent);
	}

	public void stopServiceSelf() {
		this.stopSelf();
	}

	public static void setHandler(Handler h) {
		handler = h;
	}

	public static void setStatusTextView(TextView tv) {
		status = tv;
	}

	public static void setStationTitleTextView(TextView tv) {
		stationTitle = tv;
	}

	public static void setStationCategoryTextView(TextView tv) {
		stationCategory = tv;
	}

	public static void setStationCountryTextView(TextView tv) {
		stationCountry = tv;
	}

	public static void setInterface(UpdateScreen us) {
		listenerInterface = us;
	}

	/**
	 * Starts nothing when no url is stored, whereas startplay with a null url goes to error() and
	 * stops the service.
	 */
	private void startStreaming() {
		SharedPreferences myPrefs = getSharedPreferences("myPrefs",
				Context.MODE_PRIVATE);
		name = myPrefs.getString("name", null);
		url = myPrefs.getString("", null);
		country = myPrefs.getString("country", null);
		category = myPrefs.getString("category", null);
		bitrate = myPrefs.getString("bitrate", null);
		if (url != null) {
			startplay();
		}
	}

	/**
	 * Must run after the static views are set, because the posted update dereferences status and
	 * stationTitle without checks.
	 */
	private void startplay() {

		synchronized (this) {

			if (url == null) {
				error();
			} else {

				Runnable r = new Runnable() {
					public void run() {
						// The workers take turns on the controller, so a stop waits for a start.
						synchronized (MyRadioService.this) {

							try {

								// The old stream is stopped before a new controller is built, so
								// this service never has two controllers streaming at once.
								if (controller != null) {
									controller.stopStreaming();
									controller = null;
								}

								controller = new RadioController();

							} catch (Exception e) {

								e.printStackTrace();
							}

							try {

								// The snapshot is taken before startStreaming, so
								// startPlayingAgain can retry this station even when the start
								// below throws.
								playingStationName = name;
								playingStationURL = url;
								playingStationCountry = country;
								playingStationCategory = category;
								playingStationBitrate = bitrate;
								playing = true;

								controller.setContext(context);

								// Progress callbacks from the controller come back to this
								// service.
								controller.setUpdateInterface(MyRadioService.this);
								controller.startStreaming(url);

								SharedPreferences myPrefs = context
										.getSharedPreferences("myPrefs",
												Context.MODE_PRIVATE);
								SharedPreferences.Editor prefsEditor = myPrefs
										.edit();
								// The playing url is saved under "StationUrl", the key the
								// now-playing play button reads; commit blocks until written,
								// which happens here on the worker thread.
								prefsEditor.putString("StationUrl", url);
								prefsEditor.commit();
								playing = true;
							} catch (Exception e) {
								e.printStackTrace();
								error();
							}
						}
					}
				};
				new Thread(r).start();

				// With no handler set the labels are not updated, but the stream still starts on
				// the worker.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {

							status.setText("connecting...");
							statusValue = status.getText().toString();
							stationTitle.setText(name);
							populateTextFields(name, country, category);

						}
					});
				}
			}
		}
	}

	/**
	 * Runs on the handler thread; stationTitle must be set, while the category and country views
	 * may be null.
	 */
	private void populateTextFields(final String name, String country,
			String category) {

		stationTitle.setText(name);
		if (stationCategory != null)
			stationCategory.setText(category);
		if (stationCountry != null)
			stationCountry.setText(country);
	}

	/**
	 * Ends with stopSelf, so every caller also stops the service. "stopped" is posted behind the
	 * status updates already queued, so none of them overwrites it. Requires a non-null handler.
	 */
	private void stopStreaming() {

		synchronized (this) {
			handler.post(new Runnable() {
				public void run() {
					status.setText("stopped");
					statusValue = status.getText().toString();

				}
			});

			// stopSelf below does not wait for this thread, so the controller may still be
			// stopping after the service is asked to stop.
			Runnable r = new Runnable() {
				public void run() {
					synchronized (MyRadioService.this) {

						if (controller != null) {
							controller.stopStreaming();

							controller = null;
						}
						controller = null;

						playing = false;
					}
				}
			};
			new Thread(r).start();
			stopSelf();
		}
	}

	/**
	 * Posts its message after the "stopped" update that stopStreaming queued, so "Invalid stream
	 * to play" is the text left on screen.
	 */
	private void stopInvalidStreaming() {

		stopStreaming();
		handler.post(new Runnable() {
			public void run() {

				status.setText("Invalid stream to play");
				statusValue = status.getText().toString();

				synchronized (MyRadioService.this) {
					if (controller != null) {
						controller.stopStreaming();
					}

					controller = null;
				}

				playing = false;
				status.setText("Invalid stream to play");
				statusValue = status.getText().toString();
			}
		});

	}

	/**
	 * With no station ever attempted there is nothing to restore, and error() stops the service.
	 */
	public void startPlayingAgain() {

		if (playingStationURL != null) {
			url = playingStationURL;
			name = playingStationName;
			country = playingStationCountry;
			category = playingStationCategory;
			bitrate = playingStationBitrate;
			startplay();
		} else {
			error();
		}

	}

	/**
	 * Only the first downloaded file switches the text to "buffering..."; later counts leave it
	 * unchanged but still refresh statusValue.
	 */
	public void currentDownloadCount(final int downloadedFileCount,
			final int totalKBRead) {

		handler.post(new Runnable() {
			public void run() {

				if (downloadedFileCount == 1) {
					status.setText("buffering...");
				}
				statusValue = status.getText().toString();
			}
		});
	}

	public void setText(final String txt) {
		handler.post(new Runnable() {
			public void run() {
				status.setText(txt);
				statusValue = status.getText().toString();
				// indexOf is case-sensitive: "stream invalid" stops playback, while "Invalid URL"
				// only shows the text.
				if (txt.indexOf("invalid") > -1) {
					stopInvalidStreaming();
				}
			}
		});
	}

	public void currentlyPlaying(int fileNumber) {
		handler.post(new Runnable() {
			public void run() {
				status.setText("playing");
				statusValue = status.getText().toString();
			}
		});
	}

	/**
	 * Tells the UI to drop its playlist and ends the service, and can be reached from the start
	 * worker as well as the main thread.
	 */
	public void error() {
		stopStreaming();
		listenerInterface.removePlaylist();
		stopSelf();
	}

	/**
	 * Every URL error is handled the same way as error().
	 */
	public void errorForURL(String u) {

		error();
	}

	/**
	 * Does nothing while no controller exists, for example before the start worker has created one
	 * or after a stop has cleared it.
	 */
	public void pauseMusic() {
		if (controller != null) {
			controller.pauseMusic();
		}
	}

	public void resumeMusic() {
		if (controller != null) {
			controller.resumeMusic();
		}
	}

	/**
	 * Shows capital "Stopped", unlike the lowercase "stopped" posted by stopStreaming.
	 */
	public void stopIndicator() {
		handler.post(new Runnable() {
			public void run() {

				status.setText("Stopped");
				statusValue = status.getText().toString();
			}
		});
	}

}
