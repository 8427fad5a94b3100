/*
 * Stand-in for Google Analytics v3, which can't be reached here: hits are logged with
 * android.util.Log under the tag "Analytics" and go nowhere else.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> hit = new HashMap<String, String>();

	public static MapBuilder createAppView() {
		return new MapBuilder().set("&t", "appview");
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action)
				.set("&el", label).set("&ev", String.valueOf(value));
	}

	public MapBuilder set(String key, String value) {
		hit.put(key, value);
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(hit);
	}
}
