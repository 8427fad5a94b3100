package com.dalmelia;

import com.facebook.Session;

import java.lang.reflect.Field;

/** Clears the app's process-wide singletons, which outlive Robolectric's per-test application. */
public class TestSupport {

	public static void reset() throws Exception {
		Field field = FriendsApplication.class.getDeclaredField("application");
		field.setAccessible(true);
		field.set(null, null);
		Session.setActiveSession(null);
	}
}
