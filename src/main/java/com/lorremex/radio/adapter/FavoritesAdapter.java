/*
 * Binds a shared Vector of RadioStation to rows built from the favoritesitem layout, reusing
 * recycled row views through a ViewHolder stored in each view's tag. getView fills in the name,
 * country and category of each row and wires up its delete button. A click on that button removes
 * the station from the Vector at the row's position and then passes that position and the station
 * to the DeleteListener. The same Vector is handed to the ArrayAdapter superclass, and getCount
 * reads its size directly.
 */
package com.lorremex.radio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.prinoto.turkeyradio.R;
import com.lorremex.radio.interfaces.DeleteListener;
import com.lorremex.radio.model.RadioStation;

import java.util.Vector;

public class FavoritesAdapter extends ArrayAdapter<RadioStation> {
	private LayoutInflater mInflater;

	/**
	 * Caches a row's child views so that a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder {
		TextView text;
		TextView country;
		TextView category;
		Button delete;
	}

	private Context context;
	private Vector<RadioStation> radioStations;
	DeleteListener listener;

	public FavoritesAdapter(Context context, Vector<RadioStation> rs,
			DeleteListener dl) {
		super(context, R.layout.favoritesitem, rs);
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.radioStations = rs;
		this.listener = dl;
	}

	@Override
	public int getCount() {
		return radioStations.size();
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift once an earlier item is removed.
		return position;
	}

	public View getView(final int pos, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when no recycled view is offered, and its holder is saved as the
		// tag so that reuse reads it back in the else branch.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.favoritesitem, null);

			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.name);
			holder.country = (TextView) convertView.findViewById(R.id.country);
			holder.category = (TextView) convertView.findViewById(R.id.category);
			holder.delete = (Button) convertView.findViewById(R.id.delete);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String sname = radioStations.get(pos).getName();
		// Names longer than 25 characters keep their first 25 and gain "...", so a 30-character
		// name shows as 28 characters.
		if (sname.length() > 25) {
			sname = sname.substring(0, 25);
			sname = sname + "...";
		}
		holder.text.setText(sname);
		holder.country.setText(radioStations.get(pos).getCountry() + ",");
		holder.category.setText(radioStations.get(pos).getCategory());

		// The button is kept non-focusable so that the list row itself can still take item clicks.
		holder.delete.setFocusable(false);
		holder.delete.setClickable(true);
		holder.delete.setTag(radioStations.get(pos));
		holder.delete.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// The station comes from the button's tag at click time, and it is removed from
				// the Vector before the listener is told, so the listener sees the shortened list.
				RadioStation rs = (RadioStation) view.getTag();
				radioStations.remove(pos);
				listener.deleteItem(pos, rs);
			}
		});

		return convertView;
	}
}
