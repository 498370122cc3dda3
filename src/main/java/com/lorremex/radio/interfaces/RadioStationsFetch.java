package com.lorremex.radio.interfaces;

import com.lorremex.radio.model.RadioStation;

/**
 * Answer of a station list download.
 */
public interface RadioStationsFetch {

	public void onSuccessFetch(RadioStation[] rs);

	public void onFailureFetch();
}
