/*
 * Plays an internet radio URL along one of two paths, chosen by sdkVersion, which starts at 0.
 * When sdkVersion is positive, one Android MediaPlayer streams the URL directly, and this class's
 * own callbacks drive it: onPrepared starts playback, and the buffering, completion and error
 * callbacks report to the UpdateInterface. Otherwise a partial wake lock is taken and
 * SteamingPlayer1 downloads the stream into files for RadioDumpStore, which RadioReader plays.
 * setContext must run before startStreaming, and setUpdateInterface before playback, because
 * several callbacks call the listener without a null check.
 */
package com.lorremex.radio.radioapi;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lorremex.radio.interfaces.UpdateInterface;
import com.lorremex.radio.util.MyWakeLock;

public class RadioController implements OnPreparedListener,OnBufferingUpdateListener,OnCompletionListener,OnErrorListener, OnInfoListener{

	private static MediaPlayer mp=null;
	private RadioDumpStore radioDumpStorer;
	private RadioReader radioReader;
	private SteamingPlayer1 player;
	private static final int	RESUME_REWIND_TIME 			= 3000;
	/**
	 * Static, so a setContext call on any instance replaces the context seen by every instance.
	 */
	private static Context context;
	
	private MediaPlayer mediaPlayer;
	
	public RadioController()
	{
		// RadioReader and RadioDumpStore refer to each other, so the store receives the reader
		// through a setter after both exist.
		RadioPlayer p = new RadioPlayer();
		radioDumpStorer= new RadioDumpStore();
		radioReader = new RadioReader(radioDumpStorer,p);
		radioDumpStorer.setRadioReader(radioReader);
		player = new SteamingPlayer1(radioDumpStorer);
		// This object is registered for all five MediaPlayer callbacks; release() later sets the
		// field to null.
		mediaPlayer=new MediaPlayer();
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnPreparedListener(this);
	}
	
	public void setContext(Context c)
	{
		// stopStreaming calls this again so the reader and store it rebuilds also receive the
		// stored context.
		context=c;
		radioReader.setContext(context);
		radioDumpStorer.setContext(context);
		
	}
	
