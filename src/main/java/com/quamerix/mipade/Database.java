package com.quamerix.mipade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The app's own database. It holds the full-text table search(id_magazine, type, value) that
 * ActDownload fills from each magazine's search.json (type is the 1-based page number).
 * Every call opens a new connection; the caller closes it.
 */
public class Database {
	private static final String NAME = "mipade.db";

	public static SQLiteDatabase open(Context context) {
		SQLiteDatabase db = context.openOrCreateDatabase(NAME, Context.MODE_PRIVATE, null);
		db.execSQL("create virtual table if not exists search using fts4(id_magazine, type, value)");
		return db;
	}
}
