package com.quamerix.mipade.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.quamerix.mipade.Database;
import com.quamerix.mipade.R;
import com.quamerix.mipade.engine.ScreenSlideActivity;
import com.quamerix.mipade.util.KioskUtils;
import com.quamerix.mipade.util.PathUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import standin.Host;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ActKioskTest {

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(8765);
		server.clear();
	}

	/** Started as ActCatalogue starts it; waits for the grid. */
	public static ActKiosk kiosk(String catalogue, String lang) {
		return start(new Intent(RuntimeEnvironment.getApplication(), ActKiosk.class)
			.putExtra("catalogue_id", catalogue).putExtra("lang", lang).putExtra("open_current", false));
	}

	static ActKiosk start(Intent intent) {
		final ActKiosk k = Robolectric.buildActivity(ActKiosk.class, intent).setup().get();
		// Returns after 10 s even with an empty grid; callers then check the grid text.
		Host.idleUntil(() -> grid(k).getCount() > 0, 10000);
		return k;
	}

	static GridView grid(Activity a) {
		return (GridView) a.findViewById(R.id.grid_kiosk);
	}

	/** Puts a magazine's PDF where a download leaves it (from the stand-in's zip). */
	static void install(String id) throws Exception {
		File pdf = new File(new PathUtils(RuntimeEnvironment.getApplication()).getMagazineFilename(id));
		pdf.getParentFile().mkdirs();
		try (ZipFile zip = new ZipFile(new File(StandInServer.start(8765).root(), "magazines/mipade/" + id + ".zip"))) {
			// Files.copy without REPLACE_EXISTING throws if the PDF exists, so each id is
			// installed at most once per test.
			Files.copy(zip.getInputStream(zip.getEntry(id + ".pdf")), pdf.toPath());
		}
	}

	/** The next screen asked for, checked to be the reader, at page (0-based) with the item's layout. */
	static Intent reader(Activity from, String id, String page, String multiscroll, String doublePage) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(ScreenSlideActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(id, i.getStringExtra("magazine_id"));
		assertEquals(page, i.getStringExtra("goto_page"));
		assertEquals(multiscroll, i.getStringExtra("multiscroll"));
		assertEquals(doublePage, i.getStringExtra("double_page"));
		// page_per_page is "0" for every item in this data.
		assertEquals("0", i.getStringExtra("page_per_page"));
		return i;
	}

	/** The chosen catalogue and language as a grid with covers; no language: the whole kiosk. */
	@Test
	public void gridListsKioskOfCatalogueAndLanguageWithCovers() {
		final ActKiosk k = kiosk("1", "en");
		assertEquals("1", StandInServer.param(server.recorded("getKiosk").get(0), "id_catalogue"));
		assertEquals("Alpine Review\nHarbour Weekly\n", Host.text(grid(k)));
		assertTrue(Host.idleUntil(() -> {
			for (int i = 0; i < grid(k).getChildCount(); i++) {
				ImageView cover = (ImageView) grid(k).getChildAt(i).findViewById(R.id.img_cover);
				if (cover.getVisibility() != View.VISIBLE || cover.getDrawable() == null) return false;
			}
			return true;
		}, 10000));
		// Covers are cached in each magazine's folder as cover_big.png.
		assertTrue(new File(k.getMagazinePath("102") + "/cover_big.png").isFile());

		assertEquals("Le Verger\nAtlas Mundi\n", Host.text(grid(kiosk(null, "fr")))); // and the language-neutral one
	}

	/** A cover that fails to load shows the error image in place of its spinner. */
	@Test
	public void failedCoverShowsErrorImage() {
		// Hides 101's cover on the server; the finally block restores it for other tests.
		File cover = new File(server.root(), "magazines/mipade/101/thumbnails/cover_big.png"), away = new File(cover + ".away");
		assertTrue(cover.renameTo(away));
		try {
			final ActKiosk k = kiosk("1", "en");
			assertTrue(Host.idleUntil(() -> grid(k).getChildCount() > 0
				&& grid(k).getChildAt(0).findViewById(R.id.pbar_loading).getVisibility() == View.GONE, 10000));
			assertEquals(View.VISIBLE, grid(k).getChildAt(0).findViewById(R.id.img_cover).getVisibility());
		} finally {
			away.renameTo(cover);
		}
	}

	/** A magazine not downloaded goes to the download screen, then to the reader; once downloaded, straight to the reader. */
	@Test
	public void tapDownloadsThenReads() {
		ActKiosk k = kiosk("1", "en");
		grid(k).performItemClick(null, 0, 0);
		final Activity dl = Host.next(k);
		assertEquals("101", dl.getIntent().getStringExtra("magazine_id"));
		dl.findViewById(R.id.btn_download).performClick();
		assertTrue(Host.idleUntil(dl::isFinishing, 20000));
		assertEquals(Activity.RESULT_OK, shadowOf(dl).getResultCode());
		// The download's result is handed to the kiosk explicitly, as onActivityResult would
		// receive it.
		shadowOf(k).receiveResult(dl.getIntent(), Activity.RESULT_OK, shadowOf(dl).getResultIntent());
		// Magazine 101 reads with multiscroll "1" and double_page "0"; 102 reverses both.
		reader(k, "101", null, "1", "0");

		grid(k).performItemClick(null, 0, 0);
		Intent read = reader(k, "101", null, "1", "0");
		// The reader stays open on this intent, so the downloaded PDF is usable.
		assertFalse(Robolectric.buildActivity(ScreenSlideActivity.class, read).setup().get().isFinishing());
	}

	/** A deep link (as ActWall sends it) downloads the magazine, then opens it at the page; downloaded, it opens at once. */
	@Test
	public void deepLinkOpensMagazineAtPage() throws Exception {
		Intent link = new Intent(RuntimeEnvironment.getApplication(), ActKiosk.class).putExtra("catalogue_id", "1")
			.putExtra("magazine_id", "102").putExtra("page_no", "2").putExtra("magazine_title", "Harbour Weekly").putExtra("open_new", true);
		// A copy, so the same link can start a second kiosk after the install.
		ActKiosk k = start(new Intent(link));
		Intent dl = shadowOf(k).getNextStartedActivity();
		assertEquals(ActDownload.class.getName(), dl.getComponent().getClassName());
		assertEquals("2", dl.getStringExtra("page_no"));
		// The request intent doubles as the result data, carrying its magazine and page extras.
		shadowOf(k).receiveResult(dl, Activity.RESULT_OK, dl);
		reader(k, "102", "2", "0", "1");

		// Now on disk, so the same link goes straight to the reader.
		install("102");
		reader(start(new Intent(link)), "102", "2", "0", "1");
	}

	/** A remote search lists the hits of the catalogue; a hit opens the reader at its page. */
	@Test
	public void searchHitOpensReaderAtPage() throws Exception {
		install("102");
		ActKiosk k = kiosk("1", "en");
		// Passing true submits the query at once.
		k.getTxtSearch().setQuery("anchor", true);
		assertTrue(Host.idleUntil(() -> k.getLstBookmarks().getVisibility() == View.VISIBLE, 10000));
		String req = server.recorded("search").get(0);
		assertEquals("anchor", StandInServer.param(req, "keywords"));
		assertEquals("1", StandInServer.param(req, "id_catalogue"));
		ListView hits = k.getLstBookmarks();
		assertEquals(2, hits.getAdapter().getCount());
		// Position 0 holds the magazine's title row and position 1 its hit.
		hits.performItemClick(null, 1, 1);
		reader(k, "102", "1", "0", "1");
	}

	/** Offline, the kiosk saved on the last visit shows and the search runs on the local index, its hits under the magazine's title, the spinner hidden. */
	@Test
	public void offlineShowsSavedKioskAndSearchesLocally() throws Exception {
		kiosk("1", "en");
		install("102");
		try (SQLiteDatabase db = Database.open(RuntimeEnvironment.getApplication())) {
			// Page "2" in the index opens the reader at goto_page "1", which is 0-based.
			db.execSQL("insert into search values (?, ?, ?)", new Object[] {"102", "2", "The ferry drops its anchor."});
		}
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		// The log is emptied so the final check proves the offline kiosk made no request.
		server.clear();

		ActKiosk k = kiosk("1", "en");
		assertEquals("Alpine Review\nHarbour Weekly\n", Host.text(grid(k)));
		k.getTxtSearch().setQuery("anchor", true);
		// Checked without idling, so the local search must finish inside setQuery.
		assertEquals(View.VISIBLE, k.getLstBookmarks().getVisibility());
		assertEquals(View.GONE, k.getPbarLoading().getVisibility());
		assertEquals("Harbour Weekly - 2023 - English", ((KioskUtils.SearchAdapter.Item) k.getLstBookmarks().getAdapter().getItem(0)).title);
		k.getLstBookmarks().performItemClick(null, 1, 1);
		reader(k, "102", "1", "0", "1");
		assertTrue(server.requests().isEmpty());
	}

	/** Offline or with the service down, a saved kiosk of the catalogue that is missing or unreadable gives an alert; with the service down, the saved kiosk shows. */
	@Test
	public void kioskNotLoadedShowsSavedOrAlert() throws Exception {
		kiosk("1", "en");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the connection can be restored later.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		Intent two = new Intent(RuntimeEnvironment.getApplication(), ActKiosk.class).putExtra("catalogue_id", "2");
		Robolectric.buildActivity(ActKiosk.class, two).setup();
		// Offline with no saved kiosk_2.plist: the result is an alert offering Retry.
		assertTrue(Host.idleUntil(() -> Host.dialog() != null, 5000));
		assertEquals("Retry", ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		Host.dialog().dismiss();
		// A truncated plist counts as unreadable and gives the same alert.
		Files.write(new File(new PathUtils(RuntimeEnvironment.getApplication()).getKioskPath(), "kiosk_2.plist").toPath(), "<plist".getBytes());
		ActKiosk k = Robolectric.buildActivity(ActKiosk.class, two).setup().get();
		assertTrue(Host.idleUntil(() -> Host.dialog() != null, 5000));
		Host.dialog().dismiss();
		assertEquals(View.GONE, k.getPbarLoading().getVisibility());

		shadowOf(cm).setActiveNetworkInfo(online);
		// Online with the server down: catalogue 1 shows its saved copy, while catalogue 2 has
		// only the unreadable one.
		server.stop();
		try {
			assertEquals("Alpine Review\nHarbour Weekly\n", Host.text(grid(kiosk("1", "en"))));
			Robolectric.buildActivity(ActKiosk.class, two).setup();
			assertTrue(Host.idleUntil(() -> Host.dialog() != null, 10000));
		} finally {
			// Restarted so later tests find the server on port 8765.
			StandInServer.start(8765);
		}
	}
}
