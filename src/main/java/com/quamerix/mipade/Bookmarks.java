package com.quamerix.mipade;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bookmarks of the magazine last read(), in the user's order. They are kept as JSON in the
 * "bookmarks" preferences, one entry per client and magazine, written on every change.
 */
public class Bookmarks {

	public static class Bookmark {
		public String client_id;
		public String catalogue_id;
		public String magazine_id;
		/** 0-based page, as text */
		public String page_no;
		public String name;
	}

	private static SharedPreferences preferences;
	private static String key;
	private static ArrayList<Bookmark> list = new ArrayList<>();

	public static void init(Context context) {
		preferences = context.getApplicationContext().getSharedPreferences("bookmarks", Context.MODE_PRIVATE);
	}

	public static void read(String client, String catalogueId, String magazineId) {
		key = client + "/" + magazineId;
		list = new ArrayList<>();
		try {
			JSONArray array = new JSONArray(preferences.getString(key, "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				Bookmark bm = new Bookmark();
				bm.client_id = o.optString("client_id", null);
				bm.catalogue_id = o.optString("catalogue_id", null);
				bm.magazine_id = o.optString("magazine_id", null);
				bm.page_no = o.optString("page_no", null);
				bm.name = o.optString("name", null);
				list.add(bm);
			}
		} catch (JSONException e) {
			Log.e(Bookmarks.class.getName(), "read", e);
		}
	}

	public static int size() {
		return list.size();
	}

	public static Bookmark get(int i) {
		return list.get(i);
	}

	public static int indexOf(Bookmark bm) {
		return list.indexOf(bm);
	}

	public static void add(Bookmark bm) {
		list.add(bm);
		save();
	}

	public static void remove(int i) {
		list.remove(i);
		save();
	}

	public static void move(int from, int to) {
		list.add(to, list.remove(from));
		save();
	}

	private static void save() {
		JSONArray array = new JSONArray();
		try {
			for (Bookmark bm : list) {
				JSONObject o = new JSONObject();
				o.put("client_id", bm.client_id);
				o.put("catalogue_id", bm.catalogue_id);
				o.put("magazine_id", bm.magazine_id);
				o.put("page_no", bm.page_no);
				o.put("name", bm.name);
				array.put(o);
			}
		} catch (JSONException e) {
			Log.e(Bookmarks.class.getName(), "save", e);
		}
		preferences.edit().putString(key, array.toString()).commit();
	}
}
