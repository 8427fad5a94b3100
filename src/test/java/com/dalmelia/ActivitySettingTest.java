/*
 * Robolectric tests of the settings screen, reached through menu item 4 of the online screen while
 * the local Facebook server and the friends service run. The helpers tap a preference by key and
 * return the latest AlertDialog, pick an interval item, press a dialog's positive button, and type
 * into the custom-minutes field. One helper reads the running poll's timeout from the service's
 * private listThread list through reflection. The tests cover the poll interval and custom-minutes
 * validation, choosing a favourite from the fetched friends, the expired-token path, the two clear
 * actions that take effect only after OK, and the about text.
 */
package com.dalmelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmelia.facebook.AsyncLoaderFriends;
import com.dalmelia.service.ServiceFriends;
import com.facebook.FacebookServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingTest {
	private FacebookServer server;
	private ActivitySetting setting;
	private FriendsApplication application;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		server = TestSupport.startServer();
		ActivityUserOnline online = TestSupport.openOnline();
		application = TestSupport.application();
		// Menu item 4 only records a start request, so the recorded intent is built into a real
		// settings activity.
		TestSupport.clickMenu(online, 4);
		setting = Robolectric.buildActivity(ActivitySetting.class, shadowOf(online).getNextStartedActivity()).setup().get();
	}

	@After
	public void tearDown() {
		TestSupport.stopService();
		server.stop();
	}

	/** Taps the preference and returns the dialog it opens. */
	private AlertDialog click(String key) {
		Preference preference = setting.findPreference(key);
		preference.performClick(setting.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void chooseInterval(int index) {
		shadowOf(click("setting_time")).clickOnItem(index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void customMinutes(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		ok(dialog);
	}

	private long pollTimeout() throws Exception {
		// The field is looked up by name, so renaming listThread in ServiceFriends breaks this
		// helper; the first AsyncLoaderFriends in the list is taken as the poll.
		Field threads = ServiceFriends.class.getDeclaredField("listThread");
		threads.setAccessible(true);
		for (Object thread : (List<?>) threads.get(TestSupport.service.get())) {
			if (thread instanceof AsyncLoaderFriends) {
				return ((AsyncLoaderFriends) thread).getTimeout();
			}
		}
		throw new AssertionError("no poll");
	}

	@Test
	public void intervalAndCustomMinutes() throws Exception {
		// Item 2 stores "5", and the poll timeout becomes 5 × 60 × 1000 = 300000 ms, which shows
		// that the running poll picks up the new interval.
		chooseInterval(2);
		assertEquals("5", TestSupport.preferences().getString("setting_time", null));
		assertEquals(300000, pollTimeout());

		// Item 5 opens the custom-minutes dialog: "10" is stored as text, "1.5" is refused with
		// the number toast, and "0" leaves the stored value at "10".
		chooseInterval(5);
		customMinutes("10");
		assertEquals("10", TestSupport.preferences().getString("setting_custom_time", null));
		chooseInterval(5);
		customMinutes("1.5");
		assertEquals(setting.getString(R.string.number_exception), ShadowToast.getTextOfLatestToast());
		chooseInterval(5);
		customMinutes("0");
		assertEquals("10", TestSupport.preferences().getString("setting_custom_time", null));
	}

	@Test
	public void selectFavouriteFriends() throws Exception {
		click("select_preferred_friends");
		// The friend list is fetched from the server in the background, so the test waits until
		// the dialog exists and has its items.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The items come out in name order, so item 3 is Paolo Gialli, uid 104, and one tap on it
		// makes him a favourite.
		assertEquals("[Anna Maria Bianchi, Giulia Neri, Luca Verdi, Paolo Gialli, Sara Elena Blu]",
				Arrays.toString(shadowOf(dialog).getItems()));
		// Opening the list has already stored the fetched friends, 105 included, in the user
		// table.
		assertTrue(application.getUserSqlManager().indexOfFriend("105") != -1);
		assertFalse(application.getUserSqlManager().isFavoriteFriend("104"));
		shadowOf(dialog).clickOnItem(3);
		assertTrue(application.getUserSqlManager().isFavoriteFriend("104"));

		// With a token the server refuses, the same tap finishes the settings screen and starts
		// login.
		TestSupport.preferences().edit().putString("access_token", "expired").commit();
		click("select_preferred_friends");
		TestSupport.waitFor(() -> setting.isFinishing());
		assertEquals(ActivityLogin.class.getName(),
				shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void clearOnlyAfterOkAndAbout() throws Exception {
		// The favourite count stays at 1 while the confirm dialog is only showing and drops to
		// zero after OK.
		application.getUserSqlManager().setFavoriteFriend("101", true);
		AlertDialog dialog = click("clear_all_preferred");
		assertEquals(1, application.getUserSqlManager().getFavorites().size());
		ok(dialog);
		assertTrue(application.getUserSqlManager().getFavorites().isEmpty());

		// Waits for the first poll to write its tracks, which leaves exactly one group for the
		// clear to remove.
		TestSupport.waitFor(() -> application.getUserSqlManager().getLastTimestamp() > 0);
		dialog = click("clear_all_track");
		assertEquals(1, application.getUserSqlManager().getTrackGroupArray(null, false, false).size());
		ok(dialog);
		assertTrue(application.getUserSqlManager().getTrackGroupArray(null, false, false).isEmpty());

		dialog = click("about");
		String about = ((TextView) shadowOf(dialog).getView()).getText().toString();
		assertTrue(about.startsWith("Friends Online 1.0"));
	}
}
