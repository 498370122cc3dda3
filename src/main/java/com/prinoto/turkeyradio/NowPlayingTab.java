/*
 * Shows the station stored in the "myPrefs" shared preferences, with a volume bar, a play button
 * and an add-to-favorites button. onResume copies name, country and category from the preferences
 * into the labels. The play button passes the stored "StationUrl" to the static UpdateScreen,
 * which decides how playback starts. The activity also implements UpdateInterface and keeps its
 * own RadioController path that mirrors the service. In that path, controller work runs on worker
 * threads under the activity lock, and status text returns through the activity's Handler. Key
 * presses and back ask the UpdateScreen to remove its progress dialog.
 */
package com.prinoto.turkeyradio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorremex.radio.interfaces.UpdateInterface;
import com.lorremex.radio.interfaces.UpdateScreen;
import com.lorremex.radio.model.sqlite.FavoriteDao;
import com.lorremex.radio.radioapi.RadioController;

public class NowPlayingTab extends Activity implements UpdateInterface,
		View.OnClickListener {

	/**
	 * Static and set by setUpdateScreenInterface; the play button, onKeyDown and onBackPressed
	 * call it without a null check, so it must be set before the user can interact.
	 */
	static UpdateScreen updateScreenInterface;

	RadioController controller;
	Context context;
	private static boolean playing = false;

	/**
	 * Built while the activity is constructed on the main thread, so the runnables posted to it
	 * run on the UI thread and may touch views.
	 */
	Handler handler = new Handler();

	private SeekBar seekbar;
	int volume;
	private AudioManager am;
	/**
	 * Last station handed to startplay, kept so startPlayingAgain can restore it.
	 */
	private String playingStationName = null;
	private String playingStationURL = null;
	private String playingStationCountry = null;
	private String playingStationCategory = null;
	private String playingStationBitrate = null;

	String name, url, country, category, bitrate;

	Button addFavorites;
	Button start, stop;
	TextView status;
	TextView stationTitle;

	TextView stationCategory;
	TextView stationCountry;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.nowplaying);
		 
		// A controller exists from creation, so a later startplay worker stops it before creating
		// its own.
		controller = new RadioController();
		context = this;

		addFavorites = (Button) findViewById(R.id.addFavorites);
		stationTitle = (TextView) findViewById(R.id.name);
		stationCategory = (TextView) findViewById(R.id.category);
		stationCountry = (TextView) findViewById(R.id.country);
		status = (TextView) findViewById(R.id.statusNow);

		addFavorites.setOnClickListener(this);

		seekbar = (SeekBar) findViewById(R.id.volumebar);
		am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// The bar spans 0 to the music stream's maximum, so one progress step is one volume step;
		// with a maximum of 15 and current volume 7 the thumb starts at 7.
		volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

		seekbar.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

		seekbar.setProgress(volume);
		seekbar.setOnSeekBarChangeListener(VolumeChange);
		
		Button play = (Button) findViewById(R.id.play);
		// Reads the url that the service stored under "StationUrl" when it last started a stream;
		// with nothing stored, the click does nothing.
		play.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String url = context.getSharedPreferences("myPrefs",
						Context.MODE_PRIVATE).getString("StationUrl",
						null);
				if (url != null)
					updateScreenInterface.updateStation(url);
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Labels are reloaded on every return to the front, so they show whatever station is
		// stored at that moment.
		showLabels();
	}

	public static void setUpdateScreenInterface(UpdateScreen us) {
		updateScreenInterface = us;

	}

	/**
	 * Fills the labels only when a url is stored; otherwise they keep their previous text even
	 * though the fields are overwritten.
	 */
	public void showLabels() {

		SharedPreferences myPrefs = getSharedPreferences("myPrefs",
				Context.MODE_PRIVATE);
		name = myPrefs.getString("name", null);
		url = myPrefs.getString("url", null);
		country = myPrefs.getString("country", null);
		category = myPrefs.getString("category", null);
		bitrate = myPrefs.getString("bitrate", null);
		if (url != null) {
			populateTextFields(name, country, category);
		}

	}

	/**
	 * Loads the station and fills the labels, but starts no playback itself.
	 */
	private void startStreaming() {
		SharedPreferences myPrefs = getSharedPreferences("myPrefs",
				Context.MODE_PRIVATE);
		name = myPrefs.getString("name", null);
		url = myPrefs.getString("url", null);
		country = myPrefs.getString("country", null);
		category = myPrefs.getString("category", null);
		bitrate = myPrefs.getString("bitrate", null);
		myPrefs.getString("StationUrl", null);
		myPrefs.getString("Status", null);
		if (url != null) {
			populateTextFields(name, country, category);
		}
	}

	/**
	 * Must run on the main thread, because outside the worker it writes the status view directly.
	 * The worker swaps in a fresh controller and streams, and any exception there ends in error().
	 */
	private void startplay() {

		synchronized (this) {

			if (url == null) {
				error();
			} else {

				Runnable r = new Runnable() {
					public void run() {
						// The workers take turns on the controller, so a stop waits for a start.
						synchronized (NowPlayingTab.this) {

							try {

								if (controller != null) {
									controller.stopStreaming();
									controller = null;

								}

								controller = new RadioController();

							} catch (Exception e) {

								e.printStackTrace();
							}

							try {

								// Snapshot taken before startStreaming, so a failed start can
								// still be retried through startPlayingAgain.
								playingStationName = name;
								playingStationURL = url;
								playingStationCountry = country;
								playingStationCategory = category;
								playingStationBitrate = bitrate;
								playing = true;
								// Placed at the front of the queue, so "connecting..." shows ahead
								// of any status text already waiting.
								handler.postAtFrontOfQueue(new Runnable() {
									public void run() {

										status.setText("connecting...");
										populateTextFields(name, country, category);
										getResources().getDrawable(R.drawable.play);

									}
								});

								controller.setContext(context);

								controller
										.setUpdateInterface(NowPlayingTab.this);
								controller.startStreaming(url);

								playing = true;
							} catch (Exception e) {
								e.printStackTrace();
								error();
							}
						}
					}
				};
				new Thread(r).start();

				status.setText("connecting...");
				populateTextFields(name, country, category);
				getResources().getDrawable(R.drawable.play);
				
			}

		}

	}

	private void stopStreaming() {

		synchronized (this) {

			// behind the status updates already queued, so none of them overwrites it
			handler.post(new Runnable() {
				public void run() {

					status.setText("stopped");

				}
			});

			// The controller is stopped off the main thread, and the lock makes it wait for a
			// start worker that is still running.
			Runnable r = new Runnable() {
				public void run() {
					synchronized (NowPlayingTab.this) {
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
		}
	}

	/**
	 * Reached from a handler runnable through setText, so the blocking controller stop is moved
	 * onto a worker thread.
	 */
	private void stopInvalidStreaming() {
		Runnable r = new Runnable() {
			public void run() {
				synchronized (NowPlayingTab.this) {
					if (controller != null) {
						controller.stopStreaming();
					}

					controller = null;

					playing = false;
				}

				// Posted at the front so the invalid-stream text appears before any status updates
				// still waiting in the queue.
				handler.postAtFrontOfQueue(new Runnable() {
					public void run() {

						status.setText("Invalid stream to play");
						getResources().getDrawable(R.drawable.stop);
						
					}
				});

			}
		};
		new Thread(r).start();
	}

	/**
	 * With no earlier station there is nothing to retry, and error() shows the alert dialog
	 * instead.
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

	// resets values on screen
	private void populateTextFields(String name, String country,
			String category) {

		// A null name leaves all three labels untouched even when country and category are
		// present; the name is trimmed, so "  Jazz  " shows as "Jazz".
		if (name != null) {
			name = name.trim();

			stationTitle.setText(name);

			stationCategory.setText(category);

			stationCountry.setText(country);
		}

	}

	private SeekBar.OnSeekBarChangeListener VolumeChange = new SeekBar.OnSeekBarChangeListener() {

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			// Applies on every progress change, including changes made by code, and FLAG_SHOW_UI
			// also brings up the system volume panel.
			am.setStreamVolume(AudioManager.STREAM_MUSIC, seekbar.getProgress(),
					AudioManager.FLAG_SHOW_UI);
		}

		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	};

	public void onClick(View v) {
		// The stop branch stops a service addressed by explicit package and class names, then
		// records "Status" as "Stopped"; the start branch records "PlayAgain" and reloads the
		// labels.
		if (v == stop) {
			try {
				synchronized (this) {
					Intent in = new Intent();
					in.setClassName("com.lorremex.worldradio",
							"com.lorremex.worldradio.MyRadioService");
					stopService(in);
					SharedPreferences myPrefs = getSharedPreferences("myPrefs",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor prefsEditor = myPrefs.edit();
					prefsEditor.putString("Status", "Stopped");
					prefsEditor.commit();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		if (v == start) {
			try {
				synchronized (this) {
					SharedPreferences myPrefs = getSharedPreferences("myPrefs",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor prefsEditor = myPrefs.edit();
					prefsEditor.putString("Status", "PlayAgain");
					prefsEditor.commit();					
					startStreaming();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (v == addFavorites) {
			addStationToFavorites();
		}
	}

	// adds the currently selected station to favorites
	public void addStationToFavorites() {
		FavoriteDao dao = new FavoriteDao(this);
		try {
			dao.open();
			SharedPreferences myPrefs = getSharedPreferences("myPrefs",
					Context.MODE_PRIVATE);
			// Values are reread from preferences, not taken from the fields, so the station stored
			// right now is the one added.
			name = myPrefs.getString("name", null);
			url = myPrefs.getString("url", null);
			country = myPrefs.getString("country", null);
			category = myPrefs.getString("category", null);
			bitrate = myPrefs.getString("bitrate", null);

			// A null URL inserts nothing and shows no toast. insertStation returning -1 is
			// reported as a duplicate. The dao is closed either way.
			if (url != null)
				if (dao.insertStation(name, url, country, category, bitrate) > -1) {
					Toast.makeText(this, "Added to Favorites.",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, "Already in Favorites",
							Toast.LENGTH_SHORT).show();
				}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dao.close();
		}

	}

//implementation of interface
	public void currentDownloadCount(final int downloadedFileCount,
			final int totalKBRead) {

		// Only the first downloaded file shows "buffering..."; later counts change nothing on
		// screen.
		handler.post(new Runnable() {
			public void run() {

				if (downloadedFileCount == 1) {
					status.setText("buffering...");
					
				
				}
			}
		});

	}

	public void setText(final String txt) {

		handler.post(new Runnable() {
			public void run() {

				status.setText(txt);
				// indexOf is case-sensitive, so "stream invalid" stops the stream, while "Invalid
				// URL" only shows the text.
				if (txt.indexOf("invalid") > -1) {
					stopInvalidStreaming();
				}

			}
		});

	}
	

	@Override
	public void currentlyPlaying(int fileNumber) {
		handler.post(new Runnable() {
			public void run() {

				// Every file the controller reports sets the same "playing" text, whatever its
				// number.
				status.setText("playing");
				
			}
		});
	}

	public void error() {
		
		// The dialog is posted because error() is also called from the start worker thread, where
		// views cannot be built. stopStreaming then runs at once, without waiting for the dialog.
		handler.post(new Runnable() {
			public void run() {

				AlertDialog alertDialog;

				alertDialog = new AlertDialog.Builder(NowPlayingTab.this)
						.create();
				alertDialog
						.setMessage("Either station is not streaming or invalid stream,Please try another station...");
				// The OK button only dismisses the dialog; nothing is retried.
				alertDialog.setButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				alertDialog.setIcon(R.drawable.icon);
				alertDialog.show();

			}
		});
		
		stopStreaming();
	}

	public void errorForURL(String u) {
		error();
	}

	public void stopIndicator() {

	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Runs for every key, not just back, before the default key handling.
		updateScreenInterface.removeProgressDialog();
		return super.onKeyDown(keyCode, event);
	}
	
	public void onBackPressed()
	{

		// A back press also passes through onKeyDown, so removeProgressDialog has to cope with
		// being called twice for one press.
		updateScreenInterface.removeProgressDialog();	
		super.onBackPressed();
	}


}
