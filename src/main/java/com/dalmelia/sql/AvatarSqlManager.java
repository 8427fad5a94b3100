/*
 * Stores avatar images as blobs in a "user" table keyed by uid, on a database the caller opens and
 * passes in. The constructor creates the table if absent. Every method catches any Throwable,
 * prints its stack trace and returns null, false or nothing.
 */
package com.dalmelia.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class AvatarSqlManager {

	protected SQLiteDatabase database = null;
	public static Object lock = new Object();
	public static final int VERSION = 1;
	public static final String DB_NAME = "simplechat";

	public AvatarSqlManager(SQLiteDatabase database) {
		this.database = database;
		this.onCreate(this.database);
	}

	/**
	 * Creates the avatar table if it doesn't exist
	 * 
	 * @param db
	 *            the instance of database
	 */
	public void onCreate(SQLiteDatabase db) {
		try {
			String tableUser = "CREATE TABLE IF NOT EXISTS user ("
					+ "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
					+ "\"uid\" VARCHAR(250), " + "\"avatar\" BLOB)";
			db.execSQL(tableUser);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * A null avatar writes nothing and leaves any stored row as it is; otherwise deleting before
	 * inserting keeps at most one row per uid.
	 */
	public void addAvatar(String uid, byte[] avatar) {
		try {
			ContentValues values = new ContentValues();
			values.put("uid", uid);
			if (avatar != null) {
				values.put("avatar", avatar);
				this.database.delete("user", "uid=?", new String[] { uid });
				this.database.insert("user", null, values);
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public byte[] getAvatar(String uid) {
		try {
			Cursor cursor = this.database.rawQuery(
					"SELECT * FROM user WHERE uid=?", new String[] { uid });
			int count = cursor.getCount();
			if (count > 0) {
				cursor.moveToFirst();
				byte[] buffer;
				try {
					// Column 2 is avatar, given the table's column order _id, uid, avatar.
					buffer = cursor.getBlob(2);
				} finally {
					cursor.close();
				}
				if (buffer != null) {
					return buffer;
				}
			} else {
				cursor.close();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}

	/**
	 * True when at least one row exists for uid; a database error yields false.
	 */
	public boolean contains(String uid) {
		try {
			Cursor cursor = this.database.rawQuery(
					"SELECT * FROM user WHERE uid=?", new String[] { uid });
			boolean countTest = cursor.getCount() != 0;
			cursor.close();
			return countTest;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}

	public void clearAllAvatar() {
		String query = "DELETE FROM user";
		try {
			this.database.execSQL(query);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
