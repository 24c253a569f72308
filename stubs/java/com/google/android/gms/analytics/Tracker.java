/*
 * Stand-in for the Google Analytics tracker: each hit is logged with the current screen name,
 * nothing is sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

	private final String name;
	private String screenName;

	Tracker(String name) {
		this.name = name;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.d("Analytics", name + " [" + screenName + "] " + hit);
	}
}
