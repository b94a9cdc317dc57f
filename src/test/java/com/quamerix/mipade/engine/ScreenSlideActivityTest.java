/*
 * Tests the magazine reader on sample magazines downloaded through Magazines.download and opened
 * with Magazines.reader, whose extras pick single pages, spreads or multiscroll according to the
 * magazine id. The tests drive the reader through menu clicks, dialogs and raw MotionEvents, and
 * read its state from the horizontal and vertical pagers, the current fragments and the list
 * views. The private helpers at the end wait for rendered bitmaps, fill the bookmark dialog, drag
 * list rows, count pixels and search the view tree by content description; tap is also used by
 * DispatcherViewGroupTest. Stored state, such as the last page shown and the bookmarks, is checked
 * by destroying one reader and opening a new one.
 */
package com.quamerix.mipade.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.viewpager.widget.ViewPager;

import com.dd.plist.NSDictionary;
import com.quamerix.mipade.R;
import com.quamerix.mipade.util.BitmapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class ScreenSlideActivityTest {

	/** A downloaded magazine opens at the asked page from its page PNGs; index and thumbnails jump; it reopens at the last page shown. */
	@Test
	public void opensAtPageJumpsByIndexAndThumbsAndReopensAtLastPage() throws Exception {
		Magazines.download("102");
		ActivityController<ScreenSlideActivity> c = Magazines.reader("102", "2").setup();
		ScreenSlideActivity r = c.get();
		ViewPager pager = r.getHorizontalViewPager();
		assertEquals(4, pager.getAdapter().getCount());
		// In portrait, 102 shows one page per item, so goto_page "2" lands on item 2.
		assertEquals(2, pager.getCurrentItem());
		assertEquals(400, shown(r).getWidth()); // 2.png, one page

		// The index menu fills lst_index from summary.xml: two entries, each shown as a title and
		// a subtitle line.
		shadowOf(r).clickMenuItem(R.id.mnu_pdf_index);
		ListView index = r.findViewById(R.id.lst_index);
		Host.idleUntil(() -> index.getChildCount() == 2, 2000);
		assertEquals("Harbour\nLighthouse and ferry\nCoast\nTide and gull\n", Host.text(index)); // summary.xml
		// "Harbour" points to page 1, which is pager item 0, since pages count from 1 and items
		// from 0. Choosing it also hides the index.
		index.performItemClick(null, 0, 0); // "Harbour", page 1
		assertEquals(0, pager.getCurrentItem());
		assertEquals(View.GONE, index.getVisibility());

		shadowOf(r).clickMenuItem(R.id.mnu_pdf_thumbs);
		ViewGroup thumbs = r.findViewById(R.id.lst_thumbs);
		Host.idleUntil(() -> thumbs.getChildCount() == 4, 2000);
		((android.widget.AdapterView<?>) thumbs).performItemClick(null, 3, 0);
		assertTrue(Host.idleUntil(() -> r.getCurrentFragment().getPdfPageNumber() == 3, 2000));
		// The reader is destroyed before reopening so it closes the document; the new reader below
		// then shows where the last page went.
		c.pause().stop().destroy();
		assertFalse(r.getDocument().IsOpened());

		// With goto_page null, the reader opens at the page last shown, item 3.
		ScreenSlideActivity again = Magazines.reader("102", null).setup().get();
		assertEquals(3, again.getHorizontalViewPager().getCurrentItem());
	}

	/** In landscape, double_page pairs pages from the cover on (7 pages: 0-1, 2-3, 4-5, 6): each spread
	 * draws its links, goto_page opens the page's spread, a bookmark keeps the spread's left page, the
	 * last thumbnail is the last page; page_per_page keeps one page a screen. */
	@Test
	@Config(qualifiers = "land")
	public void landscapeShowsSpreadsUnlessPagePerPage() throws Exception {
		String path = Magazines.download("202");
		ScreenSlideActivity r = Magazines.reader("202", "3").setup().get();
		ViewPager pager = r.getHorizontalViewPager();
		// Seven pages paired 0-1, 2-3, 4-5, 6 make four spreads. goto_page "3" falls in spread 3 /
		// 2 = 1.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		assertEquals(800, shown(r).getWidth()); // 2.png and 3.png side by side
		// Spreads 0 to 2 hold two pages and four links; spread 3, the lone last page, holds two
		// links.
		for (int spread = 0; spread < 4; spread++)
			assertEquals(spread < 3 ? 4 : 2, DispatcherViewGroupTest.links(r, spread).getChildCount());

		pager.setCurrentItem(2);
		// The bookmark added at spread 2 (pages 4 and 5 counting from 0) keeps the left page, 4,
		// which is listed as "Page 5".
		shadowOf(r).clickMenuItem(R.id.mnu_pdf_bookmarks); // none yet: the add dialog
		name("Islands");
		assertEquals("Islands\nPage 5\n", Host.text(bookmarks(r)));

		shadowOf(r).clickMenuItem(R.id.mnu_pdf_thumbs);
		ViewGroup thumbs = r.findViewById(R.id.lst_thumbs);
		Host.idleUntil(() -> thumbs.getChildCount() == 4, 2000);
		ImageView last = thumbs.getChildAt(3).findViewById(R.id.img_thumb_left);
		// The last thumbnail must equal 6.png fitted to 100 dp high by the same BitmapUtils call,
		// so it shows the seventh page alone.
		assertTrue(((BitmapDrawable) last.getDrawable()).getBitmap().sameAs(BitmapUtils.fitToVerticalDips(100, path + "/6.png", r.getResources())));

		Magazines.download("201");
		r = Magazines.reader("201", "2").setup().get();
		// 201 sets page_per_page, so even in landscape its pages give three items and one 400 px
		// page per screen.
		assertEquals(3, r.getHorizontalViewPager().getAdapter().getCount());
		assertEquals(400, shown(r).getWidth());
	}

	/** Multiscroll: one horizontal screen per summary.xml section, its pages paged vertically, every page
	 * in the share list; without summary.xml the pages are shown one by one and the index is empty. */
	@Test
	public void multiscrollPagesSectionsOfTheSummary() throws Exception {
		String path = Magazines.download("101");
		ScreenSlideActivity r = Magazines.reader("101", "3").setup().get();
		// 101's four pages form two summary sections of two pages each. Page 3, counting from 0,
		// is the second page of section 1, so both pagers sit on item 1.
		assertEquals(2, r.getHorizontalViewPager().getAdapter().getCount());
		assertEquals(1, r.getHorizontalViewPager().getCurrentItem());
		// The vertical pager exists only once the section's fragment is built, so it is polled for
		// up to 3 s.
		assertTrue(Host.idleUntil(() -> r.getVerticalViewPager() != null && r.getVerticalViewPager().getCurrentItem() == 1, 3000));
		assertEquals(2, r.getVerticalViewPager().getAdapter().getCount());
		assertEquals(3, r.getCurrentVerticalFragment().getCurrentFragment().getPdfPageNumber());
		shadowOf(r).clickMenuItem(R.id.mnu_pdf_share);
		// The share list holds every page of both sections, 4 rows.
		assertEquals(4, ((ListView) r.findViewById(R.id.lst_bookmarks)).getAdapter().getCount());

		// Without summary.xml, 101 has no sections: four horizontal items, page 3 at item 3, and
		// an empty index.
		new java.io.File(path, "summary.xml").delete();
		ScreenSlideActivity plain = Magazines.reader("101", "3").setup().get();
		assertEquals(4, plain.getHorizontalViewPager().getAdapter().getCount());
		assertEquals(3, plain.getHorizontalViewPager().getCurrentItem());
		shadowOf(plain).clickMenuItem(R.id.mnu_pdf_index);
		assertEquals(0, ((ListView) plain.findViewById(R.id.lst_index)).getAdapter().getCount());
	}

	/** A search in the reader lists this magazine's pages only; a hit opens its page; no hit alerts. */
	@Test
	public void searchFindsPagesOfThisMagazine() throws Exception {
		Magazines.download("101");
		Magazines.download("102");
		ScreenSlideActivity r = Magazines.reader("102", "0").setup().get();
		SearchView search = (SearchView) shadowOf(r).getOptionsMenu().findItem(R.id.mnu_pdf_search).getActionView();
		// Hits are limited to the open magazine: of the matches in both magazines, only 102's four
		// pages are listed, each checked by its id_magazine.
		search.setQuery("the", true); // on every page of 101 and 102
		ListView hits = r.findViewById(R.id.lst_bookmarks);
		assertEquals(4, hits.getAdapter().getCount());
		for (int i = 0; i < 4; i++)
			assertEquals("102", ((NSDictionary) hits.getAdapter().getItem(i)).getString("id_magazine"));
		search.setQuery("tide", true); // heading and sentence of page 3
		// Both hits are on page 3, counting from 1, so opening the first one turns to item 2.
		assertEquals(2, hits.getAdapter().getCount());
		hits.performItemClick(null, 0, 0);
		assertEquals(2, r.getHorizontalViewPager().getCurrentItem());

		search.setQuery("summit", true); // only in 101
		// Nothing of 102 matches, so instead of a list the reader shows the alert with the
		// empty-result title.
		assertEquals(r.getString(R.string.alert_empty_search_result_title), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
	}

	/** Bookmarks: added, listed, jumped to, reordered by drag, deleted by fling, kept for the next opening. */
	@Test
	public void bookmarksAreAddedReorderedDeletedAndKept() throws Exception {
		Magazines.download("102");
		ActivityController<ScreenSlideActivity> c = Magazines.reader("102", "0").setup();
		ScreenSlideActivity r = c.get();
		shadowOf(r).clickMenuItem(R.id.mnu_pdf_bookmarks); // none yet: the add dialog
		name("Cover");
		r.getHorizontalViewPager().setCurrentItem(1);
		// Once bookmarks exist, the bookmarks menu shows the list; btn_add_bookmark opens the add
		// dialog for the current item.
		r.findViewById(R.id.btn_add_bookmark).performClick();
		name("Ferry");
		r.getHorizontalViewPager().setCurrentItem(3);
		r.findViewById(R.id.btn_add_bookmark).performClick();
		name("Gull");

		ListView list = bookmarks(r);
		// Pages are listed counting from 1: items 0, 1 and 3 appear as Page 1, 2 and 4.
		assertEquals("Cover\nPage 1\nFerry\nPage 2\nGull\nPage 4\n", Host.text(list));
		list.performItemClick(null, 1, 0);
		assertEquals(1, r.getHorizontalViewPager().getCurrentItem());

		// The list is opened again after the jump, so its rows are laid out for modify mode.
		bookmarks(r);
		r.findViewById(R.id.btn_modify_bookmarks).performClick();
		// Grabbers show only in modify mode; the wait lets the rows lay out with them.
		Host.idleUntil(() -> list.getChildAt(0).findViewById(R.id.tlv_grabber).isShown(), 2000);
		// Dropping row 0's grabber 10 px below the top of row 2 moves Cover below Gull, leaving
		// Ferry, Gull, Cover.
		drag(list, 0, 0, list.getChildAt(2).getTop() + 10); // Cover below Gull
		Host.idleUntil(() -> false, 100);
		// A 250 px sideways move of the new row 0, Ferry, within 100 ms removes it.
		drag(list, 0, 250, 0); // Ferry flung away
		Host.idleUntil(() -> false, 100);
		// The reader is destroyed so that the reopened one shows the order that was kept: Gull,
		// then Cover.
		c.pause().stop().destroy();

		ScreenSlideActivity again = Magazines.reader("102", "0").setup().get();
		assertEquals("Gull\nPage 4\nCover\nPage 1\n", Host.text(bookmarks(again)));
	}

	/** A tap shows the action bar; a double tap zooms in, stops paging and renders the page anew at that scale. */
	@Test
	public void tapShowsActionBarAndDoubleTapRendersZoomedPage() throws Exception {
		Magazines.download("102");
		ScreenSlideActivity r = Magazines.reader("102", "0").setup().get();
		Host.idleUntil(() -> r.getCurrentFragment() != null, 3000);
		View page = r.getCurrentFragment().getRootView();
		ForegroundImageView fg = page.findViewById(R.id.pdf_area_foreground);
		// The foreground bitmap is rendered after setup, so the test waits up to 5 s for it.
		Host.idleUntil(() -> fg.getBitmap() != null, 5000);
		Canvas canvas = new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888));
		page.draw(canvas); // as the screen does before any tap
		// The action bar appears only after the tap is handled, so it is polled for up to 2 s.
		tap(page, 93, 340);
		assertTrue(Host.idleUntil(() -> r.action_bar.isShowing(), 2000));

		// Two taps at the same point, 100 ms of looper time apart, make a double tap; it zooms in
		// and turns paging off.
		tap(page, 93, 340);
		tap(page, 93, 340);
		assertFalse(r.getHorizontalViewPager().isEnabled());
		assertTrue(Host.idleUntil(() -> {
			// The page is drawn again on each poll so the view can take up the new scale and the
			// page rendered anew; scale reads the matrix's x scale.
			page.draw(canvas);
			return scale(fg) == 2f && fg.getBitmap() != null;
		}, 10000));
		// the yellow link box under the tap at twice its size: 236x118 px (both boxes at zoom 1: 16000 px)
		assertTrue(count(fg.getBitmap(), 0xFFE082) > 25000);
	}

	/** The share list sends the checked page as a JPEG in an ACTION_SEND intent. */
	@Test
	public void sharesCheckedPageAsJpeg() throws Exception {
		Magazines.download("102");
		ScreenSlideActivity r = Magazines.reader("102", "0").setup().get();
		shadowOf(r).clickMenuItem(R.id.mnu_pdf_share);
		ListView list = r.findViewById(R.id.lst_bookmarks);
		// Checking item 1 selects the second page of the share list.
		list.setItemChecked(1, true);
		// Idling lets the list's check state reach the share button before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// The share button is found by its menu_share content description among the views that are
		// shown.
		find(r.getWindow().getDecorView(), r.getString(R.string.menu_share)).performClick();
		Intent send = shadowOf(r).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		Uri jpeg = send.getParcelableExtra(Intent.EXTRA_STREAM);
		BitmapFactory.Options o = new BitmapFactory.Options();
		Bitmap bmp = BitmapFactory.decodeFile(jpeg.getPath(), o);
		assertEquals("image/jpeg", o.outMimeType);
		assertEquals(800, bmp.getWidth());
		// A pixel in the middle that is not white shows that the page was drawn into the JPEG.
		assertNotEquals(Color.WHITE, bmp.getPixel(400, 600));
	}

	// ---- helpers

	private static Bitmap shown(ScreenSlideActivity r) {
		// The page's background ImageView holds the page image: 400 px wide for one page and 800
		// for a spread.
		Host.idleUntil(() -> r.getCurrentFragment() != null, 3000);
		ImageView bg = r.getCurrentFragment().getRootView().findViewById(R.id.pdf_area_background);
		return ((BitmapDrawable) bg.getDrawable()).getBitmap();
	}

	private static void name(String name) {
		// Fills the name field of the latest dialog and confirms it. The idle then runs the work
		// the positive button posted.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.txt_bookmark_name)).setText(name);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView bookmarks(ScreenSlideActivity r) {
		shadowOf(r).clickMenuItem(R.id.mnu_pdf_bookmarks);
		ListView list = r.findViewById(R.id.lst_bookmarks);
		// Waits up to 2 s until there is a row view for each adapter item.
		Host.idleUntil(() -> list.getChildCount() == list.getAdapter().getCount(), 2000);
		return list;
	}

	/** Drags a row by its grabber. */
	private static void drag(ListView list, int row, int dx, int dy) {
		// The grabber's drawing rect, moved into list coordinates, gives the press point at its
		// centre.
		View grabber = list.getChildAt(row).findViewById(R.id.tlv_grabber);
		android.graphics.Rect g = new android.graphics.Rect();
		grabber.getDrawingRect(g);
		list.offsetDescendantRectToMyCoords(grabber, g);
		long t = SystemClock.uptimeMillis();
		// Only DOWN and UP are sent, 100 ms apart, with no MOVE in between; the UP point carries
		// the whole displacement.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, g.centerX(), g.centerY(), 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, g.centerX() + dx, g.centerY() + dy, 0));
	}

	/**
	 * Down and up come 10 ms apart at the same point. Then 100 ms of main looper time passes, so
	 * the tap's follow-up work can run.
	 */
	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
	}

	private static float scale(ForegroundImageView fg) {
		float[] m = new float[9];
		fg.getTransformationMatrix().getValues(m);
		// Element 0 of the matrix values is the x scale, which is all this helper reads.
		return m[0];
	}

	/**
	 * Only RGB is compared; alpha is masked off, so 0xFFE082 counts at any opacity.
	 */
	private static int count(Bitmap bmp, int rgb) {
		int n = 0;
		for (int y = 0; y < bmp.getHeight(); y++)
			for (int x = 0; x < bmp.getWidth(); x++)
				if ((bmp.getPixel(x, y) & 0xFFFFFF) == rgb) n++;
		return n;
	}

	/**
	 * A depth-first search that returns the first shown view whose content description equals the
	 * text, or null.
	 */
	private static View find(View v, String description) {
		if (v.isShown() && description.equals(v.getContentDescription())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), description);
				if (f != null) return f;
			}
		return null;
	}
}
