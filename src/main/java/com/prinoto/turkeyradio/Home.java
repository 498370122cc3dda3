/*
 * Hosts three tabs for stations, favorites and now playing, registers itself as each tab's
 * UpdateScreen callback, and plays the station whose name and url are stored in "myPrefs".
 * updateStation stops the running service and starts a worker thread. That thread turns the url
 * into a playlist with Util.parseURL and starts MyRadioService through an immediate AlarmManager
 * alarm. Work from that thread reaches the UI through the main-thread handler, which is also
 * handed to the service together with the status and title views. removePlaylist drops a failed
 * entry and tries the next one.
 */
package com.prinoto.turkeyradio;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.lorremex.radio.interfaces.UpdateScreen;
import com.lorremex.radio.util.Util;

import java.util.Calendar;
import java.util.Vector;

public class Home extends TabActivity implements UpdateScreen,View.OnClickListener {

	
	/**
	 * Set in onCreate and returned by getInstance; it is null until the first onCreate.
	 */
	private static Home mInstance = null;
	TextView stationName;
	TextView status;
	Button stop;
	Handler handler=new Handler();
	/**
	 * Stream URLs for the current station. Entry 0 is the one being played, and removePlaylist
	 * moves on by removing it.
	 */
	Vector<String> playList=new Vector<String>();
	ProgressDialog myProgress;
	boolean showingAlert=false;
	MyDialog myDialog=null;
	Context context;
	String url;
	String name;
	
	public static Home getInstance(){
        return mInstance;     
    }

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
	    
		context=this;
		stationName=(TextView)findViewById(R.id.stationNow);
		status=(TextView)findViewById(R.id.statusNow);
		stop=(Button)findViewById(R.id.stopme);
		stop.setOnClickListener(this);

		mInstance = this;
		TabHost tabHost = getTabHost(); 
		Intent intent = new Intent().setClass(this, StationsTab.class);
		// Each tab's static callback is set before its tab is added, so it is in place when that
		// tab's activity starts.
		StationsTab.setUpdateScreenInterface(this);
		TabHost.TabSpec spec = tabHost.newTabSpec("Stations  ").setIndicator(new MyView(this,R.drawable.stationtab,"Stations  ")).
		setContent(intent);
		tabHost.addTab(spec); 

		spec = tabHost.newTabSpec("Favorites").
		setIndicator(new MyView(this,R.drawable.fav,"Favorites"));
		Intent favoritesIntent=new Intent(this,FavoritesTab.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		spec.setContent(favoritesIntent);
		FavoritesTab.setUpdateScreenInterface(this);
		tabHost.addTab(spec); 

		spec = tabHost.newTabSpec("NowPlaying").
		setIndicator(new MyView(this,R.drawable.nowplaytab,"NowPlaying"));
		Intent nowPlayingIntent=new Intent(this,NowPlayingTab.class);
		spec.setContent(nowPlayingIntent); 
		NowPlayingTab.setUpdateScreenInterface(this);
		tabHost.addTab(spec);
	    tabHost.setCurrentTab(0);
	    // Setting the sleep policy to never keeps Wi-Fi from sleeping when the screen turns off.
	    Settings.System.putInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY,Settings.System.WIFI_SLEEP_POLICY_NEVER);
		SharedPreferences myPrefs = getSharedPreferences("myPrefs",Context.MODE_PRIVATE); 
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		// Clears the "PlayAgain" marker left by FavoritesTab; the last station name is kept and
		// shown below.
		prefsEditor.putString("Status",null);
		prefsEditor.commit();
		String sname=myPrefs.getString("name",null);
		if(sname!=null)
			stationName.setText(sname);
		else
			stationName.setText("Select a station to Play");
		myDialog=new MyDialog(this, 1, null);
		
