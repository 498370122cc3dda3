/*
 * Binds a RadioStation to each row of the stationsitem layout. A row's button calls deleteItem on
 * the adapter's context with that row's position and station, so the context has to implement
 * DeleteListener or the click throws a ClassCastException.
 */
package com.lorremex.radio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prinoto.turkeyradio.R;
import com.lorremex.radio.interfaces.DeleteListener;
import com.lorremex.radio.model.RadioStation;

/**
 * Rows of the station list. Each row's button hands its station to the context, which is the
 * screen's DeleteListener.
 */
public class StationsAdapter extends ArrayAdapter<RadioStation> {

	public StationsAdapter(Context context, RadioStation[] stations) {
		super(context, R.layout.stationsitem, stations);
	}

	@Override
	public View getView(final int pos, View row, ViewGroup parent) {
		// A recycled row is reused, so every field and the listener must be set again below.
		if (row == null)
			row = LayoutInflater.from(getContext()).inflate(R.layout.stationsitem, parent, false);
		// pos and rs are captured per bind, so a recycled row's button reports its current
		// station.
		final RadioStation rs = getItem(pos);
		((TextView) row.findViewById(R.id.name)).setText(rs.getName());
		((TextView) row.findViewById(R.id.country)).setText(rs.getCountry() + ",");
		((TextView) row.findViewById(R.id.category)).setText(rs.getCategory());
		// A new listener replaces the row's old one on each bind.
		row.findViewById(R.id.addFavorites).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((DeleteListener) getContext()).deleteItem(pos, rs);
			}
		});
		return row;
	}
}
