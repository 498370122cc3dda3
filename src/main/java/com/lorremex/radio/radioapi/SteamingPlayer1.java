/*
 * Downloads an HTTP audio stream on a background thread and cuts it into numbered cache files,
 * handing each one to RadioDumpStore.insertMedia once the bytes written to it reach a kilobyte
 * threshold. initSteamingPlayer1 must run first; it sets the context and names the first file with
 * counter 1. startStreaming spawns the thread, which computes the threshold and runs
 * downloadAudioIncrement. On a socket error or timeout, the partial file is handed over and a new
 * thread reconnects. stop() closes the stream and clears the store; the loop leaves once it sees
 * stream as null. setupplayer plays files through a queue of MediaPlayers, starting the next one
 * when the current one completes.
 */
package com.lorremex.radio.radioapi;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.Toast;

import com.lorremex.radio.interfaces.UpdateInterface;
import com.lorremex.radio.util.RadioConstants;
import com.lorremex.radio.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Vector;

public class SteamingPlayer1 {
	/**
	 * Measured in KB against totalKbRead. It starts at bitrate*(SECONDS/2)/BIT and is raised to
	 * bitrate*SECONDS/BIT after the fourth file.
	 */
	private int INITIAL_KB_BUFFER ;
	private int totalKbRead = 0;
	private String DOWNFILE = "downloadingMediaFile";
	/**
	 * Number of the file being written; file names are DOWNFILE followed by this number.
	 */
	private int counter=0;
	/**
	 * Number of the next file that removefile deletes; it starts at 0.
	 */
	private int playedcounter=0;
	private Vector<MediaPlayer> mediaplayers = new Vector<MediaPlayer>(3);
	private boolean started=false;
	private InputStream stream=null;
	HttpURLConnection connection=null;
	private UpdateInterface updateInterface=null;
	private boolean stop=false;
	Thread downloadThread;
	private Context context;
	private RadioDumpStore radioDumpStorer;
	public SteamingPlayer1(RadioDumpStore r)
	{
		radioDumpStorer=r;	
	}

