/*
 * Stand-in for Google Analytics v3, which can't be reached here: hits are logged with
 * android.util.Log under the tag "Analytics" and go nowhere else.
 */
package com.google.analytics.tracking.android;

public class GAServiceManager {
	private static final GAServiceManager instance = new GAServiceManager();
	private int dispatchPeriod;

	public static GAServiceManager getInstance() {
		return instance;
	}

	public void setLocalDispatchPeriod(int seconds) {
		dispatchPeriod = seconds;
	}
}
