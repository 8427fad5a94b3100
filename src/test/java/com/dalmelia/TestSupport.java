package com.dalmelia;

import com.dalmelia.facebook.FacebookFunction;
import com.facebook.FacebookServer;
import com.facebook.Session;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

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

	/** Changes the data file the server reads, as a text replacement. */
	public static void edit(String from, String to) throws Exception {
		String text = new String(Files.readAllBytes(data.toPath()), "UTF-8");
		if (!text.contains(from)) {
			throw new IllegalArgumentException(from);
		}
		Files.write(data.toPath(), text.replace(from, to).getBytes("UTF-8"));
	}
}