	public void initSteamingPlayer1(Context c)
	{
		context=c;
		stop =true;
		try{
			if(stream!=null)
			{
				stream=null;
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		// Resets numbering so the first chunk goes to downloadingMediaFile1.
		counter=1;
		 downloadingMediaFile = new File(Util.getCacheDir(context), DOWNFILE+counter);
	}
	private String mediaURL;
	
	public void setUpdateInterface(UpdateInterface ui)
	{
		updateInterface=ui;
	}
	
	private File downloadingMediaFile;
	

	public void startStreaming(final String url) throws IOException {
		Runnable r = new Runnable() {
			public void run() {
				try {

					// Inside the Runnable, this is the Runnable itself, so this block does not
					// share a monitor with SteamingPlayer1.stop().
					synchronized( this ){
					mediaURL = url;
					INITIAL_KB_BUFFER=RadioConstants.bitrate*(RadioConstants.SECONDS/2)/RadioConstants.BIT;
					stop =false;
					downloadAudioIncrement(url);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		// The download thread is kept, so stop() can interrupt it.
		downloadThread = new Thread(r);
		try
		{
			downloadThread.start();
		}catch(Exception e)
		{
			e.printStackTrace();
		}

	}
	public String getStreamingURL()
	{
		return mediaURL;
	}

	/**
	 * Download the url stream in chunks to temporary files and hand each
	 * finished file to the dump store
	 */
	public void downloadAudioIncrement(String u) throws IOException 
	{
		if(u!=null)
		{
			BufferedOutputStream bout=null;
			try{

			try
			{
				// A failed lookup is only printed; the connection attempt still goes ahead.
				InetAddress.getByName(u);
			} catch (UnknownHostException e1) 
			{
				e1.printStackTrace();
			}
			URL url = new URL(u);
			System.setProperty("http.keepAlive", "false");
			
			if (connection!=null)
				connection.disconnect();
			
			connection=null;
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(10000);
			connection.setDoInput(true); 
			connection.setUseCaches(false);
			connection.setRequestProperty("Connection", "Keep-Alive");
			// no request body: output would turn the GET into a POST
			connection.setDoOutput(false);
			connection.setDoInput(true);
			connection.setAllowUserInteraction(true);

			try{
				System.out.println("CONNECTING TO STREAM**************"+u);
				connection.connect();
				// If the connection fails, the URL is reported and stop() then clears
				// updateInterface and the dump store.
				stream = connection.getInputStream();
			}catch(Exception e)
			{
				System.out.println("ERROR CONNECTING TO STREAM**************"+u);
				e.printStackTrace();
				updateInterface.errorForURL(u);
				this.handleError();
				return;

			}
			// The first file gets a 32 KB output buffer, while files opened inside the loop use
			// the default size.
			bout = new BufferedOutputStream( new FileOutputStream(downloadingMediaFile),32768);
			byte[] buf = new byte[16384];
			int totalBytesRead=0; 
			int incrementalBytesRead=0;
			int numread=0;
			// This local shadows the field and stays false, so the loop ends only through the
			// breaks taken when stream is null.
			boolean stop=false;

			while(stop==false)
			{
				// bout is null right after a chunk is handed over, so the next numbered file is
				// opened before reading.
				if(bout==null)
				{
					counter++;
					 downloadingMediaFile = new File(Util.getCacheDir(context), DOWNFILE+counter);
					 bout = new BufferedOutputStream(new FileOutputStream(downloadingMediaFile));
				}
				try{
					
					numread=stream.read(buf);
					
				}
				catch (SocketException e)
				{
					// On a socket error, the partial file is flushed and handed over and the
					// counter advances. startStreaming then reconnects on a new thread, and this
					// thread returns. For example, 3,145,728 bytes read gives mbread = 3.
					e.printStackTrace();
					if (stream!=null){
						connection.disconnect();
						connection=null;
						stream.close();
						bout.flush(); 
						bout.close();
						radioDumpStorer.insertMedia(downloadingMediaFile);
						 counter++;
						 downloadingMediaFile = new File(Util.getCacheDir(context), DOWNFILE+counter);
						 int mbread=incrementalBytesRead/(1024*1024);
						 updateInterface.currentDownloadCount(counter,mbread);
						 startStreaming(mediaURL);
						 return;
					}
					else
					{
					 if(stream==null){
							this.stop();
							break;}
					}
				}
				catch ( SocketTimeoutException e )
				{
					e.printStackTrace();
					if (stream!=null){
						connection.disconnect();
						connection=null;
						stream.close();
						bout.flush(); 
						bout.close();
						radioDumpStorer.insertMedia(downloadingMediaFile);
						 counter++;
						 downloadingMediaFile = new File(Util.getCacheDir(context), DOWNFILE+counter);
						 int mbread=incrementalBytesRead/(1024*1024);
						 updateInterface.currentDownloadCount(counter,mbread);
						 startStreaming(mediaURL);
						 return;
					}
				else
				{
					 if(stream==null){
							this.stop();
							break;
						 }
					}
				}



				// A zero or -1 read with the stream still set writes nothing, and the loop reads
				// again.
				if(numread <= 0)
				{
					if(stream==null){
						this.stop();
						break;
					}
				}
				else
				{
					bout.write(buf, 0, numread);
					totalBytesRead += numread;
					incrementalBytesRead += numread;
					totalKbRead = totalBytesRead/1024;

					// "buffering..." is shown after every write while the first file is still
					// being filled.
					if(counter==1)
					{
						if(totalBytesRead>0)
						{
							if(stream!=null)
							{
								updateInterface.setText("buffering...");
							}
						}
					}
				}

				// Example: with a threshold of 64 and 16384-byte reads, four reads give 65536
				// bytes, totalKbRead reaches 64, and the file is handed over.
				if(totalKbRead >= INITIAL_KB_BUFFER && stop==false)
				{
					bout.flush();
					bout.close();
					bout=null;
					radioDumpStorer.insertMedia(downloadingMediaFile);
					int mbread=incrementalBytesRead/(1024*1024);
					updateInterface.currentDownloadCount(counter,mbread);

					totalBytesRead=0;
					
					// After the fourth file, later chunks use the full SECONDS length instead of
					// half.
					if(counter==4)
					{

						INITIAL_KB_BUFFER=RadioConstants.bitrate*RadioConstants.SECONDS/RadioConstants.BIT;
					}
				}

				// stop(), running on another thread, sets stream to null, and that ends the loop.
				if(stream==null)
				{
					this.stop();
					break;
				}
			}

			if(stream!=null)
			{
				stream.close();
			}

			}catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// the chunk being written when the download stopped
				if(bout!=null)
					bout.close();
			}
		}
	}


	public void handleError() 
	{
		this.stop();
	}

	/**
	 * Each file gets its own MediaPlayer on a new thread. The first is prepared synchronously and
	 * started; later ones are prepared asynchronously and queued in mediaplayers.
	 */
	private void setupplayer(File partofaudio) 
	{
		final File f = partofaudio;
		Runnable r = new Runnable() {
			public void run() {

				MediaPlayer mp = new MediaPlayer();
				
				try {

					MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener() {
						public void
						onCompletion(MediaPlayer mp) 
						{
							// On completion it waits one 15-second sleep for a second queued
							// player; if there is still none, it shows a toast and stops.
							// Otherwise it starts index 1, releases this player and removes it so
							// the next one becomes index 0.
							boolean waitingForPlayer = false;
							boolean leave = false;

							// Pause for 15s. To get back to this line and play. Means the
							// buffer is starting to get organised. Maybe. If still stuck,
							// quit.
							while ((mediaplayers.size() <= 1) && (leave == false)) 
							{
								if (waitingForPlayer == false) 
								{
									try 
									{
										Thread.sleep(15 * 1000);
										waitingForPlayer = true;
									} 
									catch (InterruptedException e) 
									{
									}
								}
								else
								{
									Toast.makeText(context, "Trouble downloading audio. :-(", Toast.LENGTH_LONG).show();
									stop();
									leave = true;
								}
							}

							if (leave == false) 
							{
								MediaPlayer mp2 = mediaplayers.get(1);
								mp2.start();
								mp.release();
								mediaplayers.remove(mp);
								removefile();
							}
						}
					};
					FileInputStream ins = new FileInputStream(f);
					mp.setDataSource(ins.getFD());
					mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mp.setOnCompletionListener(listener);
					if (started == false) {
						mp.prepare();
					} else {
						mp.prepareAsync();
					}

					mediaplayers.add(mp);
					if (started == false) {
						startMediaPlayer();
					}
				} catch (IllegalStateException e) {
					stop();
				} catch (IOException e) {
					stop();
				}

			}
		};
		new Thread(r).start();
	}

	/**
	 * Deletes the cache file numbered playedcounter and then advances the counter by one.
	 */
	private void removefile() {
		File temp= new File(Util.getCacheDir(context), DOWNFILE+playedcounter);
		temp.delete();
		playedcounter++;
	}

	private void startMediaPlayer() {
		started = true;
		MediaPlayer mp = mediaplayers.get(0);
		mp.start();
	}

	public void stop() 
	{
		try
		{
			stop = true;
			synchronized( this ){
				stop =true;
				
				try{
					// The main teardown runs only while a stream is open; closing it and setting
					// it to null lets the download loop leave.
					if(stream!=null)
					{
						stream.close();
						stream=null;

						connection.disconnect();
						connection=null;
						
						updateInterface=null;
						
						counter=0;
						
						radioDumpStorer.clear();
						radioDumpStorer=null;

					}
				}catch(Exception e)
				{
					e.printStackTrace();
				}

				try
				{
					// The download thread is interrupted, not the caller's own thread.
					downloadThread.interrupt( );
				}catch(Exception e)
				{
					e.printStackTrace();
				}
				try
				{
					downloadThread.interrupt( );
					downloadThread =null;
				}catch(Exception e)
				{
					e.printStackTrace();
				}
				
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs even when no stream was open, so after stop() this instance has no dump store
			// or update interface.
			if (connection!=null)
				connection.disconnect();
			connection=null;
			updateInterface=null;
			counter=0;
			radioDumpStorer=null;
			if(stream!=null)
			{
				stream=null;
			}
			stop =true;
		}

	}
}
