/*
 * Runs a magazine download screen: it shows the cover and title, and on the download button it
 * fetches the magazine zip with its summary, unpacks it, then refreshes the search index before
 * finishing with RESULT_OK. Each step is an AsyncTask whose onPostExecute starts the next one:
 * MagazineDownloader, MagazineUnzipper, then either SearchImporter or SearchDownloader followed by
 * SearchUnzipper. All of them share the one progress bar and the md, unzipper, sd and si fields,
 * which cancelDownload uses to stop whichever is running. A failure before the magazine is
 * unpacked ends with RESULT_CANCELED, while a failed search step still counts as complete.
 */
package com.quamerix.mipade.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quamerix.mipade.AppMipade;
import com.quamerix.mipade.Database;
import com.quamerix.mipade.R;
import com.quamerix.mipade.util.AlertUtils;
import com.quamerix.mipade.util.KioskUtils;
import com.quamerix.mipade.util.PathUtils;

import eu.alnerio.android.os.AsyncTaskResult;
import eu.alnerio.android.os.FileReaderAsyncTask;
import eu.alnerio.android.os.UnzipAsyncTask;
import eu.alnerio.android.os.VoidReaderAsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.ConnectException;

public class ActDownload extends ActBase0 implements View.OnClickListener, AuthorizationListener {
  private static final String TAG = ActDownload.class.getName();
  public static final int DOWNLOAD_REQUEST = 0;
  /**
   * Result code returned with the launching intent when the subscription check fails and the user
   * confirms the account dialog.
   */
  public static final int RESULT_UNAUTHORIZED = -2;
  private TextView lbl_download_title;
  private ImageView img_download_cover, btn_download, btn_close, btn_cancel;
  private ProgressBar pbar_download_progress;
  private LinearLayout lout_download_progress;
  /**
   * Read from the launching intent in onCreate; magazine_path is the folder that receives the zip
   * and summary.xml, and the zip is unpacked into it.
   */
  private String magazine_path, magazine_id, catalog_id, cover_path, title;
  private MagazineDownloader md;
  private SearchDownloader sd;
  private SearchImporter si;
  /**
   * Holds whichever unzip task started last, the magazine one or the search one, so cancelDownload
   * can stop either.
   */
  private UnzipAsyncTask unzipper;
  private KioskUtils kioskUtils;
  /**
   * Taken from the intent extra, default false; when true the download button asks KioskUtils to
   * check the subscription for catalog_id before anything is fetched.
   */
  private boolean check_subscription;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.act_download);

    lbl_download_title = (TextView) findViewById(R.id.lbl_download_title);
    img_download_cover = (ImageView) findViewById(R.id.img_download_cover);

    lout_download_progress = (LinearLayout) findViewById(R.id.lout_download_progress);
    lout_download_progress.setVisibility(View.INVISIBLE);

    btn_download = (ImageView) findViewById(R.id.btn_download);
    btn_download.setVisibility(View.VISIBLE);
    btn_download.setOnClickListener(this);

    btn_close = (ImageView) findViewById(R.id.btn_download_close);
    btn_close.setVisibility(View.VISIBLE);
    btn_close.setOnClickListener(this);

    btn_cancel = (ImageView) findViewById(R.id.btn_download_cancel);
    btn_cancel.setVisibility(View.VISIBLE);
    btn_cancel.setOnClickListener(this);

    pbar_download_progress = (ProgressBar) findViewById(R.id.pbar_download_progress);


    Intent i = getIntent();

    if (i == null) closeDownload(false);

    magazine_path = i.getStringExtra("magazine_path");
    magazine_id = i.getStringExtra("magazine_id");
    catalog_id = getIntent().getStringExtra("catalog_id");
    cover_path = i.getStringExtra("cover_path");
    title = i.getStringExtra("title");
    check_subscription = i.getBooleanExtra("check_subscription",false);

    // The big cover is cached as cover_big.png under cover_path; if it is readable it is shown at
    // once, otherwise it is fetched into that same file.
    File cover = new File(cover_path + "/cover_big.png");

    if (cover.exists() && cover.isFile() && cover.canRead()) {
      img_download_cover.setImageBitmap(BitmapFactory.decodeFile(cover.getAbsolutePath()));
      img_download_cover.setVisibility(View.VISIBLE);
    } else {
      img_download_cover.setVisibility(View.INVISIBLE);
      CoverReader coverReader = new CoverReader();
      FileReaderAsyncTask.FileSpec s = new FileReaderAsyncTask.FileSpec();
      s.url = getString(R.string.kServiceRoot) + "/magazines/" + getString(R.string.kClient) + "/" + magazine_id + "/thumbnails/cover_big.png";
      s.filename = cover.getAbsolutePath();
      // The image view goes along as the tag so CoverReader can fill it once the file is saved.
      s.tag = img_download_cover;

      try {
        coverReader.executeOnline(this, s);
      } catch (ConnectException e) {
        // On ConnectException from executeOnline the user gets the no-internet alert and the cover
        // stays hidden.
        new AlertUtils(this).alertNoInternet();
      }
    }

    lbl_download_title.setText(title);
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.btn_download) {
      // With check_subscription the download starts only from authorized(); unauthorized() shows
      // the account dialog instead.
      if (check_subscription)
        getKioskUtils().checkSubscription(catalog_id,this);
      else
        startDownload();
    } else if (view.getId() == R.id.btn_download_cancel) {
      cancelDownload();

    } else if (view.getId() == R.id.btn_download_close) {
      // Close stops any running task before finishing with RESULT_CANCELED.
      cancelDownload();
      closeDownload(false);
    }
  }

  @Override
  public boolean shouldLogin() {
    return false;
  }

  @Override
  public void authorized() {
    startDownload();
  }

  @Override
  public void unauthorized() {
    // Only the OK button ends the activity, returning RESULT_UNAUTHORIZED with the original intent
    // so the caller still has the magazine extras.
    View accountView = LayoutInflater.from(this).inflate(R.layout.dlg_goto_account, null);
    new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AddBookmarkDialog))
      .setView(accountView)
      .setTitle(R.string.label_goto_account)
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          setResult(ActDownload.RESULT_UNAUTHORIZED, getIntent());
          finish();
        }
      })
      .create().show();
  }

  /**
   * Both files go through one task, and the zip must stay at index 0 because MagazineDownloader
   * unzips result[0]. For magazine 42 the zip comes from the service root as
   * magazines/<client>/42.zip and is saved as magazine_path/42.zip.
   */
  private void startDownload() {
    btn_download.setVisibility(View.INVISIBLE);
    lout_download_progress.setVisibility(View.VISIBLE);

    md = new MagazineDownloader();
    FileReaderAsyncTask.FileSpec[] specs = new FileReaderAsyncTask.FileSpec[2];

    specs[0] = new FileReaderAsyncTask.FileSpec();
    specs[0].url = getString(R.string.kServiceRoot) + "/magazines/" + getString(R.string.kClient) + "/" + magazine_id + ".zip";
    specs[0].filename = magazine_path + "/" + magazine_id + ".zip";

    specs[1] = new FileReaderAsyncTask.FileSpec();
    specs[1].url = AppMipade.getWebServiceURL(this) + "&action=getSummary&id_magazine=" + magazine_id;
    specs[1].filename = magazine_path + "/summary.xml";

    md.execute(specs);
  }

  private void cancelDownload() {
    // Cancelling stops the chain at whichever step runs: download, unzip or search index.
    if (md != null && !md.isCancelled()) {
      md.cancel(true);
    }
    if (unzipper != null) unzipper.cancel(true);
    if (sd != null) sd.cancel(true);
    if (si != null) si.cancel(true);

    md = null;
    // Resetting the bar and showing the download button again lets the user start over;
    // startDownload then builds a fresh MagazineDownloader.
    pbar_download_progress.setProgress(0);
    lout_download_progress.setVisibility(View.INVISIBLE);
    btn_download.setVisibility(View.VISIBLE);
  }

  /**
   * Only a complete download reports addDownloaded to the web service, without waiting for a
   * reply, and returns RESULT_OK; otherwise the result is RESULT_CANCELED. The launching intent
   * goes back as result data either way.
   */
  private void closeDownload(boolean complete) {
    if (complete) {
      VoidReaderAsyncTask.Spec spec = new VoidReaderAsyncTask.Spec();
      spec.url = AppMipade.getWebServiceURL(this) + "&action=addDownloaded&id_magazine=" + magazine_id;
      new VoidReaderAsyncTask().execute(spec);
    }

    setResult(complete ? RESULT_OK : RESULT_CANCELED, getIntent());

    finish();
  }

  /**
   * Unpacks into magazine_path itself and keeps the task in unzipper so cancelDownload can reach
   * it.
   */
  private void unzip(final String filename) throws FileNotFoundException, IOException {
    UnzipAsyncTask.Spec spec = new UnzipAsyncTask.Spec();
    spec.path = magazine_path;
    spec.filename = filename;
    (unzipper = new MagazineUnzipper()).execute(spec);
  }

  private class MagazineDownloader extends FileReaderAsyncTask {

    @Override
    protected void onPreExecute() {
      pbar_download_progress.setProgress(0);
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
      // Index 3 is taken as the total and index 2 as the amount done so far, both narrowed to int.
      pbar_download_progress.setMax(progress[3].intValue());
      pbar_download_progress.setProgress(progress[2].intValue());
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<FileSpec[]> result) {

      if (result.isError()) {
        Log.w(MagazineDownloader.class.getName(), "Cannot download magazine : " + result.getError().getMessage(), result.getError());
        closeDownload(false);
        return;
      }

      try {
        // result[0] is the zip spec set in startDownload; summary.xml at index 1 stays as
        // downloaded.
        unzip(result.getResult()[0].filename);
      } catch (Exception e) {
        Log.e(MagazineDownloader.class.getName(), e.getMessage(), e);
        closeDownload(false);
      }
    }
  }

  private class MagazineUnzipper extends UnzipAsyncTask {

    @Override
    protected void onPreExecute() {
      pbar_download_progress.setProgress(0);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
      // Index 2 is the entries done and index 3 their count; 0 and 1 count the zips.
      pbar_download_progress.setProgress(progress[2]);
      pbar_download_progress.setMax(progress[3]);
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Spec[]> result) {
      super.onPostExecute(result);

      if (result.isError()) {
        Log.w(MagazineUnzipper.class.getName(), "Cannot unzip magazine : " + result.getError().getMessage(), result.getError());
        closeDownload(false);
        return;
      }

      // Only the exact lowercase string "true" picks the importer; any other value, such as
      // "True", falls through to downloading the prebuilt index.
      String searchv2 = getString(R.string.kSearchV2);
      // With kSearchV2 the index is built on the device from the magazine's search.json; the
      // importer calls closeDownload when done.
      if (searchv2 != null && "true".equals(searchv2)) {
        si = new SearchImporter();
        si.execute();
      } else {
        try {
          sd = new SearchDownloader();
          FileReaderAsyncTask.FileSpec specs[] = {new FileReaderAsyncTask.FileSpec()
          };
          // The search zip URL carries no magazine id: one index for the whole client is fetched
          // and unpacked into the shared search path.
          specs[0].url = getString(R.string.kServiceRoot) + "/magazines/" + getString(R.string.kClient) + "/search.db.zip";
          specs[0].filename = new PathUtils(ActDownload.this).getSearchZip();
          sd.execute(specs);
        } catch (Exception e) {
          Log.e(MagazineUnzipper.class.getName(), e.getMessage(), e);
          // The magazine is already unpacked, so a failure here still closes as complete.
          closeDownload(true);
        }
      }
    }
  }

  private class SearchDownloader extends FileReaderAsyncTask {

    @Override
    protected void onPreExecute() {
      pbar_download_progress.setProgress(0);
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
      pbar_download_progress.setMax(progress[3].intValue());
      pbar_download_progress.setProgress(progress[2].intValue());
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<FileSpec[]> result) {
      if (result.isError()) {
        Log.w(SearchDownloader.class.getName(), "Cannot download search index : " + result.getError().getMessage(), result.getError());
        // The magazine is usable without the index, so a failed search download still finishes as
        // complete.
        closeDownload(true);
        return;
      }
      try {
        UnzipAsyncTask.Spec spec = new UnzipAsyncTask.Spec();
        spec.path = new PathUtils(ActDownload.this).getSearchPath();
        spec.filename = new PathUtils(ActDownload.this).getSearchZip();
        (unzipper = new SearchUnzipper()).execute(spec);
      } catch (Exception e) {
        Log.e(SearchDownloader.class.getName(), e.getMessage(), e);
        closeDownload(true);
      }
    }
  }


  private class SearchUnzipper extends UnzipAsyncTask {

    @Override
    protected void onPreExecute() {
      pbar_download_progress.setProgress(0);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
      pbar_download_progress.setProgress(progress[2]);
      pbar_download_progress.setMax(progress[3]);
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Spec[]> result) {
      super.onPostExecute(result);
      if (result.isError()) {
        Log.w(SearchUnzipper.class.getName(), "Cannot unzip search index : " + result.getError().getMessage(), result.getError());
      }

      // Reached on success and on error alike; an unzip error is only logged.
      closeDownload(true);
    }
  }

  /**
   * Fetches a cover image and, once it is saved, decodes it into the ImageView passed as the spec
   * tag; on error only the stack trace is printed and the view stays hidden.
   */
  private class CoverReader extends FileReaderAsyncTask {

    @Override
    protected void onPostExecute(AsyncTaskResult<FileSpec[]> result) {
      super.onPostExecute(result);

      if (result.isError()) {
        result.getError().printStackTrace();
      } else {
        FileSpec spec = result.getResult()[0];
        if (spec.tag != null) {
          ImageView img = (ImageView) spec.tag;
          img.setImageBitmap(BitmapFactory.decodeFile(spec.filename));
          img.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  /**
   * Builds the index on the device; it publishes progress in the same layout as the download
   * tasks, with index 2 as done and index 3 as total.
   */
  private class SearchImporter extends AsyncTask<String, Long, String> {

    @Override
    protected void onPreExecute() {
      pbar_download_progress.setProgress(0);
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
      pbar_download_progress.setMax(progress[3].intValue());
      pbar_download_progress.setProgress(progress[2].intValue());
    }

    @Override
    protected String doInBackground(String... uri) {

      SQLiteDatabase db = Database.open(ActDownload.this);

      // The delete and all inserts share one transaction. setTransactionSuccessful is reached only
      // if the whole file parses, so on any exception endTransaction rolls back and the magazine's
      // earlier rows, including those the delete removed, are kept.
      db.beginTransaction();
      JsonReader reader = null;

      try {
        // Clearing the magazine's rows first keeps a repeated download from doubling them.
        db.execSQL("delete from search where id_magazine = ?", new String[]{magazine_id});

        String jsonPath = new PathUtils(ActDownload.this).getMagazinePath(magazine_id) + "/search.json";

        reader = new JsonReader(new FileReader(jsonPath));

        // search.json is one object whose keys are row types and whose values are arrays of
        // strings; for example {"title":["Spring","Garden"]} gives the rows (id, "title",
        // "Spring") and (id, "title", "Garden").
        reader.beginObject();
        while (reader.hasNext()) {

          String type = reader.nextName();
          if (reader.peek() != JsonToken.NULL) {
            reader.beginArray();
            while (reader.hasNext()) {
              String value = reader.nextString();
              db.execSQL("insert into search values (?, ?, ?)", new String[]{magazine_id, type, value});
              // Each row publishes a maximum of 100 and progress 0, so the bar stays empty until
              // the final 100 of 100.
              this.publishProgress(1L, 1L, 0L, 100L);
            }
            reader.endArray();
          }
        }

        reader.endObject();

        db.setTransactionSuccessful();

      } catch (Exception e2) {
        Log.e(Database.class.getName(), "importIndex", e2);
      } finally {
        try {
          if (reader != null) reader.close();
        } catch (IOException e) {
          // nothing more is read from it
        }
      }

      // This sits outside the try, so it runs after success and after a caught error alike.
      db.endTransaction();

      // The FTS optimize command runs after the transaction has ended; if it fails, the error is
      // only logged and the import still counts.
      try {
        // optimize search
        db.execSQL("insert into search(search) values('optimize')");
      } catch (Exception e) {
        Log.e(Database.class.getName(), "importIndex", e);
      }

      db.close();

      this.publishProgress(1L, 1L, 100L, 100L);

      return null;
    }

    @Override
    protected void onPostExecute(String string) {
      // Finishes as complete even when the import failed and was rolled back.
      closeDownload(true);
    }

  }
}
