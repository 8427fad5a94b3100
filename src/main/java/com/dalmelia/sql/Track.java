package com.dalmelia.sql;

import android.database.Cursor;

/**
 * A stored track: when a friend arrived (state 0) or left (state 1).
 */
public class Track {

	private long timestamp;
	private String uid;
	private int state;

	public Track(long timestamp, String uid, int state) {
		this.timestamp = timestamp;
		this.uid = uid;
		this.state = state;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getUid() {
		return uid;
	}

	public int isOnline() {
		return state;
	}

	/**
	 * Reads a row of the track table (_id, update_time, uid, state).
	 */
	public static Track getTrackFromCursor(Cursor cursor) {
		return new Track(cursor.getLong(1), cursor.getString(2), cursor.getInt(3));
	}
}
