/*
 * Stand-in for Google Analytics v3, which can't be reached here: hits are logged with
 * android.util.Log under the tag "Analytics" and go nowhere else.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void send(Map<String, String> hit) {
		Log.i("Analytics", trackingId + " " + hit);
	}
}
