package com.quamerix.mipade;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.dd.plist.NSDictionary;

import java.io.File;
import java.util.ArrayList;

/**
 * Full-text search in a search(id_magazine, type, value) table, where type is the 1-based page.
 * Each hit is a dictionary with id_magazine, page, snippet (matches in <b>..</b>) and title,
 * year, language (empty: the index holds none), ordered by magazine then page.
 */
public class SearchDB {

	/**
	 * Searches the downloaded search.db at dbFile; a missing file gives no hits.
	 */
	public static ArrayList<NSDictionary> query(String dbFile, String magazineId, String pattern, boolean zeroBasedPages) {
		if (!new File(dbFile).isFile())
			return new ArrayList<>();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile, null, SQLiteDatabase.OPEN_READONLY);
		try {
			return query(db, magazineId, pattern, zeroBasedPages);
		} finally {
			db.close();
		}
	}

	/**
	 * @param magazineId only this magazine's pages, or null for all
	 * @param pattern FTS query, such as "+red*+car*"
	 * @param zeroBasedPages true gives "page" 0-based, false 1-based
	 */
	public static ArrayList<NSDictionary> query(SQLiteDatabase db, String magazineId, String pattern, boolean zeroBasedPages) {
		ArrayList<NSDictionary> result = new ArrayList<>();
		String sql = "select id_magazine, type, snippet(search, '<b>', '</b>', '...') from search where value match ?";
		String[] args = { pattern };
		if (magazineId != null) {
			sql += " and id_magazine = ?";
			args = new String[] { pattern, magazineId };
		}
		sql += " order by id_magazine, cast(type as integer)";
		try {
			Cursor c = db.rawQuery(sql, args);
			try {
				while (c.moveToNext()) {
					int page = Integer.parseInt(c.getString(1).trim());
					NSDictionary hit = new NSDictionary();
					hit.put("id_magazine", c.getString(0));
					hit.put("page", String.valueOf(zeroBasedPages ? page - 1 : page));
					hit.put("snippet", c.getString(2));
					hit.put("title", "");
					hit.put("year", "");
					hit.put("language", "");
					result.add(hit);
				}
			} finally {
				c.close();
			}
		} catch (SQLiteException e) {
			// a malformed pattern or a file without the table finds nothing
			Log.w(SearchDB.class.getName(), "query: " + e.getMessage());
		}
		return result;
	}
}
