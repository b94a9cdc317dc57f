/*
 * Builds the app's home wall: it loads a JSON layout from the web service, or rebuilds it from
 * saved instance state, and parses its "teaser", "service" and "news" arrays into model lists. The
 * WallReader task parses the fetched result and places fragments into three frames; the public
 * getters expose the parsed lists. Taps on teasers, services and news go through launchAction,
 * which opens a browser or the kiosk or catalogue screens. The class also serves as the
 * KioskClientActivity that KioskUtils uses for search result lists and in-app billing. Billing is
 * bound in onCreate and unbound in onDestroy through one static ServiceConnection.
 */
package com.quamerix.mipade.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.vending.billing.IInAppBillingService;
import com.dd.plist.NSDictionary;
import com.quamerix.mipade.AppMipade;
import com.quamerix.mipade.R;
import com.quamerix.mipade.engine.News;
import com.quamerix.mipade.engine.Service;
import com.quamerix.mipade.engine.Teaser;
import com.quamerix.mipade.fragment.NewsFragment;
import com.quamerix.mipade.fragment.ServiceFragment;
import com.quamerix.mipade.fragment.TeaserFragment;
import com.quamerix.mipade.util.AlertUtils;
import com.quamerix.mipade.util.KioskUtils;
import com.quamerix.mipade.util.KioskUtils.KioskClientActivity;
import com.quamerix.mipade.util.KioskUtils.SearchAdapter;
import com.quamerix.mipade.util.KioskUtils.SearchAdapter.Item;
import com.quamerix.mipade.util.PathUtils;

