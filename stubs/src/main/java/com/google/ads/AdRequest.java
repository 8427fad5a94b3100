/*
 * Stand-in for the legacy AdMob SDK, which can't be reached here: the banner is an empty view and
 * its requests are logged with android.util.Log under the tag "Ads".
 */
package com.google.ads;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	private final Set<String> testDevices = new LinkedHashSet<String>();

	public AdRequest addTestDevice(String device) {
		testDevices.add(device);
		return this;
	}

	@Override
	public String toString() {
		return "AdRequest testDevices=" + testDevices;
	}
}
