/*
 * Shows a grid of catalogues fetched from the web service as a property list, filtered by a chosen
 * language, and opens ActKiosk for a catalogue when it is tapped or when one was stored on an
 * earlier visit. onCreate starts readData, whose DataReader fills all_items and then runs
 * prepareLangs, prepareSubMenus and showLang in that order, so the language list exists before the
 * menu and the filtered list are built. Alongside it, search.db is downloaded as a zip when absent
 * and unzipped by SearchDBUnzipper. CatalogueAdapter draws the filtered items and fetches each
 * cover through CoverReader, matched to its row by the file path on the image's tag.
 */
package com.quamerix.mipade.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.quamerix.mipade.AppMipade;
import com.quamerix.mipade.R;
import com.quamerix.mipade.util.AlertUtils;
import com.quamerix.mipade.util.PathUtils;

import eu.alnerio.android.os.AsyncTaskResult;
import eu.alnerio.android.os.FileReaderAsyncTask;
import eu.alnerio.android.os.PListReaderAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ActCatalogue extends ActBase1 implements AdapterView.OnItemClickListener
{
    private ProgressBar pbar_loading;
    private GridView grid_catalog;
    private CatalogueAdapter adp_catalog;
    /**
     * all_items holds every catalogue dictionary from the server; items is the subset for lang
     * that the adapter shows, rebuilt by showLang.
     */
    private ArrayList<NSDictionary> all_items, items;
    private MenuItem mnu_langs, mnu_close;
    private ArrayList<LangMenuItem> langs;
    /**
     * Language code in use; "" matches only catalogues whose language is missing or empty.
     */
    private String lang = "";
    /**
     * Each reader callback sets its flag, and the progress bar is hidden once both flags are true.
     * isInternetAvailable is cleared after a cover download throws ConnectException, and getView
     * then shows cached cover files instead of downloading.
     */
    private boolean isInternetAvailable = true,
    	catalogue_read = false,
    	searchdb_read = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_catalogue);

        grid_catalog = (GridView)findViewById(R.id.grid_catalogue);
        pbar_loading = (ProgressBar)findViewById(R.id.pbar_loading);
        adp_catalog = new CatalogueAdapter(this);
        all_items = new ArrayList<>();
        items = new ArrayList<>();
        langs = new ArrayList<>();

        grid_catalog.setAdapter(adp_catalog);
        grid_catalog.setOnItemClickListener(this);

        ActionBar actBar = getActionBar();
        if (getString(R.string.kWall).equals("true") && actBar != null)
            actBar.setDisplayHomeAsUpEnabled(true);

        // 取得資料
        readData();

        // This value is later replaced when the catalogue download finishes, because prepareLangs
        // sets lang from the "lang" preference after onCreate has returned.
        lang = getPreferences(MODE_PRIVATE).getString("current_lang", "");
        // A stored id means a catalogue was chosen before, so the kiosk reopens at once with
        // open_current true.
        String id = getPreferences(MODE_PRIVATE).getString("current_catalogue_id", null);
        if (id != null)
        	startKiosk(id, true);
    }

    @Override
	public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets onPrepareOptionsMenu and the close action read the newest
        // extras.
        setIntent(intent);
        // mnu_close stays null until onCreateOptionsMenu has run.
        if (mnu_close != null)
        	mnu_close.setVisible(intent.getBooleanExtra("show_close_menu", false));
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	// ActDownload's result carries the catalogue, magazine, page and layout extras, so reading
    	// resumes where it left off.
    	if (requestCode == ActDownload.DOWNLOAD_REQUEST && resultCode == RESULT_OK && data != null) 
    	{
    		// 繼續閱讀某一本雜誌
        	openMagazine(data.getStringExtra("catalogue_id"),
        		data.getStringExtra("magazine_id"), data.getStringExtra("magazine_title"),
        		data.getStringExtra("page_no"), null, layoutOf(data));
    	}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
    {
    	// Taps are ignored unless the external storage state is MEDIA_MOUNTED.
    	if (!isExternalStorageOK()) {
    		Toast.makeText(this, "External storage is not available right now.", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	
    	if (parent.getAdapter() instanceof CatalogueAdapter)
    	{
            NSDictionary item = (NSDictionary) parent.getAdapter().getItem(pos);
            String caid = item.getString("id_catalogue");
            // The chosen catalogue and language are saved so that onCreate reopens this catalogue
            // on the next launch.
            getPreferences(MODE_PRIVATE).edit()
             	.putString("current_catalogue_id", caid)
             	.putString("current_lang", lang)
             	.commit();
            startKiosk(caid, false);
    	}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	super.onCreateOptionsMenu(menu);
    	
        getMenuInflater().inflate(R.menu.catalogue, menu);
        mnu_langs = menu.findItem(R.id.mnu_catalogue_lang);
        mnu_close = menu.findItem(R.id.mnu_catalogue_close);
        // Builds the language submenu if the catalogue data arrived before the menu existed;
        // otherwise DataReader builds it when the data arrives.
        prepareSubMenus();

        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	// The close item is visible only when the current intent sets show_close_menu; mnu_close
    	// must already be set by onCreateOptionsMenu.
    	Intent intent = getIntent();
    	if (intent == null)
    		mnu_close.setVisible(false);
    	else
    		mnu_close.setVisible(intent.getBooleanExtra("show_close_menu", false));
    	
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	// LANG_MENU_ITEM_ID is the group and item id that prepareSubMenus gives every language
    	// entry. getOrder() is the entry's index in langs, because orders are assigned 0..n-1 in
    	// list order.
    	if (item.getItemId() == LANG_MENU_ITEM_ID)
    	{
    		// For example, the third submenu entry has order 2 and selects langs.get(2). The
    		// "lang" key is the one that prepareLangs and prepareSubMenus read.
    		lang = langs.get(item.getOrder()).code;
    		getPreferences(MODE_PRIVATE).edit().putString("lang", lang).commit();

    		item.setChecked(true);
    		showLang();
    		return true;
    	}

        if (item.getItemId() == R.id.mnu_catalogue_close)
        {
        	Intent intent = getIntent();
        	if (intent == null)
        		return true;
        	
        	// Closing the catalogue reopens the magazine named in the intent, with no catalogue id
        	// or page.
        	openMagazine(null, intent.getStringExtra("magazine_id"),
        		intent.getStringExtra("magazine_title"), null, null, layoutOf(intent));
        	return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /** openMagazine reads the reader's layout from a dictionary; here it comes with the intent's extras. */
    private NSDictionary layoutOf(Intent intent) {
        // The three layout keys are copied from the intent's string extras under the same names.
        NSDictionary md = new NSDictionary();
        for (String key : new String[] {"multiscroll", "double_page", "page_per_page"})
            md.put(key, intent.getStringExtra(key));
        return md;
    }

    public void onBackPressed() {
        // 利用Broadcast通知關閉APP
        Intent intent = new Intent();
        intent.setAction("close the app");
        intent.setType("content://mipade");
        sendBroadcast(intent);
    }

    /**
     * open_current is true only for the stored catalogue reopened from onCreate and false for a
     * tap.
     */
    private void startKiosk(String caid, boolean open_current)
    {
        // 進入Kiosk
        Intent intent = new Intent(this, ActKiosk.class);
        intent.putExtra("catalogue_id", caid);
        intent.putExtra("lang", lang);
        intent.putExtra("open_current", open_current);
        startActivity(intent);
    }
    
    private boolean isExternalStorageOK() 
    {
    	String extSotrageState = Environment.getExternalStorageState();
    	
    	return extSotrageState.equals(Environment.MEDIA_MOUNTED);
    }
    
    /**
     * Requests the catalogue list and, if needed, the search.db archive. If executeOnline throws
     * ConnectException, the positive button of the alert reruns readData from the start.
     */
    private void readData()
    {
    	pbar_loading.setVisibility(View.VISIBLE);

        try
        {
            DataReader dataReader = new DataReader();
            PListReaderAsyncTask.PListSpec[] specs = new PListReaderAsyncTask.PListSpec[1];
            specs[0] = new PListReaderAsyncTask.PListSpec();
            specs[0].url = AppMipade.getWebServiceURL(this) + "&action=getCatalogues";
            dataReader.executeOnline(this, specs);
            
            // 檢查資料庫存不存在
            String filename = getExternalFilesDir(null).getAbsolutePath() + "/" + getString(R.string.kClient) + "/search.db";
            File file = new File(filename);
            if (file.exists())
            	searchdb_read = true;
            else
            {
            	SearchDBReader searchdbReader = new SearchDBReader();
            	FileReaderAsyncTask.FileSpec[] searchdbSpecs = new FileReaderAsyncTask.FileSpec[1];
            	searchdbSpecs[0] = new FileReaderAsyncTask.FileSpec();
            	searchdbSpecs[0].url = getString(R.string.kServiceRoot) + "/magazines/" + getString(R.string.kClient) + "/search.db.zip";
            	searchdbSpecs[0].filename = filename + ".zip";
            	searchdbReader.executeOnline(this, searchdbSpecs);
            }
        } catch (ConnectException ce) {
            new AlertUtils(this).alertNoInternet(new DialogInterface.OnClickListener()
            {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE)
						readData();
				}
            });
        }
    }

    /**
     * Builds a sorted list of unique languages, skipping catalogues with an empty language code.
     */
    private void prepareLangs()
    {
        langs.clear();
        for (NSDictionary item : all_items) {
            LangMenuItem it = new LangMenuItem();
            it.code = item.getString("language");
            if ("".equals(it.code))
                continue;
            it.title = item.getString("language_legend");
            // When the code is not found, binarySearch returns -(insertion point) - 1, so -pos - 1
            // is the index that keeps langs sorted. For example, pos -3 inserts at index 2; a code
            // already present gives pos >= 0 and is not added again.
            int pos = Collections.binarySearch(langs, it);
            if (pos < 0)
                langs.add(-pos - 1, it);
        }
        // The saved language defaults to the device language; if langs doesn't contain it and
        // isn't empty, the first language is used. The result is written back so that
        // prepareSubMenus reads the same value.
        String lang_code = Locale.getDefault().getLanguage();
        lang = getPreferences(MODE_PRIVATE).getString("lang", lang_code);
        LangMenuItem it = new LangMenuItem();
        it.code = lang;
        int pos = Collections.binarySearch(langs, it);
        if (pos < 0 && langs.size() > 0)
            lang = langs.get(0).code;
        getPreferences(MODE_PRIVATE).edit().putString("lang", lang).commit();
    }

    private void prepareSubMenus()
    {
        // Submenu entries get orders 0..n-1 in langs order, which onOptionsItemSelected uses as
        // indices.
        int order = 0;

        // No languages: lang becomes "", so showLang lists only the language-neutral items. The
        // menu may not be created yet, hence the null checks; onCreateOptionsMenu fills it later.
        if (langs.size() == 0)
        {
        	lang = "";
        	// 隱藏語言選單
            if (mnu_langs != null)
            	mnu_langs.setVisible(false);
        }
        else if (langs.size() == 1)
        {
        	lang = langs.get(0).code;
        	
        	// 隱藏語言選單
        	if (mnu_langs != null)
        		mnu_langs.setVisible(false);
        }
        else if (mnu_langs != null)
        {
        	mnu_langs.setVisible(true);
        	Menu menu_langs = mnu_langs.getSubMenu();
        	menu_langs.clear();
        	lang = getPreferences(MODE_PRIVATE).getString("lang", "");
        	for (LangMenuItem item : langs)
        	{
        		MenuItem item_lang = menu_langs.add(LANG_MENU_ITEM_ID, LANG_MENU_ITEM_ID, order++, item.title);
                item_lang.setCheckable(true);
                if (lang.equals(item.code))
                    item_lang.setChecked(true);
        	}
        	// Makes the group exclusive, so checking one language unchecks the others.
        	menu_langs.setGroupCheckable(LANG_MENU_ITEM_ID, true, true);
        }
    }
    
    /**
     * Catalogues without a language appear under every language. For example, with lang "en",
     * items tagged "en", "" or missing a language are kept and "fr" items are dropped.
     */
    private void showLang()
    {
        items.clear();
        for (NSDictionary item : all_items) 
        {
        	String code = item.getString("language");
        	if (code == null || code.equals("") || code.equals(lang))
        		items.add(item);
        }
        adp_catalog.notifyDataSetChanged();
    }
    
    private void unzipSearchDB(String filename)
    {
    	pbar_loading.setVisibility(View.VISIBLE);
    	
    	SearchDBUnzipper unzipper = new SearchDBUnzipper();
    	unzipper.execute(filename);
    }
    
	/**
	 * catalogue_read is set before the error check, so the progress bar can hide even when the
	 * download failed. The plist is read as an array of dictionaries; any exception while parsing
	 * is printed.
	 */
	private class DataReader extends PListReaderAsyncTask {
		@Override
		protected void onPostExecute(AsyncTaskResult<PListReaderAsyncTask.PListSpec[]> result)
		{
        	catalogue_read = true;
        	if (catalogue_read && searchdb_read)
        		pbar_loading.setVisibility(View.GONE);
        	
            if (result.isError())
            	return;
            try {
                all_items.clear();
                PListReaderAsyncTask.PListSpec[] specs = result.getResult();
                NSArray nsArray = (NSArray)specs[0].plist;
                for (NSObject object : nsArray.getArray()) {
                    NSDictionary item = (NSDictionary) object;
                    all_items.add(item);
                }
                prepareLangs();
                prepareSubMenus();
                showLang();
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
    }
	
	/**
	 * On success the zip path goes to unzipSearchDB, which shows the progress bar again until the
	 * unzipper finishes.
	 */
	private class SearchDBReader extends FileReaderAsyncTask
	{
		@Override
		protected void onPostExecute(AsyncTaskResult<FileReaderAsyncTask.FileSpec[]> result)
		{
			searchdb_read = true;
			if (catalogue_read && searchdb_read)
				pbar_loading.setVisibility(View.GONE);
        	
            if (result.isError())
            	return;
            
            try {
            	FileSpec[] specs = result.getResult();
            	unzipSearchDB(specs[0].filename);
            } catch (Exception e) {
            	e.printStackTrace();
            }
		}
	}
	
	/**
	 * Extracts every entry into the zip's own directory. Afterwards the zip is deleted, and on
	 * failure search.db is deleted too, so the next readData finds no database and downloads it
	 * again.
	 */
	private class SearchDBUnzipper extends AsyncTask<String, Integer, AsyncTaskResult<Void>>
    {
		private File zip_file;
		
		@Override
		protected AsyncTaskResult<Void> doInBackground(String... params) 
		{
			ZipFile zip = null;
			try {
				zip_file = new File(params[0]);
				
				String location = zip_file.getParent();
				String zipFileName = params[0];

				int size;
				int progress = 0;
				int count = 0;
				int BUFFER = 8192;

				zip = new ZipFile(zipFileName);
				size = zip.size();
				
				byte[] buffer = new byte[BUFFER];
				// The trailing separator makes the prefix test exact: with location /a/b, an entry
				// resolving to /a/bc/x doesn't start with /a/b/ and is skipped.
				String locationPath = new File(location).getCanonicalPath() + File.separator;
				
				Enumeration<? extends ZipEntry> zipenum = zip.entries();
				while (zipenum.hasMoreElements())
				{
					ZipEntry entry = zipenum.nextElement();
					String filename = location + "/" + entry.getName();

					// Progress is the entry index against the total entry count; for example, 10
					// entries publish 0 through 9, each with 10.
					if (!isCancelled())
						publishProgress(progress++, size);

					// 略過解壓到目錄之外的項目
					if (!new File(filename).getCanonicalPath().startsWith(locationPath))
						continue;

					if (entry.isDirectory()) {
						dirChecker(filename);
					} else {
						// 只關心檔案，而且一定有父目錄
						dirChecker(filename.substring(0, filename.lastIndexOf('/')));
						// Both streams close after each entry even when reading or writing fails;
						// the exception then reaches the outer catch and becomes an error result.
						try (InputStream is = zip.getInputStream(entry);
							FileOutputStream fos = new FileOutputStream(filename)) {
							while ((count = is.read(buffer)) != -1) {
								fos.write(buffer, 0, count);
							}
						}
					}
				}
				
				return new AsyncTaskResult<>((Void) null);
			} catch (Exception e) {
				return new AsyncTaskResult<>(e);
			} finally {
				// The archive is closed on every path, and failures while closing are ignored.
				try {
					if (zip != null)
						zip.close();
				} catch (Exception e) {
				}
			}
		}
		
		/**
		 * mkdirs also creates any missing parent directories.
		 */
		private void dirChecker(String dir) 
		{
			File fi = new File(dir);
			if (!fi.isDirectory()) {
				fi.mkdirs();
			}
		}
		
		@Override
		protected void onPostExecute(AsyncTaskResult<Void> result)
		{
			pbar_loading.setVisibility(View.GONE);
			zip_file.delete();
            if (result.isError())
            	new File(zip_file.getParent(), "search.db").delete();
		}
    }

    /**
     * Caches a row's views. It is stored as the row's tag and passed as the cover download's tag.
     */
    private static class ViewHolder
    {
        ProgressBar pbar_loading;
        ImageView img_cover;
        TextView lbl_name;
    }
    
    /**
     * Both branches update the row only while its image is still tagged with this download's file;
     * on error the row shows ic_error in place of the cover.
     */
    private class CoverReader extends FileReaderAsyncTask
    {
		@Override
		protected void onPostExecute(AsyncTaskResult<FileReaderAsyncTask.FileSpec[]> result) 
		{
			super.onPostExecute(result);
			
            if (result.isError()) {
                result.getError().printStackTrace();
                ViewHolder holder = (ViewHolder)params[0].tag;
                if (params[0].filename.equals(holder.img_cover.getTag())) {
                    holder.pbar_loading.setVisibility(View.GONE);
                    holder.img_cover.setImageResource(R.drawable.ic_error);
                    holder.img_cover.setVisibility(View.VISIBLE);
                }
            } else {
                FileSpec[] specs = result.getResult();
                // The tag is the row's holder when the download was queued. A recycled row
                // shows the cover only while its image is still tagged with this file.
                ViewHolder holder = (ViewHolder)specs[0].tag;
                if (specs[0].filename.equals(holder.img_cover.getTag())) {
                    holder.pbar_loading.setVisibility(View.GONE);
                    holder.img_cover.setImageBitmap(BitmapFactory.decodeFile(specs[0].filename));
                    holder.img_cover.setVisibility(View.VISIBLE);
                }
            }
		}
    }

    /**
     * Adapts the filtered items list; each item's id is its position.
     */
    private class CatalogueAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;

		public CatalogueAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
        	return items.size();
        }

        @Override
        public NSDictionary getItem(int pos) {
        	return items.get(pos);
        }

        @Override
        public long getItemId(int pos) {
        	return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) 
        {
            LinearLayout row = (LinearLayout) convertView;
            ViewHolder holder;
            if (row == null) {
                row = (LinearLayout) inflater.inflate(R.layout.item_catalogue, parent, false);

                holder = new ViewHolder();
                holder.img_cover = (ImageView)row.findViewById(R.id.img_cover);
                // 選項設定是否產生邊框
                if (!getString(R.string.kShowBordersInCatalogueList).equals("true"))
                	holder.img_cover.setBackground(null);
                holder.lbl_name = (TextView)row.findViewById(R.id.lbl_name);
                holder.pbar_loading = (ProgressBar)row.findViewById(R.id.pbar_loading);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            NSDictionary item = getItem(pos);

            // 如果有網路，一律重新下載封面
            File file = new File(
        		new PathUtils(ActCatalogue.this).getCatalogPath(item.getString("id_catalogue")) + ".png");
            // The tag is set before either branch, so a download started earlier for a recycled
            // row sees a different path and leaves the row alone.
            holder.img_cover.setTag(file.getAbsolutePath());
            // A cached cover is used only after isInternetAvailable has been cleared; until then
            // every cover is downloaded again.
            if (file.exists() && file.isFile() && file.canRead() && !isInternetAvailable)
            {
            	holder.pbar_loading.setVisibility(View.GONE);
            	holder.img_cover.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
            	holder.img_cover.setVisibility(View.VISIBLE);
            }
            else
            {
            	// The image is hidden and the spinner shown until CoverReader finishes.
            	// THREAD_POOL_EXECUTOR lets covers download in parallel instead of on AsyncTask's
            	// serial default executor.
            	holder.img_cover.setVisibility(View.INVISIBLE);
            	holder.pbar_loading.setVisibility(View.VISIBLE);
            	CoverReader coverReader = new CoverReader();
            	FileReaderAsyncTask.FileSpec[] fileSpecs = new FileReaderAsyncTask.FileSpec[1];
            	fileSpecs[0] = new FileReaderAsyncTask.FileSpec();
            	fileSpecs[0].url = getString(R.string.kServiceRoot) + "/picture/library/catalogue_" +
            			item.getString("id_catalogue") + ".png";
            	fileSpecs[0].filename = file.getAbsolutePath();
            	fileSpecs[0].tag = holder;
            	try {
					coverReader.executeOnlineOnExecutor(
						ActCatalogue.this, AsyncTask.THREAD_POOL_EXECUTOR, fileSpecs);
				} catch (ConnectException e) {
					new AlertUtils(ActCatalogue.this).alertNoInternet();
					isInternetAvailable = false;
				}
            }

            holder.lbl_name.setText(item.getString("title"));

            return row;
        }
    }
}
