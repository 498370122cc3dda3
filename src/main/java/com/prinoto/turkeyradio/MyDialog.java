/*
 * A cancelable dialog with a fixed title and message whose OK button closes it; Home creates one
 * and shows it when a station's playlist runs out.
 */
package com.prinoto.turkeyradio;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MyDialog extends Dialog implements View.OnClickListener{
	
	final String message;
	Button ok;
	Context context;
	
	public MyDialog(Context context,int theme,final String message) {
		super(context);
		this.message=message;
		
		this.context=context;
		setContentView(R.layout.dialog);
		setTitle("Radio") ;
		setCancelable(true);
		TextView text = (TextView) findViewById(R.id.text);
		text.setText("Channel currently not streaming now.Please try later again or another.");
		ok = (Button) findViewById(R.id.ok);
		ok.setOnClickListener(this);		
		
	}
	@Override
	public void onClick(View v) {
		if(v==ok)
		{
			// cancel() also notifies any cancel listener before the dialog closes.
			cancel();
			dismiss();
		}
			
		
	}

}
