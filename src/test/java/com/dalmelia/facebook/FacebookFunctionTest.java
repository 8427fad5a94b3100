package com.dalmelia.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalmelia.TestSupport;
import com.dalmelia.entity.User;
import com.facebook.FacebookServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FacebookFunctionTest {
	private FacebookServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Keys users by uid so the assertions don't depend on row order; a repeated uid keeps only its
	 * last user.
	 */
	private static Map<String, User> byUid(List<User> users) {
		Map<String, User> map = new HashMap<String, User>();
		for (User user : users) {
			map.put(user.getUid(), user);
		}
		return map;
	}

	@Test
	public void onlineFriendsAreMappedFromTheirRows() throws Exception {
		Map<String, User> online = byUid(FacebookFunction.getFriendsOnline(TestSupport.TOKEN));
		// Only friends whose presence is not offline come back, which is three of the five.
		assertEquals(3, online.size());
		User anna = online.get("101");
		assertEquals("Anna Maria Bianchi", anna.getFullName());
		assertTrue(anna.isOnline());
		assertFalse(anna.isAway());
		assertEquals("Android", anna.getDevice());
		User luca = online.get("102");
		assertEquals("Luca Verdi", luca.getFullName());
		assertTrue(luca.isAway());
		assertNull(luca.getDevice());
		assertEquals("iOS", online.get("103").getDevice());
	}

	@Test
	public void allFriendsAccountAndIcon() throws Exception {
		Map<String, User> all = byUid(FacebookFunction.getAllFriends(TestSupport.TOKEN));
		assertEquals(5, all.size());
		assertEquals("Sara Elena Blu", all.get("105").getFullName());
		User me = FacebookFunction.getMe(TestSupport.TOKEN);
		assertEquals("100", me.getUid());
		assertEquals("Marco Rossi", me.getFullName());
		byte[] icon = FacebookFunction.getIcon("101");
		Bitmap bitmap = BitmapFactory.decodeByteArray(icon, 0, icon.length);
		assertEquals(50, bitmap.getWidth());
	}

	@Test
	public void userInfoNotificationsAndStatusUpdate() {
		Map<String, UserInfo> info = new HashMap<String, UserInfo>();
		// getUserInfo fills the map it is given, one entry per uid, instead of returning one.
		FacebookFunction.getUserInfo(TestSupport.TOKEN, info);
		assertEquals(5, info.size());
		UserInfo anna = info.get("101");
		assertEquals("At the beach", anna.getStatus());
		assertEquals("Android", anna.getDevices());
		assertEquals(1990, anna.getBirthday().get(GregorianCalendar.YEAR));
		// Calendar months count from zero, so 2 is March and the birthday read is 14 March 1990.
		assertEquals(2, anna.getBirthday().get(GregorianCalendar.MONTH));
		assertEquals(14, anna.getBirthday().get(GregorianCalendar.DAY_OF_MONTH));
		assertNull(info.get("102").getStatus());
		assertNull(info.get("102").getBirthday());

		// The server counts only the token user's notifications whose is_unread is 1.
		assertEquals(2, FacebookFunction.getUnreadNotifications(TestSupport.TOKEN));
		assertTrue(FacebookFunction.updateStatus(TestSupport.TOKEN, "Hello friends"));
		// The server keeps each message posted to /me/feed, so the posted text can be checked
		// here.
		assertEquals(Arrays.asList("Hello friends"), server.getPosts());
	}

	@Test
	public void expiredTokenThrowsAndUnreachableServerGivesNull() throws Exception {
		try {
			// The server answers a token it does not know with error_code 190, and both fetches
			// must raise that as UnauthorizedFacebookException.
			FacebookFunction.getFriendsOnline("expired");
			fail();
		} catch (UnauthorizedFacebookException expected) {
		}
		try {
			FacebookFunction.getAllFriends("expired");
			fail();
		} catch (UnauthorizedFacebookException expected) {
		}
		// With the server stopped, the fetch cannot connect and returns null instead of throwing.
		server.stop();
		assertNull(FacebookFunction.getFriendsOnline(TestSupport.TOKEN));
	}
}
