/*
 * Shows one magazine's PDF in a horizontal pager. It can show one page per screen, landscape
 * two-page spreads, or multiscroll mode, where each horizontal item is a section read from
 * summary.xml and holds a vertical pager of that section's pages. onCreate reads the intent
 * extras, opens the document and builds the section arrays when multiscroll is asked for. It then
 * picks the starting page from saved state, the intent or the per-magazine preferences, and
 * positions the pager. Menu items open overlays for the summary, thumbnails, bookmarks, search
 * results and sharing, and onItemClick maps any picked entry back to a pager position. The pager
 * adapter's setPrimaryItem tracks the current fragment, stops audio on the page being left and
 * restarts annotation flashing on the new one.
 */
package com.quamerix.mipade.engine;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import com.commonsware.cwac.tlv.TouchListView;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.devsmart.android.ui.HorizontalListView;
import com.quamerix.mipade.Bookmarks;
import com.quamerix.mipade.Database;
import com.quamerix.mipade.R;
import com.quamerix.mipade.SearchDB;
import com.quamerix.mipade.util.AlertUtils;
import com.quamerix.mipade.util.BitmapUtils;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is itself the click, list-item, drag-drop and remove listener, so one onClick and
 * one onItemClick serve every button and list wired to it. The drop and remove callbacks are
 * attached to lst_pages only while bookmarks are being modified.
 */
@SuppressWarnings("unused")
public class ScreenSlideActivity extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener,TouchListView.DropListener, TouchListView.RemoveListener {
	/**
	 * Hidden at the end of onCreate; showActionBar brings it back and hideActionBar also closes
	 * every overlay.
	 */
	public ActionBar action_bar;
	private String path;
	/**
	 * Folder holding the PDF named after magazine_id, summary.xml and the PNG thumbnails read by
	 * the adapters.
	 */
	private String magazine_path;
	private String magazine_id;
	/**
	 * Starting page as a 0-based PDF page in text form; null or "-1" means none was given, and
	 * onCreate then falls back to the stored last page.
	 */
	private String goto_page;
	private String magazine_title;
	private String catalogue_id;
	/**
	 * In landscape, pairs pages starting at page 0, so the first screen is a spread instead of a
	 * single cover.
	 */
	private boolean double_page;
	/**
	 * One PDF page per pager position in every orientation, bypassing the spread arithmetic.
	 */
	private boolean page_per_page;
	/**
	 * True while the bookmark list is in edit mode: list clicks are ignored and rows show delete
	 * and drag handles.
	 */
	private boolean modifying=false;
	/**
	 * 0-based PDF page to open at; in multiscroll, setPrimaryItem consumes it and sets it to -1
	 * once the target page inside the section is chosen.
	 */
	private int page_no=0;

	private int selected_page_no=0;
	/**
	 * PDF page count, or the number of sections in multiscroll mode; -1 until onCreate sets it.
	 */
	public int page_count=-1;
	public int screen_count=-1;
	/**
	 * PDF page count in every mode, unlike page_count.
	 */
	public int full_page_count=-1;
	/**
	 * Filled by listSummaries. The first-page and page-count arrays are indexed by section, and
	 * the two others by 0-based PDF page. Sections starting at pages 1 and 4 of a 6-page PDF give
	 * first {0,3}, count {3,3}, section {0,0,0,1,1,1} and page-in-section {0,1,2,0,1,2}.
	 */
	private int pageCountInSectionArray[];
	private int sectionForPageArray[];
	private int pageFirstInSectionArray[];
	private int pageInSectionArray[];


	/**
	 * Page fragment last made primary by the horizontal adapter; it is only set outside
	 * multiscroll, so it stays null in that mode.
	 */
	private ScreenSlidePageFragment currentFragment=null;
	/**
	 * Section fragment last made primary in multiscroll mode; its vertical pager holds the
	 * section's pages.
	 */
	private VerticalScreenSlidePageFragment currentVerticalFragment=null;

	/**
	 * Asked for by the intent, but kept only if summary.xml can be read.
	 */
	private boolean multiscroll	;

	/**
	 * One-shot flag set by onConfigurationChanged and cleared by the next getItemPosition call.
	 */
	private boolean orientationChanged=false;

	private HorizontalViewPager mPager;
	private PagerAdapter mPagerAdapter;

	private ImageButton btn_show_action_bar;
	private ListView lst_summary;
	private HorizontalListView lst_thumbs;
	private Button btn_modify_bookmarks;
	private Button btn_add_bookmark;
	private TouchListView lst_pages;
	private View lout_pages;
	private View lout_bm_control;
	private FullscreenAnnotation currentFullScreen=null;
	private SummaryAdapter adp_summary;
	private ThumbsAdapter adp_thumbs;
	private ShareAdapter adp_share;
	private BookmarksAdapter adp_bookmarks;
	private SearchAdapter adp_search;
	private ShareListener share_listener;

