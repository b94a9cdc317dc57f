package com.quamerix.mipade.util;

import android.content.Context;

import com.quamerix.mipade.R;

/**
 * Where the app keeps its files, all under getExternalFilesDir(null)/<kClient>:
 * magazines/<id>/ (unzipped magazine, <id>.pdf, summary.xml, cover_big.png, search.json),
 * catalogues/<id> (+ ".png", catalogue covers), kiosk/kiosk_<catalogue>.plist (offline copy of
 * the kiosk), search.db and its download search.db.zip. Callers create the folders.
 */
public class PathUtils {
	private Context context;

	public PathUtils(Context context) {
		this.context = context;
	}

	private String getRoot() {
		// With kClient "mipade", as the tests read it, this is <external files dir>/mipade, and
		// search.db lands in mipade/search.db.
		return context.getExternalFilesDir(null).getAbsolutePath() + "/" + context.getString(R.string.kClient);
	}

	public String getMagazinePath(String magazineId) {
		return getRoot() + "/magazines/" + magazineId;
	}

	public String getMagazineFilename(String magazineId) {
		// Magazine "101" gives magazines/101/101.pdf, a file inside the magazine's own folder.
		return getMagazinePath(magazineId) + "/" + magazineId + ".pdf";
	}

	public String getCatalogPath(String catalogueId) {
		return getRoot() + "/catalogues/" + catalogueId;
	}

	public String getKioskPath() {
		return getRoot() + "/kiosk";
	}

	/**
	 * One copy per catalogue when the context is a kiosk client that has one.
	 */
	public String getKioskFilename() {
		String catalogueId = null;
		if (context instanceof KioskUtils.KioskClientActivity)
			catalogueId = ((KioskUtils.KioskClientActivity) context).getCatalogueId();
		// A context that is not a kiosk client, or a catalogue id of null, gives kiosk.plist;
		// catalogue "2" gives kiosk_2.plist.
		return getKioskPath() + "/kiosk" + (catalogueId == null ? "" : "_" + catalogueId) + ".plist";
	}

	/**
	 * The folder search.db.zip unzips into; search.db ends up here.
	 */
	public String getSearchPath() {
		return getRoot();
	}

	public String getSearchZip() {
		return getSearchPath() + "/search.db.zip";
	}
}
