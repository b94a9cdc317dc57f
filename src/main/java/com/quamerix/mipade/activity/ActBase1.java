/*
 * Second layer of the activity base: it closes the activity on a broadcast, sets up the action
 * bar, and launches the reader and download activities. onCreate registers KillReceiver and
 * onDestroy unregisters it, so the two must stay paired. openMagazine and the downloadMagazine
 * overloads resolve paths through fresh PathUtils instances and pack the magazine data into intent
 * extras. The shorter downloadMagazine overloads fill a dictionary with placeholder values and
 * funnel into the NSDictionary version.
 */
package com.quamerix.mipade.activity;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dd.plist.NSDictionary;
import com.quamerix.mipade.R;
import com.quamerix.mipade.engine.ScreenSlideActivity;
import com.quamerix.mipade.util.PathUtils;

public abstract class ActBase1 extends ActBase0 {

	/** Menu item codes of language entries in the actionbar are built
	 * relative to this constant to avoid unwanted collisions */
	protected static final int LANG_MENU_ITEM_ID = 0x10000;	
	/**
	 * Year and tag entries get their own offsets, keeping each group's ids apart from the language
	 * ids built on 0x10000.
	 */
	protected static final int YEAR_MENU_ITEM_ID = 0x20000;
	protected static final int TAG_MENU_ITEM_ID = 0x30000;
	
	
	/**
	 * Language entries sort by code alone through String.compareTo, so "de" sorts before "en"
	 * whatever their titles are.
	 */
	protected class LangMenuItem implements Comparable<LangMenuItem> {
		String code;
		String title;
		@Override
		public int compareTo(LangMenuItem another) {
			return code.compareTo(another.code);
		}
	}


	private KillReceiver kill_receiver;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		kill_receiver = new KillReceiver();
		// The filter is built from an action and a data type, so a broadcast needs both to reach
		// KillReceiver.
		IntentFilter filter = IntentFilter.create( "close the app", "content://mipade");
		registerReceiver( kill_receiver, filter);
		
		ActionBar actbar = getActionBar();	
		if(actbar != null) {
			actbar.setDisplayShowTitleEnabled(false);
			actbar.setDisplayShowHomeEnabled(true);
			// The logo is set only when the kWall string resource is exactly "false"; any other
			// value leaves the action bar without it.
			if(getString(R.string.kWall).equals("false")) {
				actbar.setLogo(R.drawable.ic_logo);
    		}
		}
	}
	
	private final class KillReceiver extends
	BroadcastReceiver {
		
			@Override
			public void onReceive(Context ctx, Intent intent) {
				// Any matching broadcast finishes this activity, and onDestroy then unregisters
				// the receiver.
				ActBase1.this.finish();
			}
		}	
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(kill_receiver);

	}	
	


	/** This method simply finishes the activity upon home button click in the title bar. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		// If we land here, this isn't an action we handle
		return super.onOptionsItemSelected(item);
	}
	
	protected void openMagazine( String catalog_id, String magazine_id, String magazine_title, String page_no, String search_phrase, NSDictionary md ) {
		// Two separate PathUtils instances supply the file name and the directory path for the
		// same magazine id.
		String magazine_filename = new PathUtils(ActBase1.this).getMagazineFilename( magazine_id );
		String magazine_path = new PathUtils(ActBase1.this).getMagazinePath( magazine_id );
		// The three layout settings are read from md and forwarded unchanged as strings.
		String multiscroll = md.getString("multiscroll");
		String double_page = md.getString("double_page");
		String page_per_page = md.getString("page_per_page");
		Intent intent = new Intent(ActBase1.this, ScreenSlideActivity.class);
		
		// With REORDER_TO_FRONT, an already running reader in the task is brought forward instead
		// of a new one being stacked.
		intent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | 
				Intent.FLAG_ACTIVITY_REORDER_TO_FRONT ); 
		
		intent.putExtra("catalogue_id", catalog_id );
		intent.putExtra("magazine_pdf", magazine_filename );
		intent.putExtra("magazine_path", magazine_path );
		intent.putExtra("magazine_id", magazine_id );
		intent.putExtra("magazine_title", magazine_title );
		intent.putExtra("search_phrase", search_phrase );
		
		intent.putExtra("goto_page", page_no );
		intent.putExtra("multiscroll", 	multiscroll );
		intent.putExtra("double_page", double_page );
		intent.putExtra("page_per_page", page_per_page );
		
		startActivity(intent);
	}


	protected void downloadMagazine( String catalog_id, String magazine_id, String sPage ) {
		// Year, title and language legend default to "N/A", so the title extra becomes "N/A - N/A
		// - N/A".
		downloadMagazine( catalog_id, magazine_id, sPage, "N/A", "N/A", "N/A" );
	}
	
	
	
	protected void downloadMagazine( String catalog_id, String magazine_id, String sPage, String sYear, String sTitle, String sLngLegend ) {
		NSDictionary md = new NSDictionary();
		md.put("id_catalogue", 			catalog_id  );
		md.put("id_magazine", 	 	magazine_id );
		md.put("title", 			sTitle );
		md.put("year", 			sYear );
		md.put("language_legend", 		sLngLegend );		
		md.put("page", 		sPage );
		// A price of "0" parses to 0, which is not negative, so downloads built here never request
		// a subscription check.
		md.put("price", 		"0" );
		
		downloadMagazine( md );
	}
	
	
	protected void downloadMagazine( NSDictionary md ) {
		final String magazine_id = md.getString("id_magazine");
		final String catalog_id = md.getString("id_catalogue");
		
		Intent intent = new Intent( ActBase1.this, ActDownload.class);
		// cover_path and magazine_path both receive the same getMagazinePath value.
		intent.putExtra("cover_path",  new PathUtils(ActBase1.this).getMagazinePath( magazine_id ) );

		String magazinePath = new PathUtils(ActBase1.this).getMagazinePath( magazine_id );
		intent.putExtra("magazine_path", magazinePath );
		intent.putExtra("catalog_id", catalog_id );
		intent.putExtra("magazine_id", magazine_id );
		
		intent.putExtra("page_no", md.getString("page") );
		// With no title, a fixed fallback text is sent; otherwise the three fields are joined as
		// "title - year - legend".
		if(md.getString("title") == null) {
			intent.putExtra("title", "Cannot determine magazine name");
		} else {			
		String title = String.format("%s - %s - %s", md.getString("title"),
				md.getString("year"),
				md.getString("language_legend"));
		intent.putExtra("title", title);
		}
		float mag_price = 0;
		try {
			// A missing or malformed price leaves mag_price at 0 because every exception is
			// swallowed.
			mag_price = Float.parseFloat( md.getString("price") );
		} catch (Exception e) {
		}
		// Only a negative price such as "-1" sets check_subscription to true.
		boolean check_subscription = (mag_price < 0) ? true : false;
		intent.putExtra("check_subscription", check_subscription);
		// The result comes back under the request code ActDownload.DOWNLOAD_REQUEST.
		startActivityForResult(intent, ActDownload.DOWNLOAD_REQUEST);
	}
	
	@Override
	public void hideKeyboard(View txtSearch){
		// The keyboard is hidden through the window token of txtSearch, so the view must be
		// attached to a window.
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
			}	
	
}
