/*
 * Drives the download screen end to end under Robolectric against a StandInServer on port 8765.
 * The app's AsyncTasks are held in a PausedExecutorService, so each test decides when background
 * work runs. Each test opens the screen as the kiosk does, clicks its buttons, and steps tasks and
 * the main looper. It then checks files at PathUtils paths, the result code and the requests the
 * server recorded. The cases are a plain download, the shared search.db when kSearchV2 reads
 * false, cancel, close and failure, and the credential check for a negative price.
 */
package com.quamerix.mipade.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.dd.plist.NSDictionary;
import com.quamerix.mipade.Database;
import com.quamerix.mipade.R;
import com.quamerix.mipade.SearchDB;
import com.quamerix.mipade.util.PathUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.zip.ZipFile;

import standin.Host;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ActDownloadTest {

	/**
	 * Tasks submitted here wait until runNext or runAll, so a test can stop between the download,
	 * the unzip and the index import.
	 */
	private final PausedExecutorService tasks = new PausedExecutorService();
	private final Context ctx = RuntimeEnvironment.getApplication();
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(8765);
		// Cleared so that count and recorded see only the requests made from this test on.
		server.clear();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
	}

	/** Runs the app's background tasks and the main looper until neither has work left. */
	private void drain() {
		// Idling the looper can queue tasks, and running tasks can post to the looper, so the two
		// alternate until runAll runs nothing; the looper is idled at least once even with no
		// task.
		do shadowOf(Looper.getMainLooper()).idle(); while (tasks.runAll() > 0);
	}

	/** Opens the download screen the way the kiosk does, through ActBase1.downloadMagazine. */
	private ActDownload open(String catalogue, String magazine, String price, Class<? extends ActDownload> cls) {
		// Created without setup; it serves only as the caller whose next started intent opens the
		// download screen.
		ActKiosk kiosk = Robolectric.buildActivity(ActKiosk.class).create().get();
		NSDictionary md = new NSDictionary();
		md.put("id_catalogue", catalogue);
		md.put("id_magazine", magazine);
		md.put("title", "Title");
		md.put("year", "2024");
		md.put("language_legend", "English");
		md.put("page", "0");
		// The price chooses the path: subscriptionCheckedFirst passes "-1" to reach the credential
		// check, the other tests "0".
		md.put("price", price);
		kiosk.downloadMagazine(md);
		// The intent from downloadMagazine is replayed into cls, so a subclass such as
		// SharedIndexDownload gets the same extras.
		ActDownload a = Robolectric.buildActivity(cls, shadowOf(kiosk).getNextStartedActivity()).setup().get();
		// Runs the cover fetch, so a test can count cover requests straight after open.
		drain();
		return a;
	}

	private long count(String part) {
		// Substring match over every recorded request; for example "cover_big" counts a cover
		// request for any magazine.
		return server.requests().stream().filter(r -> r.contains(part)).count();
	}

	/** Cover, zip and summary with progress, unzip with its entries' progress, search.json into the index, then addDownloaded once and RESULT_OK; the cover is then cached. */
	@Test
	public void downloadsUnzipsIndexesAndReports() throws Exception {
		ActDownload a = open("1", "101", "0", ActDownload.class);
		assertEquals(1, count("/101/thumbnails/cover_big.png"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.img_download_cover).getVisibility());

		ProgressBar bar = a.findViewById(R.id.pbar_download_progress);
		a.findViewById(R.id.btn_download).performClick();
		// Runs only the zip download; the looper is then stepped one message at a time while the
		// bar still has a max of 100, stopping at the first update that resets it.
		tasks.runNext();
		while (bar.getMax() == 100 && !shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
		// The max equals the zip's byte length, so download progress is counted in bytes.
		assertEquals(new File(server.root(), "magazines/mipade/101.zip").length(), bar.getMax());
		shadowOf(Looper.getMainLooper()).idle();
		tasks.runNext(); // the unzip
		shadowOf(Looper.getMainLooper()).idle();
		try (ZipFile zip = new ZipFile(new File(server.root(), "magazines/mipade/101.zip"))) {
			// For the unzip, the max becomes the zip's entry count, so progress counts entries.
			assertEquals(zip.size(), bar.getMax());
		}
		assertFalse(a.isFinishing()); // the index import is still to run
		drain();

		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		String dir = new PathUtils(ctx).getMagazinePath("101");
		assertTrue(new File(dir, "101.pdf").isFile());
		assertTrue(new File(dir, "summary.xml").isFile());
		// The zip is removed once unzipped; only its contents stay in the magazine folder.
		assertFalse(new File(dir, "101.zip").exists());
		assertEquals(1, server.recorded("addDownloaded").size());
		assertEquals("101", StandInServer.param(server.recorded("addDownloaded").get(0), "id_magazine"));
		assertEquals("1", SearchDB.query(Database.open(ctx), "101", "glacier", false).get(0).getString("page"));

		server.clear();
		open("1", "101", "0", ActDownload.class);
		// Zero cover requests on the second open shows the cover was kept from the first.
		assertEquals(0, count("cover_big"));
	}

	/** Without kSearchV2 the shared search.db.zip is fetched and unzipped where the searches read it. */
	@Test
	public void otherwiseFetchesSharedSearchDb() {
		// The subclass makes kSearchV2 read "false", which sends the index to the shared search.db
		// instead of search.json.
		ActDownload a = open("1", "102", "0", SharedIndexDownload.class);
		a.findViewById(R.id.btn_download).performClick();
		drain();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertFalse(server.recorded("addDownloaded").isEmpty());
		PathUtils paths = new PathUtils(ctx);
		assertFalse(new File(paths.getSearchZip()).exists());
		String db = ctx.getExternalFilesDir(null) + "/mipade/search.db";
		// Queried by file path rather than through Database.open, since the shared search.db is a
		// separate file.
		assertEquals("2", SearchDB.query(db, "102", "ferry", false).get(0).getString("page"));
	}

	/** The same screen with kSearchV2 read as "false" (resources stay as shipped). */
	public static class SharedIndexDownload extends ActDownload {
		/**
		 * Built once and reused, so every getResources call returns the same wrapper.
		 */
		private Resources res;

		@Override
		public Resources getResources() {
			if (res == null) {
				Resources r = super.getResources();
				// Built from the real object's assets, metrics and configuration; only
				// getString(int) is overridden, so every other lookup is unchanged.
				res = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
					@Override
					public String getString(int id) {
						return id == R.string.kSearchV2 ? "false" : super.getString(id);
					}
				};
			}
			return res;
		}
	}

	/** Cancel stops the download and offers it again; close (also during the unzip) and a failed download end with RESULT_CANCELED, unreported. */
	@Test
	public void cancelCloseAndFailureEndCanceled() {
		ActDownload a = open("1", "102", "0", ActDownload.class);
		a.findViewById(R.id.btn_download).performClick();
		// Cancelled before any task runs, so the queued download never sends its request, as the
		// zero count below shows.
		a.findViewById(R.id.btn_download_cancel).performClick();
		drain();
		assertFalse(a.isFinishing());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_download).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.lout_download_progress).getVisibility());
		assertEquals(0, count("102.zip"));
		a.findViewById(R.id.btn_download_close).performClick();
		assertTrue(a.isFinishing());
		// A result intent is set even on cancel, so the caller always gets one.
		assertNotNull(shadowOf(a).getResultIntent());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());

		ActDownload c = open("1", "102", "0", ActDownload.class);
		c.findViewById(R.id.btn_download).performClick();
		tasks.runNext();
		shadowOf(Looper.getMainLooper()).idle(); // downloaded: the unzip is queued
		// Closed while the unzip is still queued; draining afterwards shows the unzip does not
		// turn the result into RESULT_OK.
		c.findViewById(R.id.btn_download_close).performClick();
		drain();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());

		// Id "999" gives the failed download named in the comment above.
		ActDownload b = open("1", "999", "0", ActDownload.class);
		b.findViewById(R.id.btn_download).performClick();
		drain();
		assertTrue(b.isFinishing());
		assertNotNull(shadowOf(b).getResultIntent());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
		// The server is cleared only in setUp, so this shows none of the three screens in this
		// test reported a download.
		assertTrue(server.recorded("addDownloaded").isEmpty());
	}

	/** A negative price asks first: no credentials gives the account dialog and RESULT_UNAUTHORIZED; stored ones (per catalogue) download. */
	@Test
	public void subscriptionCheckedFirst() throws Exception {
		ActDownload a = open("2", "201", "-1", ActDownload.class);
		a.findViewById(R.id.btn_download).performClick();
		drain();
		AlertDialog d = (AlertDialog) Host.dialog();
		assertEquals(ctx.getString(R.string.label_goto_account), shadowOf(d).getTitle().toString());
		// The positive button of the account dialog ends the screen with RESULT_UNAUTHORIZED.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		drain();
		assertEquals(ActDownload.RESULT_UNAUTHORIZED, shadowOf(a).getResultCode());
		assertEquals(0, count("201.zip"));

		server.setUsers("demo=demo");
		// Keys end in the catalogue id, "_2" here; commit writes synchronously, so the next open
		// already sees them.
		ctx.getSharedPreferences(ctx.getPackageName(), 0).edit()
			.putString("username_2", "demo").putString("password_2", "demo").commit();
		ActDownload b = open("2", "201", "-1", ActDownload.class);
		b.findViewById(R.id.btn_download).performClick();
		drain();
		// The login carries the stored user name before the download goes ahead.
		assertEquals("demo", StandInServer.param(server.recorded("login").get(0), "user"));
		assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
		assertTrue(new File(new PathUtils(ctx).getMagazineFilename("201")).isFile());
	}
}
