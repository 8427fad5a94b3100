/*
 * Stand-in for the com.simplesoft.util helper library, which no registry serves: a small
 * working replacement with only the members this app calls.
 */
package com.simplesoft.util;

import android.graphics.Bitmap;

import java.util.LinkedList;
import java.util.List;

/** Keeps the registered bitmaps while enabled; disabling it lets them go. */
public class BitmapCache {
	private static boolean enabled = true;
	private static final List<Bitmap> bitmaps = new LinkedList<Bitmap>();

	public static synchronized void setEnabled(boolean value) {
		enabled = value;
		if (!enabled) {
			bitmaps.clear();
		}
	}

	public static synchronized void register(Bitmap bitmap) {
		if (enabled) {
			bitmaps.add(bitmap);
		}
	}
}
