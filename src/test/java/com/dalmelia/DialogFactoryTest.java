/*
 * Robolectric tests of DialogFactory's loading dialog and of the friend menu dialog that opens
 * when a row of the online list is tapped. The helpers tap a row and dig the menu ListView out of
 * the dialog's content view, read an item's menuText label, and choose an item and return the
 * activity it started. Another helper registers a fake installed package with the shadow
 * PackageManager. The menu test walks every item: track, favourite toggle, chat with and without
 * the chat app, the profile item that appears once the Facebook app is installed, and a toggle
 * after the friend has left.
 */
package com.dalmelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmelia.entity.User;
import com.facebook.FacebookServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedList;

@RunWith(RobolectricTestRunner.class)
public class DialogFactoryTest {
	private FacebookServer server;
	private ActivityUserOnline activity;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		TestSupport.stopService();
		server.stop();
	}

	/** Taps the friend at that row and returns the menu's list. */
	private ListView openMenu(int row) {
		ListView list = (ListView) activity.findViewById(R.id.listViewContact);
		list.performItemClick(list.getChildAt(row), row, row);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content);
		// The menu list is taken as the first child of the first child of android.R.id.content, so
		// a change to that layout breaks this helper.
		return (ListView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	private static String item(ListView menu, int position) {
		return ((TextView) menu.getAdapter().getView(position, null, menu).findViewById(R.id.menuText)).getText().toString();
	}

	private Intent choose(int row, int position) {
		ListView menu = openMenu(row);
		// The clicked view is passed as null, so the menu's listener is exercised by position
		// alone.
		menu.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void install(PackageManager manager, String name, int icon) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.icon = icon;
		shadowOf(manager).installPackage(info);
	}

	@Test
	public void loadingDialogInNewDialogStyle() {
		DialogFactory.LoadingProgressDialog dialog = DialogFactory.createProgressDialog(RuntimeEnvironment.getApplication());
		// The dialog's context must be a theme wrapper built on the NewDialog style, and the
		// dialog shows only once show is called.
		assertEquals(R.style.NewDialog, ((ContextThemeWrapper) dialog.getContext()).getThemeResId());
		assertFalse(dialog.isShowing());
		dialog.show();
		assertTrue(dialog.isShowing());
	}

	@Test
	public void friendMenuItemsDoWhatTheySay() throws Exception {
		activity = TestSupport.openOnline();
		ListView menu = openMenu(0);
		assertEquals(3, menu.getAdapter().getCount());
		// Item 1 reads "add favourite" while 101 is not a favourite and "remove favourite" once it
		// is.
		assertEquals(activity.getString(R.string.add_favorite), item(menu, 1));

		Intent track = choose(0, 0);
		assertEquals(ActivityTracker.class.getName(), track.getComponent().getClassName());
		assertEquals("101", track.getStringExtra("uid"));

		choose(0, 1);
		assertTrue(TestSupport.application().getUserSqlManager().isFavoriteFriend("101"));
		ListView list = (ListView) activity.findViewById(R.id.listViewContact);
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.imageViewStar).getVisibility());
		assertEquals(activity.getString(R.string.remove_favorite), item(openMenu(0), 1));

		// With no chat app installed, item 2 opens the market page for com.fbchat. Once that
		// package has a launcher activity, the same item launches the activity directly.
		assertEquals("market://details?id=com.fbchat", choose(0, 2).getDataString());
		PackageManager manager = activity.getPackageManager();
		install(manager, "com.fbchat", 0);
		ComponentName chat = new ComponentName("com.fbchat", "com.fbchat.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(manager).addActivityIfNotPresent(chat);
		shadowOf(manager).addIntentFilterForActivity(chat, launcher);
		assertEquals(chat, choose(0, 2).getComponent());

		install(manager, "com.facebook.katana", R.drawable.profile);
		shadowOf(manager).addDrawableResolution("com.facebook.katana", R.drawable.profile,
				activity.getResources().getDrawable(R.drawable.profile));
		menu = openMenu(0);
		assertEquals(4, menu.getAdapter().getCount());
		assertEquals(activity.getString(R.string.label_view_profile), item(menu, 3));
		assertEquals("fb://profile/101", choose(0, 3).getDataString());

		menu = openMenu(0);
		TestSupport.application().getEntityManager().update(new LinkedList<User>()); // 101 leaves while the menu is open
		// Item 1 tapped after the friend is gone must not mark 101 as a favourite.
		menu.performItemClick(null, 1, 1);
		assertFalse(TestSupport.application().getUserSqlManager().isFavoriteFriend("101"));
	}
}
