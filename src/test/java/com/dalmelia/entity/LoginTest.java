/*
 * Checks that the signed-in account and its icon are saved, read back and cleared through the
 * preferences, and that a publish permission is recorded once set.
 */
package com.dalmelia.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.dalmelia.TestSupport;
import com.facebook.FacebookServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void accountAndIconAreSavedReadBackAndCleared() throws Exception {
		FacebookServer server = TestSupport.startServer();
		Application context = RuntimeEnvironment.getApplication();
		SharedPreferences preferences = TestSupport.preferences();
		User account = new User("100");
		account.setFullName("Marco Rossi");
		byte[] icon = Login.getIconMe(context, "100", server.getUrl() + "/picture/100.png");
		server.stop();
		Login.saveUserAccount(context, preferences, account, icon);

		User saved = Login.loadUserAccount(preferences);
		assertEquals("100", saved.getUid());
		assertEquals("Marco Rossi", saved.getFullName());
		assertTrue(saved.isMe());
		assertTrue(saved.isOnline());
		Bitmap bitmap = Login.getIconUser(context, "100");
		assertEquals(50, bitmap.getWidth());
		// Uid 101 has no saved icon, so the lookup returns null.
		assertNull(Login.getIconUser(context, "101"));

		Login.clearUserAccount(preferences);
		assertNull(Login.loadUserAccount(preferences));

		// The flag for a permission reads false until it is set.
		assertFalse(Login.isPermissionForPublish(preferences, "publish_stream"));
		Login.setPermissionForPublish(preferences, "publish_stream");
		assertTrue(Login.isPermissionForPublish(preferences, "publish_stream"));
	}
}
