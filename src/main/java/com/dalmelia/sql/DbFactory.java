package com.dalmelia.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens the application's database; the managers create their own tables on it.
 */
public class DbFactory {

	public static SQLiteDatabase createSimpleChatDatabase(Context context, String name) {
		return context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
	}
}
