/*
 * Stand-in for Google Analytics v3, which can't be reached here: hits are logged with
 * android.util.Log under the tag "Analytics" and go nowhere else.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class EasyTracker extends Tracker {
	private static EasyTracker instance;

	private EasyTracker() {
		super("easy_tracker");
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void activityStart(Activity activity) {
		send(screen(activity, "start"));
	}

	public void activityStop(Activity activity) {
		send(screen(activity, "stop"));
	}

	private static Map<String, String> screen(Activity activity, String what) {
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("&t", "activity_" + what);
		hit.put("&cd", activity.getClass().getName());
		return hit;
	}
}
