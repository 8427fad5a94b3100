package com.dalmelia.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dalmelia.FriendsApplication;
import com.dalmelia.R;
import com.dalmelia.TestSupport;
import com.dalmelia.asyncimg.Displayer;
import com.dalmelia.asyncimg.ImageReleaser;
import com.dalmelia.asyncimg.ViewReceivedCallback;
import com.dalmelia.entity.User;
import com.dalmelia.facebook.AsyncLoaderFriends;
import com.facebook.FacebookServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ListAdapterGroupContactTest {

	/** Each group's title row and the names of its friend rows, groups by name. */
	private static Map<String, List<String>> shown(ListAdapterGroupContact adapter, ExpandableListView view) {
		// Builds each group view and child view with no view to reuse, so every row is freshly
		// bound. The TreeMap keys groups by title text, so the printed map is in title order
		// whatever order the adapter gives its groups.
		Map<String, List<String>> groups = new TreeMap<String, List<String>>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			View title = adapter.getGroupView(g, true, null, view);
			List<String> names = new ArrayList<String>();
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				View row = adapter.getChildView(g, c, false, null, view);
				names.add(((TextView) row.findViewById(R.id.TextViewName)).getText().toString());
			}
			groups.put(((TextView) title.findViewById(R.id.groupContactTitle)).getText().toString(), names);
		}
		return groups;
	}

	@Test
	public void groupsByPresenceAndMovesFriendsOnUpdate() throws Exception {
		TestSupport.reset();
		FacebookServer server = TestSupport.startServer();
		Application context = RuntimeEnvironment.getApplication();
		FriendsApplication application = TestSupport.application();
		// Adding 103 with true before the load is what puts Giulia Neri in PREFERRED as well as
		// ONLINE.
		application.getUserSqlManager().addUser("103", "Giulia Neri", true);
		new AsyncLoaderFriends(application.getHandlerManager(), application.getEntityManager()).execute(TestSupport.TOKEN);
		server.stop();

		ListAdapterGroupContact adapter = new ListAdapterGroupContact(context,
				application.getEntityManager().getGroupsFriends(), new ViewReceivedCallback() {
					public void onDisplayerReceived(Displayer displayer) {
						displayer.run();
					}

					public void onReleaseDisplayer(ImageReleaser releaser) {
						releaser.run();
					}
				});
		ExpandableListView view = new ExpandableListView(context);
		view.setAdapter(adapter);
		assertEquals("{AWAY=[Luca Verdi], ONLINE=[Anna Maria Bianchi, Giulia Neri], PREFERRED=[Giulia Neri]}",
				shown(adapter, view).toString());

		// A new picture for a visible friend redraws the list.
		final AtomicInteger redraws = new AtomicInteger();
		adapter.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				redraws.incrementAndGet();
			}
		});
		// Reports rows 0 to 3 of 4 as visible, so friend 101 counts as visible for the picture
		// update that follows.
		adapter.onScroll(view, 0, 4, 4);
		adapter.update(new User("101"), true);
		assertEquals(1, redraws.get());

		adapter.update(TestSupport.user("103", "Giulia Neri", true, false), false); // no longer a favourite
		assertEquals("{AWAY=[Luca Verdi], ONLINE=[Anna Maria Bianchi, Giulia Neri]}", shown(adapter, view).toString());
		// With Luca back online and not away, AWAY is left empty and that empty group is no longer
		// shown.
		adapter.update(TestSupport.user("102", "Luca Verdi", true, false), false);
		assertEquals("{ONLINE=[Anna Maria Bianchi, Giulia Neri, Luca Verdi]}", shown(adapter, view).toString());
		adapter.update(TestSupport.user("101", "Anna Maria Bianchi", false, false), false);
		adapter.update(TestSupport.user("103", "Giulia Neri", false, false), false);
		assertEquals("{ONLINE=[Luca Verdi]}", shown(adapter, view).toString());
	}
}
