/*
 * Stand-in for the Facebook SDK's sign-in, which can't be reached here: only the member the app
 * sets.
 */
package com.facebook;

public class Settings {
	/** Whether the login goes through the Facebook app; the stand-in never does. */
	public static boolean KATANA_PROTOCOL = false;
}
