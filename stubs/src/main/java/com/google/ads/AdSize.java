/*
 * Stand-in for the legacy AdMob SDK, which can't be reached here: the banner is an empty view and
 * its requests are logged with android.util.Log under the tag "Ads".
 */
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
