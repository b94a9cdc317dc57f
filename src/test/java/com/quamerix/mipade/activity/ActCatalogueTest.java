package com.quamerix.mipade.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.quamerix.mipade.R;
import com.quamerix.mipade.engine.ScreenSlideActivity;
import com.quamerix.mipade.util.PathUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import standin.Host;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ActCatalogueTest {

	private StandInServer server;
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Reports external storage as mounted, so the catalogue, cover and search.db paths have a
		// folder to build on.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = StandInServer.start(8765);
		// Each test starts from an empty request log, which the later checks on requests() rely
		// on.
		server.clear();
	}

	/**
	 * Started as the splash or intro starts it (or with extras); waits for the grid, then for the
	 * options menu. The replies come before the menu (Robolectric runs the first frame, which
	 * creates it, only when its clock moves), as when the kiosk reopens on top at once.
	 */
	private static ActCatalogue catalogue(Intent intent) {
		final ActCatalogue c = Robolectric.buildActivity(ActCatalogue.class, intent).setup().get();
		// Polls by wall clock, idling the main looper each round, for up to 10 s. On timeout it
		// returns with the grid still empty and leaves the assertion to the caller.
		for (long end = System.currentTimeMillis() + 10000; grid(c).getCount() == 0 && System.currentTimeMillis() < end; )
			shadowOf(Looper.getMainLooper()).idle();
		Host.idleUntil(() -> shadowOf(c).getOptionsMenu() != null, 5000);
		return c;
	}

	private ActCatalogue catalogue() {
		return catalogue(new Intent(ctx, ActCatalogue.class));
	}

	private static GridView grid(Activity a) {
		return (GridView) a.findViewById(R.id.grid_catalogue);
	}

	private static boolean coverShown(Activity a) {
		// Only row 0 is checked; each language here lists a single catalogue.
		ImageView cover = (ImageView) grid(a).getChildAt(0).findViewById(R.id.img_cover);
		return cover.getVisibility() == View.VISIBLE && cover.getDrawable() != null;
	}

	/** Picks a language from the submenu as the user does. */
	private static void pickLanguage(Activity a, int index) {
		Menu langs = shadowOf(a).getOptionsMenu().findItem(R.id.mnu_catalogue_lang).getSubMenu();
		a.onOptionsItemSelected(langs.getItem(index));
	}

	/** Catalogues with covers in the device language, search.db fetched and unzipped, the language submenu, a tap opening the kiosk; both choices are remembered and the kiosk reopens on the next start. */
	@Test
	public void gridLanguagesKioskAndRememberedChoice() {
		final ActCatalogue c = catalogue();
		assertEquals("English Library\n", Host.text(grid(c)));
		assertTrue(Host.idleUntil(() -> coverShown(c), 10000));
		File db = new File(ctx.getExternalFilesDir(null), "mipade/search.db");
		assertTrue(Host.idleUntil(db::isFile, 10000));
		assertFalse(new File(db.getPath() + ".zip").exists());

		// In the submenu, index 1 is French and index 0 is English, in this data.
		pickLanguage(c, 1);
		assertTrue(Host.idleUntil(() -> Host.text(grid(c)).equals("Bibliothèque française\n"), 5000));
		grid(c).performItemClick(null, 0, 0);
		Intent kiosk = shadowOf(c).getNextStartedActivity();
		assertEquals(ActKiosk.class.getName(), kiosk.getComponent().getClassName());
		assertEquals("2", kiosk.getStringExtra("catalogue_id"));
		assertEquals("fr", kiosk.getStringExtra("lang"));
		// A tap opens the kiosk fresh; only the automatic reopen on start passes open_current
		// true.
		assertFalse(kiosk.getBooleanExtra("open_current", true));

		// The log is emptied so the check below proves that search.db is not fetched a second
		// time.
		server.clear();
		ActCatalogue again = catalogue();
		kiosk = shadowOf(again).getNextStartedActivity();
		assertEquals("2", kiosk.getStringExtra("catalogue_id"));
		assertEquals("fr", kiosk.getStringExtra("lang"));
		assertTrue(kiosk.getBooleanExtra("open_current", false));
		assertEquals("Bibliothèque française\n", Host.text(grid(again)));
		// On failure the message prints every request made.
		assertTrue(server.requests().toString(), server.requests().stream().noneMatch(r -> r.contains("search.db")));
	}

	/** After a cover download fails for want of a connection, the covers cached earlier show. */
	@Test
	public void cachedCoversAfterConnectionFailure() {
		final ActCatalogue c = catalogue();
		assertTrue(Host.idleUntil(() -> coverShown(c), 10000));
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network from here on, so the French covers cannot download.
		shadowOf(cm).setActiveNetworkInfo(null);

		pickLanguage(c, 1);
		// The failed download shows a dialog; switching back to English must then show the cached
		// covers.
		assertTrue(Host.idleUntil(() -> Host.dialog() != null, 5000));
		pickLanguage(c, 0);
		assertTrue(Host.idleUntil(() -> coverShown(c), 5000));
	}

	/** A cover that arrives after its row was rebound to another catalogue stays off that row; a cover that fails to load shows the error image. */
	@Test
	public void lateCoverStaysOffReboundRowAndFailedShowsError() throws Exception {
		final ActCatalogue c = catalogue();
		assertTrue(Host.idleUntil(() -> coverShown(c), 10000));
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		assertTrue(Host.idleUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty(), 10000)); // no download of the first bind still writing
		List<Runnable> held = new ArrayList<>();
		// From here, background tasks queue in held instead of running, so the test decides their
		// order.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		try {
			pickLanguage(c, 1);
			Host.idleUntil(() -> !held.isEmpty(), 5000);
			int french = held.size();
			pickLanguage(c, 0);
			Host.idleUntil(() -> held.size() > french, 5000);
			// The English downloads run first and the older French ones last, so the French covers
			// arrive after their rows were rebound to English.
			held.subList(french, held.size()).forEach(Runnable::run);
			held.subList(0, french).forEach(Runnable::run);
			shadowOf(Looper.getMainLooper()).idle(); // a rebind now queues its download in held, not on the pool
			ImageView cover = (ImageView) grid(c).getChildAt(0).findViewById(R.id.img_cover);
			// Row 0 must still show catalogue 1's cached cover, not the late French one.
			assertTrue(((BitmapDrawable) cover.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeFile(new PathUtils(ctx).getCatalogPath("1") + ".png")));
		} finally {
			// Restores the pool even when an assert fails, so later tests run their tasks
			// normally.
			ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		File png = new File(server.root(), "picture/library/catalogue_1.png"), away = new File(png + ".away");
		// Hides catalogue 1's cover on the server so its download fails; the finally block puts it
		// back.
		assertTrue(png.renameTo(away));
		try {
			final ActCatalogue failed = catalogue();
			assertTrue(Host.idleUntil(() -> coverShown(failed), 10000));
			// The spinner is gone and an image still shows, so the error image has taken its
			// place.
			assertEquals(View.GONE, grid(failed).getChildAt(0).findViewById(R.id.pbar_loading).getVisibility());
		} finally {
			away.renameTo(png);
		}
	}

	/** Started with show_close_menu and a magazine (and the reader's own extras), the close menu shows and reopens that magazine in the reader. */
	@Test
	public void closeMenuReopensMagazine() {
		ActCatalogue c = catalogue(new Intent(ctx, ActCatalogue.class).putExtra("show_close_menu", true)
			.putExtra("magazine_id", "101").putExtra("magazine_title", "Alpine Review")
			.putExtra("multiscroll", "1").putExtra("double_page", "0").putExtra("page_per_page", "0"));
		Menu menu = shadowOf(c).getOptionsMenu();
		// onPrepareOptionsMenu sets the close item's visibility, so it runs before the check.
		c.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.mnu_catalogue_close).isVisible());
		c.onOptionsItemSelected(menu.findItem(R.id.mnu_catalogue_close));
		Intent read = shadowOf(c).getNextStartedActivity();
		assertEquals(ScreenSlideActivity.class.getName(), read.getComponent().getClassName());
		assertEquals("101", read.getStringExtra("magazine_id"));
		assertEquals("1", read.getStringExtra("multiscroll"));
		assertEquals("0", read.getStringExtra("page_per_page"));
	}
}
