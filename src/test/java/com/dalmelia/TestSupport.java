package com.dalmelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.compat.Compatibility;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmelia.entity.User;
import com.dalmelia.facebook.FacebookFunction;
import com.dalmelia.service.ServiceFriends;
import com.facebook.FacebookServer;
import com.facebook.Session;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

/** What every test of the app shares: the singletons' reset and the Facebook stand-in server. */
public class TestSupport {

	/** The token of the data file's account. */
	public static final String TOKEN = "token-me";
	/** The copy of stubs/facebook.json that the running server reads. */
	public static File data;

	/** Clears the app's process-wide singletons, which outlive Robolectric's per-test application. */
	public static void reset() throws Exception {
		Field field = FriendsApplication.class.getDeclaredField("application");
		field.setAccessible(true);
		field.set(null, null);
		Session.setActiveSession(null);
		// Robolectric enables every compat change whatever the target SDK. Under the app's target
		// (17) a device calls no preference listener with a null key on clear().
		try {
			Compatibility.clearOverrides();
		} catch (IllegalStateException noneYet) {
		}
		Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.<Long>emptySet(),
				Collections.singleton(119147584L)));
	}

	/** Starts the stand-in server on a copy of the data file and points the app at it. */
	public static FacebookServer startServer() throws Exception {
		data = File.createTempFile("facebook", ".json");
		data.deleteOnExit();
		Files.copy(new File("stubs/facebook.json").toPath(), data.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		FacebookServer server = new FacebookServer(data);
		FacebookFunction.baseUrl = server.getUrl() + "/method/";
		FacebookFunction.graphUrl = server.getUrl() + "/";
		return server;
	}

	/** Sets a user's online_presence in the data file the server reads. */
	public static void setPresence(String uid, String presence) throws Exception {
		StringBuilder text = new StringBuilder();
		for (String line : Files.readAllLines(data.toPath())) {
			if (line.contains("\"uid\": \"" + uid + "\"")) {
				line = line.replaceFirst("\"online_presence\": \"[a-z]+\"", "\"online_presence\": \"" + presence + "\"");
			}
			text.append(line).append('\n');
		}
		Files.write(data.toPath(), text.toString().getBytes("UTF-8"));
	}

	/** Runs the main looper, its clock in step, until the condition holds; fails after 20 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Taps an item of the activity's options menu. */
	public static void clickMenu(Activity activity, int id) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		((RoboMenuItem) menu.findItem(id)).click();
	}

	/** The service openOnline started; a test destroys it, since its running flag is static. */
	public static ServiceController<ServiceFriends> service;

	/** Opens the online friends screen with the saved token, runs the service it starts and waits for the first poll. */
	public static ActivityUserOnline openOnline() throws Exception {
		application();
		preferences().edit().putString("access_token", TOKEN).commit();
		ActivityUserOnline activity = Robolectric.setupActivity(ActivityUserOnline.class);
		service = startService(activity);
		ListView list = (ListView) activity.findViewById(R.id.listViewContact);
		TextView header = (TextView) activity.findViewById(R.id.textNameAccount);
		waitFor(() -> list.getAdapter().getCount() == 3 && header.length() > 0);
		return activity;
	}

	public static void stopService() {
		if (service != null) {
			service.destroy();
			service = null;
		}
	}

	/** Starts the service as Android would for the intent the app started it with. */
	public static ServiceController<ServiceFriends> startService(ContextWrapper starter) {
		Intent intent = shadowOf(starter).getNextStartedService();
		return Robolectric.buildService(ServiceFriends.class, intent).create().startCommand(0, 1);
	}

	public static User user(String uid, String name, boolean online, boolean away) {
		User user = new User(uid);
		user.setFullName(name);
		user.setOnline(online);
		user.setAway(away);
		return user;
	}

	public static SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	public static FriendsApplication application() {
		return FriendsApplication.getInstance(RuntimeEnvironment.getApplication());
	}
}
