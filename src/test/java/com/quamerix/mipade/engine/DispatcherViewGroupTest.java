/*
 * Exercises the page view that lays PDF links over a rendered page and answers touches. links
 * turns the reader to a page, waits until the render result holds a first page, draws the root
 * once into an off-screen bitmap, and returns the container whose children are the link views;
 * ScreenSlideActivityTest reuses it. touch builds multi-pointer MotionEvents for the pinch test.
 * The tests read magazines 102 and 202, downloaded and opened through Magazines, and their
 * expected numbers come from that content: link rects, page sizes, and media URLs on port 8765.
 */
package com.quamerix.mipade.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.quamerix.mipade.R;
import com.quamerix.mipade.activity.ActSlideShow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class DispatcherViewGroupTest {

	/** The link views of the reader's page (or spread) once it is rendered and drawn (left link first). */
	static ViewGroup links(ScreenSlideActivity r, int page) {
		r.getHorizontalViewPager().setCurrentItem(page);
		// All three conditions must hold: the current fragment shows this page, its view has a
		// render result, and that result's first page is not null.
		Host.idleUntil(() -> r.getCurrentFragment().getPageNumber() == page
				&& ((DispatcherViewGroup) r.getCurrentFragment().getRootView()).getRenderResult() != null
				&& ((DispatcherViewGroup) r.getCurrentFragment().getRootView()).getRenderResult().getPageArray()[0] != null, 10000);
		View root = r.getCurrentFragment().getRootView();
		// A single draw into a throwaway bitmap the size of the root runs the view's drawing as
		// the screen would, before any link state is read.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		return root.findViewById(R.id.annotations_insert_point);
	}

	/** Each link of the PDF is laid over its rect, with its media icon, and flashed in the kLinkColor colour. */
	@Test
	public void linksLieOverTheirRectsAndFlashInLinkColour() throws Exception {
		Magazines.download("102");
		ScreenSlideActivity r = Magazines.reader("102", "0").setup().get();
		ViewGroup links = links(r, 0);
		assertEquals(2, links.getChildCount());
		// page 400x560 pt shown 320 px wide (x0.8) and 11 px down: (30,60)-(190,140) and (210,60)-(370,140)
		RelativeLayout.LayoutParams left = (RelativeLayout.LayoutParams) links.getChildAt(0).getLayoutParams();
		RelativeLayout.LayoutParams right = (RelativeLayout.LayoutParams) links.getChildAt(1).getLayoutParams();
		// Left edge 30 x 0.8 = 24, width (190-30) x 0.8 = 128, height (140-60) x 0.8 = 64. The top
		// counts from the page's bottom edge: (560-140) x 0.8 + 11 = 347. The right link's left
		// edge is 210 x 0.8 = 168.
		assertEquals("24,347 128x64", left.leftMargin + "," + left.topMargin + " " + left.width + "x" + left.height);
		assertEquals("168,347 128x64", right.leftMargin + "," + right.topMargin + " " + right.width + "x" + right.height);
		ImageView icon = (ImageView) ((ViewGroup) links.getChildAt(1)).getChildAt(0); // slideshow:1
		// The icons are compared by intrinsic width, enough to tell the slide drawable from the
		// other media icons.
		assertEquals(r.getDrawable(R.drawable.slide).getIntrinsicWidth(), icon.getDrawable().getIntrinsicWidth());

		// The flash colour is packed as 0xRRGGBB from the R, G and B string resources; its alpha
		// is checked on its own below.
		int rgb = Integer.parseInt(r.getString(R.string.kLinkColorR)) << 16 | Integer.parseInt(r.getString(R.string.kLinkColorG)) << 8
				| Integer.parseInt(r.getString(R.string.kLinkColorB));
		List<Integer> seen = new ArrayList<>();
		// The ColorDrawable subclass records every colour the flash sets, in order, and still
		// applies each one.
		links.getChildAt(0).setBackground(new ColorDrawable() {
			@Override
			public void setColor(int color) {
				seen.add(color);
				super.setColor(color);
			}
		});
		ScreenSlideActivityTest.tap(r.getCurrentFragment().getRootView(), 160, 60); // showing the action bar replays the flash
		// A condition that never holds simply lets 1.5 s of looper time pass, so the flash
		// animation runs to its end.
		Host.idleUntil(() -> false, 1500);
		int peak = 0;
		// Each recorded colour must keep the link's RGB. Only the top byte changes, read unsigned
		// with >>> 24.
		for (int c : seen) {
			assertEquals(rgb, c & 0xFFFFFF);
			peak = Math.max(peak, c >>> 24);
		}
		int alpha = Integer.parseInt(r.getString(R.string.kLinkColorA));
		// The peak must be above half of kLinkColorA, by integer division, and not above it: with
		// an alpha of 128, the peak must lie between 65 and 128.
		assertTrue(peak > alpha / 2 && peak <= alpha);
		assertEquals(0, seen.get(seen.size() - 1) >>> 24); // faded out again
		// The icon's position is read after the draws and is relative to the link view it sits in.
		assertEquals("80,0", icon.getLeft() + "," + icon.getTop()); // at the top right of the link
	}

	/**
	 * Builds one MotionEvent from x,y pairs, with pointer ids 0 to n-1 in argument order; for
	 * instance 60, 200, 260, 200 gives pointer 0 at (60,200) and pointer 1 at (260,200). For
	 * POINTER_DOWN and POINTER_UP, the caller shifts the pointer index into action.
	 */
	static void touch(View v, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		// Both times are 0. The other arguments are meta state 0, button state 0, precision 1 by
		// 1, device 0, edge flags 0, touchscreen source and flags 0.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	/** Fingers that start a pinch without spreading keep the zoom; a pinch that ends back at zoom 1 lets the pages turn again. */
	@Test
	public void pinchKeepsZoomAtRestAndEndingAtOneTurnsPagingBackOn() throws Exception {
		Magazines.download("102");
		ScreenSlideActivity r = Magazines.reader("102", "0").setup().get();
		links(r, 0);
		DispatcherViewGroup v = (DispatcherViewGroup) r.getCurrentFragment().getRootView();
		// Stepping animateZoom by hand 50 times brings the view to 1.5 before the pinch starts,
		// with no waiting for frames.
		v.smoothZoomTo(1.5f);
		for (int i = 0; i < 50; i++)
			v.animateZoom();
		touch(v, MotionEvent.ACTION_DOWN, 60, 200);
		// The second finger goes down as pointer index 1, which is shifted into the action's
		// pointer-index bits.
		touch(v, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 60, 200, 260, 200);
		touch(v, MotionEvent.ACTION_MOVE, 20, 200, 300, 200); // the pinch starts: scale factor 1
		assertEquals(1.5f, v.smoothZoom, 0);
		touch(v, MotionEvent.ACTION_MOVE, 60, 200, 260, 200); // back to zoom 1, still shown at 1.5
		touch(v, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 60, 200, 260, 200);
		touch(v, MotionEvent.ACTION_UP, 60, 200);
		// Once the pinch has ended at scale 1, smoothZoom drops to 1 and the horizontal pager
		// takes swipes again.
		assertEquals(1, v.smoothZoom, 0);
		assertTrue(r.getHorizontalViewPager().isEnabled());
	}

	/** Tapping page:N turns to page N, slideshow:id opens the slideshow, any other URI goes out as a VIEW intent. */
	@Test
	public void tapJumpsToPagesOpensSlideshowsAndViewsOtherUris() throws Exception {
		String path = Magazines.download("102");
		ScreenSlideActivity r = Magazines.reader("102", "0").setup().get();
		ViewGroup links = links(r, 0);
		// Child 1 is the slideshow:1 link; it starts ActSlideShow with the id and the magazine
		// folder.
		links.getChildAt(1).performClick();
		Intent slides = shadowOf(r).getNextStartedActivity();
		assertEquals(ActSlideShow.class.getName(), slides.getComponent().getClassName());
		assertEquals("1", slides.getStringExtra("slideshow_id"));
		assertEquals(path, slides.getStringExtra("magazine_path"));

		links.getChildAt(0).performClick(); // page:4
		// Link pages count from 1 while pager items count from 0, so page:4 is item 3 and page:1
		// below is item 0.
		assertEquals(3, r.getHorizontalViewPager().getCurrentItem());
		// The container is fetched again, because the old one belongs to page 0's view.
		links = links(r, 3);
		links.getChildAt(0).performClick();
		assertEquals(Uri.parse("http://127.0.0.1:8765/site"), shadowOf(r).getNextStartedActivity().getData());
		links.getChildAt(1).performClick(); // page:1
		assertEquals(0, r.getHorizontalViewPager().getCurrentItem());
	}

	/** Tapping audio: plays then pauses it, videolink: plays the video, embed: plays it in the link, youtube: the stand-in player fails quietly; slide-ups show their image. */
	@Test
	public void tapPlaysMediaAndSlideUpsShowTheirImage() throws Exception {
		Magazines.download("102");
		ScreenSlideActivity r = Magazines.reader("102", "0").setup().get();
		List<MediaPlayer> players = new ArrayList<>();
		// The listener collects each MediaPlayer created from here on, so the test can inspect the
		// player the audio link makes.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		String sound = "http://127.0.0.1:8765/magazines/mipade/media/sound.wav";
		// The MediaInfo gives the sound a 5000 ms duration and a 0 ms preparation delay, so the
		// shadow player can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(r, Uri.parse(sound)), new ShadowMediaPlayer.MediaInfo(5000, 0));
		ViewGroup links = links(r, 1);
		links.getChildAt(0).performClick();
		// This waits up to 2 s for exactly one player, and for that player to be playing.
		Host.idleUntil(() -> players.size() == 1 && players.get(0).isPlaying(), 2000);
		assertTrue(players.get(0).isPlaying());
		// A second click on the same link pauses the same player instead of creating a new one.
		links.getChildAt(0).performClick();
		assertFalse(players.get(0).isPlaying());

		links.getChildAt(1).performClick();
		assertEquals(View.VISIBLE, r.getVideoLayout().getVisibility());
		VideoView video = r.getVideoLayout().findViewById(R.id.vpv_embedded);
		assertEquals("http://127.0.0.1:8765/magazines/mipade/media/clip.mp4", shadowOf(video).getVideoURIString());
		// While the video is shown, Back hides the video layout.
		r.onBackPressed();
		assertEquals(View.GONE, r.getVideoLayout().getVisibility());

		links = links(r, 2);
		links.getChildAt(0).performClick();
		// The youtube link adds the fragment tagged STANDIN0001. Its player then logs
		// SERVICE_MISSING under the view class's canonical name.
		Host.idleUntil(() -> r.getFragmentManager().findFragmentByTag("STANDIN0001") != null, 2000);
		assertNotNull(r.getFragmentManager().findFragmentByTag("STANDIN0001"));
		assertTrue(ShadowLog.getLogsForTag(DispatcherViewGroup.class.getCanonicalName()).stream().anyMatch(l -> l.msg.equals("SERVICE_MISSING")));
		View slideUp = links.getChildAt(1);
		assertTrue(slideUp instanceof VScroll);
		assertEquals(347, slideUp.findViewById(R.id.vw_slideup_padding).getLayoutParams().height); // level with the link's top
		Bitmap panel = ((BitmapDrawable) ((ImageView) slideUp.findViewById(R.id.img_slideup)).getDrawable()).getBitmap();
		assertEquals(128, panel.getWidth()); // panel.png (300x900) at the link's width
		// 900 x 128 / 300 = 384: the panel keeps its aspect when scaled to the link's width.
		assertEquals(384, panel.getHeight());
		slideUp.performClick();
		// Clicking the slide-up starts no activity.
		assertNull(shadowOf(r).getNextStartedActivity());

		Magazines.download("202");
		ScreenSlideActivity atlas = Magazines.reader("202", "4").setup().get();
		ViewGroup embed = (ViewGroup) links(atlas, 4).getChildAt(0);
		embed.performClick();
		// The embed link plays the clip in a VideoView inside its own second child, not in the
		// reader's shared video layout.
		video = (VideoView) ((ViewGroup) embed.getChildAt(1)).getChildAt(0);
		assertEquals("http://127.0.0.1:8765/magazines/mipade/media/clip.mp4", shadowOf(video).getVideoURIString());
	}
}
