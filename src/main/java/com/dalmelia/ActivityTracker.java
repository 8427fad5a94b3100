/*
 * Shows tracking history as an expandable list grouped by a Long time key, newest group first and
 * expanded. Intent extras choose the scope: one friend by "uid", only favorites by "preferred", or
 * everyone; without extras the user is sent back to ActivityUserOnline. The "lastupdate"
 * preference, toggled from the options menu, is passed to the SQL query and kept across restarts.
 * A banner ad is added when the application enables ads.
 */
package com.dalmelia;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalmelia.adapter.ListAdapterGroupTrack;
import com.dalmelia.sql.Track;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;

public class ActivityTracker extends Activity {

	private ExpandableListAdapter adapterGroup;
	private String uid = null;
	private boolean preferred;
	private boolean lastupdate;
	private FriendsApplication application;
	private SharedPreferences pref;
	private AdView adView;
	private MenuItem lastUpdate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_track);

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		Bundle request = getIntent().getExtras();

		if (request == null) {
			startActivity(new Intent(this, ActivityUserOnline.class));
			finish();
		} else {
			application = FriendsApplication.getInstance(getApplicationContext());

			if (request.containsKey("preferred")) {
				preferred = request.getBoolean("preferred");
			}
			if (request.containsKey("lastupdate")) {
				lastupdate = true;
			}
			if (request.containsKey("uid")) {
				uid = request.getString("uid");
			}

			// From here on the stored preference is the value used for the query and the menu
			// icon.
			lastupdate = pref.getBoolean("lastupdate", false);

			installExpandableTrackFriendsAdapter(uid, lastupdate, preferred);
			application.getTracker().viewPage("activity_tracker");

			ImageView img = (ImageView) findViewById(R.id.imageViewHeaderTrack);
			// Header icon follows the scope: a single friend first, then favorites, then everyone;
			// an empty uid counts as no friend.
			if (uid != null && uid.length() > 0) {
				img.setImageResource(R.drawable.stock_person);
			} else if (preferred) {
				img.setImageResource(R.drawable.star_home);
			} else {
				img.setImageResource(R.drawable.person_group);
			}

			if (application.isAdEnabled()) {
				// Create the adView
				adView = new AdView(this, AdSize.BANNER, getString(R.string.admob_id));

				LinearLayout layout = (LinearLayout) findViewById(R.id.LinearLayoutAdView);
				layout.addView(adView);
				layout.setVisibility(View.VISIBLE);

				// Initiate a generic request to load it with an ad
				AdRequest req = new AdRequest();
				if (application.isAdMobTest()) {
					req.addTestDevice(AdRequest.TEST_EMULATOR); // Emulator
					req.addTestDevice("E8C20955AE87EC71ED734858E0F13A0A");	// Test
																// Device
				}
				adView.loadAd(req);
			}
			try {
				setTitle(this.getTitle());
			} catch (Exception e) {
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Each tap flips lastupdate, persists it, swaps the icon and rebuilds the list with the
		// new value.
		lastUpdate = menu.add(Menu.NONE, Menu.FIRST, Menu.FIRST + 1,
				getString(R.string.label_last_updates));
		lastUpdate.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				SharedPreferences.Editor edit = pref.edit();
				if (lastupdate) {
					lastUpdate
							.setIcon(android.R.drawable.button_onoff_indicator_off);
					edit.putBoolean("lastupdate", false);
					edit.commit();
					installExpandableTrackFriendsAdapter(uid, false, preferred);
					lastupdate = false;
				} else {
					lastupdate = true;
					lastUpdate
							.setIcon(android.R.drawable.button_onoff_indicator_on);
					edit.putBoolean("lastupdate", true);
					edit.commit();
					installExpandableTrackFriendsAdapter(uid, true, preferred);
				}
				return true;
			}
		});

		// Sets the starting icon to match the state loaded in onCreate.
		if (lastupdate) {
			lastUpdate.setIcon(android.R.drawable.button_onoff_indicator_on);
		} else {
			lastUpdate.setIcon(android.R.drawable.button_onoff_indicator_off);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Rebuilds the adapter from a fresh query each time. Map key order is not relied on: keys are
	 * copied and sorted descending, so {100, 300, 200} becomes [300, 200, 100] and the largest key
	 * is the group expanded when any exist.
	 */
	protected void installExpandableTrackFriendsAdapter(String uid, boolean last, boolean pref) {
		ExpandableListView explistView = (ExpandableListView) findViewById(R.id.ExpandableListView);

		Map<Long, ArrayList<Track>> maps = application.getUserSqlManager().getTrackGroupArray(uid, last, pref);
		Collection<Long> coll = maps.keySet();

		Long[] times = new Long[coll.size()];
		int index = 0;
		for (Long l : coll) {
			times[index] = l;
			index++;
		}

		Arrays.sort(times, new Comparator<Long>() {
			@Override
			public int compare(Long object1, Long object2) {
				return object2.compareTo(object1);
			}
		});

		adapterGroup = new ListAdapterGroupTrack(this, times, maps, application.getEntityManager());

		explistView.setGroupIndicator(null);
		explistView.setDivider(null);
		explistView.setAdapter(adapterGroup);
		// Guards expandGroup against an empty result.
		if (explistView.getCount() > 0) {
			explistView.expandGroup(0);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// adView stays null when ads are disabled or the activity finished early for lack of
		// extras.
		if (adView != null) {
			adView.destroy();
		}
	}

}
