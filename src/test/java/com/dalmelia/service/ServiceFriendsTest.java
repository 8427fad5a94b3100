package com.dalmelia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.dalmelia.ActivityTracker;
import com.dalmelia.FriendsApplication;
import com.dalmelia.R;
import com.dalmelia.TestSupport;
import com.dalmelia.entity.Login;
import com.dalmelia.facebook.AsyncLoaderFriends;
import com.facebook.FacebookServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ServiceFriendsTest {
	private static final String SOUND = "content://media/internal/audio/media/7";
	/**
	 * Any of these states shows playback began, since the 100 ms player may already be past
	 * STARTED when the condition is checked.
	 */
	private static final EnumSet<ShadowMediaPlayer.State> PLAYED =
			EnumSet.of(ShadowMediaPlayer.State.STARTED, ShadowMediaPlayer.State.PLAYBACK_COMPLETED, ShadowMediaPlayer.State.END);
	private FacebookServer server;
	private ServiceController<ServiceFriends> service;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		// Destroying the service after each test keeps one test's service from running into the
		// next.
		service.destroy();
		server.stop();
	}

	/**
	 * Sleeps and advances the looper clock in 50 ms steps. ms / 50 drops any remainder, so 500
	 * gives 10 steps and 1000 gives 20.
	 */
	private static void runFor(int ms) throws InterruptedException {
		for (int i = 0; i < ms / 50; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	@Test
	public void favouriteArrivalNotifiesAndRingsUnlessSilent() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		FriendsApplication application = TestSupport.application();
		TestSupport.preferences().edit().putBoolean("setting_led", true).putBoolean("vibrate", true)
				.putString("sound_preference", SOUND).commit();
		// Friend 101 is online in the data file, so adding her here with true gives the first poll
		// a favourite arrival.
		application.getUserSqlManager().addUser("101", "Anna Maria Bianchi", true);
		// Registers the sound as a 100 ms clip with no preparation delay, so the player can start
		// and finish within a few looper steps.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(SOUND)),
				new ShadowMediaPlayer.MediaInfo(100, 0));
		// A copy-on-write list, because players are added while the wait condition reads the list.
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

		Bundle login = new Bundle();
		login.putParcelable("login", new Login(null, TestSupport.TOKEN, ""));
		application.startServiceFriends(context, login);
		// Picks up the intent the application just started and runs the service with it.
		service = TestSupport.startService(context);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		TestSupport.waitFor(() -> shadowOf(manager).getNotification(ServiceFriends.NOTIFICATION_FAVORITE) != null
				&& players.size() == 1 && PLAYED.contains(players.get(0).getState()));

		Notification notification = shadowOf(manager).getNotification(ServiceFriends.NOTIFICATION_FAVORITE);
		assertEquals(context.getString(R.string.favorites), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(context.getString(R.string.tick_plus_friend), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Color.GREEN, notification.ledARGB);
		assertTrue((notification.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
		assertTrue((notification.defaults & Notification.DEFAULT_VIBRATE) != 0);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ActivityTracker.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("preferred", false));
		assertEquals(DataSource.toDataSource(context, Uri.parse(SOUND)), players.get(0).getDataSource());

		runFor(500); // the ringtone ends and its player is released; what is queued while it plays is dropped
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// The broadcast tells the service the ringer is now silent. Cancelling all notifications
		// next means the later check sees only a new one.
		context.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
		manager.cancelAll();
		application.getUserSqlManager().addUser("104", "Paolo Gialli", true);
		// Friend 104 becomes active in the data file, so the next load finds a newly online
		// favourite.
		TestSupport.setPresence("104", "active");
		new AsyncLoaderFriends(application.getHandlerManager(), application.getEntityManager()).execute(TestSupport.TOKEN);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(manager).getNotification(ServiceFriends.NOTIFICATION_FAVORITE) != null);
		// After a further second there is still only the first player, so the silent arrival
		// played no sound.
		runFor(1000);
		assertEquals(1, players.size());
	}
}
