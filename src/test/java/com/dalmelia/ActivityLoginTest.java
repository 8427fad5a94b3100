/*
 * Robolectric tests of the login screen, with the access token supplied through the
 * facebook.access_token system property. The first test taps the access button and follows the
 * whole success path: an opened session with two permissions, the token saved in default
 * preferences, the friends service started with a Login carrying the token, the online list
 * opened, and the login screen finishing. The second test checks that a cancelled result swaps in
 * a fresh session that is neither opened nor closed. It also checks that a tap with no token shows
 * the failure toast and keeps the screen open.
 */
package com.dalmelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dalmelia.entity.Login;
import com.dalmelia.service.ServiceFriends;
import com.facebook.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// Set again before each test because the second test clears it to force a failed login.
		System.setProperty("facebook.access_token", TestSupport.TOKEN);
	}

	@After
	public void tearDown() {
		// System properties are shared by the whole JVM, so the token is removed to keep it from
		// reaching later test classes.
		System.clearProperty("facebook.access_token");
	}

	@Test
	public void accessOpensSessionSavesTokenStartsServiceAndFriendsList() {
		ActivityLogin activity = Robolectric.setupActivity(ActivityLogin.class);
		activity.findViewById(R.id.buttonAccess).performClick();
		// Runs the queued main-looper work left by the click before the session, preferences and
		// started components are inspected.
		shadowOf(Looper.getMainLooper()).idle();

		Session session = Session.getActiveSession();
		assertTrue(session.isOpened());
		assertEquals(Arrays.asList("friends_online_presence", "friends_photos"), session.getPermissions());
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(TestSupport.TOKEN, PreferenceManager.getDefaultSharedPreferences(app).getString("access_token", null));
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(ServiceFriends.class.getName(), service.getComponent().getClassName());
		assertEquals(TestSupport.TOKEN, ((Login) service.getExtras().getParcelable("login")).getPassword());
		assertEquals(ActivityUserOnline.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelledLoginResetsSessionAndFailedLoginShowsToast() {
		ActivityLogin activity = Robolectric.setupActivity(ActivityLogin.class);
		Session before = Session.getActiveSession();
		activity.onActivityResult(0, Activity.RESULT_CANCELED, null);
		assertNotSame(before, Session.getActiveSession());
		assertFalse(Session.getActiveSession().isOpened());
		assertFalse(Session.getActiveSession().isClosed());

		// Without the property the same tap must fail, so the test checks the toast and an
		// unfinished activity instead of navigation.
		System.clearProperty("facebook.access_token");
		activity.findViewById(R.id.buttonAccess).performClick();
		assertEquals(activity.getString(R.string.failed_connection_login), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}
}