		Settings.System.putInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY,
				Settings.System.WIFI_SLEEP_POLICY_NEVER);
		// If the service is still running from earlier, its static status text is shown.
		if(isMyServiceRunning())
		status.setText(MyRadioService.statusValue);
	
			

	}

	@Override
	public void updateStation(String stationNamee) {
		status.setText("please wait....");
		synchronized(this)
		{
		try {

			if(playList!=null)
				playList.clear();
			//stop current station
			stop();
			// read here too, so the update posted below shows this station's name
			name=getSharedPreferences("myPrefs",Context.MODE_PRIVATE).getString("name",null);

			Runnable r = new Runnable() {
				public void run() {
					startStationSelected();
				}
			};
			// Parsing runs off the calling thread. startStationSelected synchronizes on this same
			// Home, so the worker waits until this block ends.
			Thread worker = new Thread(r);
			worker.start(); 
			// The handler was created on the main thread together with the activity, so these view
			// updates and the dialog run there.
			handler.post(new Runnable() {

				public void run() {
					stationName.setText(name);
					status.setText("starting..");
					myProgress= ProgressDialog.show(Home.this, "", "Loading...");
				}
			});
		} catch (Exception e) { 
			e.printStackTrace();
		} 
		}
	}

	/**
	 * Moves to the next playlist entry on the main thread. Entry 0 is dropped, the service is
	 * stopped, and the next entry is started; when none are left the status reads not streaming
	 * and the shared MyDialog is shown if it is not already showing. Example: [a, b] becomes [b]
	 * and b starts; [b] becomes [] and the dialog appears.
	 */
	public void removePlaylist(){
		synchronized(this)
		{
		handler.post(new Runnable() {

			public void run() {
				try {
					if (myProgress!=null && myProgress.isShowing()) {
						myProgress.dismiss();
					}
					if(playList.size()>0)
						playList.remove(0);
					stop();
					if(playList.size()>0)
						startPlayListItem();
					else //ask user if he wants to retry?
					{
						status.setText("Station not streaming,please try another");
						if(!myDialog.isShowing())
						myDialog.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}
	}
	/**
	 * It only posts a dismiss, so it can be called from any thread, and it does nothing when no
	 * dialog is showing.
	 */
	public void removeProgressDialog(){

		handler.post(new Runnable() {
			public void run() {
				try {
					if (myProgress!=null && myProgress.isShowing()) {
						myProgress.dismiss();
					}


				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	public void onClick(View v) {
		if(v==stop)
		{ 
			try
			{
				synchronized(this)
				{
				// Clearing the playlist means no later entry is started after the user stops
				// playback.
				status.setText("stopped");
				if(playList!=null)
					playList.clear();
				if (myProgress!=null && myProgress.isShowing()) {
					myProgress.dismiss();
				}
				stop();
				
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

	}


	/**
	 * Tab indicator made of an icon and a white label. Both are added without layout rules, and
	 * the label is brought to the front so it is drawn over the icon.
	 */
	private class MyView extends RelativeLayout
	{
		public MyView (Context ctx,int icon, String text) {
			super(ctx);
			ImageView img_icon = new ImageView (ctx);
			TextView txtMsg = new TextView(ctx);
			img_icon.setImageResource(icon);
			txtMsg.setText(text);
			setGravity(Gravity.CENTER_HORIZONTAL);
			txtMsg.setTextColor(Color.WHITE);
            txtMsg.bringToFront();
			addView(img_icon);
			addView(txtMsg);

		}

	}
	/**
	 * Stops MyRadioService by a class name built from this class's package. Stopping a service
	 * that is not running has no effect.
	 */
	public void stop(){
		try{
			String name=Home.class.getPackage().getName();
			Intent in=new Intent();
			in.setClassName(name, name+".MyRadioService");
			stopService(in);
		}
		catch(Exception e){e.printStackTrace();} 
	} 
	/**
	 * Runs on the worker thread started by updateStation. It reads name and url again from the
	 * preferences, so it plays whatever was committed last. If no url is stored, it only stops the
	 * service.
	 */
	public void startStationSelected() {
		try { 
			synchronized(this)
			{
			SharedPreferences myPrefs = getSharedPreferences("myPrefs",Context.MODE_PRIVATE);
			name=myPrefs.getString("name",null);
			url=myPrefs.getString("url",null);

			//stop current station
			stop();
			// get the playlist for the current station
			if (url != null) {
				// These are JVM-wide networking properties, set just before the playlist URL is
				// fetched.
				System.setProperty("java.net.preferIPv4Stack" , "true");
				System.setProperty("java.net.preferIPv6Addresses" , "false");
				playList = Util.parseURL(context, url,this);
				startPlayListItem();
			}
			}
		} catch (Exception e) { 
			e.printStackTrace();
		}
	}
	/**
	 * Called from the worker thread and from removePlaylist on the main thread, and UI changes go
	 * through the handler in both cases. A null or empty playlist brings up a retry dialog whose
	 * OK calls updateStation again for the same station.
	 */
	public void startPlayListItem()
	{
		try{
			handler.post(new Runnable() {
				public void run() {
					if (myProgress!=null && myProgress.isShowing()) {
						myProgress.dismiss();
					}
				}
			});
			if(playList!=null&&playList.size()>0)
			  startStreaming();
			else //no streams
			{
				stop(); 
				handler.post(new Runnable() {
					public void run() {
							status.setText("connection timed out with channel...");
							stationName.setText(name);
							if (myProgress!=null && myProgress.isShowing()) {
								myProgress.dismiss();
							}
							
							AlertDialog alertDialog;
						    alertDialog = new AlertDialog.Builder(Home.this).create();
						    alertDialog.setTitle(name);
						    alertDialog.setMessage("Channel currently not working,Try Again?");
						    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int which) {  
						        	updateStation(name); 
						        } });
						    alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int which) {
						        } });
						    
						    alertDialog.setIcon(R.drawable.icon);
						    alertDialog.show();
						}
			});
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
   /**
    * Playback starts with an RTC_WAKEUP alarm set for the current time, so the PendingIntent
    * starts the service at once. FLAG_CANCEL_CURRENT replaces any earlier pending intent for it.
    * The static setters run before the alarm is armed, so the handler, views and callback are in
    * place when it fires.
    */
   private void startStreaming(){

		SharedPreferences myPrefs = getSharedPreferences("myPrefs",Context.MODE_PRIVATE); 
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putString("", playList.get(0));
		prefsEditor.commit();
		stop();
		Intent myIntent = new Intent(Home.this,MyRadioService.class); 
		PendingIntent pendingIntent = PendingIntent.getService(Home.this, 0,myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		MyRadioService.setHandler(handler);
		MyRadioService.setStatusTextView(status);
		MyRadioService.setStationTitleTextView(stationName);
		MyRadioService.setInterface(this);
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		 Calendar calendar=Calendar.getInstance();
		 calendar.setTimeInMillis(System.currentTimeMillis());
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
		

	}
	/**
	 * Cancels any progress dialog left showing from before the activity was paused.
	 */
	protected void onResume() {

		super.onResume();try{
			if (myProgress!=null && myProgress.isShowing()) {
				myProgress.cancel();

			}} catch (Exception e) {
			e.printStackTrace();
		}}
	private boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    // Checks the running services and matches the full class name, so only this package's
	    // MyRadioService counts.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	    	String pkname=Home.class.getPackage().getName();
	        if ((pkname+".MyRadioService").equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	@Override

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key press cancels the loading dialog before the default key handling.
		if (myProgress!=null && myProgress.isShowing()) {
			myProgress.cancel();

		}
		return super.onKeyDown(keyCode, event);
		}
	@Override

	public void onBackPressed() {
		if (myProgress!=null && myProgress.isShowing()) {
			myProgress.cancel();

		}
		super.onBackPressed();
		}
}
