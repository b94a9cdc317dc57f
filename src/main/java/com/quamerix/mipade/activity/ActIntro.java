/*
 * Shows a post-splash screen before the app starts: it fetches a plist from the web service, picks
 * an image URL for the device type and orientation, downloads that image into a PostImageFragment
 * and keeps the plist's video link. One runnable on a Handler, posted after kPostSplashDelay or
 * sooner when there is no image to show, either swaps in the video fragment or starts the main
 * screen through runApp. When executeOnline reports no connection, runApp starts at once and no
 * handler is created.
 */
package com.quamerix.mipade.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.dd.plist.NSDictionary;
import com.quamerix.mipade.AppMipade;
import com.quamerix.mipade.R;
import com.quamerix.mipade.fragment.PostImageFragment;
import com.quamerix.mipade.fragment.PostVideoFragment;

import eu.alnerio.android.os.AsyncTaskResult;
import eu.alnerio.android.os.FileReaderAsyncTask;
import eu.alnerio.android.os.PListReaderAsyncTask;

import java.net.ConnectException;

public class ActIntro extends FragmentActivity {
  private static final long MIN_SPLASH_TIME = 5 * 1000;
  /**
   * Keys into the post-splash plist: the _iphone ones serve phones and the others serve tablets.
   */
  private static final String TAG_PORT_TABLET = "PostSplash-Portrait";
  private static final String TAG_LAND_TABLET = "PostSplash-Landscape";
  private static final String TAG_PORT_SMARTPHONE = "PostSplash-Portrait_iphone";
  private static final String TAG_LAND_SMARTPHONE = "PostSplash-Landscape_iphone";
  private static final String TAG_MOVIE = "Movie";

  PostImageFragment imageFragment;
  PostVideoFragment videoFragment;
  FragmentTransaction transaction;

  Runnable runnable;
  Handler handler;
  /**
   * Set from the plist in initPostSplash; while it is null the runnable goes straight to runApp.
   */
  String video_link;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.act_intro);

    PostSplashReader reader = new PostSplashReader();
    PListReaderAsyncTask.PListSpec spec = new PListReaderAsyncTask.PListSpec();

    spec.url = AppMipade.getWebServiceURL(this) + "&action=getPostsplashes";

    try {
      // With no connection the app starts at once, and no timer is set.
      reader.executeOnline(this, spec);
    } catch (ConnectException e) {
      runApp();
      return;
    }

    startHandler();
  }

  private void startHandler() {
    handler = new Handler();
    // With a video link the runnable swaps in the video fragment, otherwise it starts the app.
    // Removing its callbacks drops any other pending copy; for example, when it was posted early
    // because there was no image, the delayed copy from postDelayed no longer fires a second
    // runApp.
    runnable = new Runnable() {
      @Override
      public void run() {

        transaction = getSupportFragmentManager().beginTransaction();
        if (video_link != null) {
          videoFragment = PostVideoFragment.newInstance(video_link);
          transaction.replace(R.id.postsplash_picture_frame, videoFragment, "post_video_fragment");
          transaction.commit();
        } else {
          runApp();
        }
        handler.removeCallbacks(runnable);
      }
    };

    // kPostSplashDelay is read as milliseconds; a non-numeric value throws NumberFormatException
    // here.
    long delay = Long.parseLong(getString(R.string.kPostSplashDelay));
    handler.postDelayed(runnable, delay);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Neither a pending timer nor a late plist or image acts on a destroyed splash.
    if (handler != null) handler.removeCallbacks(runnable);
  }

  /**
   * Runs the runnable now instead of after the delay; it needs startHandler to have run, which
   * onCreate does only when executeOnline did not throw.
   */
  public void stopHandler() {
    handler.post(runnable);

  }

  private class PostSplashReader extends PListReaderAsyncTask {

    @Override
    protected void onPostExecute(AsyncTaskResult<PListSpec[]> result) {
      // On error nothing is shown, and the delayed runnable remains the only trigger.
      if (result.isError() || isDestroyed()) return;
      try {
        NSDictionary dic = (NSDictionary) result.getResult()[0].plist;
        initPostSplash(dic);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Once the image file is saved, shows it by putting a new PostImageFragment into the picture
   * frame; the runnable later replaces it with the video or leaves for the app.
   */
  private class PostSplashImageReader extends FileReaderAsyncTask {
    @Override
    protected void onPostExecute(AsyncTaskResult<FileSpec[]> result) {
      super.onPostExecute(result);

      if (result.isError()) {
        result.getError().printStackTrace();
      } else if (!isDestroyed()) {
        transaction = getSupportFragmentManager().beginTransaction();
        imageFragment = new PostImageFragment();
        transaction.replace(R.id.postsplash_picture_frame, imageFragment, "post_image_fragment");
        transaction.commit();
      }
    }
  }


  private void initPostSplash(NSDictionary dic) {
    String url;

    // The isTablet resource and the current orientation choose one of four keys; for example, a
    // phone in landscape reads PostSplash-Landscape_iphone.
    if (getResources().getBoolean(R.bool.isTablet)) {

      if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        url = dic.getString(TAG_PORT_TABLET);
      else
        url = dic.getString(TAG_LAND_TABLET);
    } else {
      if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        url = dic.getString(TAG_PORT_SMARTPHONE);
      else
        url = dic.getString(TAG_LAND_SMARTPHONE);
    }

    video_link = dic.getString(TAG_MOVIE);

    if (url != null) {
      PostSplashImageReader reader = new PostSplashImageReader();
      FileReaderAsyncTask.FileSpec spec = new FileReaderAsyncTask.FileSpec();

      spec.url = url;
      // Saved under a fixed name in the app's files folder, so each launch overwrites the previous
      // image.
      spec.filename = getFilesDir() + "/postsplash.png";

      try {
        reader.executeOnline(this, spec);
      } catch (ConnectException e) {
        // With no image to wait for, the runnable is posted at once instead of after the delay;
        // handler is already set because startHandler ran in onCreate before this callback could
        // arrive.
        handler.post(runnable);
      }

    } else {
      handler.post(runnable);
    }

  }

  public void runApp() {

    // kWall wins over kCatalogue; if neither is "true" the kiosk opens. This activity is not
    // finished here: its manifest entry (noHistory) leaves no trace of it.
    Intent i = Boolean.parseBoolean(getString(R.string.kWall)) ? new Intent(this, ActWall.class) : (Boolean.parseBoolean(getString(R.string.kCatalogue)) ? new Intent(this, ActCatalogue.class) : new Intent(this, ActKiosk.class));

    startActivity(i);
  }
}