	/**
	 * Opened in onCreate and closed in onDestroy; share renders pages from it and the page counts
	 * come from it.
	 */
	public Document m_doc;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen_slide);

		Global.rectColor = 0x80FC0000;
		// Library setup runs before the Document below is created and opened.
		Global.Init(this, 1, "Example Publisher", getString(R.string.radae_email), getString(R.string.radae_licence));
		Intent intt=getIntent();
		goto_page=intt.getStringExtra("goto_page");
		magazine_path = intt.getStringExtra("magazine_path");
		magazine_id = intt.getStringExtra("magazine_id");
		catalogue_id = intt.getStringExtra("catalogue_id");
		magazine_title = intt.getStringExtra("magazine_title");

		// The multiscroll, double_page and page_per_page extras are string flags where only "1"
		// turns the option on; each is expected to be present, since equals is called on it.
		multiscroll=intt.getStringExtra("multiscroll").equals("1");
		// Multiscroll pins the screen orientation, while the other modes follow the sensor.
		if (multiscroll) {
			if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}else if (getResources().getConfiguration().orientation==ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			}
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}

		double_page = intt.getStringExtra("double_page").equals("1");
		page_per_page = intt.getStringExtra("page_per_page").equals("1");
		// The PDF sits in the magazine folder, named after the magazine id.
		path= magazine_path + "/" + magazine_id + ".pdf";
		m_doc=new Document();
		m_doc.Open(path, null);
		adp_summary = new SummaryAdapter(this);
		lst_summary = (ListView) findViewById(R.id.lst_index);
		lst_summary.setVisibility(View.GONE);
		lst_summary.setAdapter(adp_summary);
		lst_summary.setOnItemClickListener(this);
		full_page_count	= m_doc.GetPageCount();
		// Without a readable summary.xml there are no sections: the pages are shown as outside multiscroll.
		NSArray summaries = multiscroll ? listSummaries() : null;
		multiscroll = summaries != null;
		if (multiscroll) {
			// In multiscroll mode, page_count and screen_count count sections, not PDF pages.
			// Calling listSummaries() above also fills the section arrays that the code below
			// indexes with page_no, so it must run before them.
			page_count = summaries.count();
			screen_count=page_count;
		}else {
			// Outside multiscroll the number of screens depends on orientation and spread
			// settings, so screen_count comes from getPageCountDouble.
			page_count			= m_doc.GetPageCount();
			screen_count		= getPageCountDouble();
		}

		mPager = (HorizontalViewPager) findViewById(R.id.pager);
		mPagerAdapter = new HorizontalScreenSlidePagerAdapter(getSupportFragmentManager());
		mPager.setOnClickListener(this);
		mPager.setAdapter(mPagerAdapter);
		mPager.setOffscreenPageLimit(0);

		adp_share = new ShareAdapter(this);
		share_listener = new ShareListener();
		adp_thumbs = new ThumbsAdapter(this);

		lst_thumbs = (HorizontalListView) findViewById(R.id.lst_thumbs);
		lst_thumbs.setAdapter(adp_thumbs);
		lst_thumbs.setVisibility(View.GONE);
		lst_thumbs.setOnItemClickListener(this);

		lout_pages = findViewById(R.id.lout_bookmarks);
		lout_pages.setVisibility(View.GONE);
		lout_bm_control = findViewById(R.id.lout_bookmarks_control);
		lout_bm_control.setVisibility(View.GONE);
		lst_pages = (TouchListView) findViewById(R.id.lst_bookmarks);

		// Bookmarks must be read before BookmarksAdapter is built, because its constructor copies
		// this magazine's bookmarks from Bookmarks.
		Bookmarks.init(this);
		Bookmarks.read(this.getString(R.string.kClient), catalogue_id, magazine_id);
		adp_bookmarks = new BookmarksAdapter(this);
		btn_modify_bookmarks = (Button) findViewById(R.id.btn_modify_bookmarks);
		btn_modify_bookmarks.setOnClickListener(this);
		btn_add_bookmark = (Button) findViewById(R.id.btn_add_bookmark);
		btn_add_bookmark.setOnClickListener(this);

		btn_show_action_bar = (ImageButton) findViewById(R.id.btn_show_action_bar);
		btn_show_action_bar.setOnClickListener(this);
		// The floating menu button is made visible only when the kShowButtonMenu resource reads
		// "true".
		if(getString(R.string.kShowButtonMenu).equals("true")) {
			btn_show_action_bar.setVisibility(View.VISIBLE);
		}

		// The action bar is configured once and then hidden; the reader starts full screen.
		action_bar = getActionBar();
		action_bar.setDisplayShowTitleEnabled(false);
		action_bar.setDisplayHomeAsUpEnabled(false);
		action_bar.setDisplayUseLogoEnabled(true);
		action_bar.setElevation (0);
		action_bar.setSplitBackgroundDrawable(new ColorDrawable(Color.WHITE));
		action_bar.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		action_bar.setLogo(R.drawable.ic_logo);
		action_bar.hide();

		// A saved page_no is read first, and a goto_page from the intent or preferences then
		// overrides it.
		if (savedInstanceState != null) {
			page_no = savedInstanceState.getInt("page_no", 0);
		}

		// The preference fallback reads the page that onPause stored for this magazine. Its value
		// is a 0-based PDF page like the intent extra.
		if( this.goto_page==null || this.goto_page.equals("-1")) {
			SharedPreferences sp = getSharedPreferences("com.quamerix.mipade." + magazine_id,MODE_PRIVATE);
			this.goto_page=sp.getString("current_magazine_page_no",null);
		}
		// A non-numeric value makes Integer.valueOf throw a NumberFormatException.
		if(this.goto_page!=null && !this.goto_page.equals("-1"))
			page_no = Integer.valueOf(this.goto_page);


		// page_no is a PDF page. Multiscroll turns it into its section, and setPrimaryItem later
		// picks the page inside it. Otherwise getPagerPosition turns it into a screen: in
		// landscape spreads, page 5 becomes position 3.
		if(multiscroll){
			mPager.setCurrentItem(getSectionForPageArray()[page_no]);
		}else{
			mPager.setCurrentItem(getPagerPosition(page_no));
		}

	}
	public ImageButton getBtnShowActionBar(){return btn_show_action_bar;}

	/**
	 * Each call restyles the same container black and centred; onBackPressed uses its visibility
	 * to tell whether a video is open.
	 */
	public RelativeLayout getVideoLayout(){
		RelativeLayout vpv_insert=(RelativeLayout) findViewById(R.id.vpv_insert);
		vpv_insert.setBackgroundColor(Color.BLACK);
		vpv_insert.setGravity(Gravity.CENTER_VERTICAL);
		return vpv_insert;
	}

	private VideoView videoView=null;
	/**
	 * Kept so a back action can stop playback before the video container is cleared.
	 */
	public void setVideoView(VideoView videoview){ videoView = videoview;}

	public VerticalScreenSlidePageFragment getCurrentVerticalFragment(){return currentVerticalFragment;}
	public ScreenSlidePageFragment getCurrentFragment(){return currentFragment;}
	public void registerFullScreen(FullscreenAnnotation fma) { currentFullScreen=fma; }
	public void unregisterFullScreen()  { currentFullScreen=null; }

	//multiscroll
	public int[] getPageCountInSectionArray(){return pageCountInSectionArray;}
	public int[] getSectionForPageArray(){return sectionForPageArray;}
	public int[] getPageFirstInSectionArray(){return pageFirstInSectionArray;}
	public int[] getPageInSectionArray(){return pageInSectionArray;}


	public Document getDocument() { return m_doc; }
	public String getDocumentPath() { return path; }
	public String getMagazinePath() { return magazine_path; }
	public String getMagazineId() { return magazine_id; }
	public HorizontalViewPager getHorizontalViewPager() { return mPager; }
	/**
	 * Returns null outside multiscroll or before the first section fragment becomes primary.
	 */
	public VerticalViewPager getVerticalViewPager() {
		if (currentVerticalFragment!=null)
			return currentVerticalFragment.getPager(); else  return null;
	}


	/**
	 * Turns a horizontal pager position into a 0-based PDF page. In landscape with spreads,
	 * position 0 is the single cover, unless double_page pairs pages from 0 on: then the result is
	 * position*2; otherwise it is position*2-1, so spread 3 starts at PDF page 5.
	 */
	public int getPDFPosition(int position) {
		if (page_per_page)
			return position;
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && position > 0)
			if (double_page)
				return position * 2;
			else
				return position * 2 - 1;
		else
			return position;
	}

	/**
	 * Reverse of getPDFPosition for landscape spreads: PDF page 5 gives round(2.5) = 3 and page 4
	 * gives 2; with double_page, pages 4 and 5 both give spread 2. Page 0 and any page in portrait
	 * or page_per_page mode map one to one.
	 */
	public int getPagerPosition(int position) {
		if (page_per_page)
			return position;
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && position > 0)
			if (double_page)
				return position / 2;
			else
				return Math.round(position / 2.0f);
		else
			return position;
	}

	public boolean getDoublePage() {
		return double_page;
	}


	/**
	 * Number of horizontal screens outside multiscroll. In landscape with 10 pages and no
	 * double_page, floor(5)+1 = 6 screens: the cover, then 1-2, 3-4, 5-6, 7-8 and 9. With
	 * double_page and 7 pages, ceil(3.5) = 4 screens: 0-1, 2-3, 4-5 and 6.
	 */
	public int getPageCountDouble() {
		if (multiscroll){
			return full_page_count;
		} else if (page_per_page) {
			return full_page_count;
		} else {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				if (double_page)
					return (int) Math.ceil(page_count/2.f);
				else
					return (int) Math.floor(page_count/2.f)+1;
		else
			return full_page_count;
		}
	}

	/**
	 * A screen holds one page when page_per_page is set or the device is not in landscape.
	 */
	public boolean isSingle() {
		if (page_per_page)
			return true;
		else
			return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Whether screen 0 holds page 0 alone. In portrait every screen is single; in landscape this
	 * holds only without double_page; page_per_page returns false.
	 */
	public boolean isFirstSingle() {
		if (page_per_page)
			return false;
		else
			return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE || !double_page;
	}

	/**
	 * Whether the last landscape screen holds a single page. With double_page, an odd count: 7
	 * pages gives true. Without it, page 0 stands alone and the other page_count-1 pages pair up,
	 * so 10 pages gives true and 11 gives false.
	 */
	public boolean isLastSingle() {
		if (page_per_page)
			return true;
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			if (double_page)
				return page_count%2==1;
			else
				return (page_count-1)%2==1;
		}
		else
			return true;
	}
	public boolean isMultiscroll() { return multiscroll; }

	/**
	 * With true, stops the current page's audio annotations and closes an open video; only when no
	 * video is showing does it fall through to the framework back and leave. With false it defers
	 * to the override below.
	 */
	public void onBackPressed(boolean disableAudio) {
		Log.d(ScreenSlideActivity.class.getName(), "onBackPressed(" + disableAudio + ")");
		if (disableAudio) {
			if (currentFragment!=null) ((DispatcherViewGroup) currentFragment.getRootView()).destroyAudioAnnotations();
			if (getVideoLayout().getVisibility()==View.VISIBLE) { 
				if (videoView!=null) videoView.stopPlayback();
				getVideoLayout().removeAllViews();
				getVideoLayout().setVisibility(View.GONE);
			} else super.onBackPressed();
		} else
			onBackPressed();
	}
	@Override
	public void onBackPressed() {
		Log.d(ScreenSlideActivity.class.getName(), "onBackPressed");
		if (currentFragment==null)
			return;
		((DispatcherViewGroup) currentFragment.getRootView()).destroyAudioAnnotations();
		if (getVideoLayout().getVisibility()==View.VISIBLE) {
			if (videoView!=null) videoView.stopPlayback();
			getVideoLayout().removeAllViews();
			getVideoLayout().setVisibility(View.GONE);
		}
	}
	private void tintAllIconsInCurrentActivityMenu(final Menu menu) {
		// Every menu item is expected to have an icon, since getIcon is tinted without a null
		// check.
		final int color = ContextCompat.getColor(getApplicationContext(), R.color.dark_grey);

		final int size = menu.size();
		for (int i = 0; i < size; i ++) {
			menu.getItem(i).getIcon().setTint(color);
		}
	}
	private void addSearchTextListener(final SearchView searchView) {
		// Only a submitted query runs a search; returning false on text changes leaves typing to
		// the SearchView's default handling.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String query) {
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {

				search(query);
				return true;
			}

		});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.pdf_reader, menu);
		tintAllIconsInCurrentActivityMenu(menu);
		// The search menu item's action view must be a SearchView for this cast to succeed.
		addSearchTextListener((SearchView) menu.findItem(R.id.mnu_pdf_search).getActionView());
		menu.findItem(R.id.mnu_pdf_bookmarks).getIcon().setAlpha(255);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home and kiosk both leave through onBackPressed(true), which closes an open video first
		// instead of leaving.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed(true);
		} else if (item.getItemId() == R.id.mnu_pdf_kiosk) {
			onBackPressed(true);
		} else if (item.getItemId() == R.id.mnu_pdf_index) {
			hideThumbs();
			hideList();
			showSummary();
		} else if (item.getItemId() == R.id.mnu_pdf_thumbs) {
			hideSummary();
			hideList();
			showThumbs();
		} else if (item.getItemId() == R.id.mnu_pdf_bookmarks) {

			hideSummary();
			hideThumbs();
			// When Bookmarks holds none, the add dialog opens instead of an empty list.
			if (Bookmarks.size() == 0) {
				addBookmark();
			}
			else {
				showBookmarks();
			}
		} else if (item.getItemId() == R.id.mnu_pdf_share) {
			hideSummary();
			hideThumbs();
			showShareList();
		} else {
			hideSummary();
			hideThumbs();
			hideList();
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	@Override
	public void onClick(View view) {

		// The modify button toggles edit mode. Drag-to-reorder and removal are enabled by
		// attaching the drop and remove listeners only while editing. notifyDataSetChanged redraws
		// the rows so the delete and grab handles appear or disappear.
		if (view.getId() == R.id.btn_show_action_bar) {
			showActionBar();
		} else if (view.getId() == R.id.btn_add_bookmark) {
			addBookmark();
		} else if (view.getId() == R.id.btn_modify_bookmarks) {
			if (modifying) {
				modifying = false;
				btn_modify_bookmarks.setText(R.string.label_modify_bookmarks);
				btn_add_bookmark.setVisibility(View.VISIBLE);
				lst_pages.setDropListener(null);
				lst_pages.setRemoveListener(null);
			}
			else {
				modifying = true;
				btn_modify_bookmarks.setText(android.R.string.ok);
				btn_add_bookmark.setVisibility(View.INVISIBLE);
				lst_pages.setDropListener(this);
				lst_pages.setRemoveListener(this);
			}
			adp_bookmarks.notifyDataSetChanged();

		}
		else if (view.getId() == R.id.btn_delete) {
			remove(Bookmarks.indexOf((Bookmarks.Bookmark) view.getTag()));
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (modifying) return;
		BaseAdapter adapter = (BaseAdapter) parent.getAdapter();
		int page_no = 0;
		int section = 0;

		if (adapter instanceof SummaryAdapter) {
			NSDictionary item =(NSDictionary)	parent.getItemAtPosition(position);
			if (multiscroll){
				page_no = Integer.parseInt(item.getString("page")) - 1;
				position=getPageInSectionArray()[page_no];
				section=getSectionForPageArray()[page_no];
			}else {
				page_no = Integer.parseInt(item.getString("page")) - 1;
				position = getPagerPosition(page_no);
			}
		} else if (adapter instanceof ThumbsAdapter) {
			// Outside multiscroll a thumbnail position is already a screen index. In multiscroll
			// the strip lists PDF pages, so the position is split into section and page within it.
			if (multiscroll){
				section=getSectionForPageArray()[position];
				position=getPageInSectionArray()[position];
			}
		}
		else if (adapter instanceof BookmarksAdapter) {
			page_no = Integer.parseInt(((Bookmarks.Bookmark) parent.getItemAtPosition(position)).page_no);
			if (multiscroll){
				position=getPageInSectionArray()[page_no];
				section=getSectionForPageArray()[page_no];
			}else
				position = getPagerPosition(page_no);
		} else if (adapter instanceof SearchAdapter) {
			NSDictionary item =(NSDictionary)	parent.getItemAtPosition(position);
			page_no = Integer.parseInt(item.getString("page")) - 1;
			if (multiscroll) {
				position   = getPageInSectionArray()[page_no];
				section=getSectionForPageArray()[page_no];
			} else {
				position	= getPagerPosition(page_no);
			}

		} else if (adapter instanceof ShareAdapter) {
			view.setSelected(true); view.setActivated(true); lst_pages.setItemChecked(position, true);
			return;
		} else {
			position = 0;
		}

		// All overlays and the action bar close before the pager moves.
		hideSummary(); hideThumbs(); hideList(); hideActionBar();
		// The section is selected on the horizontal pager first, then the page within it on the
		// current section fragment's vertical pager.
		if (multiscroll){
			mPager.setCurrentItem(section);

			if (currentVerticalFragment!=null){
				currentVerticalFragment.getPager().setCurrentItem(position);
				currentVerticalFragment.getPager().dataSetChanged();
			}
		}else {
			mPager.setCurrentItem(position);
		}
	}

	@Override
	public void drop(int from, int to) {
		Bookmarks.move(from, to);
		adp_bookmarks.notifyDataSetChanged();
	}

	@Override
	public void remove(int which) {
		Bookmarks.remove(which);
		adp_bookmarks.notifyDataSetChanged();
		if (Bookmarks.size() == 0) {
			modifying = false;
			btn_modify_bookmarks.setEnabled(false);
			btn_modify_bookmarks.setText(R.string.label_modify_bookmarks);
			btn_add_bookmark.setVisibility(View.VISIBLE);
			lst_pages.setDropListener(null);
			lst_pages.setRemoveListener(null);
			hideList();
		}
	}


	/**
	 * Closing the list also ends edit mode and detaches the drag and remove listeners, so the list
	 * always reopens in view mode.
	 */
	private void hideList() {
		lout_pages.setVisibility(View.GONE);
		modifying = false;
		btn_modify_bookmarks.setText(R.string.label_modify_bookmarks);
		btn_add_bookmark.setVisibility(View.VISIBLE);
		lst_pages.setSelected(false);
		lst_pages.setDropListener(null);
		lst_pages.setRemoveListener(null);
	}


	/**
	 * Parses summary.xml as a property-list array of dictionaries, each with the 1-based "page"
	 * where its section starts; a section runs up to the next start. It rebuilds all four section
	 * arrays on each call. Any read, parse, cast or number error is printed and gives null, which
	 * onCreate treats as having no sections.
	 */
	private NSArray listSummaries() {

		try {
			File file = new File(magazine_path, "summary.xml");
			NSArray list = (NSArray) PropertyListParser.parse(file);

			int page_count=m_doc.GetPageCount();
			int section_count = list.count();
			sectionForPageArray = new int[page_count];
			pageInSectionArray = new int[page_count];
			pageFirstInSectionArray = new int[section_count];
			pageCountInSectionArray = new int[section_count];

			for (int i=0; i<section_count; ++i) {
				NSDictionary summary = (NSDictionary)list.objectAtIndex(i), next=null;					                                  // Section covers stop_page pages starting at start_page
				if (i < section_count-1)
				{
					if (list.objectAtIndex(i+1)!=null)
						next = (NSDictionary) list.objectAtIndex(i+1);			                                                          // Next summary -- next = null if current is last
				}
				int start_page = Integer.parseInt(summary.getString("page"));			                                                        // de 1 à page_count
				// For the last section, which runs to the end of the document: starting at page 9
				// of 12 gives 12-9+1 = 4 pages.
				int stop_page  = next == null ? page_count-start_page+1 : Integer.parseInt(next.getString("page")) - start_page; // nbr pages de cette section
				pageFirstInSectionArray[i] = start_page - 1; // numéro de la première page de la section (valeur de 0 à page_count-1)
				pageCountInSectionArray[i] = stop_page  ; // nombre de pages de la section
				for (int j=0; j<stop_page; ++j) {
					sectionForPageArray[start_page - 1 + j] =  i;   // n° de section de la page
					pageInSectionArray [start_page - 1 + j] =  j;   // n° de page dans la section, valeur entre 0 et stop_page-1
				}
			};
			return list;
		} catch (Exception tx) { tx.printStackTrace(); }
		return null;
	}

	/**
	 * Toggles the overlay. Each opening re-reads summary.xml, which also rebuilds the section
	 * arrays, and shows an empty list if the file cannot be read.
	 */
	private void showSummary() {
		if (lst_summary.getVisibility() == View.VISIBLE) {
			hideSummary();
			return;
		}
		adp_summary.clear();
		NSArray list = listSummaries();

		if (list != null) for (Object summary : list.getArray()) adp_summary.add((NSDictionary) summary);
		adp_summary.init();
		lst_summary.setVisibility(View.VISIBLE);
	}

	private void hideSummary() {
		lst_summary.setVisibility(View.GONE);
	}


	/**
	 * Toggles the strip; init refreshes the adapter's cached single-page flags for the current
	 * orientation before it is shown.
	 */
	private void showThumbs() {
		if (lst_thumbs.getVisibility() == View.VISIBLE) {
			hideThumbs();
			return;
		}
		adp_thumbs.init();
		lst_thumbs.setVisibility(View.VISIBLE);
		lst_thumbs.setSelection(page_no);
	}

	private void hideThumbs() {
		lst_thumbs.setVisibility(View.GONE);
	}

	/**
	 * lst_pages is shared by bookmarks, search results and sharing. Each show method therefore
	 * resets its adapter, click listener and choice mode, and only bookmarks show the control bar.
	 */
	private void showBookmarks() {
		if (lout_pages.getVisibility() == View.VISIBLE) {
			hideList();
			return;
		}
		lout_pages.setVisibility(View.VISIBLE);
		lout_bm_control.setVisibility(View.VISIBLE);
		lst_pages.setAdapter(adp_bookmarks);
		lst_pages.setOnItemClickListener(this);
		lst_pages.setMultiChoiceModeListener(null);
		lst_pages.setChoiceMode(ListView.CHOICE_MODE_NONE);
	}

	/**
	 * The dialog text shows page_no+1, but the stored page is taken from the pager when the user
	 * confirms. In multiscroll it is the section's first page plus the vertical index, so the
	 * third page of a section starting at page 8 gives 10. Otherwise getPDFPosition of the current
	 * screen is used, so landscape spread 3 stores page 5.
	 */
	private void addBookmark() {

		final LayoutInflater li = (LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = li.inflate(R.layout.dlg_add_bookmark, null);
		((TextView) layout.findViewById(R.id.lbl_add_bookmark_info)).setText(String.format(getString(R.string.label_add_bookmark_info), page_no + 1, magazine_id));

		AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.AddBookmarkDialog)).setView(layout).setTitle(R.string.label_add_bookmark).setPositiveButton(R.string.label_add_bookmark,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						EditText t = (EditText) layout.findViewById(R.id.txt_bookmark_name);
						try {
							String title = t.getText().toString();
							Bookmarks.Bookmark bm = new Bookmarks.Bookmark();
							bm.client_id=getString(R.string.kClient);
							bm.catalogue_id=catalogue_id;
							bm.magazine_id=magazine_id;
							int position;
							if (multiscroll) {
								int horizontal_page= mPager.getCurrentItem();
								int first_vertical_page= getPageFirstInSectionArray() [horizontal_page]; //horizontalViewPager.getCurrentItem() returns section index in multiscroll mode
								int vertical_page = getVerticalViewPager().getCurrentItem();
								position=first_vertical_page+vertical_page;
							}else{
								position = getPDFPosition(mPager.getCurrentItem());
							}
							// page_no is stored as 0-based text; BookmarksAdapter adds one for
							// display.
							bm.page_no = position+"";
							bm.name=title;
							Bookmarks.add(bm);
							// The modify button is re-enabled here, because remove disables it
							// once the last bookmark is gone.
							if (Bookmarks.size() > 0) {
								btn_modify_bookmarks.setEnabled(true);
								lst_pages.setDropListener(null);
								lst_pages.setRemoveListener(null);
							}
							adp_bookmarks.notifyDataSetChanged();
							Toast.makeText(ScreenSlideActivity.this, title, Toast.LENGTH_LONG).show();
						} catch (NullPointerException e) {
							System.out.println(">>> getText(): " + e);}
					}
				}).setNegativeButton(android.R.string.cancel, null).create();
		dlg.getWindow().setLayout(200, 150);//sets dimensions of the dialog
		dlg.show();
	}

	/**
	 * Each whitespace-separated word becomes "+word*" and the pieces are joined with no separator,
	 * so "red cars" gives "+red*+cars*".
	 */
	private void search(String query) {
		ArrayList<NSDictionary> search_result = new ArrayList<>();

		String[] words	= query.split("\\s+");
		String pattern	= "";
		for (String word : words){
			pattern+="+"+word+"*";
		}

		String kSearchV2=getString(R.string.kSearchV2);
		// The v2 search runs against the shared Database, the older one reads a per-client
		// search.db; both are restricted to this magazine.
		if(kSearchV2 != null && "true".equals(kSearchV2)){
			search_result = SearchDB.query(Database.open(this), magazine_id, pattern.trim(),false);
		}else{
			// The older search database lives in the client's folder under the app's external
			// files directory.
			String database_path =getExternalFilesDir(null).getAbsolutePath() + "/" +  this.getString(R.string.kClient) + "/search.db";
			search_result = SearchDB.query(database_path, magazine_id, pattern.trim(),false);
			Log.d("PdfReader.search",String.valueOf(search_result.size()));
		}
	showSearchResult(search_result);
	}
	/**
	 * A null or empty result shows an alert and leaves the overlays as they are. Otherwise the
	 * shared lst_pages shows the results with the bookmark controls hidden.
	 */
	private void showSearchResult(ArrayList<NSDictionary> search_result) {
		if (search_result==null||search_result.size()==0) {
			AlertUtils alert = new AlertUtils(this);
			alert.alert(R.string.alert_empty_search_result_title, R.string.alert_empty_search_result_message);
			return;
		}
		if (adp_search == null) adp_search = new SearchAdapter(this);
		adp_search.clear();
		adp_search.addAll(search_result);
		lout_pages.setVisibility(View.VISIBLE);
		lout_bm_control.setVisibility(View.GONE);
		lst_pages.setAdapter(adp_search);
		lst_pages.setOnItemClickListener(this);
		lst_pages.setMultiChoiceModeListener(null);
		lst_pages.setChoiceMode(ListView.CHOICE_MODE_NONE);
	}

	private Intent getShareIntent() {

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, "Share text.");
		return shareIntent;
	}
	/**
	 * Toggles the overlay. Multi-choice modal mode starts ShareListener's action mode when a row
	 * is long-pressed, and its share item sends the checked pages. The list scrolls to page_no.
	 */
	private void showShareList() {
		if (lout_pages.getVisibility() == View.VISIBLE) {
			hideList();
			return;
		}
		lout_pages.setVisibility(View.VISIBLE);
		lout_bm_control.setVisibility(View.GONE);
		lst_pages.setAdapter(adp_share);
		lst_pages.setOnItemClickListener(this);
		lst_pages.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		lst_pages.setMultiChoiceModeListener(share_listener);
		lst_pages.setSelection(page_no);
	}
	/**
	 * Entries of the array are list positions, which equal PDF page indices because ShareAdapter
	 * has one row per page. Each checked page is drawn on white at twice its size, so a 600x800
	 * page gives a 1200x1600 bitmap. It is saved as page_<n>.jpg in the app's external files
	 * directory and attached by file URI. More than one array entry sends ACTION_SEND_MULTIPLE,
	 * otherwise ACTION_SEND with the first attachment.
	 */
	private void share(SparseBooleanArray array) {

		String subject = this.getString(R.string.app_name) + " - " + magazine_title ;
		String text    = "https://play.google.com/store/apps/details?id="+this.getPackageName();

		ArrayList<Uri> attachments = new ArrayList<Uri>();
		for (int i=0; i<array.size(); ++i) {
			int position = array.keyAt(i);
			if (array.valueAt(i)) {
				Page page = m_doc.GetPage(position);
				int w = (int) m_doc.GetPageWidth (position);
				int h = (int) m_doc.GetPageHeight(position);
				Bitmap bmp = Bitmap.createBitmap(w * 2, h * 2, Bitmap.Config.ARGB_8888);
				
				bmp.eraseColor(android.graphics.Color.WHITE);
				try {
					// The matrix scales by 2 and flips the vertical axis with an offset of h*2,
					// since PDF page coordinates grow upward while bitmap rows grow downward.
					page.RenderToBmp(bmp, new Matrix(2.0f, -2.0f, 0, h * 2));
				} finally {
					// The page is closed even if rendering throws.
					page.Close();
				}
					String outFName = getExternalFilesDir(null) + "/page_" + position + ".jpg";
					try {
						FileOutputStream out = new FileOutputStream(outFName);
						bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
						out.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					Log.d("share bmp byte count", bmp.getByteCount() + "");
					// The bitmap is freed once compressed; the JPEG file on disk is what gets
					// attached.
					bmp.recycle();
					attachments.add(Uri.parse("file://" + outFName));

				}
		}

		Intent intent = new Intent();
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT,    text);
		if (array.size() > 1) {
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
		} else {
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM,  attachments.get(0));
		}
		startActivity(intent);
	}


	/**
	 * Acts only when the bar is hidden. It restarts annotation flashing on the page on screen: in
	 * multiscroll the current vertical fragment's current page, otherwise currentFragment. The
	 * same three-flag reset as in setPrimaryItem comes before the recalculation.
	 */
	public void showActionBar() {
		if (!action_bar.isShowing()) {
			action_bar.show();

			if (multiscroll) {
				ScreenSlidePageFragment fragment = currentVerticalFragment.getCurrentFragment();
				DispatcherViewGroup annotationsContainer = (DispatcherViewGroup) fragment.getRootView();
				annotationsContainer.setFlashing(false);
				annotationsContainer.setDidFlashAnnotations(false);
				annotationsContainer.setShouldFlashAnnotations(true);

				annotationsContainer.recalculateAndFlashAnnotations();
				} else {
				DispatcherViewGroup annotationsContainer = (DispatcherViewGroup) currentFragment.getRootView();
				annotationsContainer.setFlashing(false);
				annotationsContainer.setDidFlashAnnotations(false);
				annotationsContainer.setShouldFlashAnnotations(true);

				annotationsContainer.recalculateAndFlashAnnotations();
			}
		}
	}

	/**
	 * Acts only when the bar is showing, and closes every overlay along with it.
	 */
	public void hideActionBar() {
		if (action_bar.isShowing()) {
			hideSummary(); hideThumbs(); hideList();
			action_bar.hide();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this back, before any goto_page overrides it.
		outState.putInt("page_no", page_no);
	}
	/** Keeps the page shown as this magazine's last page, which onCreate reads back. */
	@Override
	protected void onPause() {
		super.onPause();
		// In multiscroll the page on screen belongs to the current section fragment; otherwise it
		// is currentFragment. getPdfPageNumber gives the PDF page that onCreate later maps back to
		// a screen.
		ScreenSlidePageFragment shown = multiscroll && currentVerticalFragment != null ? currentVerticalFragment.getCurrentFragment() : currentFragment;
		if (shown != null)
			getSharedPreferences("com.quamerix.mipade." + magazine_id, MODE_PRIVATE).edit().putString("current_magazine_page_no", "" + shown.getPdfPageNumber()).apply();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes only a document that actually opened.
		if (m_doc.IsOpened()) m_doc.Close();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		int currentPage;
		// Without a current page fragment, which is always so in multiscroll, there is no page to
		// restore.
		if (currentFragment==null)
		{
			super.onConfigurationChanged(newConfig);
			return;
		}
		// The PDF page is read before anything changes, so it can be mapped into the new layout.
		currentPage = currentFragment.getPdfPageNumber();

		int prevOrientation = newConfig.orientation;
		super.onConfigurationChanged(newConfig);
		// Multiscroll keeps its layout across rotations, and an undefined orientation is ignored.
		if (multiscroll || newConfig.orientation == -1)
			return;

		// Makes the next getItemPosition return POSITION_NONE, so the pager drops its fragments
		// and rebuilds them with the new single-page flags.
		orientationChanged=true;

		mPagerAdapter.notifyDataSetChanged();
		adp_thumbs.notifyDataSetChanged();
		// prevOrientation holds the new orientation. In portrait a screen position equals the PDF
		// page. In landscape the page is converted, so page 5 lands on spread 3.
		if (prevOrientation==Configuration.ORIENTATION_PORTRAIT) {
			mPager.setCurrentItem(currentPage);
			mPagerAdapter.notifyDataSetChanged();
		}
		else
		if (prevOrientation==Configuration.ORIENTATION_LANDSCAPE) {
			int pager_position = getPagerPosition(currentPage);
			mPager.setCurrentItem(pager_position);
			mPagerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rows come from summary.xml dictionaries with title, subtitle and a 1-based "page"; the
	 * thumbnail is summary_<page-1>.png scaled to 75 dips tall.
	 */
	private class SummaryAdapter extends ArrayAdapter<NSDictionary> {

		private LayoutInflater inflater;

		public SummaryAdapter(Context context) {
			this(context, 0);
		}

		public SummaryAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Refreshes the list after showSummary has refilled the items.
		 */
		public void init() { notifyDataSetChanged(); }

		private class ViewHolder {
			TextView lbl_title;
			TextView lbl_info;
			ImageView img_thumb;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder vh;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_pdf_summary, parent, false);

				vh = new ViewHolder();
				vh.img_thumb = (ImageView) convertView.findViewById(R.id.img_thumb);
				vh.lbl_title = (TextView) convertView.findViewById(R.id.lbl_title);
				vh.lbl_info = (TextView) convertView.findViewById(R.id.lbl_info);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			NSDictionary s = getItem(position);
			vh.lbl_title.setText(s.getString("title"));
			vh.lbl_info.setText(s.getString("subtitle"));
			int i = Integer.parseInt(s.getString("page")) - 1;
			Bitmap bmp = BitmapUtils.fitToVerticalDips(75, magazine_path+"/summary_"+i+".png", getResources());
			vh.img_thumb.setImageBitmap(bmp);
			return convertView;
		}
	}

	/**
	 * One item per horizontal screen, each showing one or two page thumbnails named <page>.png
	 * with 0-based page numbers. The single-page flags are cached by init, which showThumbs calls
	 * before showing the strip.
	 */
	private class ThumbsAdapter extends BaseAdapter {

		private final String TAG = ThumbsAdapter.class.getSimpleName();
		private LayoutInflater inflater;
		private boolean first_single;
		private boolean last_single;

		public ThumbsAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public void init() {
			first_single = isFirstSingle();
			last_single  = isLastSingle();
		}	
		private class ViewHolder {
			ImageView left;
			ImageView right;
		}

		@Override
		public synchronized int getCount() { return getPageCountDouble(); }

		@Override
		public Object getItem(int position) { return null; }

		@Override
		public long getItemId(int position) { return 0; }


		@Override
		public synchronized View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder vh;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_reader_thumb, parent, false);
				vh = new ViewHolder();
				vh.left = (ImageView) convertView.findViewById(R.id.img_thumb_left);
				vh.right = (ImageView) convertView.findViewById(R.id.img_thumb_right);
				convertView.setTag(vh);
			} else  {
				vh = (ViewHolder) convertView.getTag();
			}
			if (multiscroll)
			{
				vh.left .setImageBitmap(BitmapUtils.fitToVerticalDips(100, String.format("%s/%d.png", magazine_path, position), getResources()));
				vh.right.setVisibility(View.GONE);
			} else {
				Configuration configuration = getResources().getConfiguration();
				if (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
					vh.left .setImageBitmap(BitmapUtils.fitToVerticalDips(100, String.format("%s/%d.png", magazine_path, position), getResources()));
					vh.right.setVisibility(View.GONE);
				} else {
					if (position == 0 && first_single) {
						vh.left .setImageBitmap(BitmapUtils.fitToVerticalDips(100, String.format("%s/%d.png", magazine_path, 0), getResources()));
						vh.right.setVisibility(View.GONE);
					} else if (position == getCount() - 1 && last_single) {
						// The last single screen shows page 2*position-1, or 2*position with double_page.
						// For 10 pages, screen 5 shows page 9; with double_page, 7 pages: screen 3, page 6.
						vh.left .setImageBitmap(BitmapUtils.fitToVerticalDips(100, String.format("%s/%d.png", magazine_path, double_page ? 2*position : 2*position-1), getResources()));
						vh.right.setVisibility(View.GONE);
					} else if (double_page) {
						// With double_page, screen 2 shows pages 4 and 5.
						vh.left .setImageBitmap(BitmapUtils.fitToVerticalDips(100, String.format("%s/%d.png", magazine_path, 2*position), getResources()));
						vh.right.setImageBitmap(BitmapUtils.fitToVerticalDips(100, String.format("%s/%d.png", magazine_path, 2*position+1), getResources()));
						vh.right.setVisibility(View.VISIBLE);
					} else {
						// Without double_page the cover shifts pages by one: with a single cover,
						// screen 2 shows pages 3 and 4.
						int offset = first_single ? 1 : 0;
						vh.left .setImageBitmap(BitmapUtils.fitToVerticalDips(100, String.format("%s/%d.png", magazine_path, 2 * position		- offset), getResources()));
						vh.right.setImageBitmap(BitmapUtils.fitToVerticalDips(100, String.format("%s/%d.png", magazine_path, 2 * position + 1- offset), getResources()));
						vh.right.setVisibility(View.VISIBLE);
					}
				}
			}
			return convertView;
		}
		/* inutilisé*/
		public int getPage(int pos) {
			if (pos == 0) return 0;
			else if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) return pos;
			else if (Boolean.parseBoolean(getString(R.string.kContinuousDoublePages)))
				return 2 * pos;
			else
				return 2 * pos - 1;
		}
	}

	/**
	 * One row per PDF page, so a row position is the page index that share renders. The thumbnail
	 * is summary_<position>.png.
	 */
	private class ShareAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public ShareAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public synchronized int getCount() { return full_page_count; }

		@Override
		public Object getItem(int position) { return null; }

		@Override
		public long getItemId(int position) { return position; }

		private class ItemViewHolder {
			TextView lbl_title;
			TextView lbl_info;
			ImageView img_thumb;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ItemViewHolder vh;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_pdf_summary, parent, false);
				vh = new ItemViewHolder();
				vh.img_thumb = (ImageView) convertView.findViewById(R.id.img_thumb);
				vh.lbl_title = (TextView) convertView.findViewById(R.id.lbl_title);
				vh.lbl_info = (TextView) convertView.findViewById(R.id.lbl_info);
				convertView.setTag(vh);
			} else  {
				vh = (ItemViewHolder) convertView.getTag();
			}

			vh.lbl_title.setText(String.format(getString(R.string.label_page), position+1));
			vh.lbl_info.setVisibility(View.GONE);
			Bitmap bmp =BitmapUtils.fitToVerticalDips(75, magazine_path+"/summary_"+position+".png", getResources());
			vh.img_thumb.setImageBitmap(bmp);
			return convertView;
		}
	}

	/**
	 * The context menu offers sharing; its share item sends the checked positions and then closes
	 * both the list and the action mode. Any other item, or the end of the action mode, closes the
	 * list.
	 */
	private class ShareListener implements AbsListView.MultiChoiceModeListener {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.pdf_reader_context, menu);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (item.getItemId() == R.id.mnu_pdf_share) {
				SparseBooleanArray checked = lst_pages.getCheckedItemPositions();
				share(checked);
				hideList();
				mode.finish();
			} else {
				hideList();
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) { hideList(); }

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) { }
	}
	/**
	 * Holds only the bookmarks whose magazine_id matches this magazine, so its positions differ
	 * from those in Bookmarks when other magazines have bookmarks.
	 */
	private class BookmarksAdapter extends BaseAdapter {
		private List<Bookmarks.Bookmark> localBookmarks;
		private LayoutInflater inflater;

		public BookmarksAdapter(Context context) {
			localBookmarks = new ArrayList<Bookmarks.Bookmark>();
			inflater = LayoutInflater.from(context);
			for (int i = 0; i < Bookmarks.size(); i++) {
				Bookmarks.Bookmark bm = Bookmarks.get(i);
				if (bm.magazine_id.equals(magazine_id)) localBookmarks.add(bm);
			}
		}

		@Override
	public void notifyDataSetChanged() {
		localBookmarks = new ArrayList<>();
		for (int i = 0; i < Bookmarks.size(); i++) {
			Bookmarks.Bookmark bm = Bookmarks.get(i);
			if (bm.magazine_id.equals(magazine_id)) localBookmarks.add(bm);
		}
		super.notifyDataSetChanged();
	}

		@Override
		public int getCount() { return localBookmarks.size(); }

		@Override
		public Bookmarks.Bookmark getItem(int i) { return localBookmarks.get(i); }

		@Override
		public long getItemId(int i) { return i; }

		private class ViewHolder {
			TextView lbl_title;
			TextView lbl_info;
			ImageView img_thumb;
			ImageView btn_delete;
			ImageView img_grabber;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {

			ViewHolder vh;

			if (view == null) {
				view = inflater.inflate(R.layout.row_bookmark, viewGroup, false);
				vh = new ViewHolder();
				vh.img_thumb = (ImageView) view.findViewById(R.id.img_thumb);
				vh.lbl_title = (TextView) view.findViewById(R.id.lbl_title);
				vh.lbl_info  = (TextView) view.findViewById(R.id.lbl_info);
				vh.btn_delete = (ImageView) view.findViewById(R.id.btn_delete);
				vh.img_grabber  = (ImageView) view.findViewById(R.id.tlv_grabber);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}

			final Bookmarks.Bookmark bookmark = getItem(i);
			vh.lbl_title.setText(bookmark.name);
			// page_no is stored 0-based and shown 1-based; the thumbnail name uses the stored
			// number.
			vh.lbl_info.setText(String.format(getString(R.string.label_page), 1+Integer.parseInt(bookmark.page_no)));
			Bitmap bmp =BitmapUtils.fitToVerticalDips(75,  magazine_path+"/summary_"+bookmark.page_no+".png", getResources());
			vh.img_thumb.setImageBitmap(bmp);
			// In edit mode the delete button is tagged with its bookmark, so onClick can find it
			// in Bookmarks. Outside edit mode its listener is removed, so recycled rows never
			// delete anything.
			if (modifying) {
				vh.img_grabber.setVisibility(View.VISIBLE);
				vh.btn_delete.setVisibility(View.VISIBLE);
				vh.btn_delete.setOnClickListener(ScreenSlideActivity.this);
				vh.btn_delete.setTag(bookmark);
			}
			else {
				vh.img_grabber.setVisibility(View.GONE);
				vh.btn_delete.setVisibility(View.GONE);
				vh.btn_delete.setOnClickListener(null);
			}
			return view;
		}
	}


	/**
	 * Result dictionaries carry a "snippet" rendered as HTML and a 1-based "page", shown as it is;
	 * the thumbnail uses page-1.
	 */
	private class SearchAdapter extends ArrayAdapter<NSDictionary> {
		private LayoutInflater inflater;

		public SearchAdapter(Context context) {
			super(context, 0);
			inflater = LayoutInflater.from(context);
		}

		private class ItemViewHolder {
			TextView lbl_title;
			TextView lbl_info;
			ImageView img_thumb;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ItemViewHolder vh;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_pdf_summary, parent, false);
				vh = new ItemViewHolder();
				vh.img_thumb = (ImageView) convertView.findViewById(R.id.img_thumb);
				vh.lbl_title = (TextView) convertView.findViewById(R.id.lbl_title);
				vh.lbl_info = (TextView) convertView.findViewById(R.id.lbl_info);
				convertView.setTag(vh);
			} else  {
				vh = (ItemViewHolder) convertView.getTag();
			}

			NSDictionary s = getItem(position);
			vh.lbl_title.setText(Html.fromHtml(s.getString("snippet")));
			vh.lbl_info.setText(String.format(getString(R.string.label_page),Integer.parseInt(s.getString("page"))));
			Bitmap bmp =BitmapUtils.fitToVerticalDips(75, magazine_path+"/summary_"+(Integer.parseInt(s.getString("page"))-1)+".png",  getResources());
			vh.img_thumb.setImageBitmap(bmp);
			return convertView;
		}
	}

	/**
	 * Creates fragments on demand. In multiscroll each item is a section fragment with its own
	 * vertical pager; otherwise it is a page or spread fragment built with the current single-page
	 * flags.
	 */
	private class HorizontalScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

		public HorizontalScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			if (multiscroll) {
				// In multiscroll, page_count is the number of sections.
				fragment=VerticalScreenSlidePageFragment.create(page_count, magazine_path, isSingle(), isFirstSingle(), isLastSingle(), isMultiscroll(), position);
				Log.d(ScreenSlideActivity.class.getName(),"getItem: " + "horizontal" +" , " + position);
			} else
				fragment = ScreenSlidePageFragment.create(page_count, magazine_path, isSingle(), isFirstSingle(), isLastSingle(), isMultiscroll(), position);
			return fragment;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			if (multiscroll) {
				int targetpage=-1;
				int currentpage=-1;
				// A pending page_no is consumed on the first call: its position within the section
				// becomes the vertical target and page_no is set to -1. Later calls that leave a
				// section reset the old section's vertical pager to its first page, guarded by
				// currentFragment.
				if(page_no!=-1)
				{ currentpage=page_no;
					 targetpage=getPageInSectionArray()[page_no];
					 page_no=-1;
				}else{
					if (currentVerticalFragment!=null && currentVerticalFragment!=object) {
						if(	currentFragment!=null) {
							((DispatcherViewGroup) currentFragment.getRootView()).destroyAudioAnnotations();
							currentVerticalFragment.getPager().setCurrentItem(0);
						}
					}
				}

				currentVerticalFragment = (VerticalScreenSlidePageFragment) object;
				Log.d(ScreenSlideActivity.class.getName(),"setMultiscrollPrimaryItem: " + position);
				try {
					if (targetpage!=-1) {
						currentVerticalFragment.getPager().setCurrentItem(targetpage);
					}
					ScreenSlidePageFragment fragment = currentVerticalFragment.getCurrentFragment();
					DispatcherViewGroup annotationsContainer = (DispatcherViewGroup) fragment.getRootView();
					annotationsContainer.setFlashing(false);
					annotationsContainer.setDidFlashAnnotations(false);
					annotationsContainer.setShouldFlashAnnotations(true);
					annotationsContainer.recalculateAndFlashAnnotations();
					} catch (Exception txx) {
					Log.w(getClass().getName(), "" + txx);
					page_no = currentpage;
				}
			} else {
				// Outside multiscroll, audio on the fragment being left is stopped, and flashing
				// restarts only when the page number changed, so repeated calls for the same page
				// do not flash again.
				int currentpage=-1;
				if (currentFragment!=null) {
					if (currentFragment!=object) ((DispatcherViewGroup) currentFragment.getRootView()).destroyAudioAnnotations();
					currentpage = currentFragment.getPageNumber();
				}
				currentFragment = (ScreenSlidePageFragment) object;
				if(currentpage!=currentFragment.getPageNumber()) {
					Log.d(ScreenSlideActivity.class.getName(), "setPrimaryItem: " + position + "," + currentFragment + "," + (currentFragment != null ? currentFragment.getPageNumber() : ""));
					try {
						DispatcherViewGroup annotationsContainer = (DispatcherViewGroup) currentFragment.getRootView();
						annotationsContainer.setFlashing(false);
						annotationsContainer.setDidFlashAnnotations(false);
						annotationsContainer.setShouldFlashAnnotations(true);

						annotationsContainer.recalculateAndFlashAnnotations();
					} catch (Exception txx) {
						Log.w(getClass().getName(), "" + txx);
					}
				}
			}
		}

		@Override
		public int getItemPosition(Object object) {
			if (orientationChanged) {
				orientationChanged=false;
				return POSITION_NONE;
			};
			if (multiscroll) {
				return super.getItemPosition(object);
			}
			else {
				return POSITION_NONE;
			}
		}

		@Override
		public int getCount() {
			if (multiscroll) {
				return page_count;
			}
			else if (page_per_page)
				return page_count;
			else
			{
				if (isSingle())
					return full_page_count;
				else if (isFirstSingle() && isLastSingle())
					return Math.abs(page_count/2)+1;
				else if (!isFirstSingle() && !isLastSingle())
					return page_count / 2;
				else
					return Math.abs(page_count/2)+1;
			}

		}
	}

}
