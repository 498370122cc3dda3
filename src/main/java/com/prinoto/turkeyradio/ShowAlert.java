package com.prinoto.turkeyradio;

import android.app.Activity;

/**
 * Screen for an alert raised by MyRadioService, which builds its Intent.
 */
public class ShowAlert extends Activity {
}
