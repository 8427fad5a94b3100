package com.dalmelia.sql;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.dalmelia.entity.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * the database
 */
public class EntitySqlManager implements Tracker {

	protected SQLiteDatabase database = null;
	public static Object lock = new Object();
	public static final int VERSION = 1;
	public static final String DB_NAME = "simplechat";
	private SharedPreferences pref;

	public EntitySqlManager(SQLiteDatabase database, Context context) {
		this.pref = PreferenceManager.getDefaultSharedPreferences(context);
		this.database = database;
		this.onCreate(this.database);
	}

	/**
	 * Creates the tables if they don't exist; the old friend table is
	 * dropped once before
	 * 
	 * @param db
	 *            the instance of database
	 */
	public void onCreate(SQLiteDatabase db) {
		// The friend table is dropped once, and "update_table_user" records that this happened.
		// From then on the table and its rows persist.
		boolean update = this.pref.getBoolean("update_table_user", false);
		if (update == false) {
			this.database.execSQL("DROP TABLE IF EXISTS friend");
			SharedPreferences.Editor editor = this.pref.edit();
			editor.putBoolean("update_table_user", true);
			editor.commit();
		}
		final String tableTrack = "CREATE TABLE IF NOT EXISTS track "
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "update_time long," + "uid varchar(400), "
				+ "state tinyint)";
		// Readers use column positions. In friend, uid is index 2 (_id, user, uid, preferred).
		final String tableFriend = "CREATE TABLE IF NOT EXISTS "
				+ "friend (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
				+ "user VARCHAR(500), uid varchar (500), "
				+ "preferred tinyint)";
		try {
			this.database.execSQL(tableFriend);
			this.database.execSQL(tableTrack);
		} catch (final Throwable e) {
			// Do nothing
		}
	}

	/**
	 * Add a new user to database
	 * 
	 * @param uid
	 *            the identifier of the user
	 * @param fullname
	 *            the name
	 * @param preferred
	 *            true the user is favorite false the user isn't favorite
	 * @return
	 */
	public boolean addUser(String uid, String fullname, boolean preferred) {
		boolean isAdded = false;
		// An existing uid returns false and changes nothing, so its preferred flag is kept.
		if (indexOfFriend(uid) == -1) {
			try {
				final ContentValues values = new ContentValues();
				values.put("user", fullname);
				values.put("uid", uid);
				// The boolean is stored as 1 or 0, which the preferred=1 queries rely on.
				values.put("preferred", preferred);
				this.database.insert("friend", null, values);
				isAdded = true;
			} catch (final Throwable e) {
				// Do nothing
			}
		}
		return isAdded;
	}

	/**
	 * get uid's favorite friends
	 * 
	 * @return
	 */
	public List<String> getFavorites() {
		final List<String> list = new LinkedList<String>();
		try {
			final Cursor cursor = this.database.rawQuery(
					"SELECT * FROM friend WHERE preferred=1", null);
			while (cursor.moveToNext()) {
				// Index 2 is uid.
				list.add(cursor.getString(2));
			}
			cursor.close();
		} catch (final Throwable e) {
			// Do nothing
		}
		return list;
	}

	/**
	 * Find if a friend is in database
	 * 
	 * @param uid
	 *            the identifier of the friend
	 * @return index of the friend, -1 if it doesn't contains in database
	 */
	public int indexOfFriend(String uid) {
		int result = -1;
		try {
			final Cursor cursor = this.database.rawQuery(
					"SELECT * FROM friend WHERE uid=?", new String[] { uid });
			if (cursor.getCount() == 0) {
				cursor.close();
			} else {
				cursor.moveToFirst();
				// The result is the row's _id, not a position.
				result = cursor.getInt(cursor.getColumnIndex("_id"));
				cursor.close();
			}
		} catch (final Throwable e) {
			// Do nothing
		}
		return result;
	}

	/**
	 * Clear the table of friend
	 */
	public void clearPreferred() {
		try {
			// Deletes every friend row, favourites and others alike.
			this.database.execSQL("DELETE FROM friend");
		} catch (final Throwable e) {
			// Do nothing
		}
	}

