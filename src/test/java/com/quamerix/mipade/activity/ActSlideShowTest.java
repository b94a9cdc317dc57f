/*
 * Drives the slideshow activity against StandInServer on port 8765, with AsyncTask work routed
 * into a PausedExecutorService so the test decides when background fetches run. drain alternates
 * between idling the main looper and running queued tasks, because a finished task can post to the
 * looper and a looper message can queue a new task. open builds the activity, drains, checks the
 * three pages and their pictures, then turns to the last page. The server's request log then shows
 * what each opening fetched.
 */
package com.quamerix.mipade.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.quamerix.mipade.R;
import com.quamerix.mipade.util.PathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import standin.Host;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ActSlideShowTest {

	/**
	 * Tasks queued here run only when drain calls runAll, and only after overrideExecutor has
	 * installed this executor.
	 */
	private final PausedExecutorService tasks = new PausedExecutorService();

	/** Runs the app's background tasks and the main looper until neither has work left. */
	private void drain() {
		// The loop ends only on a pass where runAll finds nothing to run, so tasks queued late by
		// looper messages still run.
		do shadowOf(Looper.getMainLooper()).idle(); while (tasks.runAll() > 0);
	}

	/** Opens slideshow 1 as a tapped slideshow:1 link does (DispatcherViewGroup.showSlides) and shows every slide. */
	private ViewPager open(String magazinePath) {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(ctx, ActSlideShow.class);
		intent.putExtra("slideshow_id", "1");
		intent.putExtra("magazine_path", magazinePath);
		ActSlideShow a = Robolectric.buildActivity(ActSlideShow.class, intent).setup().get();
		drain();
		ViewPager pager = a.findViewById(R.id.pgr_slides);
		assertEquals(3, pager.getAdapter().getCount());
		assertTrue(Host.text(pager).contains("Sunrise over the ridge\nBoats at night"));
		for (int i = 0; i < pager.getChildCount(); i++)
			assertNotNull(((ImageView) pager.getChildAt(i).findViewById(R.id.img_cover)).getDrawable());
		// ViewPager builds pages only next to the current one, so the test turns to item 2 without
		// animation and drains again before that page's legend can appear in the text.
		pager.setCurrentItem(2, false);
		drain();
		assertTrue(Host.text(pager).contains("Outside the folder"));
		return pager;
	}

	/** The getSlideshow plist as a pager with legends; pictures fetched once into the magazine folder; "../evil.png" ignored. */
	@Test
	public void showsSlidesFetchingPicturesOnce() throws Exception {
		StandInServer server = StandInServer.start(8765);
		server.clear();
		// The executor is installed before the activity starts, so the list fetch and the picture
		// fetches wait in tasks until drain runs them.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		String path = new PathUtils(RuntimeEnvironment.getApplication()).getMagazinePath("101");

		open(path);
		assertTrue(new File(path, "slideshow/1/slide1.png").isFile());
		assertTrue(new File(path, "slideshow/1/slide2.png").isFile());
		// There are exactly two picture requests, one for each slide file. The "../evil.png" entry
		// is never requested, and nothing is written at slideshow/1/../evil.png, which resolves to
		// slideshow/evil.png.
		assertEquals(2, server.requests().stream().filter(r -> r.startsWith("/picture/library/h768/slide")).count());
		assertFalse(server.requests().stream().anyMatch(r -> r.contains("evil")));
		assertFalse(new File(path, "slideshow/evil.png").exists());

		// On the second opening the log is empty again: the list is asked for once more, but the
		// pictures already on disk are not fetched.
		server.clear();
		open(path);
		assertEquals(1, server.recorded("getSlideshow").size());
		assertFalse(server.requests().stream().anyMatch(r -> r.contains("/picture/")));
	}

	/** A list that cannot be fetched is reported with an alert. */
	@Test
	public void failedListAlerts() throws Exception {
		// The server is stopped at once, so the getSlideshow request gets no answer.
		StandInServer.start(8765).stop();
		try {
			ShadowPausedAsyncTask.overrideExecutor(tasks);
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActSlideShow.class);
			intent.putExtra("slideshow_id", "1");
			intent.putExtra("magazine_path", new PathUtils(RuntimeEnvironment.getApplication()).getMagazinePath("101"));
			Robolectric.buildActivity(ActSlideShow.class, intent).setup();
			drain();
			// Only the presence of a dialog is checked, not its text.
			assertNotNull(Host.dialog());
		} finally {
			// The server is started again even when an assertion above fails, so it is running for
			// the tests that follow.
			StandInServer.start(8765);
		}
	}
}