import eu.alnerio.android.os.AsyncTaskResult;
import eu.alnerio.android.os.JSONObjectReaderAsyncTask;
import eu.alnerio.android.os.JSONObjectReaderAsyncTask.JSONSpec;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActWall extends FragmentActivity implements
		KioskClientActivity,
		OnItemClickListener {
	
	private static final String TAG = ActWall.class.getName();
	/**
	 * These frame ids are fields, not constants, because WallReader can swap the teaser and news
	 * frames on tablets before it places the fragments.
	 */
	private int teaserFrame = R.id.teaser_frame;
	private int serviceFrame = R.id.service_frame;
	private int newsFrame = R.id.news_frame;

	/**
	 * Intent extra key that ActWebPage reads to get the URL it should load.
	 */
	public static final String WEB_LINK  = "WEB_LINK";
	/**
	 * Static, so one billing interface is shared by every instance; it is set and cleared only by
	 * the static connection below.
	 */
	private static IInAppBillingService mService;
	private static ServiceConnection mServiceConn;

	private ListView lst_bookmarks;
	private ListView lst_account;
	ProgressBar pbar_loading;
	private SearchView txt_search;
	private PathUtils pathUtils;
	private KioskUtils kioskUtils;

	TeaserFragment teaserFragment;
	ServiceFragment serviceFragment;
	NewsFragment newsFragment;
	TeaserFragment newsViewPagerFragment;
	/**
	 * Last fragment passed to switchContent; onBackPressed checks it.
	 */
	private Fragment contentFragment;

	WallReader task;
	
	/**
	 * Starts empty and is only handed out through getAllItems; this class never adds to it.
	 */
	private ArrayList<NSDictionary> all_items;
	
	List<Teaser> teasers;
	List<Service> services;
	List<News> news;
	List<Teaser> newsViewPager;
	/**
	 * The "result" object from the server, kept so onSaveInstanceState can store it as a string
	 * and a recreated activity can skip the network fetch.
	 */
	JSONObject wallJSON;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "---------- start ----------");
		
		// orientation
		if (getResources().getBoolean(R.bool.isTablet)) {
			if (getString(R.string.kLandOnly).equals("true")) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// app icon
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
	    display.getSize(size);
		// Width is in pixels: a 480 px wide display gets the launcher icon, while a 1080 px one
		// gets the colored logo only if kColoredIcon is "true" and otherwise keeps the default
		// icon.
		if (size.x <= 480) {
			getActionBar().setIcon(R.drawable.ic_launcher);
		} else if (getString(R.string.kColoredIcon).equals("true")) {
			getActionBar().setIcon(R.drawable.ic_logo_color);
		}
		
		// action bar home button
		if (!getString(R.string.website_url).isEmpty())
			getActionBar().setHomeButtonEnabled(true);

		// init utils & billing
		pathUtils = new PathUtils(this);
		// KioskUtils gets this activity as its client; the binding done here is undone by
		// doInAppUnbinding in onDestroy.
		kioskUtils = new KioskUtils(this, pathUtils);
		kioskUtils.doInAppBinding();
		
		// init data structures
		all_items = new ArrayList<NSDictionary>();

		// init ui
		setContentView(R.layout.act_wall);
		// All three panels start hidden; search and account handling show them later.
		lst_bookmarks = (ListView) findViewById(R.id.wall_search_results);
		lst_bookmarks.setVisibility(View.GONE);
		pbar_loading = (ProgressBar) findViewById(R.id.pbar_loading);
		pbar_loading.setVisibility(View.GONE);
		lst_account = (ListView) findViewById(R.id.wall_account_list);
		lst_account.setVisibility(View.GONE);
	        
	    // first time?
        if (savedInstanceState != null && savedInstanceState.containsKey("wallJSON")) {
        	String custom = savedInstanceState.getString("wallJSON");
            try {
            	wallJSON = new JSONObject(custom);
        		teasers = loadTeasers(wallJSON);
        		services = loadServices(wallJSON);
        		news = loadNews(wallJSON);
        		// The pager list is the "news" array parsed as teasers.
        		newsViewPager = loadTeasers(wallJSON, true);
            } catch (JSONException e) {
    	        Log.e(TAG, e.getMessage(), e);
            }
        } else {
        	task = new WallReader();
    		JSONSpec json = new JSONSpec();
    		// The parameter is appended with "&", so the base URL from AppMipade is expected to
    		// carry a query string already.
    		json.url = AppMipade.getWebServiceURL(this) + "&action=getLayers";
    		try {
				// If the fetch cannot start, the error is only logged and no fragments are ever
				// placed.
				task.executeOnline(this, json);
			} catch (ConnectException e) {
				Log.e(TAG, e.getMessage(), e);
			}
        }
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if (wallJSON != null)
			savedInstanceState.putString("wallJSON", wallJSON.toString());
		// instanceof is false for null, so each marker is written only for a fragment that was
		// created. The pager fragment and the news fragment both write the same "news" key.
		if (teaserFragment instanceof TeaserFragment) {
			savedInstanceState.putString("teaser", "teaser_fragment");
		}
		if (serviceFragment instanceof ServiceFragment) {
			savedInstanceState.putString("service", "service_fragment");
		}
		if (newsFragment instanceof NewsFragment) {
			savedInstanceState.putString("news", "news_fragment");
		}
		if (newsViewPagerFragment instanceof TeaserFragment) {
			savedInstanceState.putString("news", "news_fragment");
		}
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * A null fragment is ignored and leaves contentFragment unchanged. The replace is not added to
	 * the back stack, and commit only schedules the transaction.
	 */
	public void switchContent(int containerViewId, Fragment newFragment, String tag) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		if (newFragment == null) 
			return;
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(containerViewId, newFragment, tag);
		fragmentTransaction.commit();
		contentFragment = newFragment;
	}
	
	@Override
	public void onBackPressed() {
		// With back stack entries the default back handling pops one; with none, the activity
		// finishes.
		FragmentManager manager = getSupportFragmentManager();
		if (manager.getBackStackEntryCount() > 0) {
			super.onBackPressed();
		} else if (contentFragment instanceof TeaserFragment ||
				manager.getBackStackEntryCount() == 0) {
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.wall, menu);

		final MenuItem mnu_search = menu.findItem(R.id.mnu_wall_search);
		MenuItem mnu_kiosk = menu.findItem(R.id.mnu_wall_kiosk);

		// setup search
		txt_search = (SearchView) mnu_search.getActionView();
		Context context = txt_search.getContext();
		Resources resources = context.getResources();
		// Looks up the platform SearchView's internal icon and text view ids by name, so they can
		// be restyled.
		int searchIconId = resources.getIdentifier("android:id/search_button", null, null);
		int searchEditId = resources.getIdentifier("android:id/search_src_text", null, null);
		ImageView ivSearch = (ImageView) txt_search.findViewById(searchIconId);
		Drawable icSearch = mnu_search.getIcon();
		// mutate() gives this menu icon its own drawable state, so the SRC_IN tint does not spread
		// to other users of the same drawable.
		icSearch.mutate().setColorFilter(getResources().getColor(
				R.color.wall_menu_icon_color), PorterDuff.Mode.SRC_IN);
		ivSearch.setImageDrawable(icSearch);
		TextView tvSearch = (TextView) txt_search.findViewById(searchEditId);
		tvSearch.setTextColor(getResources().getColor(android.R.color.black));

		// setup kiosk
		Drawable icKiosk = mnu_kiosk.getIcon();
		icKiosk.mutate().setColorFilter(getResources().getColor(
				R.color.wall_menu_icon_color), PorterDuff.Mode.SRC_IN);
		mnu_kiosk.setIcon(icKiosk);

		// global search
		txt_search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
            @Override
            public boolean onQueryTextSubmit(String query) {
    			kioskUtils.globalSearch(query, false);
                return true;
            }

        });

		// Closing the search hides the results list; returning false lets the SearchView carry out
		// its normal close.
		txt_search.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				hideBookmarks();
				return false;
			}
		});
		
		txt_search.setOnSearchClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideAccount();
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Opening the kiosk first dismisses the keyboard, collapses the search and hides the
		// account list.
		if (id == R.id.mnu_wall_kiosk) {
			hideKeyboard(lst_bookmarks);
			hideAccount();
			actionKiosk();
			return true;
		}

		// Search and home run their side effects and then still fall through to the default
		// handling.
		if (id == R.id.mnu_wall_search) {
			hideAccount();
		}
		if (id == android.R.id.home) {
    		actionWeb(getString(R.string.website_url));
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * These getters return null until parsing has succeeded, either in WallReader or on restore.
	 */
	public List<Teaser> getTeasers() {
		return teasers;
	}
	
	public List<Service> getServices() {
		return services;
	}
	
	public List<News> getNews() {
		return news;
	}
	
	public List<Teaser> getNewsViewPager() {
		return newsViewPager;
	}
	
	/*
	 * DATA FROM JSON
	 */
	
	public List<Teaser> loadTeasers(JSONObject jObject) throws JSONException {
		return loadTeasers(jObject, false);
	}

	/**
	 * With pager set, the "news" array is read instead of "teaser". Each id is the array index, so
	 * a two-item array gives ids 0 and 1. The keys title, subtitle, link and action are required,
	 * and getString throws JSONException when one is missing. picture, kiosk_id, mag_id and page
	 * become null when absent.
	 */
	public List<Teaser> loadTeasers(JSONObject jObject, boolean pager) throws JSONException {
		List<Teaser> jArr = new ArrayList<Teaser>();
		JSONArray teaserJSONArray;
		
		if(pager) {
			teaserJSONArray = jObject.getJSONArray("news");
		} else {
			teaserJSONArray = jObject.getJSONArray("teaser");
		}
		
		for (int i = 0; i < teaserJSONArray.length(); i++) {
			Teaser teaserTmp = new Teaser();
			JSONObject teaserJSONTmp = teaserJSONArray.getJSONObject(i);
			teaserTmp.setId(i);
			teaserTmp.setName(teaserJSONTmp.getString("title"));
			teaserTmp.setDescription(teaserJSONTmp.getString("subtitle"));		
			teaserTmp.setImageUrl((teaserJSONTmp.has("picture") ? teaserJSONTmp
					.getString("picture") : null));
			teaserTmp.setLink(teaserJSONTmp.getString("link"));
			teaserTmp.setAction(teaserJSONTmp.getString("action"));
			teaserTmp.setKiosk((teaserJSONTmp.has("kiosk_id") ? teaserJSONTmp
					.getString("kiosk_id") : null));
			teaserTmp.setMag((teaserJSONTmp.has("mag_id") ? teaserJSONTmp
					.getString("mag_id") : null));
			teaserTmp.setPage((teaserJSONTmp.has("page") ? teaserJSONTmp
					.getString("page") : null));
			jArr.add(teaserTmp); 
		}
		return jArr;
	}
	
	/**
	 * Unlike teasers, services read no subtitle and require picture; kiosk_id, mag_id and page are
	 * optional and null when absent.
	 */
	public List<Service> loadServices(JSONObject jObject) throws JSONException {
		List<Service> jArr = new ArrayList<Service> ();
		JSONArray serviceJSONArray = jObject.getJSONArray("service");
		for (int i = 0; i < serviceJSONArray.length(); i++) {
			Service serviceTmp = new Service();
			JSONObject serviceJSONTmp = serviceJSONArray.getJSONObject(i);
			serviceTmp.setId(i);
			serviceTmp.setName(serviceJSONTmp.getString("title"));
			serviceTmp.setImageUrl(serviceJSONTmp.getString("picture"));
			serviceTmp.setLink(serviceJSONTmp.getString("link"));
			serviceTmp.setAction(serviceJSONTmp.getString("action"));
			serviceTmp.setKiosk((serviceJSONTmp.has("kiosk_id") ? serviceJSONTmp
					.getString("kiosk_id") : null));
			serviceTmp.setMag((serviceJSONTmp.has("mag_id") ? serviceJSONTmp
					.getString("mag_id") : null));
			serviceTmp.setPage((serviceJSONTmp.has("page") ? serviceJSONTmp
					.getString("page") : null));
			jArr.add(serviceTmp); 
		}
		return jArr;
	}

	/**
	 * A missing picture becomes an empty string, not null. date_publication and category are
	 * required.
	 */
	public List<News> loadNews(JSONObject jObject) throws JSONException {
		List<News> jArr = new ArrayList<News> ();
		JSONArray newsJSONArray = jObject.getJSONArray("news");
		for (int i = 0; i < newsJSONArray.length(); i++) {
			News newsTmp = new News();
			JSONObject newsJSONTmp = newsJSONArray.getJSONObject(i);
			newsTmp.setId(i);
			newsTmp.setName(newsJSONTmp.getString("title"));
			newsTmp.setDescription(newsJSONTmp.getString("subtitle"));
			newsTmp.setImageUrl(newsJSONTmp.has("picture") ? newsJSONTmp.getString("picture") : "");
			newsTmp.setDate(newsJSONTmp.getString("date_publication"));
			newsTmp.setLink(newsJSONTmp.getString("link"));
			newsTmp.setAction(newsJSONTmp.getString("action"));
			newsTmp.setCategory(newsJSONTmp.getString("category"));
			jArr.add(newsTmp); 
		}
		return jArr;
	}
	
	/**
	 * "external" opens the link, "kiosk" opens the kiosk with no ids, and "deeplink" passes the
	 * kiosk, magazine, page and name; any other action does nothing.
	 */
	public void launchAction(Teaser teaser) {
		String action = teaser.getAction();
		if (action.equals("external"))
			actionWeb(teaser.getLink());
		else if (action.equals("kiosk"))
			actionKiosk();
		else if (action.equals("deeplink")) {
			actionKiosk(teaser.getKiosk(), teaser.getMag(), teaser.getPage(), teaser.getName());
		}
	}

	public void launchAction(Service service) {
		String action = service.getAction();
		if (action.equals("external"))
			actionWeb(service.getLink());
		else if (action.equals("kiosk"))
			actionKiosk();
		else if (action.equals("deeplink")) {
			actionKiosk(service.getKiosk(), service.getMag(), service.getPage(), service.getName());
		}
	}

	/**
	 * News has no deeplink branch, so only "external" and "kiosk" do anything.
	 */
	public void launchAction(News news) {
		String action = news.getAction();
		if (action.equals("external"))
			actionWeb(news.getLink());
		else if (action.equals("kiosk"))
			actionKiosk();
	}
	
	/*
	 * ACTIONS
	 */
	
	private void actionWeb(String link) {
		// Null and empty links are ignored; anything else goes to an ACTION_VIEW intent for the
		// system to handle.
		if (link == null)
			return;
		if (link.isEmpty())
			return;
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		startActivity(browserIntent);
	}
	
	private void actionKiosk () {
		actionKiosk(null, null, null, null);
	}

	private void actionKiosk (String magId) {
		actionKiosk(null, magId, null, null);
	}
	
	/**
	 * "0" counts as absent for every id. When kCatalogue is true and there is no magazine,
	 * ActCatalogue opens; otherwise ActKiosk does. For example, magId "12" with pageNo "0" gives
	 * ActKiosk with magazine_id "12", the title and open_new true, but no page_no. The title is
	 * added even when null.
	 */
	private void actionKiosk (String catalogueId, String magId, String pageNo, String magTitle) {
		Intent intent = null;
		if (Boolean.parseBoolean(getString(R.string.kCatalogue))) {
			if (magId == null || magId.equals("0")) {
				intent = new Intent(this, ActCatalogue.class);
			} else {
				intent = new Intent(this, ActKiosk.class);
			}
		} else {
			intent = new Intent(this, ActKiosk.class);
		}
		if (catalogueId != null && !catalogueId.equals("0")) {
			intent.putExtra("catalogue_id", catalogueId);
		}
		if (magId != null && !magId.equals("0")) {
			intent.putExtra("magazine_id", magId);
			if (pageNo != null && !pageNo.equals("0"))
				intent.putExtra("page_no", pageNo);
			intent.putExtra("magazine_title", magTitle);
			intent.putExtra("open_new", true);
		}
		startActivity(intent);
	}

	/*
	 * INTERFACES
	 */

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Clicks on search results open the kiosk at that item's "id_magazine"; clicks from any
		// other list are handed to KioskUtils. The cast expects every list using this listener to
		// have an ArrayAdapter.
		ArrayAdapter<?> adapter = (ArrayAdapter<?>) parent.getAdapter();
		if (adapter instanceof SearchAdapter) {
			Item selectedItem = (Item) adapter.getItem(position);
			actionKiosk(selectedItem.dict.getString("id_magazine"));
		} else {
			kioskUtils.onItemClick(adapter, position);
		}
	}
    				
	@Override
	public IInAppBillingService getService() {
		return mService;
	}

	@Override
	public ServiceConnection getServiceConn() {
		return mServiceConn;
	}

	/**
	 * Returns null rather than the txt_search field.
	 */
	@Override
	public SearchView getTxtSearch() {
		return null;
	}

	@Override
	public ProgressBar getPbarLoading() {
		return pbar_loading;
	}

	@Override
	public ListView getLstBookmarks() {
		return lst_bookmarks;
	}

	@Override
	public ListView getLstAccount() {
		return lst_account;
	}

	@Override
	public void hideBookmarks() {
		lst_bookmarks.setVisibility(View.GONE);
	}

	@Override
	public void hideSummaries() {
	}

	@Override
	public String getCatalogueId() {
		return null;
	}

	@Override
	public void enableSubMenus(boolean isEnabled) {
	}

	@Override
	public View getLblAllChecked() {
		return null;
	}

	@Override
	public View getLblDownloadedChecked() {
		return null;
	}

	@Override
	public void alert(int title, int message) {
		AlertUtils au = new AlertUtils(this);
		au.alert(title, message);
	}

	@Override
	public ArrayList<NSDictionary> getAllItems() {
		return all_items;
	}

	@Override
	public void initKioskFinished() {
		// not implemented
	}

	@Override
	public void hideKeyboard(View view) {
		// The view argument is not used; the keyboard is hidden from whichever view has focus.
		// txt_search is assigned only in onCreateOptionsMenu, so this relies on the menu having
		// been created.
		View focusedView = getCurrentFocus();
	    if (focusedView != null) {
	        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        if( imm != null )
	        	imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
	    }
	    txt_search.setIconified(true);
	}

	@Override
	public String getMagazinePath(String magazineId) {
		return null;
	}

	@Override
	public String getLang() {
		return "";
	}

	public void hideAccount() {
		lst_account.setVisibility(View.GONE);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with doInAppBinding in onCreate.
		kioskUtils.doInAppUnbinding();
	}

	static {
        // A single connection shared by all instances: a connect turns the binder into the billing
        // interface, and a disconnect clears it, so getService returns null until the next
        // connect.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, 
                                           IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
            }
        };
    }

	/**
	 * Parses the fetched wall and places its fragments. Failures are silent or end in a
	 * no-internet alert.
	 */
	private class WallReader extends JSONObjectReaderAsyncTask {
		@Override
		protected void onPostExecute(AsyncTaskResult<JSONSpec[]> asyncTaskResult) {
			// A failed fetch returns without any alert, leaving the frames empty.
			if (asyncTaskResult.isError()) return;

			try {
				// Only the first spec's response is used, and it must contain a "result" object.
				wallJSON = asyncTaskResult.getResult()[0].json.getJSONObject("result");
				teasers = loadTeasers(wallJSON);
				services = loadServices(wallJSON);
				news = loadNews(wallJSON);
				newsViewPager = loadTeasers(wallJSON, true);
				
				// The swap needs both the teasersNewsSwapPlace flag and a tablet, and the swapped
				// ids stay in the fields for this instance.
				if (getString(R.string.teasersNewsSwapPlace).equals("true")) {
					if (getResources().getBoolean(R.bool.isTablet)) {
						teaserFrame = R.id.news_frame;
						newsFrame = R.id.teaser_frame;
					}					
				}

				teaserFragment = new TeaserFragment();
				switchContent(teaserFrame, teaserFragment, "teaser_fragment");
				
				serviceFragment = new ServiceFragment();
				switchContent(serviceFrame, serviceFragment, "service_fragment");

				
				if (getString(R.string.kNewsViewPager).equals("true")) {
					Bundle paramsTmp = new Bundle();
					// The "news" argument set to 1 makes this TeaserFragment the news pager.
					paramsTmp.putInt("news", 1);
					
					newsViewPagerFragment = new TeaserFragment();
					newsViewPagerFragment.setArguments(paramsTmp);
					switchContent(newsFrame, newsViewPagerFragment, "news_fragment");

				} else {
					newsFragment = new NewsFragment();
					// This fragment is committed through getFragmentManager() directly rather than
					// switchContent, so contentFragment is not updated for it.
					getFragmentManager().beginTransaction().replace(newsFrame, newsFragment, "news_fragment").commit();
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Any parse or fragment error shows the no-internet alert, but only while the
				// activity still exists.
				if (!isDestroyed()) new AlertUtils(ActWall.this).alertNoInternet();
			}
		}
	}
}
