/*
 * Stand-in for Google Analytics v3, which can't be reached here: hits are logged with
 * android.util.Log under the tag "Analytics" and go nowhere else.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	private boolean dryRun;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker getTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}
}
