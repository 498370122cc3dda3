/*
 * Stores favorite stations in a SQLite table through an SQLiteOpenHelper. open() must run before
 * any insert, query or delete, because db stays null until then. close() closes the helper's
 * database but leaves db pointing at it, so a closed dao needs open() again.
 */
package com.lorremex.radio.model.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorremex.radio.model.RadioStation;

import java.util.Vector;

/**
 * The favorite stations, one row per station URL.
 */
public class FavoriteDao {
	private static final String TABLE = "favorites";

	private final SQLiteOpenHelper helper;
	private SQLiteDatabase db;

	public FavoriteDao(Context context) {
		helper = new SQLiteOpenHelper(context, "favorites.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// The UNIQUE constraint on url is what lets insertStation ignore a second copy of
				// the same URL.
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " name TEXT, url TEXT NOT NULL UNIQUE, country TEXT, category TEXT,"
						+ " bitrate INTEGER)");
			}

			// There is only schema version 1, so no upgrade step exists.
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	/**
	 * Returns the new row id, or -1 when a favorite with this URL is already stored.
	 */
	public long insertStation(String name, String url, String country, String category,
			String bitrate) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("url", url);
		values.put("country", country);
		values.put("category", category);
		// The bitrate arrives as a String; the column's INTEGER affinity makes SQLite store "128"
		// as the number 128.
		values.put("bitrate", bitrate);
		return db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public Vector<RadioStation> getAllStationsVector() {
		Vector<RadioStation> stations = new Vector<RadioStation>();
		// Rows are ordered by _id, so stations come back in the order they were inserted.
		Cursor c = db.query(TABLE, new String[] { "name", "url", "country", "category", "bitrate" },
				null, null, null, null, "_id");
		while (c.moveToNext()) {
			RadioStation rs = new RadioStation();
			rs.setName(c.getString(0));
			rs.setURL(c.getString(1));
			rs.setCountry(c.getString(2));
			rs.setCategory(c.getString(3));
			rs.setBitrate(c.getInt(4));
			stations.add(rs);
		}
		c.close();
		return stations;
	}

	public void deleteStation(String url) {
		// A URL that isn't stored deletes nothing and raises no error.
		db.delete(TABLE, "url = ?", new String[] { url });
	}
}
