/*
 * Runs the whole start-up once and prints what the screens show instead of asserting. The token is
 * the first key under "tokens" in stubs/facebook.json, set as the facebook.access_token property
 * the login flow reads. The service and the online activity are built from the intents that the
 * login click recorded, because Robolectric only records start requests. The wait ends when the
 * list and account name are filled or when a toast appears, so a failed poll still gets printed.
 */
package com.dalmelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmelia.service.ServiceFriends;
import com.facebook.FacebookServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * The app's start: `mvn -q test -Dtest=AppStart`. It plays the host's part against the Facebook
 * stand-in server: launches the login screen, taps its button, hands the started service and
 * activity on as Android would, and prints what each screen shows once the first poll is in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		FacebookServer server = TestSupport.startServer();
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/facebook.json").toPath()), "UTF-8"));
		System.setProperty("facebook.access_token", data.getJSONObject("tokens").keys().next());
		Application app = RuntimeEnvironment.getApplication();

		ActivityLogin login = Robolectric.setupActivity(ActivityLogin.class);
		Button access = (Button) login.findViewById(R.id.buttonAccess);
		System.out.println("== Login screen: [" + access.getText() + "]");
		access.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent serviceIntent = shadowOf(app).getNextStartedService();
		ServiceController<ServiceFriends> service = Robolectric.buildService(ServiceFriends.class, serviceIntent)
				.create().startCommand(0, 1);
		ActivityController<ActivityUserOnline> online = Robolectric.buildActivity(ActivityUserOnline.class,
				shadowOf(login).getNextStartedActivity()).setup();
		TextView header = (TextView) online.get().findViewById(R.id.textNameAccount);
		ListView list = (ListView) online.get().findViewById(R.id.listViewContact);
		// Both conditions are needed: the header and the list fill at different moments, and a
		// toast means the poll failed and nothing more will arrive.
		TestSupport.waitFor(() -> (list.getAdapter().getCount() > 0 && header.getText().length() > 0)
				|| ShadowToast.getLatestToast() != null);

		System.out.println("== Online friends: " + header.getText());
		System.out.println(((TextView) online.get().findViewById(R.id.textViewCounter)).getText());
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			System.out.println("  " + ((TextView) row.findViewById(R.id.TextViewName)).getText() + " - "
					+ ((TextView) row.findViewById(R.id.textViewDevices)).getText());
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
		// The activity goes through pause, stop and destroy before the service is destroyed and
		// the server stopped, so no poll outlives the server.
		online.pause().stop().destroy();
		service.destroy();
		server.stop();
	}
}
