package com.evdevel.awebrank.searchengine;

/**
 * A place of a local sub engine: its name and four values, the position and span of the place
 * (latitude, longitude, latitude span, longitude span) or its address.
 */
public class LocalObject {

	private String mName;
	private String mLatitude;
	private String mLongitude;
	private String mLatitudeSpan;
	private String mLongitudeSpan;

	public LocalObject(String aName, String aLatitude, String aLongitude, String aLatitudeSpan,
			String aLongitudeSpan) {
		mName = aName;
		mLatitude = aLatitude;
		mLongitude = aLongitude;
		mLatitudeSpan = aLatitudeSpan;
		mLongitudeSpan = aLongitudeSpan;
	}

	public String GetName() {
		return mName;
	}

	public String GetLatitude() {
		return mLatitude;
	}

	public String GetLongitude() {
		return mLongitude;
	}

	public String GetLatitudeSpan() {
		return mLatitudeSpan;
	}

	public String GetLongitudeSpan() {
		return mLongitudeSpan;
	}
}
