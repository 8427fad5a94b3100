/*
 * Robolectric tests of the online friends screen, run against the local Facebook server. Each test
 * starts from a reset state, and the friends service and server are stopped afterwards. The
 * helpers open the screen through TestSupport and render each list row as "name / devices", with "
 * / star" added for a favourite. Another helper runs one AsyncLoaderFriends poll with a chosen
 * token and idles the main looper so its results reach the screen. The tests cover the first list
 * and account name, the redirect without a token, presence changes and their tracks, connection
 * and expired-token errors, refresh, avatars, change user, exit, and the ad and analytics calls.
 */
package com.dalmelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmelia.entity.User;
import com.dalmelia.facebook.AsyncLoaderFriends;
import com.dalmelia.service.ServiceFriends;
import com.dalmelia.sql.Track;
import com.facebook.FacebookServer;
import com.facebook.Session;
import com.google.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ActivityUserOnlineTest {
	private FacebookServer server;
	private ActivityUserOnline activity;
	private ListView list;
	private FriendsApplication application;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		server = TestSupport.startServer();
		application = TestSupport.application();
	}

	@After
	public void tearDown() {
		TestSupport.stopService();
		server.stop();
	}

	private void open() throws Exception {
		activity = TestSupport.openOnline();
		// Every helper below reads this list, so open must run first in each test that uses them.
		list = (ListView) activity.findViewById(R.id.listViewContact);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// The star part appears only when the row's star image is VISIBLE, which makes a
			// favourite show as "name / devices / star".
			rows.add(((TextView) row.findViewById(R.id.TextViewName)).getText() + " / "
					+ ((TextView) row.findViewById(R.id.textViewDevices)).getText()
					+ (row.findViewById(R.id.imageViewStar).getVisibility() == View.VISIBLE ? " / star" : ""));
		}
		return rows;
	}

	private void poll(String token) {
		// The loader gets the application's handler and entity managers, so its results reach the
		// open screen through them; idling the main looper delivers them before the asserts.
		new AsyncLoaderFriends(application.getHandlerManager(), application.getEntityManager()).execute(token);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsOnlineFriendsAccountAndCounter() throws Exception {
		// Adding 103 as a favourite before the screen opens gives Giulia the star; the rows come
		// out in name order and the counter reads 3.
		application.getUserSqlManager().addUser("103", "Giulia Neri", true);
		open();
		assertEquals("[Anna Maria Bianchi / Cellulare, Giulia Neri / Cellulare / star, Luca Verdi / Web]",
				rows().toString());
		assertEquals(activity.getString(R.string.text_friends_online_header) + " 3", text(R.id.textViewCounter));
		// The account name fetched at open is both saved in preferences and shown in the header.
		assertEquals("Marco Rossi", TestSupport.preferences().getString("name", null));
		assertEquals("Marco Rossi", text(R.id.textNameAccount));
	}

	@Test
	public void withoutTokenOpensLogin() {
		// After reset no token is stored, so setting up the screen at once starts login and
		// finishes.
		activity = Robolectric.setupActivity(ActivityUserOnline.class);
		assertEquals(ActivityLogin.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pollMovesListAndStoresTracks() throws Exception {
		open();
		// Luca goes offline and Paolo comes online, so the list keeps three rows with Luca
		// replaced by Paolo.
		TestSupport.setPresence("102", "offline");
		TestSupport.setPresence("104", "active");
		poll(TestSupport.TOKEN);
		assertEquals("[Anna Maria Bianchi / Cellulare, Giulia Neri / Cellulare, Paolo Gialli / Web]", rows().toString());
		assertEquals(activity.getString(R.string.text_friends_online_header) + " 3", text(R.id.textViewCounter));

		// The tracks are written in the background, so the test waits for two groups, the opening
		// poll's and this one's. The last group must hold two tracks: 102 leaving with state 1 and
		// 104 arriving with state 0.
		TestSupport.waitFor(() -> application.getUserSqlManager().getTrackGroupArray(null, false, false).size() == 2
				&& application.getUserSqlManager().getTrackGroupArray(null, true, false).values().iterator().next().size() == 2);
		Map<Long, ArrayList<Track>> last = application.getUserSqlManager().getTrackGroupArray(null, true, false);
		for (Track track : last.values().iterator().next()) {
			assertEquals(track.getUid().equals("102") ? 1 : 0, track.isOnline());
			assertTrue(track.getUid().equals("102") || track.getUid().equals("104"));
		}
	}

	@Test
	public void connectionErrorAndExpiredSession() throws Exception {
		open();
		// Sending start_download by hand shows the progress bar, so the test can then see the
		// failed poll hide it again.
		application.getHandlerManager().notifyHandler("start_download", "");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressFriendsList).getVisibility());
		// With the server stopped, the poll must end in the connection-error toast and a hidden
		// progress bar.
		server.stop();
		poll(TestSupport.TOKEN);
		assertEquals(activity.getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.findViewById(R.id.progressFriendsList).getVisibility());

		server = TestSupport.startServer();
		// An expired token makes the screen drop the stored token, start login and finish.
		poll("expired");
		assertEquals(ActivityLogin.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertNull(TestSupport.preferences().getString("access_token", null));
	}

	@Test
	public void refreshFetchesOnce() throws Exception {
		open();
		TestSupport.setPresence("104", "active");
		activity.findViewById(R.id.buttonRefresh).performClick();
		// The main looper is advanced 100 ms, and then the test waits for a fourth row, because
		// the fetch completes off the main thread.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 4);
		assertTrue(rows().contains("Paolo Gialli / Web"));
		assertEquals(activity.getString(R.string.text_friends_online_header) + " 4", text(R.id.textViewCounter));
	}

	@Test
	public void rowsShowFetchedAvatars() throws Exception {
		open();
		// The check passes only when exactly three rows are visible and each one shows the very
		// bitmap object the avatar manager holds for that user, compared by reference.
		TestSupport.waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				User user = (User) list.getAdapter().getItem(list.getFirstVisiblePosition() + i);
				ImageView icon = (ImageView) list.getChildAt(i).findViewById(R.id.ImageViewUser);
				if (!application.getAvatarManager().contains(user.getUid())
						|| ((BitmapDrawable) icon.getDrawable()).getBitmap() != application.getAvatarManager().getBitmap(user)) {
					return false;
				}
			}
			return list.getChildCount() == 3;
		});
	}

	@Test
	public void changeUserClearsEverythingAndOpensLogin() throws Exception {
		application.getUserSqlManager().addUser("103", "Giulia Neri", true);
		open();
		// This session is made active so the test can check that change user closes it and clears
		// the active session.
		Session session = new Session(activity);
		Session.setActiveSession(session);
		// Waits for the photo loader to store 101, so no download of it is left to land after the clear.
		TestSupport.waitFor(() -> application.getUserSqlManager().getLastTimestamp() > 0
				&& application.getAvatarManager().contains("101"));
		// Menu item 5 must undo every piece of state that login and the polls built up, then
		// return to the login screen.
		TestSupport.clickMenu(activity, 5);

		assertEquals(ServiceFriends.class.getName(),
				shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		assertFalse(TestSupport.preferences().contains("access_token"));
		assertTrue(application.getUserSqlManager().getFavorites().isEmpty());
		assertTrue(application.getUserSqlManager().getTrackGroupArray(null, false, false).isEmpty());
		assertFalse(application.getAvatarManager().contains("101"));
		assertTrue(session.isClosed());
		assertNull(Session.getActiveSession());
		assertEquals(ActivityLogin.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitStopsServiceAndFreesApplication() throws Exception {
		open();
		// Menu item 6 stops the service and empties the entity manager's friends and account
		// before the screen finishes.
		TestSupport.clickMenu(activity, 6);
		assertEquals(ServiceFriends.class.getName(),
				shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		assertTrue(application.getEntityManager().getFriends().isEmpty());
		assertNull(application.getEntityManager().getAccount());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void adBannerAndPageViewReachTheirStandIns() throws Exception {
		open();
		LinearLayout ads = (LinearLayout) activity.findViewById(R.id.adViewLayout);
		assertEquals(View.VISIBLE, ads.getVisibility());
		// The banner is the first child of the ad layout, and the first "Ads" log line is its load
		// call with the configured ad id.
		assertTrue(ads.getChildAt(0) instanceof AdView);
		assertTrue(ShadowLog.getLogsForTag("Ads").get(0).msg.startsWith("loadAd " + activity.getString(R.string.admob_id)));
		boolean pageView = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
			// A page view counts as sent when any "Analytics" log line carries "&cd=" followed by
			// the screen's TAG.
			pageView |= item.msg.contains("&cd=" + ActivityUserOnline.TAG);
		}
		assertTrue(pageView);
	}
}
