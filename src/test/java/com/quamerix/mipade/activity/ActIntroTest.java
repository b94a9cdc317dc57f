/*
 * Checks the screen shown after launch. It fetches post-splash content from the StandInServer and
 * shows it as an image or video fragment. After a delay, or when the video ends, it starts
 * ActWall. Tests find the content through the fragments tagged post_image_fragment and
 * post_video_fragment. They read started activities from the Robolectric shadow. The last two
 * cases cover the screen destroyed early and a device with no network.
 */
package com.quamerix.mipade.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;

import standin.Host;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ActIntroTest {

	@After
	public void noMovie() {
		// withMovie is static, so it is reset after each test to keep the video from leaking into
		// later ones.
		StandInServer.withMovie = false;
	}

	private static Fragment fragment(ActIntro intro, String tag) {
		// Returns null until the fragment is added, and its getView is null until its view exists,
		// so the tests check both.
		return intro.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static void assertStarted(ActIntro intro, Class<?> cls) {
		// This consumes the intent, so a later call sees only activities started afterwards.
		Intent next = shadowOf(intro).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
	}

	/** The portrait phone image is downloaded and shown, then after the delay the wall opens. */
	@Test
	public void imageThenWall() throws Exception {
		StandInServer.start(8765);
		final ActIntro intro = Robolectric.buildActivity(ActIntro.class).setup().get();
		assertTrue(Host.idleUntil(() -> fragment(intro, "post_image_fragment") != null
			&& fragment(intro, "post_image_fragment").getView() != null, 10000));
		// The downloaded image is kept in the app's files folder.
		assertTrue(new File(intro.getFilesDir(), "postsplash.png").isFile());
		ImageView img = (ImageView) fragment(intro, "post_image_fragment").getView();
		// The 300 px width tells the portrait image apart from the other served images.
		assertEquals(300, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth()); // portrait.png

		// peek does not consume the intent, so assertStarted can still read it.
		assertTrue(Host.idleUntil(() -> shadowOf(intro).peekNextStartedActivity() != null, 10000));
		assertStarted(intro, ActWall.class);
	}

	/** A Movie link is played once the delay is over; the wall opens only when it ends. */
	@Test
	public void movieThenWall() throws Exception {
		StandInServer.start(8765);
		StandInServer.withMovie = true;
		final ActIntro intro = Robolectric.buildActivity(ActIntro.class).setup().get();
		assertTrue(Host.idleUntil(() -> fragment(intro, "post_video_fragment") != null
			&& fragment(intro, "post_video_fragment").getView() != null, 10000));
		VideoView video = (VideoView) fragment(intro, "post_video_fragment").getView();
		assertTrue(shadowOf(video).getVideoURIString().endsWith("/picture/postsplash/movie.mp4"));
		// Nothing is started while the video is still playing.
		assertNull(shadowOf(intro).getNextStartedActivity());

		// Robolectric's VideoView plays nothing, so the test fires the completion listener itself.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertStarted(intro, ActWall.class);
	}

	/** Left before the plist, the image and the delay come: the destroyed splash starts and shows nothing. */
	@Test
	public void destroyedBeforeDelayStartsNothing() throws Exception {
		StandInServer.start(8765);
		PausedExecutorService tasks = new PausedExecutorService();
		// Held tasks keep the plist and image fetches from running before the screen is destroyed.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		ActivityController<ActIntro> c = Robolectric.buildActivity(ActIntro.class).setup();
		c.pause().stop().destroy();
		// Each round moves the clock 5 seconds, well past the delay, and then runs the held tasks,
		// so any late start would surface here.
		do shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); while (tasks.runAll() > 0);
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}

	/** Offline: no request, the wall opens at once, and only once. */
	@Test
	public void offlineOpensWallAtOnce() throws Exception {
		StandInServer server = StandInServer.start(8765);
		server.clear();
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ActIntro intro = Robolectric.buildActivity(ActIntro.class).setup().get();
		// The wall is started during setup itself, with no wait on the clock.
		assertStarted(intro, ActWall.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // past kPostSplashDelay
		// After the clock moves past the delay, no second start follows the first.
		assertNull(shadowOf(intro).getNextStartedActivity());
		// No request at all reached the server while offline.
		assertTrue(server.requests().isEmpty());
	}
}
