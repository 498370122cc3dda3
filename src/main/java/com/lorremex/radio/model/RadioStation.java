/*
 * A plain holder for one station's name, stream or playlist URL, country, category and bitrate. It
 * is filled field by field by FavoriteDao and the station list readers, and has no checks.
 */
package com.lorremex.radio.model;

public class RadioStation {
	private String name;
	private String URL;
	private String country;
	private String category;
	private int bitrate;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getURL() {
		return URL;
	}

	public void setURL(String url) {
		URL = url;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getBitrate() {
		return bitrate;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}
}
