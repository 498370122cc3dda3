/*
 * Shows a splash screen whose three titles use a font loaded from the app's assets, then posts a
 * delayed Runnable on a Handler that finishes this activity and starts Home. onDestroy clears
 * every callback still pending on that Handler.
 */
package com.prinoto.turkeyradio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

public class Splash extends Activity {
	protected boolean _active = true;
    protected int _splashTime = 3000; 
    TextView tit;
	private Handler handler = new Handler();	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);    
        setContentView(R.layout.splash);
        
        tit=(TextView) findViewById(R.id.tit1);
  		// One Typeface built from the asset file is shared by all three title views.
  		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/CHOCD TRIAL___.otf");
  		tit.setTypeface(font);
  		TextView tit2 = (TextView) findViewById(R.id.tit2);
		tit2.setTypeface(font);
		TextView tit3 = (TextView) findViewById(R.id.tit3);
		tit3.setTypeface(font);
        
        // open the home screen once the splash delay has passed
        handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Finishing the splash before Home starts keeps it off the back stack, so pressing
				// Back from Home does not return to it.
				Splash.this.finish();        			 
				Intent myIntent = new Intent( Splash.this, Home.class);
				Splash.this.startActivity(myIntent);
			}
		}, 5000);
    }

    @Override
    protected void onDestroy() {
        // leaving the splash before its delay has passed leaves Home unopened
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