	public void startStreaming(String url)
	{
		synchronized(this) {
		System.out.println("RADIO CONTROLLER URL IS***************************"+url);
		System.out.println("RADIO CONTROLLER URL IS***************************"+url);
		System.out.println("RADIO CONTROLLER URL IS***************************"+url);
		// A null URL tears down whatever is playing and then reports errorForURL(null), if a
		// listener is set.
		if(url==null)
		{
			stopStreaming();
			if(listener!=null)
			{
				listener.errorForURL(url);	
			}
		}
		else if (sdkVersion > 0) 
		{
			try
			{	
				// stop() clears isPrepared, so the check below is always true here and stop() runs
				// again.
				stop();
				try
				{
					if( mediaPlayer.isPlaying( ) || !isPrepared)
							stop();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				try
				{
					// isPrepared is already false, so this loop waits only while the player still
					// reports playing, sleeping one second per pass with the monitor held.
					while( mediaPlayer.isPlaying( ) || isPrepared)
					{
						stop();	
						Thread.sleep( 1000 );
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
					//Setup the network parameters for media play-back
				mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
				// reset() returns the player to its idle state so setDataSource is accepted;
				// prepareAsync returns at once, and onPrepared later calls play().
				mediaPlayer.reset();
				mediaPlayer.setDataSource(url);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);	
				mediaPlayer.prepareAsync();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			try {
				// The wake lock is kept in the MyWakeLock singleton so that stopStreaming can find
				// and release it.
				PowerManager pm =  (PowerManager)context.getSystemService(Context.POWER_SERVICE);
				 PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WorldRadioLock");
				if (!wl.isHeld()) {
					wl.acquire();
				}
				MyWakeLock.getInstance().setMyWakeLock(wl);
			}catch(Exception e)
			{
				e.printStackTrace();
			}

			//Start the files reader and keep it paused
			radioReader.start();
			radioReader.pause();
			//Start the download thread
			try {
				player.initSteamingPlayer1(context);
				player.startStreaming(url);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		
		}
	}
	}
	
	public void stopStreaming()
	{
		System.out.println("STOP STREAMING********************");
		System.out.println("STOP STREAMING********************");
		System.out.println("STOP STREAMING********************");
		synchronized(this) {
		
		if (sdkVersion > 0) 
		{
			try
			{
				if( isPrepared)
				{	
					isPrepared = false;
				}
				mediaPlayer.stop();
				stop();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			
		try{	
			PowerManager.WakeLock wakelock = MyWakeLock.getInstance().getMyWakelock();
			if(wakelock!=null)
			{
				if(wakelock.isHeld())
					wakelock.release();
				}
		 }catch(Exception e)
		 {
			 e.printStackTrace();
		 }

         //Stop the files reader
         try{
        	radioReader.stop();
        	// Blocks the caller, polling every 200 ms and asking the reader to stop again until it
        	// reports that it has stopped.
        	while( true )
        	{
        		radioReader.stop();
        		if( radioReader.isStopped() )
        			break;
				try {
					Thread.sleep( 200 );
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
         }catch(Exception e)
		 {
        	 e.printStackTrace();
		 }
		
         try {
        	 player.stop();
        	}catch(Exception e)
			 {
        	 e.printStackTrace();
			 }
         finally{
        	 // The stopped reader, store and player give way to new ones, so this instance can
        	 // stream again once setUpdateInterface has been called.
        	 RadioPlayer p = new RadioPlayer();
        	 radioDumpStorer=new RadioDumpStore();
        	 radioReader =new RadioReader(radioDumpStorer,p);
        	 radioDumpStorer.setRadioReader(radioReader);
        	 setContext(context);
        	 player=new SteamingPlayer1(radioDumpStorer);
        	 listener=null;
         	}
         }
		}
	}
	
	public void release()
	{
		synchronized(this) {
			try
			{	
				// Releases the native player once; later calls see null and do nothing.
				if(mediaPlayer!=null)
				{
					mediaPlayer.release();
					mediaPlayer=null;
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public void doTimeShift(int fileNumber)
	{
		radioReader.doFileShift(fileNumber);
	}
	
	private UpdateInterface listener;

	public void pauseMusic()
	{
		radioReader.pauseMusic();
	}
	
	public void resumeMusic()
	{
		radioReader.resumeMusic();
	}

	public void setUpdateInterface(UpdateInterface ui) 
	{
		listener = ui;
		radioReader.setUpdateInterface(listener);
		player.setUpdateInterface(listener);
	}


	/**
	 * The URL comes only from SteamingPlayer1, so this is null on the direct MediaPlayer path and
	 * after stopStreaming has built a new SteamingPlayer1.
	 */
	public String getPlayingURL()
	{
		String url=null;
		if(player!=null)
		{
			url=player.getStreamingURL();
		}
		return url;
	}
	/**
	 * True only between onPrepared and the next stop or error; it keeps the helper methods below
	 * from touching an unprepared player.
	 */
	private boolean isPrepared = false;
	/**
	 * Set by play() and never cleared; onError resets the player only after playback has begun at
	 * least once.
	 */
	private boolean mediaPlayerHasStarted = false;
	private boolean isPausedInCall = false;
	int sdkVersion = 0;
	private static final int ERROR_RETRY_COUNT = 3;
	
	
	private TelephonyManager telephonyManager;
	
	/**
	 * An unprepared player reports position 0 and not playing.
	 */
	synchronized private int getPosition( ) {
		return isPrepared ? mediaPlayer.getCurrentPosition( ) : 0;
	}

	synchronized private boolean isPlaying( ) {
		return isPrepared ? mediaPlayer.isPlaying( ) : false;
	}

	synchronized private void seekRelative( int length ) {
		if( isPrepared )
			mediaPlayer.seekTo( mediaPlayer.getCurrentPosition( ) + length );
	}

	synchronized private void seekTo( int msec ) {
		if( isPrepared )
			mediaPlayer.seekTo( msec );
	}

	/**
	 * Not synchronized itself, but the other callers here call it while already holding this
	 * object's monitor.
	 */
	private void stop( ) {
		try{ 
		System.out.println("STOP MEDIA PLAYER********************");
		System.out.println("STOP MEDIA PLAYER********************");
		System.out.println("STOP MEDIA PLAYER********************");
		if(isPrepared)
		{
			isPrepared = false;
		}
		mediaPlayer.stop();
		System.out.println("AFTER STOP MEDIA PLAYER********************");
		System.out.println("AFTER STOP MEDIA PLAYER********************");
		System.out.println("AFTER STOP MEDIA PLAYER********************");
	
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		}

	synchronized private void pause( ) {
		if( isPrepared )
			mediaPlayer.pause( );
	}
	synchronized private void play( ) {
		if( isPrepared )
		{	mediaPlayer.start( );
			mediaPlayerHasStarted = true;
			
			
			// The listener is called without a null check, so setUpdateInterface must have run
			// before preparation finishes.
			listener.currentlyPlaying(1);
			System.out.println("LORREMEX*********************IN Play()");
		}	
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) 
	{
		// Returning false marks every info event as unhandled.
		return false;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) 
	{
		synchronized( this ) 
		{
			if( ! isPrepared ) 
			{
				
				Log.e("PERMEATIVE*************", "MediaPlayer refused to play current item. Bailing on prepare." );
				Log.e("PERMEATIVE*************", "MediaPlayer refused to play current item. Bailing on prepare." );
			}
		}

			// Cleared outside the synchronized block above, so prepared state is dropped on every
			// error.
			isPrepared = false;
			
			if( mediaPlayerHasStarted )
				mediaPlayer.reset( );

			if(listener!=null)
			{
				listener.errorForURL("");	
			}

		// Returning false makes MediaPlayer go on to call onCompletion, which then calls
		// stopIndicator.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) 
	{
		listener.stopIndicator();
		System.out.println("ONCOMPLETION MEDIA PLAYER********************");
		System.out.println("ONCOMPLETION MEDIA PLAYER********************");
		System.out.println("ONCOMPLETION MEDIA PLAYER********************");
	
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		System.out.println("Bufering**************"+percent);
		// Any percentage below 100 sends the fixed values (1, 2) as download progress; 100 is
		// reported as playing.
		if(percent!=100)
		{
			listener.currentDownloadCount(1,2);
		}
		else
		{
			
			listener.currentlyPlaying(1);
		}
		
	}

	@Override
	public void onPrepared(MediaPlayer mp) 
	{
		synchronized( this ) {
			// The flag is set only while the player has not been released, and play() does nothing
			// without it.
			if( mediaPlayer != null )
				isPrepared = true;
		}
		System.out.println("LORREMEX*********************IN PREPARE()");
		play();
	}

}
