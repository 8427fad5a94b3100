/*
 * Robolectric tests of the track history screen. Two entity-manager updates write their tracks in
 * the background before the online screen opens. The helpers open the tracker from a button of the
 * online screen and flatten its expandable list into sorted "+name"/"-name" rows per group. A
 * third helper reads which drawable the header image was created from. The tests check the
 * all-friends view, the switch to last updates and its remembered preference, the favourites view,
 * one friend chosen by the uid extra, and the fallback when the intent has no extras.
 */
package com.dalmelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmelia.entity.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerTest {
	private FriendsApplication application;
	private ActivityUserOnline online;

	private static User friend(String uid, String name) {
		return TestSupport.user(uid, name, true, false);
	}

	/** Two polls: Anna, Luca and Giulia arrive; then Luca and Giulia leave and Paolo, a favourite, arrives. */
	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		application = TestSupport.application();
		// A stored token keeps the online screen from redirecting to login when it is set up
		// below.
		TestSupport.preferences().edit().putString("access_token", TestSupport.TOKEN).commit();
		// The third argument marks Paolo as a favourite before either update, so the favourites
		// view has his arrival to show.
		application.getUserSqlManager().addUser("104", "Paolo Gialli", true);
		application.getEntityManager().update(Arrays.asList(friend("101", "Anna Maria Bianchi"),
				friend("102", "Luca Verdi"), friend("103", "Giulia Neri")));
		// Waits until the first update's tracks are written before the second update starts.
		TestSupport.waitFor(() -> application.getUserSqlManager().getLastTimestamp() > 0);
		// The 5 ms gap gives the second update a later timestamp, so the two updates land in
		// separate track groups.
		Thread.sleep(5);
		application.getEntityManager().update(Arrays.asList(friend("101", "Anna Maria Bianchi"),
				friend("104", "Paolo Gialli")));
		// The last group must hold three tracks, Luca and Giulia leaving and Paolo arriving; Anna
		// is present both times and adds none.
		TestSupport.waitFor(() -> application.getUserSqlManager().getTrackGroupArray(null, true, false).size() == 1
				&& application.getUserSqlManager().getTrackGroupArray(null, true, false).values().iterator().next().size() == 3);
		online = Robolectric.setupActivity(ActivityUserOnline.class);
	}

	private ActivityTracker open(int button) {
		online.findViewById(button).performClick();
		// The click only records a start request, so the recorded intent is built into a real
		// tracker activity.
		return Robolectric.buildActivity(ActivityTracker.class, shadowOf(online).getNextStartedActivity()).setup().get();
	}

	/** Each group as its rows, "+name" for an arrival and "-name" for a departure; groups newest first. */
	private static List<List<String>> groups(ActivityTracker tracker) {
		ExpandableListView view = (ExpandableListView) tracker.findViewById(R.id.ExpandableListView);
		ExpandableListAdapter adapter = view.getExpandableListAdapter();
		assertTrue(view.isGroupExpanded(0));
		List<List<String>> groups = new ArrayList<List<String>>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			List<String> rows = new ArrayList<String>();
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				android.view.View row = adapter.getChildView(g, c, false, null, view);
				int icon = shadowOf(((ImageView) row.findViewById(R.id.ImageViewAction)).getDrawable()).getCreatedFromResId();
				// A row is labelled by the drawable its action icon came from: entered gives "+",
				// exited gives "-", and anything else gives "?".
				rows.add((icon == R.drawable.entered ? "+" : icon == R.drawable.exited ? "-" : "?")
						+ ((TextView) row.findViewById(R.id.TextViewFullNameTrack)).getText());
			}
			// Rows are sorted so that only group membership is compared, while the groups keep the
			// adapter's order.
			rows.sort(null);
			groups.add(rows);
		}
		return groups;
	}

	private static int header(ActivityTracker tracker) {
		return shadowOf(((ImageView) tracker.findViewById(R.id.imageViewHeaderTrack)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void friendsButtonListsAllTracksNewestFirstAndLastUpdatesIsKept() {
		ActivityTracker tracker = open(R.id.buttonFriends);
		// Both groups are shown, the second update's first, under the group header icon.
		assertEquals("[[+Paolo Gialli, -Giulia Neri, -Luca Verdi], [+Anna Maria Bianchi, +Giulia Neri, +Luca Verdi]]",
				groups(tracker).toString());
		assertEquals(R.drawable.person_group, header(tracker));

		// Menu.FIRST switches to last updates only and stores "lastupdate" as true, so a newly
		// opened friends view also starts with just the newest group.
		TestSupport.clickMenu(tracker, Menu.FIRST);
		assertEquals("[[+Paolo Gialli, -Giulia Neri, -Luca Verdi]]", groups(tracker).toString());
		assertTrue(TestSupport.preferences().getBoolean("lastupdate", false));
		assertEquals("[[+Paolo Gialli, -Giulia Neri, -Luca Verdi]]", groups(open(R.id.buttonFriends)).toString());
	}

	@Test
	public void favouritesAndOneFriendAndNoExtras() {
		ActivityTracker tracker = open(R.id.buttonFavorite);
		// The favourites view shows only Paolo, the one favourite, and only his single arrival.
		assertEquals("[[+Paolo Gialli]]", groups(tracker).toString());
		assertEquals(R.drawable.star_home, header(tracker));

		// The uid extra 102 narrows the view to Luca: his departure group first, then his arrival,
		// under the single-person header.
		Intent intent = new Intent(online, ActivityTracker.class).putExtra("uid", "102");
		tracker = Robolectric.buildActivity(ActivityTracker.class, intent).setup().get();
		assertEquals("[[-Luca Verdi], [+Luca Verdi]]", groups(tracker).toString());
		assertEquals(R.drawable.stock_person, header(tracker));
		// Summing the group sizes of the four-argument query for 102 gives 1 arrival + 1 departure
		// = 2.
		assertEquals(2, application.getUserSqlManager().getTrackGroupArray("102", false, 0, Long.MAX_VALUE)
				.values().stream().mapToInt(List::size).sum());

		// With no extras at all, the tracker sends the user back to the online screen and
		// finishes.
		tracker = Robolectric.buildActivity(ActivityTracker.class).setup().get();
		assertEquals(ActivityUserOnline.class.getName(),
				shadowOf(tracker).getNextStartedActivity().getComponent().getClassName());
		assertTrue(tracker.isFinishing());
	}
}
