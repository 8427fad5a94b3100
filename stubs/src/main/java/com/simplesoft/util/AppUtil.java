/*
 * Stand-in for the com.simplesoft.util helper library, which no registry serves: a small
 * working replacement with only the members this app calls.
 */
package com.simplesoft.util;

import android.app.Activity;
import android.view.View;
import android.view.animation.AlphaAnimation;

import java.io.File;

public class AppUtil {

	/** Deletes the folder with everything it holds; true when it is gone. */
	public static boolean deleteDirectory(File path) {
		File[] files = path.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteDirectory(f);
				} else {
					f.delete();
				}
			}
		}
		return path.delete() || !path.exists();
	}

	/** Fades the view in over the given milliseconds. */
	public static void animationImage(Activity activity, View view, int ms) {
		AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
		animation.setDuration(ms);
		view.startAnimation(animation);
	}
}