	/**
	 * Check if a friend is favorite or not
	 * 
	 * @param uid
	 * @return true the friend is a favorite false the friend not is favorite or
	 *         it doesn't exist
	 */
	public boolean isFavoriteFriend(String uid) {
		try {
			final Cursor cursor = this.database.rawQuery(
					"SELECT * FROM friend WHERE uid=? AND preferred=1",
					new String[] { uid });
			boolean isFavorite = cursor.getCount() > 0;
			cursor.close();
			return isFavorite;
		} catch (final Throwable e) {
			// Do Nothing
		}
		return false;
	}

	/**
	 * Set the friend like a favorite friend
	 * 
	 * @param uid
	 *            friend identifier
	 * @param preferred
	 *            if is favorite
	 */
	public void setFavoriteFriend(String uid, boolean preferred) {
		// An unknown uid does nothing; no row is created.
		int indexFriendTable = indexOfFriend(uid);
		if (indexFriendTable != -1) {
			try {
				ContentValues values = new ContentValues();
				values.put("preferred", preferred);
				this.database.update("friend", values, "_id="
						+ indexFriendTable, null);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Store a new track in a background thread
	 */
	@Override
	public void track(final int action, final User friend,
			final long timestamp) {
		// Each call inserts on its own new thread. friend must not be null.
		new Thread(new Runnable() {

			@Override
			public void run() {
				final Track track = new Track(timestamp, friend.getUid(), action);
				EntitySqlManager.this.addTrack(track);
			}
		}).start();
	}

	public void clearTrack() {
		this.database.delete("track", "", null);
	}

	public void clearRingtone() {
		this.database.delete("ringtone", "", null);
	}

	public void addTrack(Track track) {
		ContentValues values = new ContentValues();
		values.put("update_time", track.getTimestamp());
		values.put("uid", track.getUid());
		// The online state is stored as 1 or 0.
		values.put("state", track.isOnline());
		this.database.insert("track", null, values);
	}

	/**
	 * Map key ::= last_update and values contains all tracks for each key
	 * 
	 * @return
	 */
	public Map<String, List<Track>> getTrackGroup() {
		// Rows that share an update_time fall into one list. The key is that time as text.
		final String query = "SELECT * FROM track";
		Cursor cursor = this.database.rawQuery(query, null);
		Map<String, List<Track>> result = new HashMap<String, List<Track>>();
		while (cursor.moveToNext()) {
			Track track = Track.getTrackFromCursor(cursor);
			String key = track.getTimestamp() + "";
			if (result.containsKey(key)) {
				result.get(key).add(track);
			} else {
				List<Track> list = new LinkedList<Track>();
				list.add(track);
				result.put(key, list);
			}
		}
		cursor.close();
		return result;
	}

	public Map<Long, ArrayList<Track>> getTrackGroupArray(String uid,
			boolean showLastTrack, boolean isPreferred) {
		// With a uid, returns that friend's tracks, limited to the newest update_time over all
		// tracks when showLastTrack is set; isPreferred does not apply. Without a uid, the flags
		// select as follows. showLastTrack alone gives all tracks at the newest time. isPreferred
		// alone gives the favourites' tracks. Neither flag gives every track. Both flags give the
		// favourites' tracks at the newest time among favourites.
		String query = "";
		String[] args = null;
		if (uid != null && uid.length() > 0) {
			query = "SELECT * FROM track";
			query += showLastTrack ? " WHERE update_time="
					+ this.getLastTimestamp() + " AND " : " WHERE ";
			query += "uid=?";
			args = new String[] { uid };
		} else if ((showLastTrack && !isPreferred)
				|| (!showLastTrack && isPreferred)
				|| (!showLastTrack && !isPreferred)) {
			query = "SELECT * FROM track";
			query += showLastTrack ? " WHERE update_time="
					+ this.getLastTimestamp() : "";
			query += (showLastTrack && isPreferred) ? " AND " : "";
			query += (!showLastTrack && isPreferred) ? " WHERE" : "";
			query += isPreferred ? " uid in"
					+ "(SELECT uid FROM friend WHERE preferred=1)" : "";
		} else {
			query = createLastPreferredTracks();
		}
		Cursor cursor = this.database.rawQuery(query, args);
		Map<Long, ArrayList<Track>> result = new HashMap<Long, ArrayList<Track>>();
		// No rows gives an empty map, never null.
		if (cursor.getCount() == 0) {
			cursor.close();
			return result;
		}
		while (cursor.moveToNext()) {
			Track track = Track.getTrackFromCursor(cursor);
			if (result.containsKey(track.getTimestamp())) {
				result.get(track.getTimestamp()).add(track);
			} else {
				ArrayList<Track> list = new ArrayList<Track>();
				list.add(track);
				result.put(track.getTimestamp(), list);
			}
		}
		cursor.close();
		return result;
	}

	public long getLastTimestamp() {
		// MAX over no rows is NULL, which is read here as 0, so an empty track table yields 0.
		Cursor cursor = this.database.rawQuery(
				"SELECT MAX(update_time) as time FROM track", null);
		cursor.moveToFirst();
		long timestamp = cursor.getLong(0);
		cursor.close();

		return timestamp;
	}

	public long getLastTimestampPreferred() {
		Cursor cursor = this.database
				.rawQuery(
						"SELECT MAX(update_time) as time FROM track "
								+ "WHERE  uid in(SELECT uid FROM friend WHERE preferred=1)",
						null);
		cursor.moveToFirst();
		long timestamp = cursor.getLong(0);
		cursor.close();
		return timestamp;
	}

	/**
	 * Get the tracks stored with the given timestamp
	 * 
	 * @param timestamp
	 *            the update time of the tracks
	 * @return
	 */
	public List<Track> getTrackForTimestamp(long timestamp) {
		String query = "SELECT * FROM track WHERE update_time=" + timestamp;
		Cursor cursor = this.database.rawQuery(query, null);
		List<Track> result = new LinkedList<Track>();
		while (cursor.moveToNext()) {
			result.add(Track.getTrackFromCursor(cursor));
		}
		cursor.close();
		return result;
	}

	/**
	 * Get the list of the tracks of the a friends
	 * 
	 * @param friend
	 *            identifier of the friend
	 * @return list of tracks of friend
	 */
	public List<Track> getTracksForFriends(String friend) {
		// Newest first. A null friend becomes the text "null" through String.valueOf.
		String query = "SELECT * FROM track WHERE uid=?"
				+ " ORDER by update_time DESC";
		Cursor cursor = this.database.rawQuery(query,
				new String[] { String.valueOf(friend) });

		List<Track> result = new LinkedList<Track>();

		while (cursor.moveToNext()) {
			result.add(Track.getTrackFromCursor(cursor));
		}
		cursor.close();
		return result;
	}

	private String createLastPreferredTracks() {
		String query = "SELECT * FROM track WHERE update_time="
				+ this.getLastTimestampPreferred()
				+ " AND "
				+ "uid in(SELECT uid FROM friend WHERE preferred=1)";
		return query;
	}

	/**
	 * get the friend by the uid if this friends exist
	 * 
	 * @param uid
	 * @return return the friend or null
	 */
	public User getFriend(String uid) {
		final String query = "SELECT * FROM friend WHERE uid = ?";
		final Cursor cursor = this.database.rawQuery(query,
				new String[] { String.valueOf(uid) });
		User friend = null;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			friend = User.getFriendToCursor(cursor);
			cursor.close();
		} else {
			cursor.close();
		}
		return friend;
	}

	public Map<Long, ArrayList<Track>> getTrackGroupArray(String uid,
			boolean showAllTracks, long startDate, long endDate) {
		// Both bounds are inclusive. With showAllTracks true, only the favourites' tracks are
		// kept; with a uid, only that friend's.
		String preferred = "";
		if (showAllTracks) {
			preferred = " AND uid in(SELECT uid FROM friend WHERE preferred=1)";
		}
		String[] args = null;
		if (uid != null && uid.length() > 0) {
			preferred += " AND uid=?";
			args = new String[] { uid };
		}
		final String query = "SELECT * FROM track "
				+ "WHERE update_time >= " + startDate + " AND "
				+ "update_time <= " + endDate + preferred;
		final Cursor cursor = this.database.rawQuery(query, args);
		final Map<Long, ArrayList<Track>> result = new HashMap<Long, ArrayList<Track>>();
		while (cursor.moveToNext()) {
			Track track = Track.getTrackFromCursor(cursor);
			if (result.containsKey(track.getTimestamp())) {
				result.get(track.getTimestamp()).add(track);
			} else {
				ArrayList<Track> list = new ArrayList<Track>();
				list.add(track);
				result.put(track.getTimestamp(), list);
			}
		}
		cursor.close();
		return result;
	}

}
