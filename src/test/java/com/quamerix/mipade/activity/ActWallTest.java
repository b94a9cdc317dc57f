/*
 * Tests the wall screen built from the server's getLayers answer: a teaser ViewPager, a service
 * strip and a news list, each in a fragment looked up by tag. loaded waits until the fragments
 * have views. tapPage, pager and next reach into those fragments to click entries and to read the
 * next started activity. The tests cover the action each kind of entry starts, rebuilding from
 * saved state without a new request, the alert shown when layers arrive after state was saved, and
 * the menu's search and kiosk items.
 */
package com.quamerix.mipade.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.viewpager.widget.ViewPager;

import com.quamerix.mipade.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.Host;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ActWallTest {

	/**
	 * The news fragment sits in the framework FragmentManager and the teasers in the support one,
	 * so the wait polls both. It waits up to 10 s, and the assertion fails the test if the views
	 * never appear.
	 */
	private static ActWall loaded(final ActWall wall) {
		assertTrue(Host.idleUntil(() -> wall.getFragmentManager().findFragmentByTag("news_fragment") != null
			&& wall.getFragmentManager().findFragmentByTag("news_fragment").getView() != null
			&& wall.getSupportFragmentManager().findFragmentByTag("teaser_fragment").getView() != null, 10000));
		return wall;
	}

	/**
	 * This works only for fragments held by the support manager; the news list is read through
	 * getFragmentManager instead.
	 */
	private static View pager(ActWall wall, String tag) {
		return wall.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	/** Taps page i of the wall's pager (ViewPager lays page i out at i * width). */
	private static void tapPage(final ViewPager pager, final int i) {
		pager.setCurrentItem(i, false);
		// The one-element array lets the lambda store the page it finds, because captured locals
		// must be effectively final.
		final View[] page = new View[1];
		Host.idleUntil(() -> {
			// Children are not kept in item order, so the page is matched by its left edge: in a
			// 320 px wide pager, page 2 starts at 640.
			for (int c = 0; c < pager.getChildCount(); c++)
				if (pager.getChildAt(c).getLeft() == i * pager.getWidth()) page[0] = pager.getChildAt(c);
			return page[0] != null;
		}, 2000);
		// If no child reached that position within 2 s, page[0] is still null at this point.
		page[0].findViewById(R.id.wall_teaser_display).performClick();
	}

	/**
	 * Each call takes the oldest started intent not read yet, so the calls must follow the clicks
	 * one for one.
	 */
	private static Intent next(ActWall wall) {
		return shadowOf(wall).getNextStartedActivity();
	}

	private static void assertOpens(ActWall wall, Class<?> cls) {
		assertEquals(cls.getName(), next(wall).getComponent().getClassName());
	}

	/** GetLayers becomes teaser pager, services and news; a tap on each kind runs its action. */
	@Test
	public void wallShowsLayersAndRunsActions() throws Exception {
		StandInServer.start(8765);
		ActWall wall = loaded(Robolectric.buildActivity(ActWall.class).setup().get());
		ViewPager teasers = (ViewPager) pager(wall, "teaser_fragment");
		assertEquals(3, teasers.getAdapter().getCount());
		String text = Host.text(wall.getWindow().getDecorView());
		assertTrue(text, text.contains("Offers\nKiosk\nAlpine Review\n10.06.2024 | Press\nSpring issue out\n"));

		// Teaser 0 carries a web link and becomes an ACTION_VIEW intent for the server's /site
		// URL.
		tapPage(teasers, 0);
		Intent web = next(wall);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://127.0.0.1:8765/site", web.getDataString());

		// Teaser 2 is a deep link into the kiosk; its catalogue, magazine, page and open_new
		// values arrive as extras.
		tapPage(teasers, 2);
		Intent deep = next(wall);
		assertEquals(ActKiosk.class.getName(), deep.getComponent().getClassName());
		assertEquals("1", deep.getStringExtra("catalogue_id"));
		assertEquals("102", deep.getStringExtra("magazine_id"));
		assertEquals("2", deep.getStringExtra("page_no"));
		assertTrue(deep.getBooleanExtra("open_new", false));

		// The service entries are direct children of the fragment's root view. Child 1 is the
		// kiosk entry and child 2 a magazine link.
		ViewGroup services = (ViewGroup) pager(wall, "service_fragment");
		services.getChildAt(1).performClick();
		assertOpens(wall, ActCatalogue.class); // kCatalogue is "true": "kiosk" opens the catalogue

		services.getChildAt(2).performClick();
		deep = next(wall);
		assertEquals("101", deep.getStringExtra("magazine_id"));
		assertFalse(deep.hasExtra("page_no")); // page "0" counts as absent

		// Row 0 of the news list opens the web site and row 1 opens the catalogue, the same
		// actions the teasers and services start.
		ListView news = (ListView) wall.getFragmentManager().findFragmentByTag("news_fragment").getView();
		news.getChildAt(0).performClick();
		assertEquals("http://127.0.0.1:8765/site", next(wall).getDataString());
		news.getChildAt(1).performClick();
		assertOpens(wall, ActCatalogue.class);
	}

	/** Recreation rebuilds the wall from the saved JSON without asking the service again. */
	@Test
	public void recreationKeepsWallWithoutRefetch() throws Exception {
		StandInServer server = StandInServer.start(8765);
		// The controller is kept so that recreate goes through save and restore on this same
		// activity.
		ActivityController<ActWall> c = Robolectric.buildActivity(ActWall.class).setup();
		loaded(c.get());
		// The log is cleared after the first load, so any getLayers request recorded later comes
		// from the recreated activity.
		server.clear();
		c.recreate();
		ActWall wall = loaded(c.get());
		assertEquals(3, ((ViewPager) pager(wall, "teaser_fragment")).getAdapter().getCount());
		assertTrue(Host.text(wall.getWindow().getDecorView()).contains("Offers\nKiosk\nAlpine Review\n10.06.2024 | Press"));
		assertTrue(server.recorded("getLayers").isEmpty());
	}

	/** Layers that come once the wall was left (state saved) cannot build it: an alert says so. */
	@Test
	public void layersAfterStateSavedAlert() throws Exception {
		StandInServer.start(8765);
		// The paused executor holds the getLayers task until the activity has been paused, has
		// saved its state and has stopped.
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		ActivityController<ActWall> c = Robolectric.buildActivity(ActWall.class).setup();
		c.pause().saveInstanceState(new Bundle()).stop();
		// Running the task now and then idling the looper delivers the layers after the state was
		// saved.
		tasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(Host.dialog());
	}

	/** Menu: the global search asks the service and lists the hits of getLang() "", the
	 * language-neutral magazines, leaving out the others; the kiosk item opens the catalogue. */
	@Test
	public void menuSearchAndKiosk() throws Exception {
		StandInServer server = StandInServer.start(8765);
		ActWall wall = loaded(Robolectric.buildActivity(ActWall.class).setup().get());
		// RoboMenu lets the test call onCreateOptionsMenu directly and find items by id without a
		// real action bar.
		Menu menu = new RoboMenu(wall);
		wall.onCreateOptionsMenu(menu);
		// Cleared after the wall has loaded, so the first recorded search request is the one the
		// query sends.
		server.clear();
		((SearchView) menu.findItem(R.id.mnu_wall_search).getActionView()).setQuery("granite", true); // in 202 ("") and 101 ("en")
		// Search hits are shown in the bookmark list; the wait allows up to 10 s for the first
		// row.
		assertTrue(Host.idleUntil(() -> wall.getLstBookmarks().getChildCount() > 0, 10000));
		String req = server.recorded("search").get(0);
		assertEquals("granite", StandInServer.param(req, "keywords"));
		// Only one hit is listed: the "granite" hit in 101 is dropped because its language is not
		// the neutral one.
		assertEquals("Atlas Mundi - 2025\nGranite coast\nPage 2\n", Host.text(wall.getLstBookmarks()));

		wall.onOptionsItemSelected(menu.findItem(R.id.mnu_wall_kiosk));
		assertOpens(wall, ActCatalogue.class);
	}
}
