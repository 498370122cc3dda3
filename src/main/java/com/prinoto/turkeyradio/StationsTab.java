/*
 * Lists radio stations. onCreate starts a background thread that calls Util.downloadStations for
 * "RadioList", with this activity as the fetch callback. onSuccessFetch and onFailureFetch post
 * back through the Handler to fill the list or to show an error dialog. Tapping a station saves
 * its details to the "myPrefs" preferences, notifies the static UpdateScreen hook and switches the
 * parent tab host to "NowPlaying". As a DeleteListener, it stores the stations it receives in the
 * favorites database. setUpdateScreenInterface must be called before any tap or key press, because
 * those methods call the hook.
 */
package com.prinoto.turkeyradio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lorremex.radio.adapter.StationsAdapter;
import com.lorremex.radio.interfaces.DeleteListener;
import com.lorremex.radio.interfaces.RadioStationsFetch;
import com.lorremex.radio.interfaces.UpdateScreen;
import com.lorremex.radio.model.RadioStation;
import com.lorremex.radio.model.sqlite.FavoriteDao;
import com.lorremex.radio.util.Util;

public class StationsTab extends Activity implements RadioStationsFetch,
		OnItemClickListener, DeleteListener {
	ProgressDialog pd;
	ListView stationsList;
	ProgressBar progress;
	/**
	 * Stays null until onSuccessFetch assigns it; onItemClick indexes it by list position.
	 */
	RadioStation[] stations;
	/**
	 * Created in the constructor, on the thread that builds the activity, so runnables posted from
	 * the download thread run there.
	 */
	Handler handler;

    /**
     * Static, so the value is shared across instances; onCreate sets it to the list name.
     */
    public static String presentlyPlayingStation = null; 
	 
	// Name of the station list passed to the downloader
	final String RADIO_URL = "RadioList";

	public StationsTab() {
		super();
		handler = new Handler();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stations);
		progress = (ProgressBar) findViewById(R.id.progress);
		stationsList = (ListView) findViewById(R.id.stationslist);
		stationsList.setOnItemClickListener(this);
		
		// 0x00FF00 has zero alpha, so the first end of the divider gradient is fully transparent
		// and fades into red.
		int colors[] = { 0x00FF00,Color.RED,Color.RED };
		  GradientDrawable grad = new GradientDrawable(
		  GradientDrawable.Orientation.RIGHT_LEFT, colors);
		  stationsList.setDivider(grad);
		  stationsList.setDividerHeight(2);
		
		presentlyPlayingStation = RADIO_URL; 
		
		// The download runs on its own thread, and its callbacks arrive on that thread, which is
		// why both of them post through the handler.
		Runnable u = new Runnable() {

			public void run() {
				Util.downloadStations(StationsTab.this,
						RADIO_URL, StationsTab.this);
			}
		};
		new Thread(u).start();
		progress.setVisibility(View.VISIBLE);
	}

	// hook to the update screen interface
	static UpdateScreen updateScreenInterface;

	public static void setUpdateScreenInterface(UpdateScreen us) {
		updateScreenInterface = us;
	}

	
	
	/***
	 * Called when the list of stations has been fetched
	 */
	public void onSuccessFetch(final RadioStation[] rs) {
		// Show the list of stations to the user
		handler.post(new Runnable() {
			public void run() {
				progress.setVisibility(View.GONE);
				stations = rs;
				// Each successful fetch replaces the list's adapter with a new one built over the
				// fetched array.
				stationsList.setAdapter(new StationsAdapter(
						StationsTab.this, stations));
				stationsList.invalidate();
			}
		});
	}

	/***
	 * Error handling during the fetch
	 */
	public void onFailureFetch() {
		handler.post(new Runnable() {
			public void run() {
				progress.setVisibility(View.GONE);
				// Show error window, unless the user has left this tab
				if (isFinishing())
					return;
				AlertDialog alertDialog = new AlertDialog.Builder(
						StationsTab.this).create();
				alertDialog.setMessage("Either internet connection is too slow or ServerError,Failed to fetch Stations");

				// The OK listener does nothing, so the button only closes the dialog.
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
	}

	///// RADio Station is clicked/////
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		  synchronized (this) {
		// Radio station is clicked which needs to be played.
		
                
                    final RadioStation rs = stations[position];

	// Stores the name, url, country, category, the bitrate as a string and a Status of
	// "PlayAgain"; commit writes synchronously, so the values are saved before the tab switches.
	SharedPreferences myPrefs = this.getSharedPreferences("myPrefs",
	MODE_PRIVATE); SharedPreferences.Editor prefsEditor =
	myPrefs.edit(); prefsEditor.putString("name", rs.getName());
	prefsEditor.putString("url", rs.getURL());
	prefsEditor.putString("country", rs.getCountry());
	prefsEditor.putString("category", rs.getCategory());
	prefsEditor.putString("bitrate", rs.getBitrate()+"");
	prefsEditor.putString("Status", "PlayAgain"); prefsEditor.commit();
	
	
		updateScreenInterface.updateStation(rs.getName());
		// Switch to the now playing tab
		TabActivity ta = (TabActivity) this.getParent();
		// The parent activity must be a TabActivity that has a tab tagged "NowPlaying", or the
		// cast or the tab switch fails.
		ta.getTabHost().setCurrentTabByTag("NowPlaying");
	
	} }

	// DeleteListener callback: here it adds the station to favorites
	// instead of deleting it
	public void deleteItem(int position, RadioStation radioStation) {
		addStationToFavorites(radioStation);
	}


	// Add the current station to favorites inthe list
	public void addStationToFavorites(RadioStation rs) {

		FavoriteDao dao = new FavoriteDao(this);
		try {
			dao.open();
			getSharedPreferences("myPrefs",
	MODE_PRIVATE);
			long result = dao.insertStation(rs.getName(), rs.getURL(),
					rs.getCountry(), rs.getCategory(), rs.getBitrate() + "");
			// Any result of -1 or below is reported to the user as the station already being a
			// favorite.
			if (result > -1) {
				Toast.makeText(this, "Added to Favorites.",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "Already in Favorites",
						Toast.LENGTH_SHORT).show();
			}

		} catch (Exception exc) {
			// Exceptions are only printed, and the finally block closes the DAO whether the insert
			// succeeded or failed.
			exc.printStackTrace();
		} finally {
			dao.close();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
				// Every key press, not only Back, asks the hook to remove its progress dialog
				// before the default handling runs.
				updateScreenInterface.removeProgressDialog();
	
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		
		// Back reaches this method as well, so the hook's dialog is removed before the activity
		// closes.
		updateScreenInterface.removeProgressDialog();
		super.onBackPressed();
	}

}
