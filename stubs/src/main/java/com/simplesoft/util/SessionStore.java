/*
 * Stand-in for the com.simplesoft.util helper library, which no registry serves: a small
 * working replacement with only the members this app calls.
 */
package com.simplesoft.util;

import android.content.SharedPreferences;

public class SessionStore {

	/** Saves the token under "access_token", where the screens read it. */
	public static boolean save(String accessToken, SharedPreferences preferences) {
		return preferences.edit().putString("access_token", accessToken).commit();
	}
}
