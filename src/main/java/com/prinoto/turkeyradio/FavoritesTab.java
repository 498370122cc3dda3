/*
 * Shows the saved favorite stations in a list. Tapping one writes its details into the "myPrefs"
 * preferences, asks the registered UpdateScreen to change station, and switches the parent
 * TabActivity to the "NowPlaying" tab. Deleting an entry removes it from the adapter first and
 * then from the FavoriteDao store by URL. The static updateScreenInterface must be set before any
 * click, key or back event, because those paths call it without a null check.
 */
package com.prinoto.turkeyradio;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorremex.radio.adapter.FavoritesAdapter;
import com.lorremex.radio.interfaces.DeleteListener;
import com.lorremex.radio.interfaces.UpdateScreen;
import com.lorremex.radio.model.RadioStation;
import com.lorremex.radio.model.sqlite.FavoriteDao;

import java.util.Vector;

public class FavoritesTab extends Activity implements AdapterView.OnItemClickListener,DeleteListener{


	Vector<RadioStation> radioStations;
	ListView favoritesList;
	FavoritesAdapter adapter;
	/**
	 * Static so the host can register it before this activity is created; it is shared by every
	 * instance.
	 */
	static UpdateScreen updateScreenInterface;
	Context context;
	protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
setContentView(R.layout.favorites);

	context=this;
	favoritesList=(ListView)findViewById(R.id.favoriteslist);
	favoritesList.setFocusable(true);
	favoritesList.setFocusableInTouchMode(true);
	favoritesList.setOnItemClickListener(this);
	favoritesList.setItemsCanFocus(true);
	favoritesList.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] {0x00FF00,Color.RED, Color.RED}));
	favoritesList.setDividerHeight(2);

	populateFavorites();

	}
	/**
	 * Each load opens its own DAO and closes it in finally, so a failed query still releases it.
	 * With no stored favorites the adapter is never created and the list stays empty.
	 */
	private void populateFavorites()
	{
		FavoriteDao dao=new FavoriteDao(this);
		try {	
			dao.open();
			radioStations=dao.getAllStationsVector();
			if(radioStations!=null&&radioStations.size()>0){
				adapter=new FavoritesAdapter(this, radioStations,this);
				favoritesList.setAdapter(adapter);
				favoritesList.invalidate();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			dao.close();
		}
	 }
	public static void setUpdateScreenInterface(UpdateScreen updatescreen){
		updateScreenInterface=updatescreen;
	}
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		synchronized(this)
		{

		// position is used as an index into radioStations, so it relies on the adapter showing
		// that vector in the same order.
		RadioStation rs=radioStations.get(position);
		//put in shared preferences
		SharedPreferences myPrefs = getSharedPreferences("myPrefs",Context.MODE_PRIVATE); 
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putString("name", rs.getName());
		prefsEditor.putString("url", rs.getURL());
		prefsEditor.putString("country", rs.getCountry());
		prefsEditor.putString("category", rs.getCategory());
		prefsEditor.putString("bitrate", rs.getBitrate()+"");
		// Marks a fresh selection; Home.onCreate resets this key to null.
		prefsEditor.putString("Status","PlayAgain");
		prefsEditor.commit();
		// The preferences are committed before this call, so the host can read the new name and
		// url back from them.
		updateScreenInterface.updateStation(rs.getName());
		//switch to another tab
		TabActivity ta=(TabActivity)getParent();
		ta.getTabHost().setCurrentTabByTag("NowPlaying");
		}
	}
	/**
	 * The screen is updated before the store is touched, so if the DAO fails the error is only
	 * printed and the row stays hidden until the favorites are loaded again.
	 */
	public void deleteItem(int position,RadioStation radioStation){

		adapter.remove(radioStation);
		favoritesList.invalidateViews();
		adapter.notifyDataSetChanged();
		FavoriteDao dao=new FavoriteDao(context);
		try {	
			dao.open();
			dao.deleteStation(radioStation.getURL());

		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			dao.close();
		}

	}

	@Override

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key press dismisses the host's progress dialog before the normal key handling runs.
		updateScreenInterface.removeProgressDialog();
		return super.onKeyDown(keyCode, event);
		}
	@Override

	public void onBackPressed() {
		updateScreenInterface.removeProgressDialog();
		super.onBackPressed();
		}

}
