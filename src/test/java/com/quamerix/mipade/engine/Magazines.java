package com.quamerix.mipade.engine;

import android.content.Context;
import android.content.Intent;

import com.quamerix.mipade.R;
import com.quamerix.mipade.activity.ActDownload;
import com.quamerix.mipade.util.PathUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Host;
import standin.StandInServer;

/** Test helper: downloads sample magazines as the kiosk does and opens them as ActBase1.openMagazine does. */
public final class Magazines {

	/** Runs ActDownload with the extras ActBase1.downloadMagazine passes, until the search index is in. */
	public static String download(String id) throws Exception {
		StandInServer server = StandInServer.start(8765);
		// Cleared so that the addDownloaded wait sees only this download.
		server.clear();
		Context ctx = RuntimeEnvironment.getApplication();
		String path = new PathUtils(ctx).getMagazinePath(id);
		Intent intent = new Intent(ctx, ActDownload.class);
		intent.putExtra("cover_path", path);
		intent.putExtra("magazine_path", path);
		// The catalogue id is the id's first digit: "202" gives "2".
		intent.putExtra("catalog_id", id.substring(0, 1));
		intent.putExtra("magazine_id", id);
		intent.putExtra("page_no", "0");
		intent.putExtra("title", id);
		intent.putExtra("check_subscription", false);
		// The download starts as a user's tap on the button would start it.
		Robolectric.buildActivity(ActDownload.class, intent).setup().get().findViewById(R.id.btn_download).performClick();
		// kSearchV2: addDownloaded is sent once the index is imported
		if (!Host.idleUntil(() -> server.recorded("addDownloaded").size() >= 1, 20000))
			throw new AssertionError("download of " + id + " did not finish");
		return path;
	}

	/** The reader's start, with the extras ActBase1.openMagazine passes (kiosk values of the sample magazines). */
	public static ActivityController<ScreenSlideActivity> reader(String id, String page) {
		// The controller is returned not yet created, so each test chooses the lifecycle steps.
		Context ctx = RuntimeEnvironment.getApplication();
		PathUtils paths = new PathUtils(ctx);
		Intent intent = new Intent(ctx, ScreenSlideActivity.class);
		intent.putExtra("catalogue_id", id.substring(0, 1));
		intent.putExtra("magazine_pdf", paths.getMagazineFilename(id));
		intent.putExtra("magazine_path", paths.getMagazinePath(id));
		intent.putExtra("magazine_id", id);
		intent.putExtra("magazine_title", "Magazine " + id);
		// The cast picks putExtra(String, String); a bare null would be ambiguous.
		intent.putExtra("search_phrase", (String) null);
		// page may be null, which reopens at the last page shown.
		intent.putExtra("goto_page", page);
		// The sample layouts: 101 is multiscroll, 102 and 202 are double page, 201 is page per
		// page.
		intent.putExtra("multiscroll", id.equals("101") ? "1" : "0");
		intent.putExtra("double_page", id.equals("102") || id.equals("202") ? "1" : "0");
		intent.putExtra("page_per_page", id.equals("201") ? "1" : "0");
		return Robolectric.buildActivity(ScreenSlideActivity.class, intent);
	}
}
